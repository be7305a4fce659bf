/*
 * Turns "post" and "multipost" shell commands into asynchronous write requests. Each post gives a
 * URI and a payload that is either inline text or a file path. The blob convertor may re-encode
 * that payload for the target table, and the result becomes an UPDATE request. A multipost pairs
 * URIs with payloads, builds one such request per pair and wraps them all in a single MULTI_POST
 * request. The client and convertor fields are read when a command runs, so swapping them through
 * the setters affects later commands.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.impl.EspressoResponseHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class PostCommandProcessor implements CommandProcessor, RichEspressoClient
{
  /**
   * Sends each built request asynchronously; replies go to the handler passed to processCommand.
   */
  private EspressoClientInterface _espressoClient;
  private BlobConvertor _blobConvertor;

  public PostCommandProcessor(EspressoClientInterface espressoClient, BlobConvertor blobConvertor)
  {
    _espressoClient = espressoClient;
    _blobConvertor = blobConvertor;
  }

  @Override
  public String[] getCommandNames()
  {
    return new String[] { "post", "multipost"};
  }

  @Override
  public String getHelp(String commandName)
  {
    // Matching ignores case, so "POST" gets the single-post text; any other name gets the generic
    // hint.
    if (commandName.equalsIgnoreCase("post"))
    {
      return "post uri json or post uri file";
    }
    else if (commandName.equalsIgnoreCase("multipost"))
    {
      return "multipost uri [json|file] uri [json|file] ...";
    }
    return "post or multipost";
  }

  @Override
  public boolean processCommand(Command command, CommandResponseHandler responseHandler) throws Exception
  {
    // These are two separate checks; a name matching neither sends nothing, yet true is still
    // returned.
    if (command.getCommand().equalsIgnoreCase("post"))
    {
      executePostCommand(command, responseHandler);
    }

    if (command.getCommand().equalsIgnoreCase("multipost"))
    {
      executeMultiPostCommand(command, responseHandler);
    }
    return true;
  }

  @Override
  public EspressoClientInterface getEspressoClient()
  {
    return _espressoClient;
  }

  @Override
  public void setEspressoClient(EspressoClientInterface espressoClient)
  {
    _espressoClient = espressoClient;
  }

  @Override
  public BlobConvertor getBlobConvertor()
  {
    return _blobConvertor;
  }

  @Override
  public void setBlobConvertor(BlobConvertor blobConvertor)
  {
    _blobConvertor = blobConvertor;
  }

  private void executePostCommand(Command cmd, EspressoResponseHandler responseHandler) throws Exception
  {
    DefaultEspressoRequest espressoRequest;

    Command.CommandElement[] tokens = cmd.getTokens();

    // At least a URI and a payload are needed; tokens beyond the second are ignored.
    if (tokens.length < 2)
    {
      throw new InvalidCommandException("Give me something to post!;" + getHelp(cmd.getCommand()));
    }

    String uri = tokens[0].getText();

    // decide if we should send data or a filename
    byte[] data = null;
    // A DATA token is the payload itself, turned to bytes with the platform default charset; a
    // FILE token names a file whose raw bytes are read. Any other type leaves data null, which is
    // rejected below.
    switch (tokens[1].getType())
    {
      case DATA:
        data = tokens[1].getText().getBytes();
        break;
      case FILE:
        data = FileUtils.readFileToByteArray(new File(tokens[1].getText()));
    }

    if (data == null)
    {
      throw new InvalidCommandException("data is null!");
    }

    espressoRequest = buildPostRequest(uri, data);
    // The command travels with the request as its context.
    espressoRequest.attachContext(cmd);
    _espressoClient.sendRequestAsync(espressoRequest, responseHandler);
  }

  private void executeMultiPostCommand(Command cmd, EspressoResponseHandler responseHandler) throws Exception
  {
    Command.CommandElement[] tokens = cmd.getTokens();
    if (tokens.length == 0)
    {
      throw new InvalidCommandException("Give me something to multipost!");
    }

    // Tokens must alternate URI and payload, so an odd count means a URI has no payload; four
    // tokens give two sub-requests, while three are refused.
    if (tokens.length % 2 != 0)
    {
      throw new InvalidCommandException("multipost must have equal parts uri and data|filename");
    }

    // sub list to hold all post request
    EspressoRequest[] subRequestList = new EspressoRequest[tokens.length/2];

    // Stepping by two, pair i lands at slot i/2: tokens 0 and 1 fill slot 0, tokens 2 and 3 fill
    // slot 1.
    for (int i=0;i<tokens.length;i+=2)
    {
      String uri = tokens[i].getText();
      Command.CommandElement dataElement = tokens[i+1];
      byte[] data = null;
      // populate the data entry
      switch (dataElement.getType())
      {
        case DATA:
          data = dataElement.getText().getBytes();
          break;
        case FILE:
          File dataFile = new File(dataElement.getText());
          data = FileUtils.readFileToByteArray(dataFile);
          break;
      }

      if (data == null)
      {
        throw new InvalidCommandException("data is null!");
      }
      DefaultEspressoRequest espressoSubRequest = buildPostRequest(uri, data);
      subRequestList[i/2] = espressoSubRequest;
    }


    // use the first document key to compose the key for this parent multi post request
    DefaultEspressoRequest topLevelRequest = new DefaultEspressoRequest(EspressoRequest.Type.MULTI_POST,
      new PartitionUnawareResourceKey(subRequestList[0].getDbName(), "*",
          subRequestList[0].getKeyURI()),
      null, null, subRequestList);

    // The wrapper gets the same encodings as its sub-requests, read from the convertor at this
    // moment.
    topLevelRequest.setRequestEncodingType(_blobConvertor.getRequestEncodingType());
    topLevelRequest.setResponseEncodingType(_blobConvertor.getResponseEncodingType());

    _espressoClient.sendRequestAsync(topLevelRequest, responseHandler);
  }

  private DefaultEspressoRequest buildPostRequest(String uri, byte[] data) throws Exception
  {
    // The URI yields the database and table names that select the schema used to convert the
    // payload.
    PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(uri);

    byte[] convertedBytes = _blobConvertor.convertDataIfRequired(resourceKey.getDbName(), resourceKey.getTableName(), data);

    // construction-time validation is switched off while building the update request
    DefaultEspressoRequest.validateOnConstruction(false);
    // Validation on construction is a class-wide switch, turned off just for this constructor call
    // and turned back on straight after, so later requests are built with it on.
    DefaultEspressoRequest request = new DefaultEspressoRequest(EspressoRequest.Type.UPDATE, resourceKey, null, 
    		convertedBytes, null);
    DefaultEspressoRequest.validateOnConstruction(true);

    request.setRequestEncodingType(_blobConvertor.getRequestEncodingType());
    request.setResponseEncodingType(_blobConvertor.getResponseEncodingType());

    return request;
  }
}
