package com.linkedin.espresso.common.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Loads a config from properties. Every property "&lt;prefix&gt;a.b.c=v" is bound onto the config
 * builder as <code>builder.getA().getB().setC(v)</code>; the value is converted to the setter's
 * parameter type (String, the primitives and their wrappers, enums, and comma-separated String[]).
 * A property under the prefix that names no getter/setter is an error (callers that load several
 * configs from the same properties remove the ones already used, see ConfigHelper.removeUsedProps).
 * At the end the builder's {@link ConfigBuilder#build()} makes the config.
 *
 * @param <C> the type of the config that the builder builds
 */
public class ConfigLoader<C>
{
  private final String _propertyPrefix;
  private final ConfigBuilder<C> _builder;

  /**
   * @param propertyPrefix the prefix of the properties to load, usually ending with '.'
   * @param builder        the config builder to fill in
   */
  public ConfigLoader(String propertyPrefix, ConfigBuilder<C> builder)
  {
    _propertyPrefix = propertyPrefix;
    _builder = builder;
  }

  /**
   * Sets the properties under the prefix on the builder and builds the config.
   */
  public C loadConfig(Properties props) throws InvalidConfigException
  {
    // sorted, so that the result does not depend on the hashing order of the properties
    Map<String, String> values = new TreeMap<String, String>();
    for (String name : props.stringPropertyNames())
    {
      if (name.startsWith(_propertyPrefix))
      {
        values.put(name.substring(_propertyPrefix.length()), props.getProperty(name));
      }
    }
    for (Map.Entry<String, String> e : values.entrySet())
    {
      setProperty(e.getKey(), e.getValue());
    }
    return _builder.build();
  }

  private void setProperty(String path, String value) throws InvalidConfigException
  {
    String[] names = path.split("\\.");
    Object bean = _builder;
    for (int i = 0; i < names.length - 1; ++i)
    {
      Method getter = findMethod(bean.getClass(), "get" + capitalize(names[i]), 0);
      if (getter == null)
      {
        throw new InvalidConfigException("unknown config property: " + _propertyPrefix + path);
      }
      bean = invoke(getter, bean, path);
      if (bean == null)
      {
        throw new InvalidConfigException("no config under " + names[i] + " for property " + _propertyPrefix + path);
      }
    }
    Method setter = findMethod(bean.getClass(), "set" + capitalize(names[names.length - 1]), 1);
    if (setter == null)
    {
      throw new InvalidConfigException("unknown config property: " + _propertyPrefix + path);
    }
    Object arg;
    try
    {
      arg = convert(value.trim(), setter.getParameterTypes()[0]);
    }
    catch (IllegalArgumentException e)
    {
      throw new InvalidConfigException("invalid value for " + _propertyPrefix + path + ": " + value, e);
    }
    invoke(setter, bean, path, arg);
  }

  private Object invoke(Method m, Object bean, String path, Object... args) throws InvalidConfigException
  {
    try
    {
      return m.invoke(bean, args);
    }
    catch (IllegalAccessException e)
    {
      throw new InvalidConfigException("cannot access " + m + " for " + _propertyPrefix + path, e);
    }
    catch (InvocationTargetException e)
    {
      throw new InvalidConfigException("cannot set " + _propertyPrefix + path + ": " + e.getCause(), e.getCause());
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object convert(String value, Class<?> type)
  {
    if (type == String.class)
    {
      return value;
    }
    if (type == int.class || type == Integer.class)
    {
      return Integer.valueOf(value);
    }
    if (type == long.class || type == Long.class)
    {
      return Long.valueOf(value);
    }
    if (type == boolean.class || type == Boolean.class)
    {
      return Boolean.valueOf(value);
    }
    if (type == double.class || type == Double.class)
    {
      return Double.valueOf(value);
    }
    if (type == float.class || type == Float.class)
    {
      return Float.valueOf(value);
    }
    if (type == short.class || type == Short.class)
    {
      return Short.valueOf(value);
    }
    if (type == byte.class || type == Byte.class)
    {
      return Byte.valueOf(value);
    }
    if (type == char.class || type == Character.class)
    {
      if (value.length() != 1)
      {
        throw new IllegalArgumentException("not a single character: " + value);
      }
      return Character.valueOf(value.charAt(0));
    }
    if (type == String[].class)
    {
      return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }
    if (type.isEnum())
    {
      return Enum.valueOf((Class<Enum>) type, value);
    }
    throw new IllegalArgumentException("unsupported config type " + type.getName());
  }

  private static Method findMethod(Class<?> clazz, String name, int numArgs)
  {
    for (Method m : clazz.getMethods())
    {
      if (m.getName().equals(name) && m.getParameterTypes().length == numArgs)
      {
        return m;
      }
    }
    return null;
  }

  /** the name's part in its getter and setter, as JavaBeans names them: nConns keeps its case (setnConns) */
  private static String capitalize(String s)
  {
    return s.length() > 1 && Character.isUpperCase(s.charAt(1)) ? s
        : s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
