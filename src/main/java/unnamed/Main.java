/*
 * Parses the command line into run options and test entries, then hands them to TestFileRunner
 * through a TestLogger and a RunConfig. Options must match exactly, so any other text, "-Report"
 * included, is taken as an entry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Main {
    /**
     * Options are -report, -parallel, -capture and -quiet. Every other argument is an entry
     * URL[,TYPE[,BROWSER[,restart]]]; the browser defaults to chrome.
     */
    public static void main(String[] args) {
        boolean report = false;
        boolean parallel = false;
        boolean capture = false;
        boolean quiet = false;
        List<TestEntry> entries = new ArrayList<>();

        for (String arg : args) {
            switch (arg) {
                case "-report" -> report = true;
                case "-parallel" -> parallel = true;
                case "-capture" -> capture = true;
                case "-quiet" -> quiet = true;
                default -> {
                    // The -1 limit keeps empty fields, so "x,,htmlunit" gives ["x", "",
                    // "htmlunit"]: an empty type and browser htmlunit. The type is kept as typed,
                    // while the browser is trimmed and lowercased and restart is matched ignoring
                    // case.
                    String[] parts = arg.split(",", -1);
                    String type = parts.length > 1 ? parts[1] : "";
                    String browser = (parts.length > 2 && !parts[2].isBlank()) ? parts[2].trim().toLowerCase() : "chrome";
                    boolean restart = parts.length > 3 && parts[3].trim().equalsIgnoreCase("restart");
                    entries.add(new TestEntry(parts[0], type, new RunSettings(browser), restart));
                }
            }
        }

        // No logger is made on this path, so nothing else, not even a Finished line, is printed.
        if (entries.isEmpty()) {
            System.out.println("Usage: java -jar runner.jar [-report] [-parallel] [-capture] [-quiet] URL[,TYPE[,BROWSER[,restart]]]...");
            return;
        }

        TestLogger logger = new TestLogger(quiet);
        RunConfig config = new RunConfig(entries, parallel, report, capture);
        new TestFileRunner(logger, config).runAll();
    }
}
