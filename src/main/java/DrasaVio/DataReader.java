/*
 * Wraps an open JDBC ResultSet and builds the schema once from its metadata, with DataType names
 * from ConnectionFactory.dataType. Values are read by 0-based index and converted by that
 * DataType. close closes the result set and then releases the cache connection.
 */
package DrasaVio;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/** A result read from a database (the cache, the temp or system database) as the caller moves through it. */
public class DataReader implements ResultHandle {
    private final CacheConnection cache;
    private final ResultSet rs;
    private final List<Record> schema = new ArrayList<Record>();

    public DataReader(CacheConnection cache, ResultSet rs) throws Exception {
        this.cache = cache;
        this.rs = rs;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Record c = new Record();
            c.set("ColumnName", md.getColumnLabel(i));
            c.set("DataType", ConnectionFactory.dataType(md.getColumnTypeName(i), md.getColumnType(i)));
            schema.add(c);
        }
    }


    /** When the database's column types are not to be trusted (tables filled as text), every column reads as text. */
    public void setMetaDataIsReliable(boolean reliable) {
        // Only false has an effect: afterwards getValue converts every value as string.
        if (!reliable) {
            for (Record c : schema) {
                c.set("DataType", "string");
            }
        }
    }

    public boolean moveNext() throws Exception {
        return rs.next();
    }

    public List<Record> getSchema() {
        return schema;
    }

    public int getRecordsAffected() {
        // A reader never reports an affected-row count.
        return -1;
    }

    public void close() throws Exception {
        rs.close();
        cache.release();
    }

    public int getColumnCount() {
        return schema.size();
    }

    public String getColumnName(int i) {
        return schema.get(i).get("ColumnName");
    }

    public Object getValue(int i) {
        try {
            // i is 0-based here and 1-based in JDBC; checked exceptions are rethrown unchecked
            // because the method declares none.
            return QueryHelper.toValue(rs.getObject(i + 1), schema.get(i).get("DataType"));
        } catch (Exception e) {
            throw new IllegalStateException(Utils.getMessage(e), e);
        }
    }
}
