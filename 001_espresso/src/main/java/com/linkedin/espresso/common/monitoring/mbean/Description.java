package com.linkedin.espresso.common.monitoring.mbean;

/**
 * Annotation that carries one text description in its value element.
 */
public @interface Description {
    String value();
}
