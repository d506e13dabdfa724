/*
 * Entry point that runs the LaunchApp test class through JUnitCore and prints each failure's stack
 * trace to standard error.
 */
package com.elvalia.crossstitch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * "Start the program": runs {@link LaunchApp} (the launcher activity under Robolectric) from a plain main().
 * Exits explicitly: Robolectric leaves non-daemon threads behind.
 */
public class AppMain {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(LaunchApp.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    // Exit status 0 means every test passed and 1 means at least one failed, so a script can check
    // the run.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
