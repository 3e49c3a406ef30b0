/*
 * Holds one test run's mutable state: stored variables, a step counter, pass and fail counts and
 * an optional text log. The counts are driven from TestLogger, and the step counter moves only
 * through nextStep. Nothing here is synchronized.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class TestSession {
    private final StringBuilder log;
    /**
     * Keyed by variable name; a second store with the same name replaces the first.
     */
    private final Map<String, Variable> variables;
    private int stepCount;
    private int passed;
    private int failed;
    private int failureCount;

    /**
     * The log is the reporter's createLogger(), or null when quiet. The reporter, config and test
     * name are not kept.
     */
    public TestSession(TestLogger reporter, RunConfig config, String testName, StringBuilder log) {
        this.log = log;
        this.variables = new HashMap<>();
    }

    public Map<String, Variable> getVariables() {
        return variables;
    }

    public void nextStep() {
        stepCount++;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getPassed() {
        return passed;
    }

    public int getFailed() {
        return failed;
    }

    public int getFailureCount() {
        return failureCount;
    }

    //  Counts a logged step; TestLogger.logStep calls this
    public void countStep(boolean pass) {
        if (pass) passed++;
        else failed++;
    }

    //  Counts a step failure; TestLogger.logStepError calls this
    public void countFailure() {
        failureCount++;
    }

    public boolean isRecording() {
        return log != null;
    }

    public StringBuilder getLog() {
        return log;
    }

    //  Adds one line to the log, when there is one
    public void log(String line) {
        if (log != null) log.append(line).append(System.lineSeparator());
    }

    /**
     * Adds a timing line, for example "demo ran on htmlunit in 120 ms".
     */
    public void record(String testName, String browser, long duration) {
        log(testName + " ran on " + browser + " in " + duration + " ms");
    }
}
