package com.linkedin.espresso.common.api;

/**
 * Exception thrown when a condition fails
 * @see Condition
 */
public class ConditionFailedException extends EspressoException {
	private final OperationResult _result;

	/**
	 * Carries the OperationResult behind the failure so callers can inspect it.
	 */
	public ConditionFailedException(String message, OperationResult result)
	{
		super(message);
		this._result = result;
	}
	
	public OperationResult getResult() {
		return _result;
	}
}
