/*
 * Adds plain-text replies and errors to the request-level response callbacks; each reply is tagged
 * with the request string it answers.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.impl.EspressoResponseHandler;

public interface CommandResponseHandler extends EspressoResponseHandler {

	public void handleStringResponse(String request, String responseContent);
	public void handleStringError(String request, String errorContent);

}
