/*
 * Splits one command line into its first word and a list of arguments, each either a
 * brace-balanced JSON object tagged DATA or a space-delimited file name tagged FILE. The
 * constructor does all the work with a small state machine over the characters after the first
 * word. An unterminated JSON object makes it throw CommandParseException, and toString returns the
 * input unchanged.
 */
package com.linkedin.espresso.oldclient.impl;

import java.util.ArrayList;

public class Command
{
  private final String _command;
  private final CommandElement[] _tokens;
  private final String _fullString;

  public enum ElementType
  {
    DATA,
    FILE
  }

  /**
   * A non-static inner class, so each element keeps a reference to the Command that created it.
   */
  public class CommandElement
  {
    private final ElementType _type;
    private final String _text;

    public CommandElement(String text,
                          ElementType type)
    {
      _type = type;
      _text = text;
    }

    public ElementType getType()
    {
      return _type;
    }

    public String getText()
    {
      return _text;
    }
  }

  private enum ParseState
  {
    WAIT_FOR_FIRST_CHAR,
    PARSE_FILE_NAME,
    PARSE_JSON
  }

  public Command(String commandString)
          throws CommandParseException
  {
    // Everything before the first space; for input such as list, with no space, the loop never
    // runs and no tokens are produced.
    _command = commandString.split(" ")[0];
    _fullString = commandString;

    int index = _command.length();

    CommandElement[] tokens = new CommandElement[0];
    ArrayList<CommandElement> elements = new ArrayList<CommandElement>();
    ParseState state = ParseState.WAIT_FOR_FIRST_CHAR;
    StringBuffer nextElement = new StringBuffer();
    int numOpens = 0, numClose = 0; // for JSON parsing
    while (index < commandString.length())
    {
      char c = commandString.charAt(index);
      switch (state)
      {
        case WAIT_FOR_FIRST_CHAR:

          // The state changes without advancing index, so the brace or first file-name character
          // is read again by the new state.
          if (c == '{')
          {
            state = ParseState.PARSE_JSON;
          } else if (c != ' ')
          {
            state = ParseState.PARSE_FILE_NAME;
          } else
          {
            index++; // skip whitespaces
            continue;
          }

          break;

        case PARSE_FILE_NAME:

          if (c != ' ')
          {
            nextElement.append(c);
          } else
          {
            // end of file-name
            state = ParseState.WAIT_FOR_FIRST_CHAR;
            elements.add(new CommandElement(nextElement.toString(), ElementType.FILE));
            nextElement = new StringBuffer();
          }
          index++;
          break;

        case PARSE_JSON:

          nextElement.append(c);
          // Example: for put {"a":{"b":1}} x.json the opens reach 2, the second closing brace
          // brings closes to 2, producing DATA {"a":{"b":1}}; x.json then becomes FILE.
          if (c == '{')
          {
            numOpens++;
          } else if (c == '}')
          {
            numClose++;
            if (numOpens == numClose)
            {
              state = ParseState.WAIT_FOR_FIRST_CHAR;
              elements.add(new CommandElement(nextElement.toString(), ElementType.DATA));
              nextElement = new StringBuffer();
              numOpens = numClose = 0;
            }
          }
          index++;
          break;

        default:
          throw new RuntimeException("Cannot handle state:" + state);
      }
    }

    switch (state)
    {
      case WAIT_FOR_FIRST_CHAR:
        break;
      // A file name at the end of the string has no trailing space to close it, so it is added
      // here.
      case PARSE_FILE_NAME:
        if (nextElement.toString().length() > 0)
        {
          elements.add(new CommandElement(nextElement.toString(), ElementType.FILE));
        }
        break;
      case PARSE_JSON:
        throw new CommandParseException("Json Parsing failure for " + commandString);
    }

    _tokens = elements.toArray(tokens);

  }

  public String getCommand()
  {
    return _command;
  }

  public CommandElement[] getTokens()
  {
    return _tokens;
  }

  public String getFullString()
  {
    return _fullString;
  }

  @Override
  public String toString()
  {
    return _fullString;
  }
}
