// Stand-in for LinkedIn's com.linkedin.util.factory.annotations.Imports (LinkedIn factory framework, not served by
// any registry).
package com.linkedin.util.factory.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The factories a createInstance method uses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Imports
{
  Import[] value();
}
