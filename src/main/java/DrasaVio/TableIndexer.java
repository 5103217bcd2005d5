/*
 * Writes a plain-text description of a table's columns to a .idx file in the index folder, with
 * one key=value line per fact.
 */
package DrasaVio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * AutoIndex: writes an index of a table to IndexLocation: <table>.idx (when it was indexed, and
 * its columns with type and key flag).
 */
public class TableIndexer {
    private final Path folder;

    public TableIndexer(String indexLocation, String location) {
        folder = Paths.get(indexLocation);
    }

    public void index(String table, CacheSchema schema) throws Exception {
        // Runs on every call; a folder that already exists is left as it is.
        Files.createDirectories(folder);
        List<String> lines = new ArrayList<String>();
        lines.add("table=" + table);
        lines.add("indexed=" + new java.sql.Timestamp(System.currentTimeMillis()));
        for (Record c : schema.getColumns()) {
            // Each column line is name,type, with ,key added when IsKey is "true" in any letter
            // case, for example column=Id,int,key.
            lines.add("column=" + c.get("ColumnName") + "," + c.get("DataType") + ("true".equalsIgnoreCase(c.get("IsKey")) ? ",key" : ""));
        }
        // Characters that Windows forbids in file names become underscores, so table a/b writes
        // a_b.idx. An existing file is overwritten.
        Files.write(folder.resolve(table.replaceAll("[\\\\/:*?\"<>|]", "_") + ".idx"), lines);
    }
}
