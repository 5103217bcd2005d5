package DrasaVio;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads the date and time forms that users and the feeds write, such as 2015-03-31,
 * 2015-03-31 14:05:00, 2015-03-31T14:05:00.000Z, 3/31/2015 and 14:05.
 */
public class DateParser {
    private static final String[] DATE_TIMES = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "M/d/yyyy HH:mm:ss", "M/d/yyyy H:mm:ss" };
    private static final String[] DATES = { "yyyy-MM-dd", "M/d/yyyy" };

    private final LocalDateTime value;

    private DateParser(LocalDateTime value) {
        this.value = value;
    }

    public static DateParser parse(String text) throws SqlException {
        String t = text.trim().replaceAll("(\\.\\d+)?(Z|[+-]\\d\\d:?\\d\\d)?$", "");
        for (String f : DATE_TIMES) {
            try {
                return new DateParser(LocalDateTime.parse(t, DateTimeFormatter.ofPattern(f)));
            } catch (Exception e) {
                // try the next form
            }
        }
        for (String f : DATES) {
            try {
                return new DateParser(LocalDate.parse(t, DateTimeFormatter.ofPattern(f)).atStartOfDay());
            } catch (Exception e) {
                // try the next form
            }
        }
        try {
            return new DateParser(LocalTime.parse(t).atDate(LocalDate.of(1970, 1, 1)));
        } catch (Exception e) {
            throw Errors.create("FormatException", "Invalid date: {0}", new Object[] { text });
        }
    }

    /** Formats with a SimpleDateFormat pattern. */
    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(toSqlValue());
    }

    public Timestamp toSqlValue() {
        return Timestamp.valueOf(value);
    }
}
