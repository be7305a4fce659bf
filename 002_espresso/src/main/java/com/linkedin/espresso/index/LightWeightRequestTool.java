/*
 * Starts a LightWeightRequestExecutionEngine and then calls shutdown on it right away from main,
 * printing any exception from either step.
 */
package com.linkedin.espresso.index;

public class LightWeightRequestTool {
    static LightWeightRequestExecutionEngine lightWeightRequestExecutionEngine;
    public static void main(String [] args) {
        try {
            lightWeightRequestExecutionEngine = new LightWeightRequestExecutionEngine();
            lightWeightRequestExecutionEngine.start();
            lightWeightRequestExecutionEngine.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
