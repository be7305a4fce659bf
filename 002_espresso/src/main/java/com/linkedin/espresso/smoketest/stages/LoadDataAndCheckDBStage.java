/*
 * Declares a class with no fields, methods or behavior.
 */
package com.linkedin.espresso.smoketest.stages;

public class LoadDataAndCheckDBStage {
}
