/*
 * Static helpers that probe an Espresso server with GET requests against the schemata database;
 * the class cannot be instantiated.
 */
package com.linkedin.espresso.client;

import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;

import java.io.IOException;

public final class EspressoClientUtil {

  private EspressoClientUtil() {}

  /**
   * Connection is judged only by whether execute throws IOException. Any response, even an error
   * status, counts as connected.
   */
  public static boolean checkIsConnected(EspressoClient client) {
    try {
      GetRequest request =
          GetRequest.builder("schemata", "db", "schemata").build();
      client.execute(request);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Looks up the database and table as a two-part key in the schemata table resource. Any status
   * other than OK yields false, while transport failures propagate as IOException.
   */
  public static boolean checkTableExists(EspressoClient client,
                                         String database,
                                         String table) throws IOException {
    GetRequest request = GetRequest.builder("schemata", "table")
        .setKey(database, table)
        .build();

    GetResponse response = client.execute(request);
    return response.getResponseStatus() == ResponseStatus.OK;
  }

  public static boolean checkDatabaseExists(EspressoClient client,
                                            String database) throws IOException {
    GetRequest request = GetRequest.builder("schemata", "db")
        .setKey(database)
        .build();
    GetResponse response = client.execute(request);
    return response.getResponseStatus() == ResponseStatus.OK;
  }
}
