package com.linkedin.espresso.storagenode;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Starts StorageNode.main in its dev (static) mode against the MariaDB on localhost with the schema registry shipped
 * in the main resources, and works on a document of EspressoDB/IdNamePair over HTTP.
 */
public class StorageNodeTest
{
  private LocalStorageNode _node;
  private int _port;

  @BeforeClass
  public void startNode() throws Exception
  {
    _node = new LocalStorageNode(0);
    _port = _node.getPort();
    // a PUT of the database schema makes the node master its partitions (creating their MySQL databases)
    _node.master("EspressoDB", "[0,1]");
  }

  @AfterClass(alwaysRun = true)
  public void stopNode() throws Exception
  {
    _node.stop("EspressoDB");
  }

  @Test
  public void putGetSearchDelete() throws Exception
  {
    Assert.assertEquals(_node.call("PUT", _port, "/EspressoDB/IdNamePair/4711", "{\"id\":4711,\"name\":\"Ada Lovelace\"}"), 201);
    Assert.assertEquals(_node.get(_port, "/EspressoDB/IdNamePair/4711"), "{\"id\":4711,\"name\":\"Ada Lovelace\"}");

    // a conditional replace takes place only if the etag is the stored one
    String etag = _node.getEtag();
    String doc = "{\"id\":4711,\"name\":\"Ada King Lovelace\"}";
    Assert.assertEquals(_node.call("PUT", _port, "/EspressoDB/IdNamePair/4711", doc, "1"), 412);
    Assert.assertEquals(_node.call("PUT", _port, "/EspressoDB/IdNamePair/4711", doc, etag), 200);
    Assert.assertEquals(_node.call("PUT", _port, "/EspressoDB/IdNamePair/4711", doc, "*"), 200);
    // an If-None-Match of the stored etag leaves the row as it is (Not Modified)
    Assert.assertEquals(_node.get(_port, "/EspressoDB/IdNamePair/4711"), doc);
    Assert.assertEquals(_node.call("PUT", _port, "/EspressoDB/IdNamePair/4711", "{\"id\":4711,\"name\":\"X\"}",
                                   "If-None-Match", _node.getEtag()), 304);

    // the name field is Lucene-indexed; a table-level search covers the mastered partitions
    Assert.assertEquals(_node.get(_port, "/EspressoDB/IdNamePair?query=name:king"), doc);
    Assert.assertEquals(_node.call("GET", _port, "/EspressoDB/IdNamePair/4711?query=name:king&queryProcessor=solr", null), 400);

    // a document that does not fit the schema is refused, so is a POST (the id generated) of one without its id field
    Assert.assertEquals(_node.call("PUT", _port, "/EspressoDB/IdNamePair/4712", "{\"id\":\"x\"}"), 400);
    Assert.assertEquals(_node.call("POST", _port, "/EspressoDB/IdNamePair", "{\"name\":\"no id\"}"), 400);

    Assert.assertEquals(_node.call("DELETE", _port, "/EspressoDB/IdNamePair/4711", null), 200);
    Assert.assertEquals(_node.call("GET", _port, "/EspressoDB/IdNamePair/4711", null), 404);
    Assert.assertEquals(_node.call("GET", _port, "/EspressoDB/IdNamePair?query=name:lovelace", null), 404);
  }
}
