/*
 * Runs stages in the order they were added, giving each the config through init just before its
 * run. The first exception from run is printed and yields false; otherwise the result is true,
 * including when no stages were added.
 */
package com.linkedin.espresso.smoketest;

import java.util.ArrayList;
import java.util.List;

public class SmokeTestPipeline {
  List<SmokeTestStage> _stages;

  public SmokeTestPipeline()
  {
    _stages = new ArrayList<SmokeTestStage>();
  }

  public boolean run(SmokeTestContext context, SmokeTestConfig config)
  {
    for (SmokeTestStage stage : _stages)
    {
      stage.init(config);
      try
      {
        stage.run(context);
      } catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }

  public void addStage(SmokeTestStage stage) {
    _stages.add(stage);
  }

}
