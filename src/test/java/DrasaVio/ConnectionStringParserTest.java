package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import org.junit.jupiter.api.Test;

class ConnectionStringParserTest {
    @Test
    void quoting() throws Exception {
        Map<String, String> p = ConnectionStringParser.parse("a=1; B = 'x;y=''z''' ;c=\"q\"\"\";d=;");
        assertEquals(Map.of("a", "1", "B", "x;y='z'", "c", "q\"", "d", ""), p);
        assertTrue(ConnectionStringParser.parse("").isEmpty());
    }

    @Test
    void errors() {
        assertThrows(SqlException.class, () -> ConnectionStringParser.parse("a=1;b"));
        assertThrows(SqlException.class, () -> ConnectionStringParser.parse("a='x;b=2"));
    }
}
