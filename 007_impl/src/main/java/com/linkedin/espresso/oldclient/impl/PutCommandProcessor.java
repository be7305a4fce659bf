/*
 * Turns a "put" shell command with exactly one URI and one payload into an asynchronous PUT
 * request. The payload is inline text or the contents of a named file. It passes through the blob
 * convertor, which may re-encode it for the table the URI names, and the request carries the
 * convertor's request and response encodings.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class PutCommandProcessor implements CommandProcessor, RichEspressoClient
{
  private BlobConvertor _blobConvertor;
  private EspressoClientInterface _espressoClient;

  public PutCommandProcessor(EspressoClientInterface espressoClient, BlobConvertor blobConvertor)
  {
    _blobConvertor = blobConvertor;
    _espressoClient = espressoClient;
  }

  @Override
  public String[] getCommandNames()
  {
    return new String[]{"put"};
  }

  @Override
  public boolean processCommand(Command command, CommandResponseHandler responseHandler) throws Exception
  {
    byte[] data = null;
    Command.CommandElement[] tokens = command.getTokens();

    // Exactly two tokens are accepted; one or three fail, with the count shown in the message.
    if (tokens.length != 2)
    {
      throw new InvalidCommandException("Must give me two things to put!, got " + tokens.length + "; try help put");
    }

    Command.CommandElement uri = tokens[0];

    // DATA uses the token text as bytes in the platform default charset; FILE reads the named file
    // whole. Other types leave data null, which is rejected next.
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
      throw new InvalidCommandException("no data to put!");
    }

    DefaultEspressoRequest espressoRequest = buildPutRequest(uri.getText(), data);
    espressoRequest.attachContext(command);
    _espressoClient.sendRequestAsync(espressoRequest, responseHandler);
    return true;
  }

  @Override
  public String getHelp(String command)
  {
    // The same text is returned whatever command name is asked about.
    return "put uri {json} or put uri file";
  }

  private DefaultEspressoRequest buildPutRequest(String uri, byte[] data) throws Exception
  {
    PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(uri);

    byte[] convertedBytes = _blobConvertor.convertDataIfRequired(resourceKey.getDbName(), resourceKey.getTableName(), data);

    // Unlike post, this leaves the validation-on-construction switch as it is around the
    // constructor call.
    DefaultEspressoRequest request = new DefaultEspressoRequest(EspressoRequest.Type.PUT, resourceKey, null, convertedBytes, null);

    request.setRequestEncodingType(_blobConvertor.getRequestEncodingType());
    request.setResponseEncodingType(_blobConvertor.getResponseEncodingType());

    return request;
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
}
