// Stand-in for LinkedIn's com.linkedin.healthcheck.pub.annotation.Sensor (health-check/ingraphs monitoring host, not
// served by any registry).
package com.linkedin.healthcheck.pub.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose @Attribute getters are exposed to the monitoring host.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Sensor
{
  String sensorType();

  String[] tags() default {};
}
