/*
 * Abstract base for a named condition that subclasses evaluate against a Resource through
 * validateCondition, which returns an OperationResult. The name, operator, value and type are
 * plain strings fixed at construction and exposed through getters; each subclass decides how to
 * interpret them.
 */
package com.linkedin.espresso.common.api;

import org.apache.log4j.Logger;

public abstract class  Condition
{

  private final String _name;
  private final String _value;
  private final String _operator;
  private final String _type;


  protected static final String MODULE = Condition.class.getName();
  protected static final Logger LOG = Logger.getLogger(MODULE);

  protected Condition(String name, String operator, String value, String type)
  {
    super();
    this._name = name;
    this._operator = operator;
    this._value = value;
    this._type = type;
  }
 
  /**
   * Applies the condition to the resource and returns the result.
   * @param resource
   */
  public abstract OperationResult validateCondition(Resource resource);
  
  public String getName()
  {
    return _name;
  }

  public String getOperator()
  {
    return _operator;
  }

  public String getValue()
  {
    return _value;
  }

  public String getType()
  {
    return _type;
  }
}
