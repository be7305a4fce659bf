/*
 * Tests ConfigLoader by filling MySqlStorageEngine's config from Properties under a key prefix,
 * including a nested builder. It also checks that bad numbers, unknown enum values and unknown
 * property names are rejected, with the offending key or value named in the error.
 */
package com.linkedin.espresso.common.config;

import com.linkedin.espresso.store.BatchProcessor;
import com.linkedin.espresso.store.MySqlStorageEngine;
import com.linkedin.espresso.store.OracleConnectionPoolBuilder;

import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ConfigLoaderTest
{
  private static MySqlStorageEngine.StaticConfig load(Properties props) throws InvalidConfigException
  {
    // Only keys that start with the prefix are read, and the rest of each key is matched to the
    // builder's properties, with dots stepping into nested builders such as connectionPool.
    return new ConfigLoader<MySqlStorageEngine.StaticConfig>("espresso.mysql.", new MySqlStorageEngine.Config())
        .loadConfig(props);
  }

  @Test
  public void testFillsNestedConfig() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("espresso.mysql.batchFlushSize", "500");
    // The lower-case value must map onto the enum constant LOAD_IN_FILE.
    props.setProperty("espresso.mysql.batchMode", "load_in_file");
    props.setProperty("espresso.mysql.errorOnDrEventChecksumMismatch", "true");
    props.setProperty("espresso.mysql.connectionPool.hostname", "db1");
    props.setProperty("espresso.mysql.connectionPool.port", "3307");
    // The property name differs from where the value lands, maxWait inside the pool config, as the
    // assertion below shows.
    props.setProperty("espresso.mysql.connectionPool.connPoolMaxWait", "2500");
    // This key lies outside the prefix, so it must neither apply nor be refused as unknown.
    props.setProperty("espresso.other.batchFlushSize", "7");

    MySqlStorageEngine.StaticConfig config = load(props);
    Assert.assertEquals(config.getBatchFlushSize(), 500);
    Assert.assertEquals(config.getBatchMode(), BatchProcessor.BatchMode.LOAD_IN_FILE);
    Assert.assertTrue(config.getThrowErrorOnDrEventChecksumMismatch());
    Assert.assertEquals(config.getConnectionPool().getHostname(), "db1");
    Assert.assertEquals(config.getConnectionPool().getPort(), 3307);
    Assert.assertEquals(config.getConnectionPool().getConnectionPoolConfig().maxWait, 2500L);

    // a name whose second letter is upper case keeps its first letter's case in its setter, as JavaBeans names it
    props.setProperty("espresso.oracle.nConns", "3");
    // The same props still hold the espresso.mysql keys, which are ignored because they lie
    // outside this loader's prefix.
    Assert.assertEquals(new ConfigLoader<OracleConnectionPoolBuilder.StaticConfig>("espresso.oracle.",
        new OracleConnectionPoolBuilder.Config()).loadConfig(props).getnConns(), 3);
  }

  @Test
  public void testRefusesBadValues()
  {
    Properties props = new Properties();
    props.setProperty("espresso.mysql.connectionPool.port", "many");
    try
    {
      load(props);
      Assert.fail("bad number accepted");
    }
    catch (InvalidConfigException e)
    {
      Assert.assertTrue(e.getMessage().contains("espresso.mysql.connectionPool.port"), e.getMessage());
    }
    // Each step repairs the previous bad value, so only one fault remains for the next load.
    props.setProperty("espresso.mysql.connectionPool.port", "3306");
    props.setProperty("espresso.mysql.batchMode", "sometimes");
    try
    {
      load(props);
      Assert.fail("bad batch mode accepted");
    }
    catch (InvalidConfigException e)
    {
      Assert.assertTrue(e.getMessage().contains("sometimes"), e.getMessage());
    }
    props.setProperty("espresso.mysql.batchMode", "jdbc");
    // A key under the prefix that maps to no property is refused rather than silently dropped.
    props.setProperty("espresso.mysql.oracle.url", "jdbc:oracle:thin:@db1");
    try
    {
      load(props);
      Assert.fail("unknown property accepted");
    }
    catch (InvalidConfigException e)
    {
      Assert.assertTrue(e.getMessage().contains("espresso.mysql.oracle.url"), e.getMessage());
    }
  }
}
