package com.linkedin.espresso.index;

import java.net.HttpURLConnection;
import java.net.URL;

import org.testng.Assert;
import org.testng.annotations.Test;

public class LightWeightRequestToolTest
{
  /**
   * The engine on port 19000 decodes POST /db/table/partition with a JSON command and answers with the output of
   * the index-docCount-getter script in the "result" header; the script is not installed here. The tool itself
   * only starts the engine and stops it again.
   */
  @Test
  public void testEngineRunsCommandScript() throws Exception
  {
    // The engine is stopped in the finally block before the tool runs at the end. The tool starts
    // an engine of its own, presumably on the same port 19000.
    LightWeightRequestExecutionEngine engine = new LightWeightRequestExecutionEngine();
    engine.start();
    try
    {
      HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:19000/MyDB/Profile/3").openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.getOutputStream().write("{\"cmd\":\"docCountGetter\",\"arg1\":\"fs\",\"arg2\":\"/tmp\"}".getBytes("UTF-8"));
      // 400 is expected because the docCount-getter script is not installed. The "result" header
      // carries the failure to start that script.
      Assert.assertEquals(conn.getResponseCode(), 400);
      Assert.assertTrue(conn.getHeaderField("result").startsWith(
          "FAILURE Cannot run program \"/export/apps/espresso/espresso-tools/bin/index-docCount-getter.sh\""),
          conn.getHeaderField("result"));
    }
    finally
    {
      engine.shutdown();
    }
    // Runs with no arguments. This only checks that the tool can start the engine and stop it
    // again.
    LightWeightRequestTool.main(new String[0]);
  }
}
