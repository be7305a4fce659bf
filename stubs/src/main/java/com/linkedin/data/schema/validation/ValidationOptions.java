// Stand-in for LinkedIn's com.linkedin.data.schema.validation.ValidationOptions (pegasus data library).
package com.linkedin.data.schema.validation;

public class ValidationOptions
{
  private final RequiredMode _requiredMode;
  private final boolean _coerce;

  /**
   * @param coerce whether numbers are changed in place to the type their schema names (e.g. an int in a long field)
   */
  public ValidationOptions(RequiredMode requiredMode, boolean coerce)
  {
    _requiredMode = requiredMode;
    _coerce = coerce;
  }

  public RequiredMode getRequiredMode()
  {
    return _requiredMode;
  }

  public boolean isCoerce()
  {
    return _coerce;
  }
}
