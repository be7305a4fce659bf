/*
 * Serializes client requests into Avro Request records and appends them to a data file, forming
 * the log that the matching reader replays. Each write method tags the record with its Type,
 * copies headers and database, and fills the type-specific payload with table, keys and content
 * bytes. Records are appended in call order, and close() ends the file.
 */
package com.linkedin.espresso.client.requestlog;

import com.linkedin.espresso.client.requestlog.avro.Delete;
import com.linkedin.espresso.client.requestlog.avro.Post;
import com.linkedin.espresso.client.requestlog.avro.Put;
import com.linkedin.espresso.client.requestlog.avro.Request;
import com.linkedin.espresso.client.requestlog.avro.RequestPart;
import com.linkedin.espresso.client.requestlog.avro.TxMultiPost;
import com.linkedin.espresso.client.requestlog.avro.TxMultiPut;
import com.linkedin.espresso.client.requestlog.avro.Type;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;
import com.linkedin.espresso.pub.requestlog.RequestLogWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;

public class AvroRequestLogWriter implements RequestLogWriter
{
  /**
   * Target of every append. It must already be created on a stream before any write, which the
   * OutputStream constructor does and the other constructor leaves to the caller.
   */
  private final DataFileWriter<Request> _writer;

  public AvroRequestLogWriter(OutputStream out) throws IOException
  {
    this(new DataFileWriter<Request>(new SpecificDatumWriter<Request>(Request.class)));
    // Writes the file header with the Request schema; without it, append would fail because the
    // writer is not open.
    _writer.create(Request.SCHEMA$, out);
  }

  /**
   * Takes the writer as given and does not call create on it.
   */
  public AvroRequestLogWriter(DataFileWriter<Request> dfw) throws IOException
  {
    super();
    _writer = dfw;
  }

  @Override
  public void write(PutRequest r) throws IOException
  {
    Request request = new Request();
    request.requestType = Type.PUT;
    // Headers are copied into a new map, so changes to the request's map after this call are not
    // reflected in the record.
    request.headers = new HashMap<CharSequence, CharSequence>(r.getHeaders());
    request.database = r.getDatabase();
    Put put = new Put();
    put.table = r.getTable();
    // A String array is also a CharSequence array, so Arrays.asList yields the list type the
    // record expects. That list is a fixed-size view backed by the request's key array, not a
    // copy.
    put.key = Arrays.<CharSequence>asList(r.getKey());
    // ByteBuffer.wrap shares the content array rather than copying it; the bytes are serialized
    // when append runs below.
    put.content = ByteBuffer.wrap(r.getContent());
    request.request = put;
    _writer.append(request);
  }

  @Override
  public void write(PostRequest r) throws IOException
  {
    Request request = new Request();
    request.requestType = Type.POST;
    request.headers = new HashMap<CharSequence, CharSequence>(r.getHeaders());
    request.database = r.getDatabase();
    Post post = new Post();
    post.table = r.getTable();
    post.key = Arrays.<CharSequence>asList(r.getKey());
    post.content = ByteBuffer.wrap(r.getContent());
    request.request = post;
    _writer.append(request);
  }

  @Override
  public void write(DeleteRequest r) throws IOException
  {
    Request request = new Request();
    request.requestType = Type.DELETE;
    request.headers = new HashMap<CharSequence, CharSequence>(r.getHeaders());
    request.database = r.getDatabase();
    Delete delete = new Delete();
    delete.table = r.getTable();
    // Null key or multi-delete keys stay null in the record, which is what the reader's null
    // checks rely on to leave those builder settings unset.
    delete.key = r.getKey() == null ? null : Arrays.<CharSequence>asList(r.getKey());
    delete.multiDeleteKeys = r.getMultideleteKeys() == null
            ? null
            : multiKeyArrayToList(r.getMultideleteKeys());
    request.request = delete;
    _writer.append(request);
  }

  @Override
  public void write(TxMultiPutRequest r) throws IOException
  {
    Request request = new Request();
    request.requestType = Type.TX_MULTI_PUT;
    request.headers = new HashMap<CharSequence, CharSequence>(r.getHeaders());
    request.database = r.getDatabase();

    TxMultiPut multiPut = new TxMultiPut();
    multiPut.key = r.getKey();
    // Pre-sized to the part count; parts are appended in the request's order so the reader
    // rebuilds them in the same sequence.
    multiPut.parts = new ArrayList<RequestPart>(r.getParts().size());
    for (TxMultiPutRequest.Part part : r.getParts())
    {
      RequestPart requestPart = new RequestPart();
      requestPart.headers = new HashMap<CharSequence, CharSequence>(part.getHeaders());
      requestPart.table = part.getTable();
      requestPart.subKey = Arrays.<CharSequence>asList(part.getSubkey());
      requestPart.content = ByteBuffer.wrap(part.getContent());
      multiPut.parts.add(requestPart);
    }

    request.request = multiPut;
    _writer.append(request);
  }

  @Override
  public void write(TxMultiPostRequest r) throws IOException
  {
    Request request = new Request();
    request.requestType = Type.TX_MULTI_POST;
    request.headers = new HashMap<CharSequence, CharSequence>(r.getHeaders());
    request.database = r.getDatabase();

    TxMultiPost multiPost = new TxMultiPost();
    multiPost.key = r.getKey();
    multiPost.parts = new ArrayList<RequestPart>(r.getParts().size());
    for (TxMultiPostRequest.Part part : r.getParts())
    {
      RequestPart requestPart = new RequestPart();
      requestPart.headers = new HashMap<CharSequence, CharSequence>(part.getHeaders());
      requestPart.table = part.getTable();
      requestPart.subKey = Arrays.<CharSequence>asList(part.getSubkey());
      requestPart.content = ByteBuffer.wrap(part.getContent());
      multiPost.parts.add(requestPart);
    }

    request.request = multiPost;
    _writer.append(request);
  }

  /**
   * Closing the Avro writer flushes buffered records and closes the underlying output.
   */
  @Override
  public void close() throws IOException
  {
    _writer.close();
  }

  /**
   * Turns each row of the jagged key array into a list backed by that row. For example, {{"a"},
   * {"b", "c"}} becomes [["a"], ["b", "c"]].
   */
  private static List<List<CharSequence>> multiKeyArrayToList(String[][] arr)
  {
    List<List<CharSequence>> list = new ArrayList<List<CharSequence>>(arr.length);

    for (String[] subArr : arr)
    {
      list.add(Arrays.<CharSequence>asList(subArr));
    }

    return list;
  }
}
