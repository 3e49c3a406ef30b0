/*
 * Reads sheet cells as display text, turning missing rows and cells into "", which countRows
 * relies on to find the end of data.
 */
package unnamed;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SheetUtils {
    public static String getCellText(XSSFSheet sheet, int row, int col) {
        return getCellText(sheet.getRow(row), col);
    }

    /**
     * Gives the cell's text as shown, and "" for a missing row or cell. Formula cells show their
     * cached results. A new formatter is made per call, since runs may be parallel.
     */
    public static String getCellText(Row row, int col) {
        if (row == null) return "";
        Cell cell = row.getCell(col);
        if (cell == null) return "";

        // DataFormatter gives the text as displayed, so a numeric cell shown as 3 comes back as
        // "3", not "3.0".
        DataFormatter formatter = new DataFormatter();
        formatter.setUseCachedValuesForFormulaCells(true);
        return formatter.formatCellValue(cell);
    }

    public static Row getRow(XSSFSheet sheet, int i) {
        return sheet.getRow(i);
    }

    //  Counts the rows from the top until the first one whose cell col is empty
    public static int countRows(XSSFSheet sheet, int col) {
        // Ends at the first empty cell even if data follows: cells "a", "b", "" give 2, and a
        // missing row also stops the loop.
        int rows = 0;
        while (!getCellText(sheet, rows, col).isEmpty()) rows++;
        return rows;
    }

    public static String getRowName(Row row) {
        String name = getCellText(row, 0);
        return name.isEmpty() ? "" : " (" + name + ")";
    }
}
