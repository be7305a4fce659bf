/*
 * Fills a new instance of an arguments class from a command line using Commons CLI, driven by
 * annotations on the class's public fields. The constructor scans the fields once: it builds one
 * Option per @CLIArgument or @CLIFlag field and remembers the @CLIUnknown field. startup then
 * creates an instance, parses with GnuParser and copies each option's presence or value into its
 * field, converting text to the field type. Usage output comes from the same Options plus the
 * class's header.
 */
package com.linkedin.espresso.cli;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Fills the public fields of an arguments class annotated with {@link CLIArgument}, {@link CLIFlag}
 * and {@link CLIUnknown} from a command line, and prints the usage built from the annotations
 * (with the {@link CLIHeader} of the class).
 */
public class CLIArgumentParser<T>
{
  /**
   * Sentinel meaning "no short option"; createOption turns it into a null short name.
   */
  public static final char NO_SHORT_OPT = '\0';

  private final String _programName;
  private final Class<T> _argsClass;
  private final Options _options = new Options();
  /**
   * A LinkedHashMap keeps the fields in the order the constructor met them, so startup fills them
   * in that order.
   */
  private final Map<Field, Option> _fieldOptions = new LinkedHashMap<Field, Option>();
  private Field _unknownField;

  public CLIArgumentParser(String programName, Class<T> argsClass)
  {
    _programName = programName;
    _argsClass = argsClass;
    // getFields returns public fields only, including inherited ones, so annotations on non-public
    // fields are ignored.
    for (Field field : argsClass.getFields())
    {
      CLIArgument arg = field.getAnnotation(CLIArgument.class);
      CLIFlag flag = field.getAnnotation(CLIFlag.class);
      // A field with both @CLIArgument and @CLIFlag is treated as an argument, because that branch
      // is checked first.
      Option option = null;
      if (arg != null)
      {
        // Annotation values cannot be null, so an empty defaultValue stands for "no default".
        boolean hasDefault = arg.defaultValue().length() > 0;
        option = createOption(field, arg.shortOpt(), arg.longOpt(),
                              arg.description() + (hasDefault ? " (default: " + arg.defaultValue() + ")" : ""));
        option.setArgs(1);
        option.setArgName(arg.argumentName());
        // Required only when neither optional nor defaulted. For example, optional=false with
        // defaultValue "5" is not required, and startup falls back to "5".
        option.setRequired(!arg.optional() && !hasDefault);
      }
      else if (flag != null)
      {
        option = createOption(field, flag.shortOpt(), flag.longOpt(), flag.description());
      }
      else if (field.isAnnotationPresent(CLIUnknown.class))
      {
        _unknownField = field;
      }
      if (option != null)
      {
        _options.addOption(option);
        _fieldOptions.put(field, option);
      }
    }
  }

  private static Option createOption(Field field, char shortOpt, String longOpt, String description)
  {
    // With neither name given, the field name becomes the long option; for example, field port
    // gives --port.
    String opt = (shortOpt == NO_SHORT_OPT) ? null : String.valueOf(shortOpt);
    if (opt == null && longOpt.length() == 0)
    {
      longOpt = field.getName();
    }
    // An empty long name is passed as null, so the Option is known by its short name alone.
    return new Option(opt, longOpt.length() == 0 ? null : longOpt, false, description);
  }

  /**
   * @return the filled arguments, or null (after printing the error) if the command line is invalid
   */
  public T startup(String[] args)
  {
    T result;
    try
    {
      // Needs an accessible no-arg constructor; any failure is rethrown as
      // IllegalArgumentException rather than reported as a usage error.
      result = _argsClass.newInstance();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot instantiate " + _argsClass.getName(), e);
    }
    try
    {
      CommandLine cl = new GnuParser().parse(_options, args);
      for (Map.Entry<Field, Option> entry : _fieldOptions.entrySet())
      {
        Field field = entry.getKey();
        Option option = entry.getValue();
        // Looks the option up by its short name when it has one, else by its long name, matching
        // how createOption named it.
        String key = (option.getOpt() != null) ? option.getOpt() : option.getLongOpt();
        CLIArgument arg = field.getAnnotation(CLIArgument.class);
        if (arg == null)
        {
          // Every option without @CLIArgument is a flag: the field must be boolean, and it is set
          // false when the option is absent.
          field.setBoolean(result, cl.hasOption(key));
          continue;
        }
        // With no default and the option absent, value is null and the field keeps whatever the
        // instance was created with.
        String value = cl.getOptionValue(key, arg.defaultValue().length() > 0 ? arg.defaultValue() : null);
        if (value != null)
        {
          field.set(result, convert(field, key, value));
        }
      }
      if (_unknownField != null)
      {
        // getArgs holds the arguments left after the options, so the field must accept a String[].
        _unknownField.set(result, cl.getArgs());
      }
      return result;
    }
    catch (ParseException e)
    {
      // Missing required options and bad values (from convert) both land here; they are printed
      // and reported as null instead of being thrown.
      System.err.println(_programName + ": " + e.getMessage());
      return null;
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalArgumentException("Cannot set field of " + _argsClass.getName(), e);
    }
  }

  /**
   * Number and enum parse failures are IllegalArgumentExceptions, since NumberFormatException is a
   * subclass. They are rethrown as ParseException so startup prints them as command-line errors;
   * for example, "-p abc" for an int field gives "Invalid value for p: abc".
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Field field, String key, String value) throws ParseException
  {
    Class<?> type = field.getType();
    try
    {
      if (type == String.class)
      {
        return value;
      }
      if (type == Integer.class || type == int.class)
      {
        return Integer.valueOf(value);
      }
      if (type == Long.class || type == long.class)
      {
        return Long.valueOf(value);
      }
      if (type.isEnum())
      {
        return Enum.valueOf((Class<? extends Enum>) type, value);
      }
    }
    catch (IllegalArgumentException e)
    {
      throw new ParseException("Invalid value for " + key + ": " + value);
    }
    // Other field types, such as a boolean marked @CLIArgument, end here and surface as
    // IllegalArgumentException, not as a parse error.
    throw new IllegalArgumentException("Unsupported type " + type.getName() + " of field " + field.getName());
  }

  public void showUsage(String errorMsg)
  {
    System.err.println(_programName + ": " + errorMsg);
    showUsage(true);
  }

  /**
   * Prints the header and the options; with autoUsage also the generated usage line.
   */
  public void showUsage(boolean autoUsage)
  {
    CLIHeader header = _argsClass.getAnnotation(CLIHeader.class);
    // Without @CLIHeader the header is empty; the footer is always empty.
    new HelpFormatter().printHelp(_programName, header == null ? "" : header.value(), _options, "", autoUsage);
  }
}
