// Stand-in for LinkedIn's com.linkedin.util.factory.annotations.Import (LinkedIn factory framework, not served by any
// registry).
package com.linkedin.util.factory.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A factory whose bean another factory uses, with the configuration prefix it reads under.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Import
{
  Class<?> clazz();

  String prefix() default "";
}
