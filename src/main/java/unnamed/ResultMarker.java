/*
 * Writes a result word into a step's sheet row in memory; nothing here saves the workbook.
 */
package unnamed;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ResultMarker {
    /**
     * The runner raises this while it writes a workbook back.
     */
    public static int activeSaves;

    private static final String[] WORDS = {"", "PASS", "FAIL", "ERROR"};

    /**
     * Writes PASS (1), FAIL (2) or ERROR (3) into the step's row, in the first column after the
     * sheet's header row.
     */
    public static void mark(StepContext context, TestLogger reporter, int result) {
        XSSFSheet sheet = context.getSheet();
        int rowIndex = context.getStep().number() - 1;

        try {
            // getLastCellNum is one past the header's last cell, so a seven-cell header puts marks
            // in column index 7; a missing header row throws here and ends as the warning below.
            int resultColumn = sheet.getRow(0).getLastCellNum();
            Row row = sheet.getRow(rowIndex);
            if (row == null) row = sheet.createRow(rowIndex);
            row.createCell(resultColumn).setCellValue(WORDS[result]);
        } catch (Exception e) {
            reporter.logWarning("ERROR: Could not mark row " + (rowIndex + 1) + " of " + sheet.getSheetName() + ": " + e);
        }
    }
}
