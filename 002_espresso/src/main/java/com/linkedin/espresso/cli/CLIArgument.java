package com.linkedin.espresso.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field filled by {@link CLIArgumentParser} from an option taking a value.
 * Without shortOpt and longOpt the field name is the long option. An argument that is neither
 * optional nor has a default value must be given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CLIArgument
{
  String argumentName();
  String description();
  char shortOpt() default CLIArgumentParser.NO_SHORT_OPT;
  String longOpt() default "";
  boolean optional() default false;
  String defaultValue() default "";
}
