/*
 * Parses a range in A1 notation into start and end column letters and row numbers, lets the rows
 * be reset, and writes the range back with getRange. The static helpers convert between column
 * letters and 0-based indexes.
 */
package DrasaVio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A range of cells in A1 notation ("A1:C10", "B2", "A:C"); rows are 0 when not given. */
public class CellRange {
    /**
     * Every part is optional, so B2, A:C and A1:C10 all match, and a missing row parses as 0.
     */
    private static final Pattern RANGE = Pattern.compile("([A-Za-z]*)(\\d*)(?::([A-Za-z]*)(\\d*))?");
    private final String startColumn, endColumn;
    private int startRow, endRow;

    public CellRange(String range) throws SqlException {
        Matcher m = RANGE.matcher(range.trim());
        if (!m.matches()) {
            throw Errors.create("Google Exception", "Invalid range: {0}", new Object[] { range });
        }
        boolean single = m.group(3) == null;
        startColumn = m.group(1).toUpperCase();
        startRow = StringUtils.toInt(m.group(2), 0);
        endColumn = single ? startColumn : m.group(3).toUpperCase();
        // Without a colon the end repeats the start, so "B2" becomes B2:B2.
        endRow = single ? startRow : StringUtils.toInt(m.group(4), 0);
    }

    public void setStartRow(int row) {
        startRow = row;
    }

    public void setEndRow(int row) {
        endRow = row;
    }

    public String getRange() {
        // A row of 0 is left out, so "A:C" writes back as "A:C".
        return startColumn + (startRow > 0 ? startRow : "") + ":" + endColumn + (endRow > 0 ? endRow : "");
    }

    /** The 0-based index of a column letter: A = 0, Z = 25, AA = 26. */
    public static int columnToIndex(String column) {
        int n = 0;
        for (char c : column.toUpperCase().toCharArray()) {
            // Letters count in base 26 with A as 1: "AA" gives 1 * 26 + 1 = 27, which less 1 is
            // 26.
            n = n * 26 + c - 'A' + 1;
        }
        return n - 1;
    }

    /** The column letter of a 0-based index. */
    public static String columnName(int index) {
        String s = "";
        // Inverse of columnToIndex: index 26 starts at i = 27 and takes 'A' for (27 - 1) % 26 = 0;
        // then i = 1 gives another 'A', so the result is "AA".
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            s = (char) ('A' + (i - 1) % 26) + s;
        }
        return s;
    }
}
