/*
 * Bundles everything one step needs: the driver, the sheet and its step, the entry, the session
 * and the optional variable. getCommand and ResultMarker subtract one from the 1-based step number
 * to index the sheet, while TestLogger prints it as is, as in "Sheet1 row 9".
 */
package unnamed;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;

public class StepContext {
    private final WebDriver driver;
    private final RunSettings settings;
    private final String testName;
    private final String homeUrl;
    private final XSSFWorkbook workbook;
    private final XSSFSheet sheet;
    private final TestStep step;
    /**
     * May be null; readActual then falls back to the page title.
     */
    private final Variable variable;
    private final RunConfig config;
    private final TestEntry entry;
    private final TestSession session;

    //  Constructor
    public StepContext(WebDriver driver, RunSettings settings, String testName, String homeUrl, XSSFWorkbook workbook,
                       XSSFSheet sheet, TestStep step, Variable variable, RunConfig config, TestEntry entry, TestSession session) {
        this.driver = driver;
        this.settings = settings;
        this.testName = testName;
        this.homeUrl = homeUrl;
        this.workbook = workbook;
        this.sheet = sheet;
        this.step = step;
        this.variable = variable;
        this.config = config;
        this.entry = entry;
        this.session = session;
    }

    public WebDriver getDriver() {
        return driver;
    }

    public RunSettings getSettings() {
        return settings;
    }

    public XSSFSheet getSheet() {
        return sheet;
    }

    public TestStep getStep() {
        return step;
    }

    public Variable getVariable() {
        return variable;
    }

    public TestEntry getEntry() {
        return entry;
    }

    public TestSession getSession() {
        return session;
    }

    /**
     * The notes column holds the flag letters that StepExecutor.fail searches.
     */
    public String getFlags() {
        return step.notes();
    }

    /**
     * Reads column A of the step's row. In data-driven mode the step's label carries the data row,
     * not the command.
     */
    public String getCommand() {
        // For example, step number 3 reads row index 2, column 0.
        return SheetUtils.getCellText(sheet, step.number() - 1, 0);
    }
}
