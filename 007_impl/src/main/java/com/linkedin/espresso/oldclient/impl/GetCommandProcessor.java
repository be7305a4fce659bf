package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.SortSpec;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;

import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * Get the row for a given uri - builds and sends a GET/SEARCH request from the given URI
 *
 *
 */
public class GetCommandProcessor implements CommandProcessor, RichEspressoClient
{

  // TODO: Create an UnpartitionedKVGetter/LuceneGetter?
  // TODO: Move the raw javadoc'd interface details here. Could be dangerous if the client takes in a bad uri (think '/../.')
  // TODO: Or add a convenience builder in PartitionUnawareResourceKey which constructs the URI with this query-mashing stuff

  private static final String QUERY_PARAM_NAME = "query";
  private static final String START_PARAM = "start";
  private static final String COUNT_PARAM = "count";
  private static final String SORT_PARAM = "sort";


  private EspressoClientInterface _espressoClient;
  private BlobConvertor _blobConvertor;

  /**
   * Create a new Command processor that knows how to handle GET uris
   */
  public GetCommandProcessor(EspressoClientInterface espressoClient, BlobConvertor blobConvertor)
  {
    _espressoClient = espressoClient;
    _blobConvertor = blobConvertor;
  }

  @Override
  public String[] getCommandNames()
  {
    return new String[]{"get"};
  }

  @Override
  public String getHelp(String commandName)
  {
    return "get uri";
  }

  @Override
  public boolean processCommand(Command command, CommandResponseHandler responseHandler)
                                throws Exception
  {
    Command.CommandElement tokens[] = command.getTokens();
    // Only an empty token list is rejected here; the URI itself is checked when the resource key
    // is built.
    if(tokens.length < 1)
    {
      throw new InvalidCommandException("Give me something to get!");
    }
    // reconstruct the uri once more
    String fullstring = command.getFullString();
    //drop the command part
    int index = fullstring.indexOf("get ");
    // The URI is everything after the first "get ", e.g. "get /db/table/1?view=a,b" gives
    // "/db/table/1?view=a,b".
    String uriString = fullstring.substring(index + "get ".length());

    DefaultEspressoRequest espressoRequest = buildGetByKeyRequest(uriString);

    // attach this command to the request in order to do processing in the command response handler
    espressoRequest.attachContext(command);

    // Submit request to client library; it handles search and single get transparently
    _espressoClient.sendRequestAsync(espressoRequest, responseHandler);

    // Returns once the request is submitted; the result reaches responseHandler asynchronously.
    return true;
  }

  /**
   * Construct a Get by key request from a valid uri string
   * @param fullUri
   * @return EspressoRequest
   * @throws Exception
   */
  public DefaultEspressoRequest buildGetByKeyRequest(String fullUri) throws Exception
{
  // TODO: Write unit-tests for the core GetRequest builder + update javadoc
  QueryStringDecoder queryStringDecoder = new QueryStringDecoder(fullUri);
  // extract path part
  String queryPath = queryStringDecoder.getPath();

  // Only the path forms the key; query parameters are read separately below.
  PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(queryPath);
  // extract query params
  Map<String, List<String>> queryParams = queryStringDecoder.getParameters();
  // TODO: resolve 'q' and 'query'
  String luceneQuery = null;
  String[] returnFields = null;

  if(queryParams.containsKey("view"))
  {
    // Only the first value of each parameter is used. "view" is comma-separated, e.g. "a,b" gives
    // {"a", "b"}.
    returnFields = queryParams.get("view").get(0).split(",");
  }

  int start = 0;
  if(queryParams.containsKey(START_PARAM))
  {
    // start defaults to 0 and count to 15. A non-numeric value throws NumberFormatException.
    start = Integer.parseInt(queryParams.get(START_PARAM).get(0));
  }

  int count = 15;
  if(queryParams.containsKey(COUNT_PARAM))
  {
    count = Integer.parseInt(queryParams.get(COUNT_PARAM).get(0));
  }

  SortSpec[] sortSpecs = null;
  // TODO: Add separator and construct complicated sort-specs
  if(queryParams.containsKey(SORT_PARAM))
  {
    sortSpecs = SortSpec.parseSortSpecs(queryParams.get(SORT_PARAM).get(0));
  }

  EspressoRequest.Type requestType = EspressoRequest.Type.GET;
  // A "query" parameter turns the request into a SEARCH; without one it is a plain GET with no
  // query.
  if (queryParams.containsKey(QUERY_PARAM_NAME))
  {
    luceneQuery = queryParams.get(QUERY_PARAM_NAME).get(0);
    requestType = EspressoRequest.Type.SEARCH;
  }
  else
  {
    luceneQuery = null;
  }

  String queryProcessor = null;
  if(queryParams.containsKey("queryProcessor"))
  {
    queryProcessor = queryParams.get("queryProcessor").get(0);
  }

  // construct the espresso request object corresponding to this uri
  DefaultEspressoRequest espressoRequest = new DefaultEspressoRequest(requestType,
                                 resourceKey,
                                 luceneQuery,
                                 start, count,
                                 sortSpecs, null,
                                 null, false, false, queryProcessor, returnFields);
    // The response encoding comes from the blob convertor, so replies arrive in a form it can
    // decode.
    espressoRequest.setResponseEncodingType(_blobConvertor.getResponseEncodingType());
    return espressoRequest;
  }

  @Override
  public EspressoClientInterface getEspressoClient()
  {
    return _espressoClient;
  }

  @Override
  public void setEspressoClient(EspressoClientInterface espressoClient)
  {
    // Replacing the client affects only commands processed after this call.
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
}
