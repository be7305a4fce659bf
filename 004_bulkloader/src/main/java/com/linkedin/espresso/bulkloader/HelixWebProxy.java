/*
 * Posts a message-scheduling request to a cluster manager's REST endpoint. postMessage builds the
 * URL with getPostRequest and the body with getPostRequestParams, sends it, and prints the
 * response body, code and message. The class keeps no state.
 */
package com.linkedin.espresso.bulkloader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HelixWebProxy {

  /**
   * HttpURLConnection.getInputStream throws IOException on an error status, so such a reply ends
   * the call before anything is printed.
   */
  public void postMessage(String baseUrl, String clusterName, Map<String, String> payload)
      throws IOException {
    String request = this.getPostRequest(baseUrl, clusterName);
    String params = this.getPostRequestParams(payload);
    System.out.println(params);
    URL url = new URL(request);
    
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setRequestMethod("POST");
    // The body is the key=value string from getPostRequestParams, with values written without URL
    // encoding.
    connection.setRequestProperty("Content-Type", "application/json");
    
    // Send request
    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
    wr.writeBytes(params);
    wr.flush();
    wr.close();
    
    // Get Response
    DataInputStream input = new DataInputStream(connection.getInputStream());
    // Prints each response byte as a char, so multi-byte characters appear as separate bytes.
    for (int c = input.read(); c != -1; c = input.read())
      System.out.print((char) c);
    input.close();
    System.out.println("Resp Code:" + connection.getResponseCode());
    System.out.println("Resp Message:" + connection.getResponseMessage());
    connection.disconnect();
  }

  /**
   * E.g. base B and cluster C give B/clusters/C/SchedulerTasks.
   */
  public String getPostRequest(String baseUrl, String clusterName) {
    String request = 
        baseUrl + "/clusters/" +
        clusterName + "/SchedulerTasks" ;
    return request;
  }

  /**
   * Joins pairs with & in the map's iteration order; {A=1, B=2} gives A=1&B=2, and an empty map
   * gives an empty string.
   */
  public String getPostRequestParams(Map<String, String> payload) {
    String params = "";
    for (String key : payload.keySet()) {
      if (!params.equals(""))
        params+= "&"; 
      
      params += key + "=" + payload.get(key);
    }
    
    return params;
  }

  /**
   * Manual sender for one fixed partition; replaceAll swaps the state placeholder for MASTER.
   */
  public static void main(String[] args) throws IOException {
    HelixWebProxy msgPoster = new HelixWebProxy();
    Map<String, String> payload = new HashMap<String, String>();
    String criteria = "{ \"partition\" : \"MailboxDB_0\", \"resource\" : \"MailboxDB\", \"instanceName\" : \"storage-node-1.example_20201\", "
        + "\"recipientInstanceType\" :\"PARTICIPANT\", "
        +"\"sessionSpecific\" : false, "
        +"\"selfExcluded\" : false, "
        +"\"partitionState\" : \"@@NODESTATE@@\", \"dataSource\" : \"EXTERNALVIEW\"}"; 
    
    String msgTemplate = "{\"MSG_ID\":\"Template\", " +
        "\"MSG_STATE\":\"new\", " +
        "\"MSG_TYPE\":\"BulkLoad\", " +
        "\"TGT_SESSION_ID\":\"*\", " +
        "\"filePath\" : \"/user/svcuser/results/aug30/manifest/0\", " +
        "\"stageDirPath\" : \"/tmp/\", " +
        "\"proxyUser\" : \"svcuser@REALM.EXAMPLE\", " +
        "\"keyTabLocation\" : \"/export/content/data/espresso-storage-node/svcuser.headless.keytab\", "+
        "\"fsDefaultName\" : \"hdfs://namenode.example:9000\", "+
        "\"krb5Conf\" : \"/export/content/data/espresso-storage-node/krb5.conf\" }";
    
    payload.put("MessageTemplate", msgTemplate);
    payload.put("Criteria", criteria.replaceAll("@@NODESTATE@@", "MASTER"));

    msgPoster.postMessage("http://cluster-manager.example:12924", "ESPRESSO_STORAGE", payload);
  }
}
