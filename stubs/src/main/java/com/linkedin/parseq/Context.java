// Stand-in for LinkedIn's com.linkedin.parseq.Context (ParSeq; no registry serves it): what a task sees while it
// runs. No engine runs tasks in this project.
package com.linkedin.parseq;

public interface Context
{
}
