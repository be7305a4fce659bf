// Stand-in for LinkedIn's com.linkedin.util.factory.annotations.Required (LinkedIn factory framework, not served by any
// registry).
package com.linkedin.util.factory.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A configuration field that must be given. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required
{
}
