/*
 * Runs on its own thread, taking batches of work requests from a shared queue and turning each
 * batch into Espresso client calls: puts (single or transactional multi-part), updates, deletes
 * and gets. It can re-read records it has written and query their secondary indexes to check them.
 * Expected record bodies come from a per-table RandomValueGenerator through the table definition,
 * so validation regenerates the payload for a key and compares JSON trees with what the server
 * returns. Each client call goes through an execute overload that retries failing status codes
 * with a growing sleep until GlobalSettings.maxRetryTimeMS is used up. run must open the
 * per-thread files before Trace or WriteData write to them; once the queue is empty and the
 * producer has finished, it reports its counts, adds its errors to the global total, shuts the
 * client down and closes the files.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;
import com.linkedin.espresso.schema.api.IndexGranularity;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class DequeWorkerThread implements Runnable {
  /**
   * Client built from espressoRouter in the constructor; run shuts it down only on the
   * producer-done exit path.
   */
  private final EspressoClient               espressoClient;
  private final R2D2EspressoClient.Config    espressoRouter;
  /**
   * Per-worker cache of one generator per table name, filled lazily by getDataGenerator.
   */
  private final Hashtable<String, RandomValueGenerator> randomGeneratorMap;
  /**
   * Timestamp prefix for Trace lines; each worker instance has its own formatter.
   */
  private final SimpleDateFormat             formatter                        = new SimpleDateFormat("HH:mm:ss.SSS");

  /**
   * consumedCount counts batches taken from the queue, not records; the other counters count
   * successful client calls, so a multi-put adds one to consumedPutCount however many parts it
   * has.
   */
  private int                                consumedCount                    = 0;
  private int                                consumedPutCount                 = 0;
  private int                                consumedGetCount                 = 0;
  private int                                consumedDelCount                 = 0;
  private int                                consumedIndexVerifyCount         = 0;
  /**
   * Kept per worker and only pushed into the global count when run exits.
   */
  private int                                errorCount                       = 0;
  private final Globals                    GlobalSettings;

  /**
   * Opened by run; putDataWriter only when generateDataFile is set, and cleanup closes it under
   * the same check.
   */
  BufferedWriter putDataWriter;
  BufferedWriter warningWriter;

  BufferedWriter errorsWriter;

  /**
   * Target gap between batches when qps is set; for example qps 4 gives 250 ms. Zero means pacing
   * falls back to sleepBetweenThreads.
   */
  private double desiredMillisecondsPerEvent;

  public DequeWorkerThread(Globals GlobalSettings) {
    this.GlobalSettings = GlobalSettings;

    espressoRouter = new R2D2EspressoClient.Config();
    espressoRouter.setUriPrefix(Globals.routerAddress.startsWith("http://") ? Globals.routerAddress : "http://"
        + Globals.routerAddress);
    // Calls on the blocking API give up after 10 seconds; each request below also sets its own
    // 10-second timeout.
    espressoRouter.setBlockingApiTimeoutMillis(10000);
    randomGeneratorMap = new Hashtable<String,RandomValueGenerator>();
    espressoClient = new R2D2EspressoClient(espressoRouter);

    if (GlobalSettings.qps > 0)
      desiredMillisecondsPerEvent = 1000 / GlobalSettings.qps;
    else
      desiredMillisecondsPerEvent = 0;
  }

  @Override
  public void run() {
    // This loop runs once: it either breaks after all files open or returns, so an IOException
    // ends the worker before it consumes anything.
    while (true) {
      try {
        // Files are named after the thread and opened with append false, so each run overwrites
        // the previous run's files for a thread of the same name.
        if (GlobalSettings.generateDataFile)
          putDataWriter =
              new BufferedWriter(new FileWriter(GlobalSettings.workDirectory + "/DataGenerator-"
                  + Thread.currentThread().getName() + ".dat", false));

        warningWriter =
            new BufferedWriter(new FileWriter(GlobalSettings.workDirectory + "/DataGenerator-"
                + Thread.currentThread().getName() + ".wrn", false));
        errorsWriter =
            new BufferedWriter(new FileWriter(GlobalSettings.workDirectory + "/DataGenerator-"
                + Thread.currentThread().getName() + ".err", false));
        break;
      } catch (IOException e1) {
        e1.printStackTrace();
        return;
      }
    }

    long currentTimeStamp, previousTimeStamp;
    currentTimeStamp = previousTimeStamp = System.currentTimeMillis();
    while (true) {
      // poll does not block; an empty queue returns null, and the worker then decides between
      // exiting and a short sleep.
      WorkRequest[] workRequest = GlobalSettings.workQueue.poll();
      if (workRequest == null) {
        // Check if producer is done
        if (Globals.isProducerDone) {
          Trace(String
              .format(
                  "Done. Consumed %s Records (PUT=%s, VERIFY=%s, VERIFYINDEX=%s, DELETE=%s), Error in %s record(s)",
                  consumedCount, consumedPutCount, consumedGetCount, consumedIndexVerifyCount,
                  consumedDelCount, errorCount), Level.INFO);
          // The local error total is added to the shared count one increment at a time through the
          // Globals method.
          for (int i = 0; i < errorCount; i++)
            GlobalSettings.incrementErrorCount();
          espressoClient.shutdown();
          cleanup();
          return;
        }
        try {
          // A 50 ms pause before polling again keeps an idle worker from spinning.
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else {
        try {
          consume(workRequest);
          consumedCount++;
          // Progress line every 500 batches, for example at 500, 1000 and 1500.
          if (consumedCount % 500 == 0) {
            Trace(String.format(
                "Completed Consuming %s Records. (PUT=%s, VERIFY=%s, VERIFYINDEX=%s, DELETE=%s)",
                consumedCount, consumedPutCount, consumedGetCount, consumedIndexVerifyCount,
                consumedDelCount), Level.INFO);
          }
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

        currentTimeStamp = System.currentTimeMillis();
        int sleepTime = GlobalSettings.sleepBetweenThreads;
        if(desiredMillisecondsPerEvent > 0)
        	sleepTime = (int)(desiredMillisecondsPerEvent - (currentTimeStamp - previousTimeStamp));
        if(sleepTime > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        }
        // The reference time is taken after the sleep, so the next gap measures only the next
        // consume.
        previousTimeStamp = System.currentTimeMillis();
      }
    }

  }

  /**
   * Flushes before closing so buffered warning, error and data lines reach their files.
   */
  private void cleanup() {
    try {
      if (GlobalSettings.generateDataFile) {
        putDataWriter.flush();
        putDataWriter.close();
      }
      warningWriter.flush();
      warningWriter.close();
      errorsWriter.flush();
      errorsWriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The queue is chosen by the type of the first element: inserted batches feed later updates and
   * updated batches feed later deletes. offer does not block, so a bounded queue that is full
   * drops the batch.
   */
  private void putToQueueForUpdateDelete(WorkRequest[] workRequest) {
    BlockingQueue<WorkRequest[]> queue = null;
    if (workRequest[0] instanceof PutWorkRequest && GlobalSettings._insertedQueue != null) {
      queue = GlobalSettings._insertedQueue;
    }
    if (workRequest[0] instanceof UpdateWorkRequest && GlobalSettings._updatedQueue != null) {
      queue = GlobalSettings._updatedQueue;
    }

    queue.offer(workRequest);
  }

  /**
   * Dispatch is by the first element's type, so every element of a batch is expected to be the
   * same kind; the casts in the consume methods depend on that.
   */
  private void consume(WorkRequest[] workRequest) throws InterruptedException {
    if (workRequest[0] instanceof PutWorkRequest) {
      consumePutRequest(workRequest);
      // Put batches are passed on for updating only when update requests are configured.
      if (Globals.numberOfUpdateRequests > 0)
        putToQueueForUpdateDelete(workRequest);
    }

    else if (workRequest[0] instanceof DeleteWorkRequest) {
      consumeDeleteRequest(workRequest);
    }

    else if (workRequest[0] instanceof UpdateWorkRequest) {
      consumeUpdateRequest(workRequest);
      // Updated batches are passed on for deletion only when delete requests are configured.
      if (Globals.numberOfDeleteRequests > 0)
        putToQueueForUpdateDelete(workRequest);
    }

    else if (workRequest[0] instanceof GetWorkRequest) {
      consumeGetRequest(workRequest);
    }

    // Read-after-write builds one GetWorkRequest per written record with the same key parts and
    // table, then checks each one through the normal get path, so read-back failures add to
    // errorCount.
    if (GlobalSettings.readAfterWrite
        && (workRequest[0] instanceof PutWorkRequest || workRequest[0] instanceof UpdateWorkRequest)) {
      int i = 0;
      GetWorkRequest[] getRequests = new GetWorkRequest[workRequest.length];
      for (WorkRequest req : workRequest)
        getRequests[i++] = new GetWorkRequest(req.resourceKeyParts, req.tableName);
      consumeGetRequest(getRequests);
    }
  }

  /**
   * Each record is fetched and checked in turn; a null from execute means the error has already
   * been counted and logged, so it is skipped here.
   */
  private void consumeGetRequest(WorkRequest[] workRequests) throws InterruptedException {
    for (WorkRequest req : workRequests) {
      GetWorkRequest workRequest = (GetWorkRequest) req;
      String[] resourceKeys = workRequest.resourceKeyParts;
      GetRequest.Builder builder =
          GetRequest.builder(Globals.databaseName, workRequest.tableName, resourceKeys);

      builder.setRequestTimeoutMillis(10000);

      GetRequest getRequest = builder.build();
      GetResponse getResponse = execute(getRequest);
      if (getResponse == null)
        continue;
      if (!validate(getResponse, resourceKeys)) {
        errorCount++;
      }

      // Index checking runs for each record that was fetched, not only those that matched.
      if (GlobalSettings.validateIndex)
        validateIndex(resourceKeys, req.tableName);

    }
  }

  /**
   * Writes the whole batch as one transactional multi-put under the first request's leading key
   * part. Each request's remaining key parts become that part's subkey; for example keys m1/s1/s2
   * give resource key m1 and subkey [s1, s2]. A request with a single key part has a null subkey.
   */
  @SuppressWarnings("deprecation")
  private void consumeMultiPutRequest(WorkRequest[] workRequests) throws InterruptedException {
    List<TxMultiPutRequest.Part> parts = new ArrayList<TxMultiPutRequest.Part>();
    String resourceKey = workRequests[0].resourceKeyParts[0];
    for (WorkRequest req : workRequests) // for each workrequest
    {
      PutWorkRequest putWorkRequest = (PutWorkRequest) req;
      String[] subKeys = null;
      if (putWorkRequest.resourceKeyParts.length > 1) {
        subKeys = new String[putWorkRequest.resourceKeyParts.length - 1];
        for (int i = 0; i < subKeys.length; i++)
          subKeys[i] = putWorkRequest.resourceKeyParts[i + 1];
      }
      String dataEntry =
          generateRequestString(Globals.tableObjectModel.get(putWorkRequest.tableName),
              putWorkRequest.resourceKeyParts);

      TxMultiPutRequest.Part part =
          TxMultiPutRequest.Part
              .builder(putWorkRequest.tableName, ContentType.APPLICATION_JSON, dataEntry)
              .setSubkey(subKeys).build();
      parts.add(part);
    }
    // Response metrics are requested so execute can flag calls whose client-side latency exceeds
    // one second.
    TxMultiPutRequest.Builder builder =
        TxMultiPutRequest.builder(Globals.databaseName, resourceKey, parts);
    builder = builder.setResponseMetricsRequested(true);
    builder.setRequestTimeoutMillis(10000);
    TxMultiPutRequest multiPutRequest = builder.build();
    execute(multiPutRequest);
  }

  private void consumePutRequest(WorkRequest[] workRequests) throws InterruptedException {
    // Any batch with more than one element goes through the transactional path, so the loop below
    // only ever handles a single request.
    if (workRequests.length > 1) {
      consumeMultiPutRequest(workRequests);
      return;
    }
    for (WorkRequest req : workRequests) {
      PutWorkRequest workRequest = (PutWorkRequest) req;
      String[] resourceKeys = workRequest.resourceKeyParts;
      String dataEntry =
          generateRequestString(Globals.tableObjectModel.get(workRequest.tableName), resourceKeys);
      PutRequest.Builder builder =
          PutRequest.builder(Globals.databaseName, workRequest.tableName,
              ContentType.APPLICATION_JSON, dataEntry, resourceKeys);
      builder = builder.setResponseMetricsRequested(true);
      builder.setRequestTimeoutMillis(10000);

      PutRequest putRequest = builder.build();
      execute(putRequest);
    }
  }

  /**
   * Deletes are sent one request at a time; retries, counting and error logging happen in the
   * delete execute overload.
   */
  private void consumeDeleteRequest(WorkRequest[] workRequests) throws InterruptedException {
    for (WorkRequest req : workRequests) {
      DeleteWorkRequest workRequest = (DeleteWorkRequest) req;
      String[] resourceKeys = workRequest.resourceKeyParts;
      DeleteRequest.Builder builder =
          DeleteRequest.builder(Globals.databaseName, workRequest.tableName, resourceKeys)
              .setResponseMetricsRequested(true);
      builder.setRequestTimeoutMillis(10000);
      DeleteRequest deleteRequest = builder.build();
      execute(deleteRequest);

    }
  }

  private void consumeUpdateRequest(WorkRequest[] workRequests) throws InterruptedException {
    for (WorkRequest req : workRequests) {
      UpdateWorkRequest workRequest = (UpdateWorkRequest) req;
      String[] resourceKeys = workRequest.resourceKeyParts;
      // The third argument marks this payload as an update; it only affects which generator is
      // created the first time a table is seen.
      String dataEntry =
          generateRequestString(Globals.tableObjectModel.get(workRequest.tableName), resourceKeys,
              true);
      PutRequest.Builder builder =
          PutRequest.builder(Globals.databaseName, workRequest.tableName,
              ContentType.APPLICATION_JSON, dataEntry, resourceKeys);
      builder = builder.setResponseMetricsRequested(true);
      builder.setRequestTimeoutMillis(10000);

      PutRequest putRequest = builder.build();
      execute(putRequest);
    }
  }

  private void validateIndex(String[] resourceKeys, String tableName)
      throws InterruptedException {
    QueryByIndex(resourceKeys, tableName, GlobalSettings.sort);
  }

  /**
   * Regenerates the expected record for the key and, for each indexed field, queries the table by
   * that field's expected value, then checks the result with validate. Fields whose value cannot
   * be read as text are skipped. consumedIndexVerifyCount rises once per call, however many fields
   * were queried.
   */
  @SuppressWarnings("deprecation")
  private void QueryByIndex(String[] resourceKeys, String tableName, boolean sort)
      throws InterruptedException {

    String expectedBlob =
        generateRequestString(Globals.tableObjectModel.get(tableName), resourceKeys);

    // parse the expected record
    ObjectMapper mapper = new ObjectMapper();
    JsonNode expectedBlobNode = null;
    try {
      expectedBlobNode = mapper.readTree(expectedBlob);
    } catch (JsonProcessingException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    // query the index on every indexed field
    for (TableField field : Globals.tableObjectModel.get(tableName).fields) {
      if (!field.isIndexed())
        continue;
      // A get without a key: the index query set below selects the records.
      GetRequest.Builder builder = GetRequest.builder(Globals.databaseName, tableName);

      String expectedFieldValue = parseFieldValue(expectedBlobNode, field.getName());
      if (expectedFieldValue == null)
        continue;

      // escape expected field value
      try {
        // The false flag tells the URI class the value is not yet escaped; getEscapedURI returns
        // the percent-escaped form. If escaping throws, the raw value is used in the query.
        URI uri = new URI(expectedFieldValue, false);
        expectedFieldValue = uri.getEscapedURI();
      } catch (URIException e1) {
        e1.printStackTrace();
      } catch (NullPointerException e) {
        e.printStackTrace();
      }

      // The query string has the form field:value, for example city:Paris%20Nord after escaping.
      String query = String.format("%s:%s", field.getName(), expectedFieldValue);
      builder.setQuery(query);

      if (sort)
        builder.setSort(field.getName() + " asc");
      // With partition-key granularity the query is limited to the record's partition by passing
      // only the first key part.
      if (Globals.tableObjectModel.get(tableName).getIndexGranularity().getType() == IndexGranularity.Type.PartitionKey)
        builder.setKey(new String[] {resourceKeys[0]});

      builder.setRequestTimeoutMillis(10000);
      GetResponse getIndexResponse = execute(builder.build());
      if (getIndexResponse == null)
        continue;

      if (!validate(getIndexResponse, resourceKeys)) {
        Trace("Index Query on field " + query + " FAILED!", Level.SEVERE);
        errorCount++;
      }

    }
    consumedIndexVerifyCount++;
  }

  /**
   * Fails on the first part with a status of 300 or more, and also when no part has content. With
   * more than one non-empty part it returns true without comparing content; with exactly one it
   * compares that part against a freshly generated payload for the table named in the part's
   * content location.
   */
  private boolean validate(GetResponse getResponse, String[] resourceKeys)
      throws InterruptedException {
    int validParts = 0;
    String rk = resourceKeys[0];
    GetResponse.Part record = null;
    // The log key joins the first two key parts, for example a/b; with one or three or more parts
    // only the first is shown.
    if (resourceKeys.length == 2)
      rk += "/" + resourceKeys[1];
    for (GetResponse.Part responsePart : getResponse.getParts()) {
      if (responsePart.getResponseStatus().getCode() >= 300) {
        Trace(String.format("ERROR - Record for key %s returned response code %s", rk,
            responsePart.getResponseStatus().getCode()), Level.SEVERE);
        return false;
      }
      if (responsePart.getContentLength() > 0) {
        validParts += 1;
        record = responsePart;
      }
    }
    if (validParts > 1)
      return true;
    else if (validParts == 0) {
      Trace("ERROR - Empty response received for resource key " + rk, Level.SEVERE);
      return false;
    } else {
      String actualPart = record.getContentAsString();
      String expectedPart =
          generateRequestString(
              Globals.tableObjectModel.get(record.getContentLocation().getTable()), resourceKeys);
      if (!isEqual(expectedPart, actualPart)) {
        Trace(String.format("ERROR - Record for key %s does not match.\n\tExpected:\t%s\n\tActual:\t\t%s",
            rk, expectedPart, actualPart), Level.SEVERE);
        return false;

      }
    }

    return true;
  }

  /**
   * Compares parsed JSON trees rather than strings, so differences in whitespace do not matter. A
   * parse failure on either side counts as a mismatch.
   */
  private boolean isEqual(String expectedPart, String actualPart) {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode actualNode = null;
    JsonNode expectedNode = null;

    try {
      actualNode = mapper.readTree(actualPart);
      expectedNode = mapper.readTree(expectedPart);
      return actualNode.equals(expectedNode);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Parses the blob and delegates to the JsonNode overload; returns null if the text is not valid
   * JSON.
   */
  private String parseFieldValue(String blob, String fieldName) {
    // parse the records
    ObjectMapper mapper = new ObjectMapper();
    JsonNode actualNode = null;

    try {
      actualNode = mapper.readTree(blob);

      return parseFieldValue(actualNode, fieldName);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;

  }

  /**
   * findValue returns the first field of this name anywhere in the tree, including nested objects;
   * getValueAsText gives null for nodes without a text form, such as objects or arrays.
   */
  private String parseFieldValue(JsonNode masterNode, String fieldName) {
    return masterNode.findValue(fieldName).getValueAsText();
  }

  /**
   * Sends the multi-put until it returns a status below 300 or the retry budget is spent. Sleeps
   * grow by 100 ms per retry, so tryTime goes 100, 300, 600, 1000; with a 1000 ms budget that is
   * five attempts before a SEVERE log, an error count and a null return.
   */
  private PutResponse execute(TxMultiPutRequest multiPutRequest) throws InterruptedException {
    PutResponse putResponse = null;
    int tryTime = 0;
    int sleepTime = 100;
    boolean success = false;
    while (!success) {
      try {
        putResponse = espressoClient.execute(multiPutRequest);
        final int statusCode = putResponse.getResponseStatus().getCode();

        if (statusCode < 300) {
          success = true;
          consumedPutCount++;
          // success is set before the data file write, so an IOException from WriteData is handled
          // by the catch below but the loop still ends afterwards.
          WriteData(multiPutRequest);
        } else {
          // Builds a readable listing of each part's table, first subkey and content for the log
          // lines.
          StringBuffer sb = new StringBuffer();
          for (TxMultiPutRequest.Part part : multiPutRequest.getParts()) {
            String subKey = "";
            if (part.getSubkey() != null && part.getSubkey().length > 0)
              subKey = part.getSubkey()[0];
            sb.append(part.getTable() + "/" + subKey + ": " + new String(part.getContent()) + "\n\t");
          }
          if (tryTime >= GlobalSettings.maxRetryTimeMS) {
            Trace("ERROR - MULTIPUT Response: " + statusCode + " "
                + putResponse.getResponseStatus().getText() + " - " + multiPutRequest.getKey()
                + " - " + sb.toString(), Level.SEVERE);

            errorCount++;
            return null;
          } else {
            // Only the first failure is logged as a warning, so a retried request leaves a single
            // warning line.
            if (tryTime == 0)
              Trace("WARNING - MULTIPUT Response: " + statusCode + " "
                  + putResponse.getResponseStatus().getText() + " - " + multiPutRequest.getKey()
                  + " - " + sb.toString(), Level.WARNING);
            Thread.sleep(sleepTime);
            tryTime += sleepTime;
            sleepTime += 100;
          }

        }

        // Latency is checked on every response, failed ones included; anything over one second
        // logs two warning lines.
        if (putResponse.getResponseMetrics() != null
            && putResponse.getResponseMetrics().getClientSideLatency() != null) {
          if (putResponse.getResponseMetrics().getClientSideLatency()
              .compareTo(new TimeValue(1, TimeUnit.SECONDS)) > 0) {
            Trace("SLOW RESPONSE -->" + putResponse.getResponseMetrics().toString(), Level.WARNING);
            Trace("SLOW RESPONSE FOR - Put Response: " + statusCode + " "
                    + putResponse.getResponseStatus().getText() + " - "
                    + multiPutRequest.getKey(), Level.WARNING);
          }
        }
      } catch (IOException e) {
        // The stack trace is captured as text so it can go into the warning and error files
        // through Trace.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        if (tryTime >= GlobalSettings.maxRetryTimeMS) {
          Trace(String.format("ERROR writing resourceKey %s: %s ", multiPutRequest.getKey(),
              sw.toString()), Level.SEVERE);
          errorCount++;
          return null;
        } else {
          if (tryTime == 0)
            Trace(String.format("ERROR writing resourceKey %s: %s. Retrying .. ",
                multiPutRequest.getKey(),
                sw.toString()), Level.WARNING);
          Thread.sleep(sleepTime);
          tryTime += sleepTime;
          sleepTime += 100;
        }
      }
    }
    return putResponse;
  }

  /**
   * Same retry scheme as the multi-put overload, for a single put. A successful write counts as
   * one put and is appended to the data file when data-file generation is on.
   */
  private PutResponse execute(PutRequest putRequest) throws InterruptedException {
    PutResponse putResponse = null;
    int tryTime = 0;
    int sleepTime = 100;
    boolean success = false;
    while (!success) {
      try {
        putResponse = espressoClient.execute(putRequest);
        final int statusCode = putResponse.getResponseStatus().getCode();

        if (statusCode < 300) {
          success = true;
          consumedPutCount++;
          WriteData(putRequest);
        } else {
          final String s = new String(putRequest.getContent());
          if (tryTime >= GlobalSettings.maxRetryTimeMS) {
            Trace("ERROR - Put Response: " + statusCode + " "
                + putResponse.getResponseStatus().getText() + " - " + putRequest.getKey()[0] + " - "
                + s, Level.SEVERE);

            errorCount++;
            return null;
          } else {
            if (tryTime == 0)
              Trace("Put Response: " + statusCode + " " + putResponse.getResponseStatus().getText()
                  + " - " + putRequest.getKey()[0] + " - " + s + ". Retrying ...", Level.WARNING);
            Thread.sleep(sleepTime);
            tryTime += sleepTime;
            sleepTime += 100;
          }

        }

        if (putResponse.getResponseMetrics() != null
            && putResponse.getResponseMetrics().getClientSideLatency() != null) {
          if (putResponse.getResponseMetrics().getClientSideLatency()
              .compareTo(new TimeValue(1, TimeUnit.SECONDS)) > 0) {
            Trace("SLOW RESPONSE -->" + putResponse.getResponseMetrics().toString(), Level.WARNING);
            Trace("SLOW RESPONSE FOR - Put Response: " + statusCode + " "
                + putResponse.getResponseStatus().getText() + " - " + putRequest.getKey()[0],
                Level.WARNING);
          }
        }
      } catch (IOException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        if (tryTime >= GlobalSettings.maxRetryTimeMS) {
          Trace(String.format("ERROR writing resourceKey %s: %s ", putRequest.getKey()[0],
              sw.toString()), Level.SEVERE);
          errorCount++;
          return null;
        } else {
          if (tryTime == 0)
            Trace(String.format("ERROR writing resourceKey %s: %s. Retrying .. ",
                putRequest.getKey()[0], sw.toString()), Level.WARNING);
          Thread.sleep(sleepTime);
          tryTime += sleepTime;
          sleepTime += 100;
        }
      }
    }
    return putResponse;
  }

  /**
   * Same retry scheme for deletes; only a status below 300 increments consumedDelCount, and
   * nothing is written to the data file.
   */
  private DeleteResponse execute(DeleteRequest delRequest) throws InterruptedException {
    DeleteResponse delResponse = null;
    int tryTime = 0;
    int sleepTime = 100;
    boolean success = false;
    while (!success) {
      try {
        delResponse = espressoClient.execute(delRequest);
        final int statusCode = delResponse.getResponseStatus().getCode();

        if (statusCode < 300) {
          success = true;
          consumedDelCount++;
        } else {
          final String s = new String(delRequest.toString());
          if (tryTime >= GlobalSettings.maxRetryTimeMS) {
            Trace("ERROR - Put Response: " + statusCode + " "
                + delResponse.getResponseStatus().getText() + " - " + delRequest.getKey()[0] + " - "
                + s, Level.SEVERE);
            errorCount++;
            return null;
          } else {
            if (tryTime == 0)
              Trace("Put Response: " + statusCode + " " + delResponse.getResponseStatus().getText()
                  + " - " + delRequest.getKey()[0] + " - " + s + ". Retrying ...", Level.WARNING);
            Thread.sleep(sleepTime);
            tryTime += sleepTime;
            sleepTime += 100;
          }

        }

        if (delResponse.getResponseMetrics() != null
            && delResponse.getResponseMetrics().getClientSideLatency() != null) {
          if (delResponse.getResponseMetrics().getClientSideLatency()
              .compareTo(new TimeValue(1, TimeUnit.SECONDS)) > 0) {
            Trace("SLOW RESPONSE -->" + delResponse.getResponseMetrics().toString(), Level.WARNING);
            Trace("SLOW RESPONSE FOR - Put Response: " + statusCode + " "
                + delResponse.getResponseStatus().getText() + " - " + delRequest.getKey()[0],
                Level.WARNING);
          }
        }
      } catch (IOException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        pw.flush();
        sw.flush();
        if (tryTime >= GlobalSettings.maxRetryTimeMS) {
          Trace(String.format("ERROR writing resourceKey %s: %s ", delRequest.getKey()[0],
              sw.toString()), Level.SEVERE);
          errorCount++;
          return null;
        } else {
          if (tryTime == 0)
            Trace(String.format("ERROR writing resourceKey %s: %s. Retrying .. ",
                delRequest.getKey()[0], sw.toString()), Level.WARNING);
          Thread.sleep(sleepTime);
          tryTime += sleepTime;
          sleepTime += 100;
        }
      }
    }
    return delResponse;
  }

  /**
   * Writes the raw JSON body with no separator between records.
   */
  private void WriteData(PutRequest putRequest) throws IOException {
    if (GlobalSettings.generateDataFile) {
      putDataWriter.write(new String(putRequest.getContent()));
	}
  }

  /**
   * Concatenates every part's content and writes it as one string.
   */
  private void WriteData(TxMultiPutRequest multiPutRequest) throws IOException {
    if (GlobalSettings.generateDataFile) {
      StringBuffer sb = new StringBuffer();
      for (TxMultiPutRequest.Part part : multiPutRequest.getParts()) {
        sb.append(new String(part.getContent()));
      }
      putDataWriter.write(sb.toString());
    }
	}

  /**
   * Retries a failing status with the same growing sleep as the write overloads, but an
   * IOException is logged as SEVERE and counted at once, with no retry. consumedGetCount covers
   * index queries as well as key lookups.
   */
  private GetResponse execute(GetRequest getRequest) throws InterruptedException {
    GetResponse getResponse = null;
    boolean success = false;
    int tryTime = 0;
    int sleepTime = 100;
    // Label for the log lines: key a/b gives a/b, an index query with partition key a gives
    // a/field:value, and a keyless query gives /field:value.
    String keyOrQuery = "";
    if (getRequest.getKey() != null && getRequest.getKey().length != 0) {
      if (getRequest.getKey().length > 0 && getRequest.getKey()[0] != null)
        keyOrQuery += getRequest.getKey()[0];
      if (getRequest.getKey().length > 1 && getRequest.getKey()[1] != null)
        keyOrQuery += "/" + getRequest.getKey()[1];
    }
    if (getRequest.getQuery() != null) {
      keyOrQuery += "/" + getRequest.getQuery();
    }
    while (!success) {
      try {
        getResponse = espressoClient.execute(getRequest);
        final int statusCode = getResponse.getResponseStatus().getCode();
        if (statusCode < 300) {
          consumedGetCount++;
          success = true;
        } else {
          if (tryTime >= GlobalSettings.maxRetryTimeMS) {
            Trace("ERROR - Get Response: " + statusCode + " "
                + getResponse.getResponseStatus().getText() + " - " + keyOrQuery, Level.SEVERE);
            errorCount++;
            return null;
          } else {
            if (tryTime == 0)
              Trace("ERROR - Get Response: " + statusCode + " "
                  + getResponse.getResponseStatus().getText() + " - " + keyOrQuery
                  + " ...Retrying", Level.WARNING);
            Thread.sleep(sleepTime);
            tryTime += sleepTime;
            sleepTime += 100;
          }
        }
      } catch (IOException e) {
        String stackTrace = "";
        if (e != null)
          stackTrace = e.toString();

        Trace(String.format("ERROR Reading resourceKey/query %s: %s ", keyOrQuery, stackTrace),
            Level.SEVERE);
        errorCount++;
        return null;
      }
    }
    return getResponse;
  }

  /**
   * Prints each message with a timestamp and thread name to standard output. SEVERE also goes to
   * the .err file and WARNING to the .wrn file, while INFO only reaches the console. The outer
   * catch keeps logging from ever throwing into the caller.
   */
  private void Trace(String str, Level logErrorLevel) {
    try {
      String logStr =
          formatter.format(new Date()) + " - " + Thread.currentThread().getName() + " - " + str;
      System.out.println(logStr);
      if (logErrorLevel == Level.SEVERE) {
        try {
          errorsWriter.write(logStr);
          errorsWriter.write("\n");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (logErrorLevel == Level.WARNING) {
        try {
          warningWriter.write(logStr);
          warningWriter.write("\n");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception ex) {
      // ignore and cont.
    }
  }

  /**
   * Generates a record body as a new insert rather than an update.
   */
  private String generateRequestString(DataGeneratorTableDef tableDef, String[] resourceKeys) {
    return generateRequestString(tableDef, resourceKeys, false);
  }

  /**
   * Returns null when the table definition cannot produce JSON, after printing the stack trace.
   */
  private String generateRequestString(DataGeneratorTableDef tableDef, String[] resourceKeys, boolean isUpdate) {
    RandomValueGenerator dataGenerator = getDataGenerator(tableDef.tableName, GlobalSettings, isUpdate);
    try {
      return tableDef.getAvroData(dataGenerator, resourceKeys);
    } catch (JsonGenerationException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Synchronized lookup-or-create on the per-table cache. The isUpdate flag only takes effect when
   * a table's generator is first created; later calls return the cached generator whatever flag
   * they pass.
   */
  private synchronized RandomValueGenerator getDataGenerator(String tableName, Globals gs, boolean isUpdate) {
    if(randomGeneratorMap.containsKey(tableName))
      return 	randomGeneratorMap.get(tableName);
    RandomValueGenerator gen = new RandomValueGenerator(tableName, gs, isUpdate);
    randomGeneratorMap.put(tableName, gen);
    return gen;
  }
}
