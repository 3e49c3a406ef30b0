/*
 * Holds the parsed run options and entries for the runner; the list is kept as passed in, so later
 * changes to it show through getEntries.
 */
package unnamed;

import java.util.List;

public class RunConfig {
    private final List<TestEntry> entries;
    private final boolean parallel;
    private final boolean report;
    private final boolean capture;

    //  Constructor
    public RunConfig(List<TestEntry> entries, boolean parallel, boolean report, boolean capture) {
        this.entries = entries;
        this.parallel = parallel;
        this.report = report;
        this.capture = capture;
    }

    public List<TestEntry> getEntries() {
        return entries;
    }

    public boolean isParallel() {
        return parallel;
    }

    public boolean isReport() {
        return report;
    }

    public boolean isCapture() {
        return capture;
    }
}
