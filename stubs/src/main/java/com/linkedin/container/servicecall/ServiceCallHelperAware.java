// Stand-in for LinkedIn's com.linkedin.container.servicecall.ServiceCallHelperAware (container host facility, not
// served by any registry).
package com.linkedin.container.servicecall;

/**
 * Something that is given a ServiceCallHelper.
 */
public interface ServiceCallHelperAware
{
  void setServiceCallHelper(ServiceCallHelper serviceCallHelper);
}
