package com.linkedin.espresso.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public boolean field set by {@link CLIArgumentParser} when the option is present.
 * Without shortOpt and longOpt the field name is the long option.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CLIFlag
{
  String description();
  char shortOpt() default CLIArgumentParser.NO_SHORT_OPT;
  String longOpt() default "";
}
