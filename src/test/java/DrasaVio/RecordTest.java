/*
 * Checks Record's naming rules: names ignore case, so a later set replaces an earlier one, and
 * names ending in # append values that are indexed from 0.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RecordTest {
    @Test
    void rules() {
        Record r = new Record();
        r.set("Operation", "a");
        r.set("operation", "b");
        assertEquals("b", r.get("OPERATION"));
        r.set("v#", "1");
        r.set("V#", "2");
        assertEquals(2, r.count("v"));
        assertEquals("2", r.getAt("v", 1));
        r.set("map:x", "x");
        // findKeys matches the pattern whatever its case but returns the name as it was stored.
        assertArrayEquals(new String[] { "map:x" }, r.findKeys("MAP:*"));
    }
}
