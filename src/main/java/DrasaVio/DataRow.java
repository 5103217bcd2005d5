package DrasaVio;

/**
 * One row of a result: its columns by position (0-based), with typed values (String, Integer,
 * Long, Double, BigDecimal, Boolean, Timestamp, Date, Time or null).
 */
public interface DataRow {
    int getColumnCount();

    String getColumnName(int i);

    Object getValue(int i);
}
