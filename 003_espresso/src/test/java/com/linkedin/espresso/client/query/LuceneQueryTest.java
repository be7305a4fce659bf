/*
 * Starts a local storage node that masters both partitions of EspressoDB and writes four
 * IdNamePair documents to it over HTTP. It then sends Lucene queries built by the client through
 * an R2D2 client pointed at the node's port, and checks which document locations come back. The OR
 * query is also checked as text before it is sent. The client and the node are shut down in
 * finally, whichever assertion fails.
 */
package com.linkedin.espresso.client.query;

import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.storagenode.LocalStorageNode;

import java.util.Set;
import java.util.TreeSet;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Lucene queries built by the client (queryProcessor=lucene) against a node's ?query= search of IdNamePair.name */
public class LuceneQueryTest
{
  /**
   * Collects the content location of each part into a sorted set, so the order in which the
   * partitions answer does not change the string being compared.
   */
  private static Set<String> ids(GetResponse res)
  {
    Set<String> ids = new TreeSet<String>();
    for (GetResponse.Part part : res.getParts())
    {
      ids.add(part.getContentLocation().toString());
    }
    return ids;
  }

  @Test
  public void termRangeAndSubQueriesFindTheirDocuments() throws Exception
  {
    LocalStorageNode node = new LocalStorageNode(0);
    int port = node.getPort();
    R2D2EspressoClient.Config config = new R2D2EspressoClient.Config();
    config.setUriPrefix("http://localhost:" + port);
    R2D2EspressoClient client = new R2D2EspressoClient(config);
    try
    {
      node.master("EspressoDB", "[0,1]");
      String[] names = { "John Doe", "Jane Doe", "Ann Smith", "Bob Stone" };
      for (int i = 0; i < names.length; i++)
      {
        // Keys run from 1 to 4, so key i+1 holds names[i]; for example, key 3 holds "Ann Smith".
        node.call("PUT", port, "/EspressoDB/IdNamePair/" + (i + 1), "{\"id\":" + (i + 1) + ",\"name\":\"" + names[i] + "\"}");
      }
      LuceneQuery term = new LuceneQuery().setTermQuery("name", "doe");
      LuceneQuery phrase = new LuceneQuery().setTermQuery("name", "ann smith");
      LuceneQuery range = new LuceneQuery().setRangeQuery("name", "bob", "jane");
      // The term "doe" matches keys 1 and 2, and the phrase "ann smith" matches key 3, so the OR
      // should return 1, 2 and 3.
      LuceneQuery or = new LuceneQuery().addSubQuery(term).addSubQuery(LuceneQuery.Operator.OR, phrase);
      Assert.assertEquals(or.toString(), "(name:doe OR name:\"ann smith\")");

      // One builder serves both queries; setQuery replaces the query before each build.
      GetRequest.Builder get = GetRequest.builder().setDatabase("EspressoDB").setTable("IdNamePair");
      GetResponse res = client.execute(get.setQuery(or).build());
      // a table-level search gathers the parts of both partitions
      Assert.assertEquals(res.getResponseStatus(), ResponseStatus.MULTI_STATUS);
      Assert.assertEquals(ids(res).toString(),
          "[/EspressoDB/IdNamePair/1, /EspressoDB/IdNamePair/2, /EspressoDB/IdNamePair/3]");
      // the index holds lower-case terms: bob, doe and jane lie in the range, ann, john, smith and stone do not
      res = client.execute(get.setQuery(range).build());
      Assert.assertEquals(ids(res).toString(),
          "[/EspressoDB/IdNamePair/1, /EspressoDB/IdNamePair/2, /EspressoDB/IdNamePair/4]");
    }
    finally
    {
      client.shutdown();
      node.stop("EspressoDB");
    }
  }
}
