/*
 * Contract for a handler of one or more console commands, which is looked up by the names it
 * declares.
 */
package com.linkedin.espresso.oldclient.impl;

public interface CommandProcessor {


	public String[] getCommandNames();

	public String getHelp(String commandName);


	public boolean processCommand(final Command command, final CommandResponseHandler responseHandler) throws Exception;


}
