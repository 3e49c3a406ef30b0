/*
 * Reports a run: step lines go into each session's log, errors and warnings go straight to the
 * console, and run totals are summed across threads. A session's log is printed in one call at its
 * end, and finish prints the totals added through logCounts.
 */
package unnamed;

public class TestLogger {
    private final boolean quiet;
    /**
     * The run's totals. Parallel entries add to them from their own threads, so every use
     * synchronizes on this logger.
     */
    private int totalPassed;
    private int totalFailed;

    //  Constructor
    public TestLogger(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }

    //  A quiet logger keeps no session log
    public StringBuilder createLogger() {
        // The session keeps this builder as its log, so null here makes TestSession.log do
        // nothing.
        return quiet ? null : new StringBuilder();
    }

    public void logError(String message) {
        System.err.println(message);
    }

    public void logWarning(String message) {
        System.out.println(message);
    }

    //  PASS and UNDETERMINED count as passed
    public void logStep(String label, Outcome outcome, TestSession session) {
        session.countStep(outcome == Outcome.PASS || outcome == Outcome.UNDETERMINED);
        // The number is whatever nextStep has counted so far; this method does not advance it.
        session.log(session.getStepCount() + ". " + label + ": " + outcome);
    }

    /**
     * The row is marked here, ERROR with 3 and any other failure with 2, so failures reach the
     * workbook without report too.
     */
    public void logStepError(StepContext context, StepFailure failure) {
        TestSession session = context.getSession();
        // Counts into failureCount, which is kept apart from the passed and failed counts that
        // logStep keeps.
        session.countFailure();
        session.log(context.getSheet().getSheetName() + " row " + context.getStep().number() + ": " + failure.message());
        ResultMarker.mark(context, this, failure.outcome() == Outcome.ERROR ? 3 : 2);
    }

    public synchronized void logCounts(int passed, int failed) {
        totalPassed += passed;
        totalFailed += failed;
    }

    //  Prints the session in one piece, so parallel runs do not interleave
    public void logSessionEnd(TestSession session, RunSettings settings, String testName) {
        String counts = testName + " on " + settings.getBrowser() + ": " + session.getPassed() + " passed, " + session.getFailed() + " failed";
        // Quiet sessions have no log, so only the counts line is printed.
        System.out.print(counts + System.lineSeparator() + (session.isRecording() ? session.getLog() : ""));
    }

    public synchronized void finish() {
        System.out.println("Finished: " + totalPassed + " passed, " + totalFailed + " failed");
    }
}
