// Stand-in for LinkedIn's com.linkedin.util.factory.cfg.ConfigView (LinkedIn factory framework, not served by any
// registry).
package com.linkedin.util.factory.cfg;

import com.linkedin.util.factory.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * The configuration properties seen from one scope.
 */
public class ConfigView
{
  private final Properties _properties;
  private final Scope _scope;

  public ConfigView(Properties properties, Scope scope)
  {
    _properties = properties;
    _scope = scope;
  }

  public Scope getScope()
  {
    return _scope;
  }

  public Properties getProperties()
  {
    return _properties;
  }

  /**
   * Makes a <code>configClass</code> and sets each of its fields (String, int, long, boolean, double) from the
   * property of the same name in this scope.
   *
   * @throws IllegalStateException if a @Required field has no property or the class cannot be made
   */
  public <C> C fill(Class<C> configClass)
  {
    try
    {
      Constructor<C> ctor = configClass.getDeclaredConstructor();
      ctor.setAccessible(true);
      C config = ctor.newInstance();
      for (Field field : configClass.getDeclaredFields())
      {
        if (Modifier.isStatic(field.getModifiers()))
        {
          continue;
        }
        String value = _properties.getProperty(_scope.qualify(field.getName()));
        if (value == null)
        {
          if (field.isAnnotationPresent(Required.class))
          {
            throw new IllegalStateException("Missing required property " + _scope.qualify(field.getName()));
          }
          continue;
        }
        field.setAccessible(true);
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class)
        {
          field.set(config, Integer.valueOf(value.trim()));
        }
        else if (type == long.class || type == Long.class)
        {
          field.set(config, Long.valueOf(value.trim()));
        }
        else if (type == boolean.class || type == Boolean.class)
        {
          field.set(config, Boolean.valueOf(value.trim()));
        }
        else if (type == double.class || type == Double.class)
        {
          field.set(config, Double.valueOf(value.trim()));
        }
        else
        {
          field.set(config, value);
        }
      }
      return config;
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot fill " + configClass.getName(), e);
    }
  }
}
