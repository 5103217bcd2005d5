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
        assertArrayEquals(new String[] { "map:x" }, r.findKeys("MAP:*"));
        r.set("operation", null);
        assertNull(r.get("operation"));
        assertFalse(r.hasRawValues());
        r.setRaw("t", "a&amp;b&#65;");
        assertTrue(r.hasRawValues());
        assertEquals("a&bA", r.get("t"));
        assertEquals("a&amp;b&#65;", r.getRaw("t"));
    }
}
