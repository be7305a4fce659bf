/*
 * Lets callers read and replace the client and blob convertor a command processor uses.
 */
package com.linkedin.espresso.oldclient.impl;

public interface RichEspressoClient
{
  public EspressoClientInterface getEspressoClient();
  public void setEspressoClient(EspressoClientInterface espressoClient);
  public BlobConvertor getBlobConvertor();
  public void setBlobConvertor(BlobConvertor blobConvertor);
}
