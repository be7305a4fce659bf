/*
 * Handles del. The first token is parsed as a resource URI into a DELETE request with no body,
 * which is sent asynchronously, and the caller's handler receives the result. The client and
 * convertor can be swapped through the RichEspressoClient setters, and that is how a changed
 * client reaches this processor.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;

public class DelCommandProcessor implements CommandProcessor, RichEspressoClient {

  private EspressoClientInterface _espressoClient;
  private BlobConvertor _blobConvertor;

  public DelCommandProcessor(EspressoClientInterface espressoClient, BlobConvertor blobConvertor) {
    this._espressoClient = espressoClient;
    this._blobConvertor = blobConvertor;
  }

  @Override
  public String[] getCommandNames() {
    return new String[] { "del" };
  }

  @Override
  public String getHelp(String commandName) {
    return "del uri";
  }

  @Override
  public boolean processCommand(final Command command, final CommandResponseHandler responseHandler)
      throws Exception {
    Command.CommandElement[] tokens = command.getTokens();
    if (tokens.length == 0) {
      // This is thrown out to the caller, and executeCommand turns it into an error response.
      throw new InvalidCommandException("Give me something to del!");
    }
    // Only the first token is used; any further tokens are ignored.
    String uri = tokens[0].getText();

    DefaultEspressoRequest espressoRequest = this.buildDelByKeyRequest(uri);
    // Carries the originating command along with the request.
    espressoRequest.attachContext(command);
    this._espressoClient.sendRequestAsync(espressoRequest, responseHandler);

    // True only means the request was sent; the reply arrives later through the handler.
    return true;
  }

  public DefaultEspressoRequest buildDelByKeyRequest(String fullUri) throws Exception {

    // Any exception from parsing the URI propagates out through processCommand to its caller.
    PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(fullUri);
    DefaultEspressoRequest request = new DefaultEspressoRequest(EspressoRequest.Type.DELETE, resourceKey, null, null,
        null);
    // The encoding is read when the request is built, so a change made through the shared
    // convertor applies to the next del.
    request.setResponseEncodingType(this._blobConvertor.getResponseEncodingType());

    return request;
  }

  @Override
  public EspressoClientInterface getEspressoClient() {
    return _espressoClient;
  }

  @Override
  public void setEspressoClient(EspressoClientInterface espressoClient) {
    this._espressoClient = espressoClient;
  }

  @Override
  public BlobConvertor getBlobConvertor() {
    return _blobConvertor;
  }

  @Override
  public void setBlobConvertor(BlobConvertor blobConvertor) {
    this._blobConvertor = blobConvertor;
  }

}
