package DrasaVio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The state of one connection: its properties (names case-insensitive), its log, its scripts and
 * the column lists of its tables.
 */
public class ConnectionContext {
    /** Column lists shared by every connection, keyed by url + "|" + lower-case table name. */
    public static Hashtable<String, List<Record>> metadataCache = new Hashtable<String, List<Record>>();
    private static final String[] RULES = {
        "Timeout,RowScanDepth,Verbosity,MaxLogFileSize,QueryCache,ProxyPort,FirewallPort", "\\d*",
        "InitiateOAuth", "OFF|REFRESH|GETANDREFRESH", "FirewallType", "NONE|TUNNEL|SOCKS4|SOCKS5",
        "TypeDetectionScheme", "RowScan|None", "ProxyAuthScheme", "|BASIC|DIGEST|NONE|NTLM|NEGOTIATE" };
    public String url;
    public SchemaCache schemaCache = new SchemaCache();
    /** The source's dialect. */
    public SqlDialect dialect = new SqlDialect(null);
    /** The statement running now (set per statement by the JDBC layer). */
    public QueryState queryState;
    private final String name;
    private final String id = UUID.randomUUID().toString();
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private SchemaStore schemaStore;

    public ConnectionContext(String name) {
        this.name = name;
    }

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value == null ? "" : value);
    }

    /** The property's value, or null when it was never set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    /** Expands Other (`name=value;...`) into properties, then refuses values of the wrong form. */
    public void validate() throws SqlException {
        for (Map.Entry<String, String> e : ConnectionStringParser.parse(StringUtils.orDefault(getProperty("Other"), "")).entrySet()) {
            setProperty(e.getKey(), e.getValue());
        }
        for (int i = 0; i < RULES.length; i += 2) {
            for (String n : RULES[i].split(",")) {
                String v = getProperty(n);
                if (v != null && !v.trim().matches("(?i)" + RULES[i + 1])) {
                    throw Errors.create("ArgumentException", "Invalid value for {0}: {1}", new Object[] { n, v });
                }
            }
        }
    }

    /** Appends the line to Logfile when level <= Verbosity; past MaxLogFileSize bytes the file moves to Logfile.1. */
    public synchronized void log(String text, int level) {
        String logfile = getProperty("Logfile");
        if (level > getVerbosity() || StringUtils.isNullOrEmpty(logfile)) {
            return;
        }
        File f = new File(logfile);
        try {
            Files.writeString(f.toPath(), LocalDateTime.now() + " " + text + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            long max = StringUtils.toInt(getProperty("MaxLogFileSize"), 0);
            if (max > 0 && f.length() > max) {
                Files.move(f.toPath(), new File(logfile + ".1").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // a log that cannot be written does not stop the statement
        }
    }

    public int getVerbosity() {
        return StringUtils.toInt(getProperty("Verbosity"), 1);
    }

    public String getLocation() {
        return getProperty("Location");
    }

    public synchronized SchemaStore getSchemaStore() throws SqlException {
        if (schemaStore == null) {
            schemaStore = new SchemaStore(getLocation());
        }
        return schemaStore;
    }

    /** Unique per context: the scripts' `connectionobject`. */
    public String getId() {
        return id;
    }

    /** A new script input holding every property and `connectionobject`. */
    public Record newInput() {
        Record input = new Record();
        properties.forEach(input::set);
        input.set("connectionobject", id);
        return input;
    }

    /** The column records of a table (see the column record format), cached. */
    public List<Record> getColumns(String table) throws SqlException {
        String key = url + "|" + table.toLowerCase();
        List<Record> columns = schemaCache.get(table);
        if (columns == null) {
            columns = metadataCache.get(key);
        }
        if (columns == null) {
            if (getSchemaStore().contains(table + ".rsd")) {
                columns = getScriptColumns(table);
            } else {
                Record input = newInput();
                input.set("TableName", table);
                columns = Arrays.asList(new ScriptEngine(this, queryState).runScript("sys_tablecolumns.rsd", "GET", input));
            }
            metadataCache.put(key, columns);
        }
        schemaCache.put(table, columns);
        return columns;
    }

    /** The columns of a table's own script: the attrs of its rsb:info. */
    public List<Record> getScriptColumns(String table) throws SqlException {
        List<Record> columns = ScriptEngine.readInfo(getSchemaStore().getScript(table + ".rsd"));
        columns.removeIf(r -> !"attr".equals(r.get("kind")));
        return columns;
    }
}
