/*
 * Runs the whole program end to end through Main.main with HtmlUnit, checking the printed output
 * and the marks left in the saved workbooks. Each test writes workbooks into tests with book(),
 * calls run() to capture stdout and stderr together, then reads result cells back with marks().
 * clean() runs first and empties tests and captures, so no test depends on another's files.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs Main in target/work on workbooks and a page that each test writes. A workbook is given as
 * one string a sheet: rows split by ";", cells by "|".
 */
class RunnerTest {
    /**
     * Seven header cells, so marks land in column index 7; the trailing ";" makes the text that
     * follows start at row 1.
     */
    private static final String HEADER = "command|object|locator|value|type|expected|flags;";
    /**
     * The working folder as a URI; toURI adds a trailing "/" for an existing folder, so URL +
     * "page.html" names the page that clean() writes.
     */
    private static final String URL = new File("").getAbsoluteFile().toURI().toString();
    /**
     * Seven cells with an empty flags cell last, so text appended directly, as in OPEN + "sm",
     * becomes that step's flags.
     */
    private static final String OPEN = "open|||" + URL + "page.html|||";
    /**
     * Clicking Go writes "Hi " plus the name field's value and the selected color into #out,
     * giving "Hi Bob Green" after typing Bob and choosing Green.
     */
    private static final String PAGE = "<html><head><title>Demo Page</title></head><body><h1 id='head'>Hello</h1>"
            + "<input id='name' value='start'><select id='color'><option>Red</option><option>Green</option></select>"
            + "<button onclick=\"document.getElementById('out').textContent = 'Hi ' + document.getElementById('name').value"
            + " + ' ' + document.getElementById('color').value\">Go</button><p id='out'></p></body></html>";

    @BeforeEach
    void clean() throws IOException {
        for (String dir : new String[]{"tests", "captures"}) {
            File[] files = new File(dir).listFiles();
            // Only entries directly inside are deleted; the tests folder is recreated because one
            // test removes it.
            if (files != null) for (File file : files) file.delete();
        }
        new File("tests").mkdirs();
        Files.writeString(Path.of("page.html"), PAGE);
    }

    @Test
    void startWithoutEntryPrintsUsage() {
        String out = run();
        assertTrue(out.startsWith("Usage: java -jar runner.jar"), out);
        assertFalse(out.contains("Finished"), out);
    }

    @Test
    void onlyXlsxFilesRunAndMissingFolderIsReported() throws IOException {
        Files.writeString(Path.of("tests/notes.txt"), "not a workbook");
        book("only", HEADER + OPEN);
        book("only.v2", HEADER + OPEN + ";check|||||wrong|");
        String out = run("file:///x,,htmlunit");
        assertEquals(2, out.split(">>> Starting").length - 1, out);
        assertTrue(out.contains(">>> Starting only test...") && out.contains(">>> Starting only.v2 test..."), out);
        // A name with more than one dot is saved back into its own workbook
        assertEquals(",FAIL", marks("only.v2", 0));
        // Without -report the passing open step is not marked, so only the failure shows.
        assertEquals("", marks("only", 0));

        Files.delete(Path.of("tests/notes.txt"));
        Files.delete(Path.of("tests/only.xlsx"));
        Files.delete(Path.of("tests/only.v2.xlsx"));
        Files.delete(Path.of("tests"));
        // With the tests folder gone, the run still ends normally and prints zero totals.
        out = run("file:///x,,htmlunit");
        assertTrue(out.contains("No files found in test folder.") && out.contains("Make sure tests folder exists"), out);
        assertTrue(out.contains("Finished: 0 passed, 0 failed"), out);
    }

    @Test
    void sheetModeWithReportMarksEveryStepAndPrintsTheSession() throws IOException {
        // Sheet 0 is a settings sheet giving homeURL; the steps are on Sheet1, and there is no
        // open step before the first title check.
        book("demo", "homeURL|/page.html", HEADER + "check|||||Demo Page|;type||#name|Bob|||;type||#color|Green|select||;"
                + "click||//button||||;store||#out||||;check|||||Hi Bob Green|;check||#name|||Bob|;"
                + "check||#head|||Wrong|;click||#[bad||||;frobnicate||||||");
        String out = run("-report", URL + ",,htmlunit");

        // The first seven steps pass, including the select, the XPath click and the value-property
        // check; #head reads Hello against Wrong, "#[bad" is an invalid selector and frobnicate is
        // unknown.
        assertEquals("PASS,PASS,PASS,PASS,PASS,PASS,PASS,FAIL,ERROR,ERROR", marks("demo", 1));
        // Row numbers are 1-based sheet rows, so the eighth step is row 9, while "8." is the step
        // count.
        assertTrue(out.contains("Sheet1 row 9: Expected 'Wrong' but found 'Hello'\n8. check: STANDARD_FAIL"), out);
        assertTrue(out.contains("Sheet1 row 11: Unknown command: frobnicate\n10. frobnicate: ERROR\ndemo ran on htmlunit in "), out);
        assertTrue(out.contains("demo on htmlunit: 7 passed, 3 failed\n1. check: PASS"), out);
        assertTrue(out.endsWith("Finished: 7 passed, 3 failed\n"), out);
    }

    @Test
    void settingsSheetLoadsHomeUrlAndRestartsFromSheetTwo() throws IOException {
        String check = HEADER + "check||#name|||start|";
        // The entry URL lacks its trailing "/"; sheet 2 must see the field's starting value again
        // after sheet 1 typed into it.
        book("home", "homeURL|domain/page.html;restart|Yes", HEADER + "check|||||Demo Page|;type||#name|typed|||", check);
        book("plain", HEADER + OPEN + ";check|||||Demo Page|");
        run("-report", URL.substring(0, URL.length() - 1) + ",,htmlunit");

        assertEquals("PASS,PASS", marks("home", 1));
        assertEquals("PASS", marks("home", 2));
        // A workbook without a settings sheet runs its sheet 0, also after one with settings
        assertEquals("PASS,PASS", marks("plain", 0));
    }

    @Test
    void dataDrivenRunsTheStepsOncePerDataRow() throws IOException {
        // The settings turn on data mode; the third sheet holds the data rows, whose first column
        // names them in the log, as "(bob)".
        book("data", "homeURL|page.html;restart|no;data|yes",
                HEADER + "type||#name|Column 1|||;check||#name|||Column 2|;check||#head|||nope|q",
                "user|expected;alice|alice;bob|wrong");
        String out = run("-report", URL + ",,htmlunit");

        // Marks go on the data sheet, one per data row: alice's row passes, and bob's fails on its
        // "wrong" cell.
        assertEquals("PASS,FAIL", marks("data", 2));
        assertTrue(out.contains("5. Data file row 3 (bob): check: STANDARD_FAIL"), out);
    }

    @Test
    void testTypeAndFlagsChooseTheStepsAndEndTheRun() throws IOException {
        // With -report every step that runs is marked, so empty places are steps the type and
        // flags left out; the type " Smoke " keeps its spaces from Main.
        String[] sheets = {HEADER + OPEN + "sm;check|||||Demo Page|f;check|||||Demo Page|sn;check|||||Demo Page|sc;"
                + "check|||||Demo Page|sh;check|||||Demo Page|m;check|||||wrong|st;check|||||Demo Page|s",
                HEADER + "check|||||wrong|sa;check|||||Demo Page|s", HEADER + "check|||||Demo Page|s"};
        book("flags", sheets);
        run("-report", URL + ", Smoke ,htmlunit");
        // The "st" step fails and stops the sheet, so the last "s" step stays unmarked; "sc" is
        // limited to chrome.
        assertEquals("PASS,,,,PASS,,FAIL,", marks("flags", 0));
        // The "sa" failure aborts the test, so the rest of sheet 1 and all of sheet 2 stay
        // unmarked.
        assertEquals("FAIL,", marks("flags", 1));
        assertEquals("", marks("flags", 2));

        book("flags", sheets);
        // The same sheets, rewritten and now run with restart and no type, mark a different set of
        // rows.
        run("-report", URL + ",,htmlunit,restart");
        assertEquals("PASS,,,,,PASS,,", marks("flags", 0));
    }

    @Test
    void failuresAreSavedWithoutReportAndQuietWritesNothing() throws IOException {
        String steps = HEADER + OPEN + ";check|||||wrong|";
        book("save", steps);
        // Without -report the failure is still marked and printed, under the default sheet name
        // Sheet0.
        String out = run(URL + ",,htmlunit");
        assertEquals(",FAIL", marks("save", 0));
        assertTrue(out.contains("Sheet0 row 3: Expected 'wrong' but found 'Demo Page'"), out);

        book("save", steps);
        // With -quiet as well, the workbook keeps no mark, and neither the failure line nor the
        // step log is printed.
        out = run("-quiet", "-report", URL + ",,htmlunit");
        assertEquals(",", marks("save", 0));
        assertFalse(out.contains("Sheet0 row 3") || out.contains("1. open"), out);
    }

    @Test
    void captureWritesHomeUrlVariablesAndReadValues() throws IOException {
        // Sheet1 stores #head's text as heading; sheet 2 is a plain title check.
        book("cap", "homeURL|page.html", HEADER + "store|heading|#head||||", HEADER + "check|||||Demo Page|");
        run("-capture", URL + ",,htmlunit");

        // The home URL line comes first, then the keys in the order they were recorded; the
        // variable appears under Sheet2.
        assertEquals(List.of("homeURL\t" + URL + "page.html", "Sheet1:2:store\tHello", "Sheet2:heading\tHello",
                "Sheet2:2:check\tDemo Page"), Files.readAllLines(Path.of("captures/cap.txt")));
    }

    @Test
    void parallelEntriesEachPrintTheirSessionWhole() throws IOException {
        book("one", "homeURL|page.html", HEADER + "check|||||Demo Page|");
        book("two", HEADER + OPEN);
        // Two entries run the same two workbooks, so each session's text must appear twice, whole,
        // and the totals add up to 4.
        String out = run("-parallel", "-report", URL + ",,htmlunit", URL + ",,htmlunit");

        for (String session : new String[]{"one on htmlunit: 1 passed, 0 failed\n1. check: PASS\none ran",
                "two on htmlunit: 1 passed, 0 failed\n1. open: PASS\ntwo ran"}) {
            assertEquals(3, out.split(session).length, out);
        }
        assertTrue(out.endsWith("Finished: 4 passed, 0 failed\n"), out);

        // A workbook that cannot be read frees its name, so the entry waiting for it goes on
        Files.delete(Path.of("tests/one.xlsx"));
        Files.delete(Path.of("tests/two.xlsx"));
        Files.writeString(Path.of("tests/broken.xlsx"), "not a workbook");
        out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run("-parallel", "-report", URL + ",,htmlunit", URL + ",,htmlunit"));
        // Each entry reports the broken workbook once, giving two FATAL ERROR lines.
        assertEquals(3, out.split("FATAL ERROR").length, out);
        assertTrue(out.endsWith("Finished: 0 passed, 0 failed\n"), out);
    }

    @Test
    void trialRunsTwoFilesAndSheetsBelowIndexThree() throws IOException {
        for (String name : new String[]{"t1", "t2", "t3"}) book(name, HEADER + OPEN, HEADER + OPEN, HEADER + OPEN, HEADER + OPEN);
        String out = run("-report", URL + ",,htmlunit");

        assertTrue(out.contains("Trial version does not support more than 2 test files."), out);
        assertTrue(out.contains("Trial version does not support more than 2 test sheets."), out);
        int ran = 0;
        for (String name : new String[]{"t1", "t2", "t3"}) {
            // The two workbooks that ran passed through sheet 2 and left sheet 3 unmarked.
            if (marks(name, 0).equals("PASS")) {
                ran++;
                assertEquals("PASS", marks(name, 2));
                assertEquals("", marks(name, 3));
            }
        }
        assertEquals(2, ran);
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        // Both streams share one buffer, so errors appear in order with ordinary output.
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.main(args);
        } finally {
            // Restored in finally, so a throwing run does not leave later tests writing into the
            // buffer.
            System.setOut(out);
            System.setErr(err);
        }
        // Line separators become "\n" so the assertions hold on every platform.
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }

    private static void book(String name, String... sheets) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream("tests/" + name + ".xlsx")) {
            for (String sheetText : sheets) {
                XSSFSheet sheet = workbook.createSheet();
                // Rows use a plain split, which drops trailing empty strings, while cells use -1,
                // so trailing empty cells are still created and every row keeps its width.
                String[] rows = sheetText.split(";");
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    String[] cells = rows[r].split("\\|", -1);
                    for (int c = 0; c < cells.length; c++) row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(out);
        }
    }

    //  The result column of every row after the header, joined by commas
    private static String marks(String name, int sheetIndex) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream("tests/" + name + ".xlsx"))) {
            XSSFSheet sheet = workbook.getSheetAt(sheetIndex);
            List<String> marks = new ArrayList<>();
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                // Missing cells read as "", so unmarked rows show as empty places, as in ",FAIL".
                marks.add(SheetUtils.getCellText(sheet, r, sheet.getRow(0).getLastCellNum()));
            }
            return String.join(",", marks);
        }
    }
}
