/*
 * Base for pipeline steps: init stores the config that run later reads through _config.
 */
package com.linkedin.espresso.smoketest;

public abstract class SmokeTestStage {
  protected SmokeTestConfig _config;

  public abstract void run(SmokeTestContext context) throws Exception;

  public void init(SmokeTestConfig config)
  {
    _config = config;
  }

}
