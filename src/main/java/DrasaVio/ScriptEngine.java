/*
 * Interprets the tag-based scripts of the schema store and drives statements through them. read
 * turns a script into a Node tree with regexes, and readInfo flattens that tree to describe inputs
 * and columns. runScript walks the tree with run, which keeps named items (_input plus each
 * rsb:call output) in a case-insensitive map and collects rsb:push copies as rows. runStatement
 * maps a command to a script and method, fills _input from the WHERE and update parts, and
 * restores the QueryState it changes.
 */
package DrasaVio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the scripts of the schema store: `rsb:script method` sections, `rsb:set`, `rsb:check` /
 * `rsb:else`, `rsb:call` (an Operation) and `rsb:push`; and runs a statement against its table's
 * script.
 */
public class ScriptEngine implements QueryProvider {
    /**
     * An attribute is a name and =, then a double-quoted, single-quoted or bare value. Groups 2, 3
     * and 4 hold whichever form matched, and a bare value stops before whitespace, > or />.
     */
    private static final String ATTR_REGEX = "([^\\s=/>]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+?)(?=/?>|\\s|$))";
    /**
     * The alternatives, in order, are a comment, then a <? or <! declaration (both skipped), then
     * a closing tag (group 1), then an opening or empty tag with its name (2) and attribute text
     * (3). Group 8 holds the / of a self-closing tag, and groups 4-7 belong to the embedded
     * ATTR_REGEX.
     */
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<[?!][^>]*>|</([^\\s>]+)\\s*>|<([^\\s/>]+)((?:\\s*" + ATTR_REGEX + ")*)\\s*(/?)>", Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile(ATTR_REGEX);
    /**
     * Bracketed expressions such as [item.attr | tolower] inside a value; the bracketed text
     * cannot contain ].
     */
    private static final Pattern VALUE = Pattern.compile("\\[([^\\]]*)\\]");
    /**
     * A formatter call is a name plus an optional parenthesized argument list, captured greedily
     * as group 2.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*(?:\\((.*)\\))?");
    private static final AbstractFormatter[] FORMATTERS = { new DefFormatter(), new ToLowerFormatter() };
    private final ConnectionContext context;
    private final QueryState state;

    /** An element of a script: its tag (lower case), attributes and child elements. */
    static class Node {
        String tag;
        final Record attrs = new Record();
        final List<Node> children = new ArrayList<Node>();
    }

    public ScriptEngine(ConnectionContext context, QueryState state) {
        this.context = context;
        this.state = state;
    }

    public ConnectionContext getContext() {
        return context;
    }

    public QueryState getQueryState() {
        return state;
    }

    /** "language.service" gives the LanguageService of the current query state. */
    public Object getService(String name) {
        return name.equals("language.service") ? new LanguageService(state) : null;
    }

    public Record createRecord() {
        return new Record();
    }

    /** Reads a script leniently: attribute values quoted with ' or " or bare; comments skipped. */
    static Node read(String text) {
        Deque<Node> open = new ArrayDeque<Node>();
        // A nameless root holds the top-level elements and is never popped, because a closing tag
        // pops only while more than the root is open.
        open.push(new Node());
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            // Any closing tag pops the innermost open element whatever its name; with only the
            // root open, it is ignored.
            if (m.group(1) != null && open.size() > 1) {
                open.pop();
            } else if (m.group(2) != null) {
                Node n = new Node();
                n.tag = m.group(2).toLowerCase();
                for (Matcher a = ATTR.matcher(m.group(3)); a.find(); ) {
                    // Takes whichever quoting form matched, then XML-unescapes it.
                    String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                    n.attrs.set(a.group(1), StringUtils.unescapeXml(v));
                }
                open.peek().children.add(n);
                // An empty group 8 means no trailing /, so the element stays open and receives
                // children until a closing tag.
                if (m.group(8).isEmpty()) {
                    open.push(n);
                }
            }
        }
        // getLast is the bottom of the deque, which is the root, even if unclosed elements remain
        // above it.
        return open.getLast();
    }

    private static void flatten(Node n, List<Node> all) {
        for (Node c : n.children) {
            all.add(c);
            flatten(c, all);
        }
    }

    /**
     * The script's rsb:info: a record with info:title, info:description and info:methods (its
     * method sections, upper case, comma separated), then one record per attr, input and output.
     */
    public static List<Record> readInfo(String script) {
        List<Node> all = new ArrayList<Node>();
        flatten(read(script), all);
        List<Record> info = new ArrayList<Record>();
        Record head = new Record();
        info.add(head);
        List<String> methods = new ArrayList<String>();
        for (Node n : all) {
            Record a = n.attrs;
            if (n.tag.equals("rsb:info")) {
                head.set("info:title", a.get("title"));
                // The head prefers description and falls back to desc, while the per-attribute
                // Description below takes them in the opposite order.
                head.set("info:description", StringUtils.orDefault(a.get("description"), a.get("desc")));
            } else if (n.tag.matches("attr|input|output")) {
                Record r = new Record();
                // xs:type defaults to string and is lower-cased, e.g. xs:type="Int" gives DataType
                // and SystemDataType int.
                String type = StringUtils.orDefault(a.get("xs:type"), "string").toLowerCase();
                r.set("kind", n.tag);
                r.set("name", a.get("name"));
                r.set("ColumnName", a.get("name"));
                r.set("DataType", type);
                r.set("SystemDataType", type);
                // Flags are stored as the strings true or false, which runScript compares with
                // equals("true").
                r.set("IsKey", String.valueOf(StringUtils.toBoolean(a.get("key"), false)));
                r.set("IsReadOnly", String.valueOf(StringUtils.toBoolean(a.get("readonly"), false)));
                r.set("required", String.valueOf(StringUtils.toBoolean(a.get("required"), false)));
                r.set("default", a.get("default"));
                r.set("Description", StringUtils.orDefault(a.get("desc"), a.get("description")));
                info.add(r);
            } else if (n.tag.equals("rsb:script") && a.get("method") != null) {
                // rsb:script sections without a method add nothing to info:methods, although run
                // executes them for every method.
                methods.add(a.get("method").toUpperCase());
            }
        }
        head.set("info:methods", String.join(",", methods));
        return info;
    }

    /** Runs a script of the schema store with the method (GET, POST, MERGE, DELETE) and the input item. */
    public Record[] runScript(String scriptName, String method, Record input) throws SqlException {
        String text = context.getSchemaStore().getScript(scriptName);
        if (text == null) {
            throw Errors.create("ScriptException", "Script not found: {0}", new Object[] { scriptName });
        }
        // Only .rsb procedures get input defaults and required checks; .rsd table scripts take
        // their input as given.
        if (scriptName.toLowerCase().endsWith(".rsb")) {
            for (Record r : readInfo(text)) {
                String n = r.get("name");
                // A null or empty input takes the default; only if that is empty too does a
                // required input raise the error.
                if ("input".equals(r.get("kind")) && StringUtils.isNullOrEmpty(input.get(n))) {
                    input.set(n, r.get("default"));
                    if (StringUtils.isNullOrEmpty(input.get(n)) && r.get("required").equals("true")) {
                        throw Errors.create("ScriptException", "Missing required input: {0}", new Object[] { n });
                    }
                }
            }
        }
        // Item names ignore case, so _INPUT.x and _input.x reach the same record.
        Map<String, Record> items = new TreeMap<String, Record>(String.CASE_INSENSITIVE_ORDER);
        items.put("_input", input);
        List<Record> rows = new ArrayList<Record>();
        run(read(text).children, method, items, rows);
        return rows.toArray(new Record[0]);
    }

    private void run(List<Node> nodes, String method, Map<String, Record> items, List<Record> rows) throws SqlException {
        for (Node n : nodes) {
            Record a = n.attrs;
            switch (n.tag) {
                case "rsb:script":
                    // A section with no method runs for every method; otherwise the method must
                    // match ignoring case, e.g. method="get" runs for GET.
                    if (a.get("method") == null || a.get("method").equalsIgnoreCase(method)) {
                        run(n.children, method, items, rows);
                    }
                    break;
                case "rsb:set": {
                    String[] r = ref(a.get("attr"), items);
                    // The value is evaluated first, then stored; through ref, a prefix that names
                    // no item writes the whole reference as an attribute of _input.
                    items.get(r[0]).set(r[1], eval(a.get("value"), items));
                    break;
                }
                case "rsb:check": {
                    String[] r = ref(a.get("attr"), items);
                    // The tested attribute counts as set when it is neither null nor empty.
                    boolean set = !StringUtils.isNullOrEmpty(items.get(r[0]).get(r[1]));
                    // set: its children run (an rsb:else among them is skipped); else its rsb:else's
                    for (Node c : set ? Collections.singletonList(n) : n.children) {
                        if (set || c.tag.equals("rsb:else")) {
                            run(c.children, method, items, rows);
                        }
                    }
                    break;
                }
                case "rsb:call":
                    String[] prefixes = StringUtils.split(a.get("ignoreprefix"), ",");
                    // Each call gets its own copy of _input, so the operation cannot change the
                    // script's input. The out item is replaced by each returned record in turn,
                    // and the children run once per record.
                    for (Record r : call(a.get("op"), items.get("_input").copy())) {
                        Record out = new Record();
                        for (String k : r.keys()) {
                            String name = k;
                            for (String p : prefixes) {
                                // A key such as gsx:city loses the gsx prefix, matched ignoring
                                // case; when several listed prefixes match, the last one decides
                                // the name.
                                if (k.regionMatches(true, 0, p + ":", 0, p.length() + 1)) {
                                    name = k.substring(p.length() + 1);
                                }
                            }
                            // a name the record already holds unprefixed (set by processRow) keeps that value
                            for (int i = 0; (name.equals(k) || r.count(name) == 0) && i < r.count(k); i++) {
                                out.set(name + "#", r.getAt(k, i));
                            }
                        }
                        items.put(a.get("out"), out);
                        run(n.children, method, items, rows);
                    }
                    break;
                case "rsb:push":
                    // Pushes a copy, so later rsb:set steps do not alter rows already collected;
                    // without an item attribute, _input is pushed.
                    rows.add(items.get(StringUtils.orDefault(a.get("item"), "_input")).copy());
                    break;
                default:
                    // rsb:info is not run; rsb:else runs only under its rsb:check
            }
        }
    }

    /** Splits `item.attr` into the item's name and the attribute; a bare name is an attribute of _input. */
    private static String[] ref(String ref, Map<String, Record> items) {
        int dot = ref.indexOf('.');
        // Only a prefix naming an existing item splits, e.g. row.city with a row item gives {row,
        // city}. Without item a, a.b gives {_input, a.b}, and a leading dot never splits.
        return dot > 0 && items.containsKey(ref.substring(0, dot)) ? new String[] { ref.substring(0, dot), ref.substring(dot + 1) } : new String[] { "_input", ref };
    }

    /** Evaluates the `[item.attr | formatter(args) | ...]` parts of a value; other text is literal. */
    private static String eval(String value, Map<String, Record> items) throws SqlException {
        StringBuilder sb = new StringBuilder();
        Matcher m = VALUE.matcher(value);
        while (m.find()) {
            // Parts are split on |: the first is the reference, and each later part is a formatter
            // applied left to right to the running value.
            String[] parts = m.group(1).split("\\|");
            String[] r = ref(parts[0].trim(), items);
            String v = items.get(r[0]).get(r[1]);
            for (int i = 1; i < parts.length; i++) {
                Matcher f = CALL.matcher(parts[i].trim());
                f.matches();
                // Arguments split on every comma, so a quoted argument cannot contain one;
                // surrounding single or double quotes are then stripped, e.g. def('n/a') passes
                // n/a.
                String[] args = StringUtils.isNullOrEmpty(f.group(2)) ? new String[0] : f.group(2).split(",");
                for (int j = 0; j < args.length; j++) {
                    String x = args[j].trim();
                    args[j] = x.matches("'.*'|\".*\"") ? x.substring(1, x.length() - 1) : x;
                }
                v = formatter(f.group(1)).evaluate(v, args);
            }
            // A null result inserts nothing, and quoteReplacement keeps $ and \ in values literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        return m.appendTail(sb).toString();
    }

    private static Formatter formatter(String name) throws SqlException {
        for (AbstractFormatter f : FORMATTERS) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        throw Errors.create("ScriptException", "Unknown formatter: {0}", new Object[] { name });
    }

    private Record[] call(String op, Record input) throws SqlException {
        Operation operation;
        try {
            // op names a class in package DrasaVio, built with its no-argument constructor; it
            // must implement Operation, or the cast throws.
            operation = (Operation) Class.forName("DrasaVio." + op).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including a missing class or a constructor that throws, is
            // reported as Unknown operation.
            throw Errors.create("ScriptException", "Unknown operation: {0}", new Object[] { op });
        }
        return operation.execute(this, input);
    }

    /**
     * Runs the state's command against its table: the table's own .rsd, else sys_data.rsd with
     * Table; `<procedure>.rsb` for EXEC. SELECT=GET, INSERT=POST, UPDATE=MERGE, DELETE=DELETE, once
     * per parameter set of a batch; an UPDATE or DELETE without `Id =` first reads the Ids of the
     * rows its WHERE selects and runs once per Id. Sets affected[0] for a modify statement.
     */
    public Record[] runStatement(int[] affected) throws SqlException {
        SqlCommand cmd = state.command;
        TableStatement s = cmd.statement;
        boolean exec = cmd.getUserCommand() != null;
        // The first matching getter decides; EXEC matches none of the three and so runs as GET.
        String method = cmd.getInsert() != null ? "POST" : cmd.getUpdate() != null ? "MERGE" : cmd.getDelete() != null ? "DELETE" : "GET";
        // Readonly blocks EXEC and every modify statement, but never a SELECT.
        if ((exec || !method.equals("GET")) && context.getBooleanProperty("Readonly", false)) {
            throw Errors.create("ExecutionException", "The connection is read-only.", null);
        }
        // A table without its own .rsd goes to sys_data.rsd, which receives the table name as
        // Table below.
        String script = exec ? s.tableName + ".rsb" : context.getSchemaStore().contains(s.tableName + ".rsd") ? s.tableName + ".rsd" : "sys_data.rsd";
        List<Parameter> params = state.parameters;
        List<Record> rows = new ArrayList<Record>();
        int count = 0;
        Criteria where = s.where;
        try {
            for (List<Parameter> ps : cmd.getBatch() != null ? cmd.getBatch() : Collections.singletonList(params)) {
                state.parameters = ps;
                // Each pass starts from the original WHERE, because an earlier pass may have
                // swapped in Id = @rowid.
                s.where = where;
                // A single null id means one run with no @rowid added.
                List<Object> ids = Collections.singletonList(null);
                // UPDATE and DELETE act on row Ids. When the WHERE part holds no Id, a SELECT Id
                // over the same WHERE looks the Ids up first.
                if (!method.matches("GET|POST") && new LanguageService(state).getPart("_where").get("Id") == null) {
                    StringBuilder sql = new StringBuilder("SELECT Id FROM [" + s.tableName + "]");
                    if (where != null) {
                        where.appendTo(sql.append(" WHERE "), SqlWriters.FORMAT.newContext());
                    }
                    SqlCommand select = SqlCommand.parse(sql.toString());
                    ids = new ArrayList<Object>();
                    // When the list feed's query can take the whole WHERE, the lookup runs as a
                    // nested GET through this engine's scripts, with a fresh QueryState.
                    if (feedTakes(where, ps)) {
                        for (Record r : new ScriptEngine(context, new QueryState(state.mode, select, ps, context)).runStatement(new int[1])) {
                            ids.add(r.get("Id"));
                        }
                    } else {
                        // run as a SELECT is, so the conditions the feed can't take are filtered locally
                        ResultHandle found = execute(select, ps);
                        while (found.moveNext()) {
                            ids.add(found.getValue(0));
                        }
                        found.close();
                    }
                    // Each following run targets one row: the WHERE becomes Id = @rowid, bound per
                    // id below.
                    s.where = SqlCommand.parse("SELECT * FROM t WHERE Id = @rowid").getSelect().where;
                }
                for (Object id : ids) {
                    if (id != null) {
                        // A fresh list per id keeps @rowid out of the batch's own parameter list.
                        state.parameters = new ArrayList<Parameter>(ps);
                        state.parameters.add(new Parameter("@rowid", id));
                    }
                    LanguageService lang = new LanguageService(state);
                    Record input = context.newInput();
                    if (script.equals("sys_data.rsd")) {
                        input.set("Table", s.tableName);
                    }
                    // Each WHERE and update value is set under its name, and map:name is set to
                    // that same name.
                    for (Record part : new Record[] { lang.getPart("_where"), lang.getPart("_update") }) {
                        for (String k : part.keys()) {
                            input.set("map:" + k, k);
                            input.set(k, part.get(k));
                        }
                    }
                    rows.addAll(Arrays.asList(runScript(script, method, input)));
                    // count grows once per script run, that is per parameter set and row Id, not
                    // per returned record; e.g. a DELETE matching 3 Ids counts 3.
                    count++;
                }
            }
        } catch (Exception e) {
            throw future.wrap(e);
        } finally {
            state.parameters = params;
            s.where = where;
        }
        if (!method.equals("GET")) {
            affected[0] = count;
        }
        return rows.toArray(new Record[0]);
    }

    /** Whether the list feed's query takes the whole WHERE. */
    private static boolean feedTakes(Criteria where, List<Parameter> ps) {
        try {
            if (where != null) {
                // The mapper's result is discarded; only whether it throws SqlException matters.
                CriteriaMapper.query(where, ps, false);
            }
            return true;
        } catch (SqlException e) {
            return false;
        }
    }

    /** Runs a statement of the connection through a QueryExecutor (the JDBC statements run here). */
    public ResultHandle execute(SqlCommand command, List<Parameter> parameters) throws Exception {
        // Records the parameter info on the context, then resets its affected count to -1, so a
        // count left by an earlier statement is not reported below.
        context.parameterInfo = new ParameterInfo(command, parameters);
        QueryExecutor executor = new QueryExecutor(context);
        executor.cacheStatus = new CacheState(context);
        executor.setParameters(parameters);
        context.setRecordsAffected(-1);
        ResultHandle result = executor.executeQuery(command);
        // a statement run on a database (Offline, #TEMP, #CACHE) reports its count on the context
        return result.getSchema().isEmpty() && result.getRecordsAffected() < 0 ? Results.affected(context.getRecordsAffected()) : result;
    }

    /** The columns of the table `query:table`. */
    public Record[] runQuery(ColumnsQuery query, Record params) throws SqlException {
        // Only query:table in params selects the table; the query argument is not read.
        return context.getColumns(params.get("query:table")).toArray(new Record[0]);
    }
}
