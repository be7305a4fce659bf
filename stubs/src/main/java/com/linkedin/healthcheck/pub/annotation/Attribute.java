// Stand-in for LinkedIn's com.linkedin.healthcheck.pub.annotation.Attribute (health-check/ingraphs monitoring host,
// not served by any registry).
package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a sensor getter; metricType is "Counter" or "Gauge".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute
{
  String[] tags() default {};

  String metricType() default "Gauge";
}
