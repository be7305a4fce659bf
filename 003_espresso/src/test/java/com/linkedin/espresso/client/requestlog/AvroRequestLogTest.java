/*
 * Writes a put, a multi-key delete and a transactional multi-put to a temporary Avro request log
 * and closes it. It then reads them back in the same order with the typed read methods and checks
 * that each field survives. It also checks that nextRequestType names the record in turn and
 * returns null once the log is used up.
 */
package com.linkedin.espresso.client.requestlog;

import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;
import com.linkedin.espresso.pub.requestlog.RequestType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class AvroRequestLogTest
{
  @Test
  public void testWriteAndReadBack() throws Exception
  {
    File file = File.createTempFile("requestlog", ".avro");
    file.deleteOnExit();
    AvroRequestLogWriter writer = new AvroRequestLogWriter(new FileOutputStream(file));
    // The key has two parts, k1 and k2, and must come back as the same array.
    writer.write(PutRequest.builder("MyDB", "Profile", ContentType.APPLICATION_JSON, "{\"id\":1}", "k1", "k2").build());
    // The two keys have different lengths, one part and two parts; the nested arrays need
    // deepEquals below.
    writer.write(DeleteRequest.builder("MyDB", "Profile", new String[][] {{"k1"}, {"k2", "k3"}}).build());
    writer.write(TxMultiPutRequest.builder("MyDB", "k1", Arrays.asList(
        TxMultiPutRequest.Part.builder("Profile", "s1", ContentType.APPLICATION_JSON, "{\"id\":2}").build())).build());
    // The writer is closed before the reader opens the same file.
    writer.close();

    AvroRequestLogReader reader = new AvroRequestLogReader(file);
    PutRequest put = reader.readPutRequest().build();
    Assert.assertEquals(put.getDatabase(), "MyDB");
    Assert.assertEquals(put.getTable(), "Profile");
    Assert.assertEquals(put.getKey(), new String[] {"k1", "k2"});
    Assert.assertEquals(put.getContentType(), ContentType.APPLICATION_JSON);
    Assert.assertEquals(new String(put.getContent(), "UTF-8"), "{\"id\":1}");

    // The second record must be reported as a delete before it is read.
    Assert.assertEquals(reader.nextRequestType(), RequestType.DELETE);
    Assert.assertTrue(Arrays.deepEquals(reader.readDeleteRequest().build().getMultideleteKeys(),
                                        new String[][] {{"k1"}, {"k2", "k3"}}));

    TxMultiPutRequest multi = reader.readTxMultiPutRequest().build();
    Assert.assertEquals(multi.getKey(), "k1");
    Assert.assertEquals(multi.getParts().get(0).getSubkey(), new String[] {"s1"});
    Assert.assertEquals(new String(multi.getParts().get(0).getContent(), "UTF-8"), "{\"id\":2}");
    // After the three records there is no further request type, so null is returned.
    Assert.assertNull(reader.nextRequestType());
    reader.close();
  }
}
