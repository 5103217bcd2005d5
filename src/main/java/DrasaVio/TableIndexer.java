package DrasaVio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * AutoIndex: writes an index of a table to IndexLocation: <table>.idx (when it was indexed,
 * whether a script for it exists under Location, and its columns with type and key flag), and
 * tables.idx, the list of indexed tables.
 */
public class TableIndexer {
    private final Path folder;
    private final String location;

    public TableIndexer(String indexLocation, String location) {
        folder = Paths.get(indexLocation);
        this.location = location;
    }

    public void index(String table, CacheSchema schema) throws Exception {
        Files.createDirectories(folder);
        List<String> lines = new ArrayList<String>();
        lines.add("table=" + table);
        lines.add("indexed=" + new java.sql.Timestamp(System.currentTimeMillis()));
        lines.add("script=" + (location != null && Utils.fileExists(Utils.combinePath(location, table + ".rsd"))));
        for (Record c : schema.getColumns()) {
            lines.add("column=" + c.get("ColumnName") + "," + c.get("DataType") + ("true".equalsIgnoreCase(c.get("IsKey")) ? ",key" : ""));
        }
        Files.write(folder.resolve(table.replaceAll("[\\\\/:*?\"<>|]", "_") + ".idx"), lines);
        Path list = folder.resolve("tables.idx");
        List<String> tables = Files.exists(list) ? Files.readAllLines(list) : new ArrayList<String>();
        if (!tables.contains(table)) {
            tables.add(table);
            Files.write(list, tables);
        }
    }
}
