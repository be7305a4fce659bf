package com.linkedin.espresso.storagenode.replication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.testng.Assert;
import org.testng.annotations.Test;

/** the engine's main tells whether "mysql" is an Espresso database name (es_*): it is not */
public class AsynchronousReplicationEngineMySQLTest
{
  @Test
  public void mainPrintsThatMysqlIsNoEspressoDatabase()
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // main prints to System.out, so output goes to an autoflushing buffer. The finally block gives
    // other tests their stdout back.
    System.setOut(new PrintStream(bytes, true));
    try
    {
      AsynchronousReplicationEngineMySQL.main(new String[0]);
    }
    finally
    {
      System.setOut(old);
    }
    Assert.assertEquals(bytes.toString().trim(), "false");
  }
}
