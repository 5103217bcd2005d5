package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CellRangeTest {
    @Test
    void columnLettersAndIndexes() {
        assertEquals(0, CellRange.columnToIndex("A"));
        assertEquals(26, CellRange.columnToIndex("aa"));
        for (int i : new int[] { 0, 25, 26, 51, 52, 701, 702 }) {
            assertEquals(i, CellRange.columnToIndex(CellRange.columnName(i)));
        }
        assertEquals("ZZ", CellRange.columnName(701));
    }

    @Test
    void rangeNarrowedToOneRow() throws Exception {
        CellRange r = new CellRange("b2:d10");
        assertEquals("B2:D10", r.getRange());
        r.setStartRow(5);
        r.setEndRow(5);
        assertEquals("B5:D5", r.getRange());
        assertEquals("C7:C7", new CellRange("C7").getRange());
        assertThrows(SqlException.class, () -> new CellRange("A1:B2:C3"));
    }
}
