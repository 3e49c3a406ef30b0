/*
 * Runs Excel workbooks from the tests folder as browser test scripts, once for each configured
 * test entry. The constructor collects the workbook files, and runAll hands them to runFiles,
 * either once for all entries or once per entry on parallel threads. runFiles opens each workbook
 * and reads its optional settings sheet through resolveHomeUrl and the two flag readers. It then
 * calls runWorkbook, which opens a WebDriver and runs step rows through StepExecutor. When report
 * and parallel are both on, a static name set guarded by LOCK keeps two threads off the same file,
 * and saveAndClose writes results back into the file and closes it.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;

public class TestFileRunner {
    /**
     * This set is shared by every runner and thread. It holds the test names now running, and is
     * used only when report and parallel are both on. Names are added and removed while holding
     * LOCK, and a thread waiting for a name waits on LOCK.
     */
    private static final Set<String> runningFiles = new HashSet<>();
    /**
     * Monitor for runningFiles and for the ResultMarker.activeSaves counter changed in
     * saveAndClose; waiting threads are woken by release through notifyAll.
     */
    private static final Object LOCK = new Object();

    /**
     * Filled once by the constructor, in the order File.listFiles returns, which the JDK does not
     * define. Sequential runs get this list itself, while parallel runs each get a copy.
     */
    private final List<File> testFiles;
    private final TestLogger reporter;
    private final RunConfig config;
    /**
     * resolveHomeUrl sets this for each workbook: true when it has a settings sheet. It is kept per
     * thread, since parallel entries share this runner. isRestartPerIteration, isDataDriven and
     * runWorkbook all read it.
     */
    private final ThreadLocal<Boolean> homeUrlFound = new ThreadLocal<>();

    //  Constructor
    public TestFileRunner(TestLogger reporter, RunConfig config) {
        // Setup.init runs before the folder scan and only in capture mode.
        if (config.isCapture()) Setup.init();

        this.reporter = reporter;
        this.config = config;
        this.testFiles = new ArrayList<>();
        // Sets the flag only for the constructing thread; resolveHomeUrl sets it again on
        // whichever thread opens a workbook, before any read.
        this.homeUrlFound.set(false);

        try {
            File testDir = new File("./tests");
            // listFiles returns null when ./tests is missing or is not a directory, which the
            // branch below reports.
            File[] files = testDir.listFiles();

            if (files == null) {
                System.out.println("No files found in test folder.");
                reporter.logError("ERROR: Make sure tests folder exists in project dir.");
                return;
            }

            for (File file : files) {
                // Skips folders, unreadable entries and null slots, so only plain readable files
                // are considered.
                if (file == null || !file.isFile() || !file.canRead()) continue;
                // A suffix test on the name, so "suite.xlsx" passes while ".xls" and ".csv" files
                // are ignored.
                if (!file.getName().endsWith("xlsx")) continue; // only .xlsx files accepted

                // Hidden files whose names start with "~" are logged with a request to close the
                // workbooks and are not queued.
                if (file.isHidden() && file.getName().startsWith("~")) {
                    reporter.logError("ERROR: Make sure all excel test files are closed");
                    continue;
                }

                testFiles.add(file);
            }
        } catch (Exception e) {
            reporter.logError("ERROR: Make sure tests folder exists in project dir. " + e.toString());
        }
    }

    //  Run all test entries
    public void runAll() {
        int totalEntries = config.getEntries().size();

        // A single entry runs on the calling thread even when parallel is set, since one thread
        // gains nothing.
        if (config.isParallel() && totalEntries > 1) {
            // distribute each TestEntry in a separate thread
            config.getEntries().parallelStream().forEach(entry -> {
                // Each worker thread gets a one-entry list, so runFiles and its per-call file
                // counter run separately for every entry.
                List<TestEntry> single = Collections.singletonList(entry);
                runFiles(single, new ArrayList<>(testFiles)); // each gets its own testFiles copy
            });
        } else {
            runFiles(config.getEntries(), testFiles);
        }

        // forEach on a parallel stream returns only after every entry is done, so finish runs
        // once, after all results are in.
        reporter.finish();
    }

    //  Run all files in test folder with given entries
    private void runFiles(List<TestEntry> entries, List<File> files) {
        // Counts files finished across all entries of this call; the trial check below reads it.
        // Each parallel thread has its own count.
        int testFileCount = 0;

        for (TestEntry entry : entries) {
            RunSettings settings = entry.getSettings();
            // The name this entry holds in runningFiles while a file runs, so that the catch below
            // frees it when the file fails before its end.
            String heldName = null;

            try {
                // The bound is read again each pass, so a file requeued at the end of the list is
                // still reached.
                for (int i = 0; i < files.size(); i++) {
                    File excelFile = files.get(i);

                    // With a trial licence, this call stops after two finished files; the break
                    // leaves only the file loop, so later entries still run.
                    if (TrialLicense.active && testFileCount >= 2) {
                        System.out.println(">>> Trial version does not support more than 2 test files. Please contact Acme Testing to license and support the development of our codeless automation framework");
                        reporter.logWarning("Trial version does not support more than 2 test files. Please contact Acme Testing to license and support the development of our codeless automation framework");
                        break;
                    }

                    // The name is everything before the last dot, so "login.v2.xlsx" gives
                    // "login.v2". The same name is the key in runningFiles and builds the output
                    // path in saveAndClose.
                    String testName = excelFile.getName().substring(0, excelFile.getName().lastIndexOf("."));

                    // wait or skip using lock
                    synchronized (LOCK) {
                        // Without both report and parallel, no name is held and files run without
                        // any exclusion.
                        if (config.isReport() && config.isParallel()) {
                            // Set.add returns false when another thread already holds this name.
                            if (!runningFiles.add(testName)) {
                                // file already running, wait or skip
                                if (i < files.size() - 1) {
                                    // Requeuing only happens when other files still follow, so the
                                    // thread moves on to them instead of waiting; "continue" also
                                    // leaves the synchronized block.
                                    files.add(excelFile); // requeue
                                    continue;
                                } else {
                                    // last file in this thread list, wait until free
                                    long start = System.currentTimeMillis();
                                    // 3600 × 1000 ms = 3,600,000 ms, so a thread waits at most one
                                    // hour for the name.
                                    long TIMEOUT = 3600 * 1000;
                                    while (runningFiles.contains(testName)) {
                                        // After the limit the loop stops waiting and the name is
                                        // taken on the next line, whether or not it was freed.
                                        if (System.currentTimeMillis() - start > TIMEOUT) break;
                                        LOCK.wait(1000); // gives LOCK up until a name is freed
                                    }
                                    runningFiles.add(testName);
                                }
                            }
                            // Recorded so that the outer catch can free the name if this file
                            // fails before its normal release.
                            heldName = testName;
                        }
                    }

                    System.out.println(">>> Starting " + testName + " test...");

                    TestSession session = new TestSession(reporter, config, testName, reporter.createLogger());
                    long testStartTime = System.currentTimeMillis();
                    FileInputStream inputStream = new FileInputStream(excelFile);
                    // The workbook is read fully from the stream; the stream stays open until
                    // saveAndClose closes it.
                    XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
                    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                    // Evaluates every formula once so that the cell text read later holds computed
                    // values rather than formulas.
                    evaluator.evaluateAll();

                    // These three calls read the first sheet. resolveHomeUrl must run first
                    // because it sets homeUrlFound, which the other two check.
                    String homeUrl = resolveHomeUrl(workbook, entry);
                    boolean restartPerIteration = isRestartPerIteration(workbook);
                    boolean dataDriven = isDataDriven(workbook);
                    ResultRecorder resultRecorder = new ResultRecorder(testName, homeUrl, config, reporter);

                    try {
                        // Spaces are removed and case is lowered, so "Smoke" or "Smo ke" both map
                        // to "s". Any other type gives an empty filter, and that runs steps of
                        // every type.
                        switch (entry.getType().replace(" ", "").toLowerCase()) {
                            case "functional" ->
                                    runWorkbook(session, workbook, entry, homeUrl, restartPerIteration, dataDriven, "f", settings, testName, resultRecorder);
                            case "smoke" ->
                                    runWorkbook(session, workbook, entry, homeUrl, restartPerIteration, dataDriven, "s", settings, testName, resultRecorder);
                            default ->
                                    runWorkbook(session, workbook, entry, homeUrl, restartPerIteration, dataDriven, "", settings, testName, resultRecorder);
                        }
                    } catch (Exception e) {
                        // A failure during the run still writes results and closes the workbook
                        // before the error is logged.
                        saveAndClose(session, workbook, inputStream, testName);
                        e.printStackTrace();
                        reporter.logError("ERROR: " + e.toString());
                    }

                    saveAndClose(session, workbook, inputStream, testName);

                    // Recorded values are saved only after the workbook is written and closed.
                    if (config.isCapture()) {
                        resultRecorder.save();
                    }

                    if (session.isRecording()) {
                        // The duration covers opening, evaluating, running and saving the
                        // workbook.
                        long duration = System.currentTimeMillis() - testStartTime;
                        session.record(testName, settings.getBrowser(), duration);
                    }

                    if (config.isReport()) {
                        reporter.logCounts(session.getPassed(), session.getFailed());
                    }

                    // Counted only when a file reaches this point, so a file that threw outside
                    // the inner catch does not count toward the trial limit.
                    testFileCount++;
                    reporter.logSessionEnd(session, settings, testName);

                    // Frees the name on the normal path and clears heldName, so the outer catch
                    // cannot free it a second time.
                    if (config.isReport() && config.isParallel()) {
                        release(testName);
                        heldName = null;
                    }
                }
            } catch (Exception e) {
                // An error outside the per-file handling skips this entry's remaining files and
                // frees the name of the file that failed. The next entry still runs.
                BrowserUtils.cleanUp();
                // Frees the name of the file that failed so that threads waiting on it stop
                // waiting.
                if (heldName != null) release(heldName);
                reporter.logError("FATAL ERROR: " + e.toString());
            }
        }
    }

    //  Frees a test name and wakes the threads waiting for one
    private static void release(String testName) {
        // Holding LOCK makes removal and wake-up atomic with respect to the waiting loop in
        // runFiles.
        synchronized (LOCK) {
            runningFiles.remove(testName);
            // All waiters wake and check again; those waiting for other names go back to waiting.
            LOCK.notifyAll();
        }
    }

    /**
     * The first sheet counts as a settings sheet only when its cell (0, 0) reads "homeURL" in any
     * case. Cell (0, 1) then gives the start page, which is taken as is when it is at least four
     * characters long and starts with "http". Otherwise it is joined to the entry URL.
     */
    private String resolveHomeUrl(XSSFWorkbook workbook, TestEntry entry) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        String first = SheetUtils.getCellText(sheet, 0, 0);
        homeUrlFound.set(first.equalsIgnoreCase("homeURL"));
        // No settings sheet gives an empty URL, and runWorkbook then loads no start page.
        if (!homeUrlFound.get()) return "";

        String url = SheetUtils.getCellText(sheet, 0, 1);
        String base = entry.getUrl();

        if (url.length() < 4 || !url.startsWith("http")) {
            // A blank, a single space or a single dot means the entry URL itself.
            if (url.length() == 0 || url.equals(" ") || url.equals(".")) return base;
            if (url.startsWith("domain/")) url = url.substring(7);
            if (url.length() > 0 && url.charAt(0) == '/') url = url.substring(1);
            // Adds exactly one slash between base and path, whether or not the base ends with one.
            url = (base.charAt(base.length() - 1) == '/') ? base + url : base + "/" + url;
        }

        return url;
    }

    /**
     * Reads cell (1, 1) of the settings sheet; only "yes", in any case and with spaces trimmed,
     * turns on a fresh browser for each iteration.
     */
    private boolean isRestartPerIteration(XSSFWorkbook workbook) {
        if (!homeUrlFound.get()) return false;
        String val = SheetUtils.getCellText(workbook.getSheetAt(0), 1, 1).trim();
        return val.equalsIgnoreCase("yes");
    }

    /**
     * Reads cell (2, 1) of the settings sheet. A trimmed "yes" in any case means sheet 1 holds the
     * steps and sheet 2 holds data rows.
     */
    private boolean isDataDriven(XSSFWorkbook workbook) {
        if (!homeUrlFound.get()) return false;
        String val = SheetUtils.getCellText(workbook.getSheetAt(0), 2, 1).trim();
        return val.equalsIgnoreCase("yes");
    }

    private void runWorkbook(TestSession session, XSSFWorkbook workbook, TestEntry entry,
                             String homeUrl, boolean restartPerIteration, boolean dataDriven, String testType,
                             RunSettings settings, String testName, ResultRecorder resultRecorder) {
        // Without a driver nothing runs and no result is recorded for this workbook.
        WebDriver driver = BrowserUtils.openDriver(entry, reporter);
        if (driver == null) return;

        try {
            int rows;
            int steps;
            XSSFSheet sheet;
            XSSFSheet dataSheet;
            int currentSheet;
            Outcome rowOutcome;

            // The start page is loaded only when a settings sheet exists; a failed load ends the
            // workbook, and the finally block still quits the driver.
            if (homeUrlFound.get()) {
                try {
                    driver.get(homeUrl);
                } catch (Exception e) {
                    reporter.logWarning("ERROR loading page: " + homeUrl + "\nMake sure url is valid");
                    return;
                }
            }

            // ABORT from any step ends the whole workbook, while STOP ends only the current data
            // row or sheet, since each outer pass resets the outcome to UNDETERMINED.
            Outcome previousOutcome = Outcome.PASS;
            if (dataDriven) {
                sheet = workbook.getSheetAt(1);
                dataSheet = workbook.getSheetAt(2);
                // Both counts are taken on column 0 and include the header row, so the loops below
                // start at index 1.
                rows = SheetUtils.countRows(dataSheet, 0);
                steps = SheetUtils.countRows(sheet, 0);
                // Each data row from index 1 is one pass over every step row on sheet 1; despite
                // its name, the counter holds a data row index here.
                for (currentSheet = 1; currentSheet < rows; currentSheet++) {
                    if (previousOutcome == Outcome.ABORT) break;
                    // Holds the worst reported outcome of this data row: an error or failure
                    // replaces PASS, and a later step can change it again.
                    rowOutcome = Outcome.PASS;

                    // The first data row uses the browser already opened; each later row quits it
                    // and opens and loads a new one.
                    if (currentSheet > 1 && restartPerIteration) {
                        try {
                            driver.quit();
                        } catch (Exception ignored) {
                        }
                        driver = BrowserUtils.openDriver(entry, reporter);
                        try {
                            driver.get(homeUrl);
                        } catch (Exception e) {
                            reporter.logWarning("ERROR loading page: " + homeUrl + "\nMake sure url is valid");
                            return;
                        }
                    }

                    previousOutcome = Outcome.UNDETERMINED;
                    // The counter walks step rows from row 1, past the header. The step number
                    // given is stepRow + 1, so row index 1 becomes 2.
                    for (int stepRow = 1; stepRow < steps; stepRow++) {
                        if (previousOutcome == Outcome.ABORT || previousOutcome == Outcome.STOP) break;

                        Row metaRow = SheetUtils.getRow(sheet, stepRow);
                        String commandName = SheetUtils.getCellText(metaRow, 0);
                        String objectOrColumn = SheetUtils.getCellText(metaRow, 1);
                        String locator = SheetUtils.getCellText(metaRow, 2);
                        String testValue = SheetUtils.getCellText(metaRow, 3);
                        String valueType = SheetUtils.getCellText(metaRow, 4);
                        String expected = SheetUtils.getCellText(metaRow, 5);
                        String notes = SheetUtils.getCellText(metaRow, 6);

                        // "Column N" is a 1-based reference into the current data row, so "Column
                        // 3" reads the data cell at column index 2. The same rule applies to the
                        // test value and the expected value below.
                        if (objectOrColumn.matches("^Column [0-9]+$")) {
                            int colIndex = Integer.parseInt(objectOrColumn.replace("Column ", ""));
                            objectOrColumn = SheetUtils.getCellText(dataSheet, currentSheet, colIndex - 1);
                        }
                        if (testValue.matches("^Column [0-9]+$")) {
                            int colIndex = Integer.parseInt(testValue.replace("Column ", ""));
                            testValue = SheetUtils.getCellText(dataSheet, currentSheet, colIndex - 1);
                        }
                        if (expected.matches("^Column [0-9]+$")) {
                            int colIndex = Integer.parseInt(expected.replace("Column ", ""));
                            expected = SheetUtils.getCellText(dataSheet, currentSheet, colIndex - 1);
                        }

                        // The data row is shown 1-based, so index 1 appears as "Data file row 2",
                        // followed by the row's name and the command.
                        String label = String.format("Data file row %s%s: %s",
                                currentSheet + 1, SheetUtils.getRowName(SheetUtils.getRow(dataSheet, currentSheet)), commandName);

                        // Runs before every step row in data mode, while the sheet loop below runs
                        // it once per sheet.
                        BrowserUtils.prepareSheet(driver, sheet, session, settings, testName);

                        if (config.isCapture()) {
                            // In capture mode, all session variables are recorded under the step
                            // sheet's name before each step.
                            for (Variable variable : session.getVariables().values())
                                resultRecorder.recordVariable(variable, sheet.getSheetName());
                        }

                        TestStep step = new TestStep(label, objectOrColumn, locator, testValue, valueType, expected, notes, stepRow + 1);
                        // The variable is looked up by the resolved object text, so a step can use
                        // the variable named in its object column or data cell.
                        StepContext context = new StepContext(driver, settings, testName, homeUrl, workbook, sheet, step, session.getVariables().get(objectOrColumn), config, entry, session);

                        try {
                            // Step flags act as letter switches: "n" skips the step, "f" or "s"
                            // must be present when a test type is set, and "m" is required when
                            // the entry is a restart run.
                            String filter = context.getFlags().toLowerCase();
                            boolean passesRestartCheck = (!entry.isRestart() || filter.contains("m"));

                            if (testType.length() == 0) {
                                if (!filter.contains("n") && passesRestartCheck && StepFilter.accepts(context, filter)) {
                                    StepExecutor stepExecutor = config.isCapture()
                                            ? StepExecutor.create(context, reporter, resultRecorder)
                                            : StepExecutor.create(context, reporter);
                                    // Only run steps update previousOutcome, so a skipped step
                                    // leaves the last outcome, and its ABORT or STOP check,
                                    // unchanged.
                                    previousOutcome = stepExecutor.run();
                                    session.nextStep();

                                    // A "q" flag keeps the step out of the report and out of the
                                    // row outcome.
                                    if (config.isReport() && !context.getFlags().toLowerCase().contains("q")) {
                                        reporter.logStep(label, previousOutcome, session);
                                        switch (previousOutcome) {
                                            case PASS, UNDETERMINED -> {
                                            }
                                            case ERROR -> rowOutcome = Outcome.ERROR;
                                            default -> rowOutcome = Outcome.STANDARD_FAIL;
                                        }
                                    }
                                }
                            } else {
                                if (!filter.contains("n") && filter.contains(testType) && passesRestartCheck && StepFilter.accepts(context, filter)) {
                                    StepExecutor stepExecutor = config.isCapture()
                                            ? StepExecutor.create(context, reporter, resultRecorder)
                                            : StepExecutor.create(context, reporter);
                                    previousOutcome = stepExecutor.run();
                                    session.nextStep();

                                    if (config.isReport() && !context.getFlags().toLowerCase().contains("q")) {
                                        reporter.logStep(label, previousOutcome, session);
                                        switch (previousOutcome) {
                                            case PASS, UNDETERMINED -> {
                                            }
                                            case ERROR -> rowOutcome = Outcome.ERROR;
                                            default -> rowOutcome = Outcome.STANDARD_FAIL;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception while filtering or running a step is logged against
                            // that step and does not stop the loop.
                            reporter.logStepError(context, new StepFailure(Outcome.ERROR, "Execution error: " + e));
                        }
                    }

                    // After all steps, one mark is written on the data sheet for this data row:
                    // PASS or UNDETERMINED give 1, ERROR gives 3 and any other outcome gives 2.
                    if (config.isReport()) {
                        TestStep dataStep = new TestStep("Data Test", "", "", "", "", "", "", currentSheet + 1);
                        StepContext dataContext = new StepContext(driver, settings, testName, homeUrl, workbook, dataSheet, dataStep, session.getVariables().get(""), config, entry, session);

                        switch (rowOutcome) {
                            case PASS, UNDETERMINED -> ResultMarker.mark(dataContext, reporter, 1);
                            case ERROR -> ResultMarker.mark(dataContext, reporter, 3);
                            default -> ResultMarker.mark(dataContext, reporter, 2);
                        }
                    }
                }
                // Data mode ends here, so the sheet-by-sheet loop below never runs for a
                // data-driven workbook.
                return;
            }

            // With a settings sheet, sheet 0 is not a step sheet, so running starts at sheet 1.
            int sheetStart = homeUrlFound.get() ? 1 : 0;

            for (currentSheet = sheetStart; currentSheet < workbook.getNumberOfSheets(); currentSheet++) {
                // With a trial licence, the loop stops before sheet index 3.
                if (TrialLicense.active && currentSheet >= 3) {
                    System.out.println(">>> Trial version does not support more than 2 test sheets. Please contact Acme Testing to license and support the development of our codeless automation framework");
                    reporter.logWarning("Trial version does not support more than 2 test sheets. Please contact Acme Testing to license and support the development of our codeless automation framework");
                    break;
                }
                if (previousOutcome == Outcome.ABORT) break;

                previousOutcome = Outcome.UNDETERMINED;
                // Restart is on only when a settings sheet exists, so sheets start at 1 and each
                // sheet from index 2 gets a new browser loaded with the start page.
                if (currentSheet > 1 && restartPerIteration) {
                    try {
                        driver.quit();
                    } catch (Exception ignored) {
                    }
                    driver = BrowserUtils.openDriver(entry, reporter);
                    try {
                        driver.get(homeUrl);
                    } catch (Exception e) {
                        reporter.logWarning("ERROR loading page: " + homeUrl + "\nMake sure url is valid");
                        return;
                    }
                }

                sheet = workbook.getSheetAt(currentSheet);
                // Runs once per sheet before its steps.
                BrowserUtils.prepareSheet(driver, sheet, session, settings, testName);

                if (config.isCapture()) {
                    for (Variable variable : session.getVariables().values())
                        resultRecorder.recordVariable(variable, sheet.getSheetName());
                }

                steps = SheetUtils.countRows(sheet, 0);
                for (int stepRow = 1; stepRow < steps; stepRow++) {
                    if (previousOutcome == Outcome.ABORT || previousOutcome == Outcome.STOP) break;

                    Row metaRow = SheetUtils.getRow(sheet, stepRow);
                    // In sheet mode, column 0 is both the step label and the text used in the
                    // report.
                    String label = SheetUtils.getCellText(metaRow, 0);
                    String objectOrColumn = SheetUtils.getCellText(metaRow, 1);
                    String locator = SheetUtils.getCellText(metaRow, 2);
                    String testValue = SheetUtils.getCellText(metaRow, 3);
                    String valueType = SheetUtils.getCellText(metaRow, 4);
                    String expected = SheetUtils.getCellText(metaRow, 5);
                    String notes = SheetUtils.getCellText(metaRow, 6);

                    TestStep step = new TestStep(label, objectOrColumn, locator, testValue, valueType, expected, notes, stepRow + 1);
                    // Unlike data mode, every step here gets the variable stored under the empty
                    // key.
                    StepContext context = new StepContext(driver, settings, testName, homeUrl, workbook, sheet, step, session.getVariables().get(""), config, entry, session);

                    try {
                        String filter = context.getFlags().toLowerCase();
                        boolean passesRestartCheck = (!entry.isRestart() || filter.contains("m"));

                        if (testType.length() == 0) {
                            if (!filter.contains("n") && passesRestartCheck && StepFilter.accepts(context, filter)) {
                                StepExecutor stepExecutor = config.isCapture()
                                        ? StepExecutor.create(context, reporter, resultRecorder)
                                        : StepExecutor.create(context, reporter);
                                previousOutcome = stepExecutor.run();
                                session.nextStep();

                                // Here every run step is marked in its own sheet row with the same
                                // 1, 2 and 3 mapping, and a "q" flag is not checked.
                                if (config.isReport()) {
                                    reporter.logStep(label, previousOutcome, session);
                                    switch (previousOutcome) {
                                        case PASS, UNDETERMINED -> ResultMarker.mark(context, reporter, 1);
                                        case ERROR -> ResultMarker.mark(context, reporter, 3);
                                        default -> ResultMarker.mark(context, reporter, 2);
                                    }
                                }
                            }
                        } else {
                            if (!filter.contains("n") && filter.contains(testType) && passesRestartCheck && StepFilter.accepts(context, filter)) {
                                StepExecutor stepExecutor = config.isCapture()
                                        ? StepExecutor.create(context, reporter, resultRecorder)
                                        : StepExecutor.create(context, reporter);
                                previousOutcome = stepExecutor.run();
                                session.nextStep();

                                if (config.isReport()) {
                                    reporter.logStep(label, previousOutcome, session);
                                    switch (previousOutcome) {
                                        case PASS, UNDETERMINED -> ResultMarker.mark(context, reporter, 1);
                                        case ERROR -> ResultMarker.mark(context, reporter, 3);
                                        default -> ResultMarker.mark(context, reporter, 2);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        reporter.logStepError(context, new StepFailure(Outcome.ERROR, "Execution error: " + e));
                    }
                }
            }

        } catch (Exception e) {
            // Any other failure ends the workbook with a warning; the steps already run keep their
            // marks.
            reporter.logWarning("Error while running file " + testName + ": " + e);
        } finally {
            try {
                // Quits whichever driver is current, including one opened for a restart; errors
                // from quit are ignored.
                driver.quit();
            } catch (Exception ignored) {
            }
        }
    }


    //  Writes the results back into the test file when needed, then closes it
    private void saveAndClose(TestSession session, XSSFWorkbook workbook, FileInputStream inputStream, String testName) {
        try {
            // The file is written only when not quiet, and then only when reporting is on or the
            // session has at least one failure.
            if (!reporter.isQuiet() && (config.isReport() || session.getFailureCount() > 0)) {
                synchronized (LOCK) {
                    // The counter of writes in progress is changed under LOCK, so parallel saves
                    // from different threads update it consistently.
                    ResultMarker.activeSaves++;
                }
                // Writes to "tests/<name>.xlsx", the same relative folder the constructor scanned,
                // so the source workbook is overwritten with its marks.
                try (FileOutputStream fos = new FileOutputStream(new File("tests/" + testName + ".xlsx"))) {
                    workbook.write(fos);
                } catch (Exception e) {
                    reporter.logWarning("ERROR: Make sure all test files are closed before running" + e.toString());
                }

                synchronized (LOCK) {
                    ResultMarker.activeSaves--;
                }
            }

            // The stream and workbook are closed even when the write failed, since that error is
            // handled inside.
            inputStream.close();
            workbook.close();
        } catch (Exception e) {
            reporter.logWarning("ERROR: Make sure all test files are closed before running");
        }
    }
}
