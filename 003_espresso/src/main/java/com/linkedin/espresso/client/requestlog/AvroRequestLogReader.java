/*
 * Replays logged client requests from an Avro data file of Request records, turning each record
 * back into the matching operation builder. A caller peeks with nextRequestType, which loads at
 * most one record into _next and maps its Avro type to a RequestType, then calls the read method
 * for that type. Each read method checks the type through checkNext, copies headers, database,
 * table, keys and content into a fresh builder, and clears _next so the following peek moves on to
 * the next record. Calling a read method for the wrong type throws and leaves the record in place.
 */
package com.linkedin.espresso.client.requestlog;

import com.linkedin.espresso.client.requestlog.avro.Delete;
import com.linkedin.espresso.client.requestlog.avro.Post;
import com.linkedin.espresso.client.requestlog.avro.Put;
import com.linkedin.espresso.client.requestlog.avro.Request;
import com.linkedin.espresso.client.requestlog.avro.RequestPart;
import com.linkedin.espresso.client.requestlog.avro.TxMultiPost;
import com.linkedin.espresso.client.requestlog.avro.TxMultiPut;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;
import com.linkedin.espresso.pub.requestlog.RequestLogReader;
import com.linkedin.espresso.pub.requestlog.RequestType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.specific.SpecificDatumReader;

public class AvroRequestLogReader implements RequestLogReader
{
  /**
   * Source of Request records, closed by close().
   */
  private final DataFileReader<Request> _reader;
  /**
   * Record that has been peeked but not yet consumed by a read method; null means the next peek
   * must pull a record from _reader.
   */
  private Request _next;

  public AvroRequestLogReader(File file) throws IOException
  {
    this(new DataFileReader<Request>(file, new SpecificDatumReader(Request.SCHEMA$)));
  }

  public AvroRequestLogReader(DataFileReader<Request> reader) throws IOException
  {
    _reader = reader;
  }

  /**
   * Returns the type of the pending record without consuming it, so repeated calls return the same
   * type until a read method runs. Returns null once the file has no more records.
   */
  @Override
  public RequestType nextRequestType() throws IOException
  {
    if (_next == null)
    {
      if (!_reader.hasNext())
      {
        return null;
      }
      // The reuse argument is always null here, because this branch only runs when _next is null,
      // so every record read is a fresh object.
      _next = _reader.next(_next);
    }

    // Maps the Avro record type onto the public RequestType with the same name.
    switch(_next.requestType)
    {
      case PUT:
        return RequestType.PUT;
      case POST:
        return RequestType.POST;
      case DELETE:
        return RequestType.DELETE;
      case TX_MULTI_PUT:
        return RequestType.TX_MULTI_PUT;
      case TX_MULTI_POST:
        return RequestType.TX_MULTI_POST;
      // Reached only for an Avro type with no case above.
      default:
        throw new AssertionError("Unknown request type: " + _next.requestType);
    }
  }

  @Override
  public PutRequest.Builder readPutRequest() throws IOException
  {
    checkNext(RequestType.PUT);

    PutRequest.Builder builder = PutRequest.builder();
    for (Map.Entry<CharSequence, CharSequence> entry : _next.headers.entrySet())
    {
      builder.setHeader(entry.getKey().toString(), entry.getValue().toString());
    }
    builder.setDatabase(_next.database.toString());
    Put put = (Put)_next.request;
    builder.setTable(put.table.toString());
    builder.setKey(keyListToArray(put.key));

    // These calls run after the headers have been copied in, so they see the builder with the
    // logged headers applied. A schema version of -1 selects the setContent overload that takes no
    // version; any other value is passed on.
    int schemaVersion = builder.getContentSchemaVersion();
    if (schemaVersion == -1)
    {
      builder.setContent(builder.getContentType(), put.content.array());
    }
    else
    {
      builder.setContent(builder.getContentType(), schemaVersion, put.content.array());
    }

    // Consumes the record; without this, nextRequestType would keep reporting this same request
    // and the next read would replay it.
    _next = null;
    return builder;
  }

  @Override
  public com.linkedin.espresso.pub.operations.PostRequest.Builder readPostRequest() throws IOException
  {
    checkNext(RequestType.POST);

    PostRequest.Builder builder = PostRequest.builder();
    for (Map.Entry<CharSequence, CharSequence> entry : _next.headers.entrySet())
    {
      builder.setHeader(entry.getKey().toString(), entry.getValue().toString());
    }
    builder.setDatabase(_next.database.toString());
    Post post = (Post)_next.request;
    builder.setTable(post.table.toString());
    builder.setKey(keyListToArray(post.key));

    int schemaVersion = builder.getContentSchemaVersion();
    if (schemaVersion == -1)
    {
      builder.setContent(builder.getContentType(), post.content.array());
    }
    else
    {
      builder.setContent(builder.getContentType(), schemaVersion, post.content.array());
    }

    _next = null;
    return builder;
  }

  @Override
  public com.linkedin.espresso.pub.operations.DeleteRequest.Builder readDeleteRequest() throws IOException
  {
    checkNext(RequestType.DELETE);

    DeleteRequest.Builder builder = DeleteRequest.builder();
    for (Map.Entry<CharSequence, CharSequence> entry : _next.headers.entrySet())
    {
      builder.setHeader(entry.getKey().toString(), entry.getValue().toString());
    }
    builder.setDatabase(_next.database.toString());
    Delete delete = (Delete)_next.request;
    builder.setTable(delete.table.toString());

    // Key and multi-delete keys are each optional in the record. Either one, both or neither may
    // be set on the builder, and a null field leaves that builder setting untouched.
    if (delete.key != null)
    {
      builder.setKey(keyListToArray(delete.key));
    }
    if (delete.multiDeleteKeys != null)
    {
      builder.setMultideleteKeys(multiKeyListToArray(delete.multiDeleteKeys));
    }

    _next = null;
    return builder;
  }

  @Override
  public com.linkedin.espresso.pub.operations.TxMultiPutRequest.Builder readTxMultiPutRequest() throws IOException
  {
    checkNext(RequestType.TX_MULTI_PUT);

    TxMultiPutRequest.Builder builder = TxMultiPutRequest.builder();
    for (Map.Entry<CharSequence, CharSequence> entry : _next.headers.entrySet())
    {
      builder.setHeader(entry.getKey().toString(), entry.getValue().toString());
    }
    builder.setDatabase(_next.database.toString());
    TxMultiPut multiPut = (TxMultiPut)_next.request;
    builder.setKey(multiPut.key.toString());

    // Parts are rebuilt in log order, each with its own headers, table, subkey and content. Part
    // content follows the same -1 schema-version rule as single requests.
    for (RequestPart requestPart : multiPut.parts)
    {
      TxMultiPutRequest.Part.Builder partBuilder = TxMultiPutRequest.Part.builder();
      for (Map.Entry<CharSequence, CharSequence> entry : requestPart.headers.entrySet())
      {
        partBuilder.setHeader(entry.getKey().toString(), entry.getValue().toString());
      }
      partBuilder.setTable(requestPart.table.toString());
      partBuilder.setSubkey(keyListToArray(requestPart.subKey));
      int schemaVersion = partBuilder.getContentSchemaVersion();
      if (schemaVersion == -1)
      {
        partBuilder.setContent(partBuilder.getContentType(), requestPart.content.array());
      }
      else
      {
        partBuilder.setContent(partBuilder.getContentType(), schemaVersion, requestPart.content.array());
      }
      // Each part is built before being added, so part builders are not shared across parts.
      builder.addPart(partBuilder.build());
    }

    _next = null;
    return builder;
  }

  @Override
  public com.linkedin.espresso.pub.operations.TxMultiPostRequest.Builder readTxMultiPostRequest() throws IOException
  {
    checkNext(RequestType.TX_MULTI_POST);

    TxMultiPostRequest.Builder builder = TxMultiPostRequest.builder();
    for (Map.Entry<CharSequence, CharSequence> entry : _next.headers.entrySet())
    {
      builder.setHeader(entry.getKey().toString(), entry.getValue().toString());
    }
    builder.setDatabase(_next.database.toString());
    TxMultiPost multiPost = (TxMultiPost)_next.request;
    builder.setKey(multiPost.key.toString());

    for (RequestPart requestPart : multiPost.parts)
    {
      TxMultiPostRequest.Part.Builder partBuilder = TxMultiPostRequest.Part.builder();
      for (Map.Entry<CharSequence, CharSequence> entry : requestPart.headers.entrySet())
      {
        partBuilder.setHeader(entry.getKey().toString(), entry.getValue().toString());
      }
      partBuilder.setTable(requestPart.table.toString());
      partBuilder.setSubkey(keyListToArray(requestPart.subKey));
      int schemaVersion = partBuilder.getContentSchemaVersion();
      if (schemaVersion == -1)
      {
        partBuilder.setContent(partBuilder.getContentType(), requestPart.content.array());
      }
      else
      {
        partBuilder.setContent(partBuilder.getContentType(), schemaVersion, requestPart.content.array());
      }
      builder.addPart(partBuilder.build());
    }

    _next = null;
    return builder;
  }

  @Override
  public void close() throws IOException
  {
    _reader.close();
  }

  /**
   * Peeks through nextRequestType, so it also loads the record when none is pending. Throws
   * NoSuchElementException at end of file and IllegalStateException when the pending record is of
   * another type; in both cases _next is left as it was.
   */
  private void checkNext(RequestType expected) throws IOException
  {
    RequestType actual = nextRequestType();

    if (actual == null)
    {
      throw new NoSuchElementException();
    }
    if (actual != expected)
    {
      throw new IllegalStateException("Next request is not a " + expected + " request.");
    }
  }

  /**
   * Converts Avro CharSequence values, which need not be Strings, into a String array in list
   * order. For example, ["m", "42"] becomes {"m", "42"}, and an empty list gives an empty array.
   */
  private static String[] keyListToArray(List<CharSequence> list)
  {
    String[] arr = new String[list.size()];

    int i = 0;
    for (CharSequence element : list)
    {
      arr[i++] = element.toString();
    }

    return arr;
  }

  /**
   * Builds a jagged array with one row per inner list, each converted element by element. For
   * example, [["a"], ["b", "c"]] becomes {{"a"}, {"b", "c"}}.
   */
  private static String[][] multiKeyListToArray(List<List<CharSequence>> list)
  {
    String[][] arr = new String[list.size()][];

    int i = 0;
    for (List<CharSequence> subList : list)
    {
      String[] subArr = new String[subList.size()];
      int j = 0;
      for (CharSequence element : subList)
      {
        subArr[j++] = element.toString();
      }
      arr[i++] = subArr;
    }

    return arr;
  }
}
