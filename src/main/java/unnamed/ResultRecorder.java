/*
 * Collects values read in capture mode and writes them to one text file per test. record and
 * recordVariable only fill an ordered map; nothing reaches disk until save, which needs the
 * captures folder that Setup.init creates.
 */
package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResultRecorder {
    private final String testName;
    private final String homeUrl;
    private final TestLogger reporter;
    /**
     * The last value under each key, in the order the keys first came.
     */
    private final Map<String, String> values;

    //  Constructor
    public ResultRecorder(String testName, String homeUrl, RunConfig config, TestLogger reporter) {
        this.testName = testName;
        this.homeUrl = homeUrl;
        this.reporter = reporter;
        this.values = new LinkedHashMap<>();
    }

    //  Key: sheet and variable name
    public void recordVariable(Variable variable, String sheetName) {
        // Keyed by the sheet name passed in, not the sheet that stored the variable, so it can
        // appear as, for example, "Sheet2:heading".
        values.put(sheetName + ":" + variable.name(), variable.value());
    }

    //  Key: sheet, step number and label
    public void record(StepContext context, String value) {
        TestStep step = context.getStep();
        values.put(context.getSheet().getSheetName() + ":" + step.number() + ":" + step.label(), value);
    }

    //  Writes captures/<testName>.txt: the home URL, then one key and value a line
    public void save() {
        // A failure to open or write is logged and not thrown, so a missing folder leaves no file
        // and the run goes on.
        try (FileWriter writer = new FileWriter("captures/" + testName + ".txt")) {
            writer.write("homeURL\t" + homeUrl + System.lineSeparator());
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writer.write(entry.getKey() + "\t" + entry.getValue() + System.lineSeparator());
            }
        } catch (IOException e) {
            reporter.logError("ERROR: Could not save captures for " + testName + ": " + e);
        }
    }
}
