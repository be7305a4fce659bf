// Stand-in for LinkedIn's com.linkedin.util.factory.annotations.Config (LinkedIn factory framework, not served by any
// registry).
package com.linkedin.util.factory.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class that ConfigView.fill fills from configuration. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config
{
}
