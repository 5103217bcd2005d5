// Stands in for spreadsheets.google.com: the GData v3 spreadsheets, worksheets, list and cells
// feeds over spreadsheets held in memory (seeded from <data>/<spreadsheet>/<worksheet>.csv).
package standin;

import java.io.*;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import standin.StandInServer.*;

class Sheets {
    static final String ATOM = "http://www.w3.org/2005/Atom", GS = "http://schemas.google.com/spreadsheets/2006",
        BATCH = "http://schemas.google.com/gdata/batch", FEEDS = "https://spreadsheets.google.com/feeds/",
        NS = "xmlns=\"" + ATOM + "\" xmlns:openSearch=\"http://a9.com/-/spec/opensearch/1.1/\" xmlns:gs=\"" + GS
        + "\" xmlns:gsx=\"" + GS + "/extended\" xmlns:batch=\"" + BATCH + "\" xmlns:gd=\"http://schemas.google.com/g/2005\"";
    static final Pattern FORMULA = Pattern.compile("=\\s*SUM\\(([A-Z]+\\d+)(?::([A-Z]+\\d+))?\\)|=\\s*([A-Z]+\\d+)",
        Pattern.CASE_INSENSITIVE), TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|<=|>=|!=|[=<>()]|[^\\s=<>!()\"]+)");
    final List<Book> books = new ArrayList<>();

    static class Book {
        String key, title;
        Instant updated = Instant.now();
        List<Sheet> sheets = new ArrayList<>();
        int nextSheetNumber = 6;

        Sheet add(String title, List<List<String>> data, int rowCount, int colCount) {
            Sheet s = new Sheet();
            s.id = "od" + nextSheetNumber++;
            s.title = title;
            s.rowCount = rowCount;
            s.colCount = colCount;
            for (int r = 0; r < data.size(); r++) {
                for (int c = 0; c < data.get(r).size(); c++) {
                    s.set(r + 1, c + 1, data.get(r).get(c));
                }
            }
            sheets.add(s);
            return s;
        }
    }

    /** A row of input values (a formula keeps its text), with an id that stays stable across deletes. */
    static class Row extends ArrayList<String> {
        String id;
    }

    static class Sheet {
        String id, title;
        int rowCount, colCount, version = 1, lastRowNumber;
        List<Row> rows = new ArrayList<>();

        Row add() {
            Row r = new Row();
            r.id = "r" + ++lastRowNumber;
            rows.add(r);
            rowCount = Math.max(rowCount, rows.size());
            return r;
        }

        void set(int r, int c, String v) {
            while (rows.size() < r) {
                add();
            }
            Row row = rows.get(r - 1);
            while (row.size() < c) {
                row.add("");
            }
            row.set(c - 1, v);
            colCount = Math.max(colCount, c);
            version++;
        }

        String input(int r, int c) {
            List<String> row = r <= rows.size() ? rows.get(r - 1) : List.of();
            return c <= row.size() ? row.get(c - 1) : "";
        }

        /** The shown value: =SUM(A1:B2) and =A1 are evaluated, other formulas show their text. */
        String shown(int r, int c) {
            String v = input(r, c);
            Matcher m = FORMULA.matcher(v);
            if (!m.matches()) {
                return v;
            }
            if (m.group(3) != null) {
                return shown(cell(m.group(3))[0], cell(m.group(3))[1]);
            }
            int[] a = cell(m.group(1)), b = cell(m.group(2) == null ? m.group(1) : m.group(2));
            double sum = 0;
            for (int i = a[0]; i <= b[0]; i++) {
                for (int j = a[1]; j <= b[1]; j++) {
                    Double d = number(shown(i, j));
                    sum += d == null ? 0 : d;
                }
            }
            return String.format(Locale.ROOT, "%.9f", sum).replaceFirst("\\.?0+$", "");
        }

        String shown(Row row, int c) {
            return shown(rows.indexOf(row) + 1, c);
        }

        /** The 1-based column of a gsx name (the header lowercased without spaces). */
        int col(String gsx) {
            for (int c = 1; c <= rows.get(0).size(); c++) {
                if (gsx(input(1, c)).equals(gsx)) {
                    return c;
                }
            }
            throw new Fail(400, "Unknown column: " + gsx);
        }
    }

    Sheets(Path data) throws IOException {
        File[] dirs = data.toFile().listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File d : dirs) {
            Book b = add(d.getName());
            File[] files = d.listFiles((f, n) -> n.endsWith(".csv"));
            Arrays.sort(files);
            for (File f : files) {
                b.add(f.getName().replace(".csv", ""), csv(Files.readString(f.toPath()), ','), 0, 0);
            }
        }
    }

    Book add(String title) {
        Book b = new Book();
        b.title = title;
        b.key = "0Ak" + Integer.toHexString(title.hashCode()) + books.size();
        books.add(b);
        return b;
    }

    Book book(String key) {
        return books.stream().filter(b -> b.key.equals(key)).findFirst().orElseThrow(() -> new Fail(404, "Spreadsheet not found: " + key));
    }

    Resp handle(Req r) throws Exception {
        String[] p = r.path().split("/");
        if (p[2].equals("spreadsheets")) {
            return feed(FEEDS + "spreadsheets/private/full", "Available Spreadsheets", books.size(), "", books.stream().map(b -> "<entry><id>"
                + FEEDS + "spreadsheets/private/full/" + b.key + "</id>" + links(b) + "</entry>").toList());
        }
        Book b = book(p[3]);
        if (!r.method().equals("GET")) {
            b.updated = Instant.now();
        }
        if (p[2].equals("worksheets")) {
            return worksheets(r, b, p.length > 6 ? sheet(b, p[6]) : null);
        }
        Sheet s = sheet(b, p[4]);
        String item = p.length > 7 ? p[7] : null, base = FEEDS + p[2] + "/" + b.key + "/" + s.id + "/private/full";
        return p[2].equals("list") ? list(r, s, base, item) : cells(r, s, base, item);
    }

    /** The parts of a spreadsheet entry after its id (the Docs list uses them too). */
    static String links(Book b) {
        return "<updated>" + b.updated + "</updated><title>" + escapeXml(b.title) + "</title><author><name>Stand-in User</name><email>user@example.com"
            + "</email></author><link rel=\"" + GS + "#worksheetsfeed\" href=\"" + FEEDS + "worksheets/" + b.key + "/private/full\"/>"
            + "<link rel=\"alternate\" href=\"https://docs.google.com/spreadsheets/d/" + b.key + "\"/>";
    }

    static Sheet sheet(Book b, String id) {
        return b.sheets.stream().filter(s -> s.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "Worksheet not found: " + id));
    }

    /** The worksheets feed: list, add (POST), rename (PUT), delete. */
    Resp worksheets(Req r, Book b, Sheet s) throws Exception {
        String base = FEEDS + "worksheets/" + b.key + "/private/full";
        // Removing the only worksheet is allowed here and leaves the spreadsheet with none,
        // whereas Google Sheets refuses to delete a spreadsheet's last worksheet.
        if (r.method().equals("DELETE")) {
            b.sheets.remove(s);
            return new Resp(200, "text/plain", "");
        }
        if (!r.method().equals("GET")) {
            Element e = xml(r.body());
            String title = text(e, ATOM, "title"), rows = text(e, GS, "rowCount"), cols = text(e, GS, "colCount");
            if (b.sheets.stream().anyMatch(o -> o != s && o.title.equalsIgnoreCase(title))) {
                throw new Fail(400, "A worksheet with the name \"" + title + "\" already exists.");
            }
            if (s == null) {
                return entry(201, wsEntry(base, b, b.add(title, List.of(), Integer.parseInt(rows), Integer.parseInt(cols))));
            }
            s.title = title;
            // Shrinking rowCount or colCount keeps the values past the new edge in rows, so the
            // list feed still returns them, whereas Google Sheets drops the cells that fall
            // outside a smaller worksheet.
            s.rowCount = rows == null ? s.rowCount : Integer.parseInt(rows);
            s.colCount = cols == null ? s.colCount : Integer.parseInt(cols);
            s.version++;
        }
        return s != null ? entry(200, wsEntry(base, b, s))
            : feed(base, b.title, b.sheets.size(), "", b.sheets.stream().map(w -> wsEntry(base, b, w)).toList());
    }

    static String wsEntry(String base, Book b, Sheet s) {
        String tail = b.key + "/" + s.id + "/private/full\"/>";
        return "<entry><id>" + base + "/" + s.id + "</id><title>" + escapeXml(s.title) + "</title><gs:rowCount>" + s.rowCount + "</gs:rowCount>"
            + "<gs:colCount>" + s.colCount + "</gs:colCount><link rel=\"" + GS + "#listfeed\" href=\"" + FEEDS + "list/" + tail
            + "<link rel=\"" + GS + "#cellsfeed\" href=\"" + FEEDS + "cells/" + tail + "<link rel=\"edit\" href=\"" + base + "/" + s.id
            + "/" + s.version + "\"/></entry>";
    }

    /** The list feed: row 1 is the header, each later row an entry. */
    Resp list(Req r, Sheet s, String base, String id) throws Exception {
        Row row = id == null ? null : s.rows.stream().skip(1).filter(o -> o.id.equals(id)).findFirst()
            .orElseThrow(() -> new Fail(404, "Row not found: " + id));
        if (r.method().equals("DELETE")) {
            s.rows.remove(row);
            s.version++;
            return new Resp(200, "text/plain", "");
        }
        if (!r.method().equals("GET")) {
            Map<Integer, String> v = new HashMap<>();
            NodeList l = xml(r.body()).getElementsByTagNameNS(GS + "/extended", "*");
            for (int i = 0; i < l.getLength(); i++) {
                v.put(s.col(l.item(i).getLocalName()), l.item(i).getTextContent());
            }
            Row w = row == null ? s.add() : row;
            v.forEach((c, t) -> s.set(s.rows.indexOf(w) + 1, c, t));
            return entry(row == null ? 201 : 200, listEntry(base, s, w));
        }
        if (row != null) {
            return entry(200, listEntry(base, s, row));
        }
        Predicate<Row> test = r.q("sq") == null ? o -> true : new Sq(r.q("sq"), s).all();
        List<Row> rows = new ArrayList<>(s.rows.subList(Math.min(1, s.rows.size()), s.rows.size()));
        // Blank rows are skipped and the rows after them still count, unlike the real list feed,
        // which takes the first wholly empty row as the end of the table and returns nothing below
        // it.
        rows.removeIf(o -> o.stream().allMatch(String::isEmpty) || !test.test(o));
        if (r.q("orderby") != null) {
            int c = s.col(r.q("orderby").replace("column:", ""));
            rows.sort((a, b) -> compare(s.shown(a, c), s.shown(b, c)));
        }
        if ("true".equals(r.q("reverse"))) {
            Collections.reverse(rows);
        }
        int n = rows.size(), start = Math.min(r.n("start-index", 1) - 1, n);
        return feed(base, s.title, n, "", rows.subList(start, Math.min(n, start + r.n("max-results", n))).stream()
            .map(o -> listEntry(base, s, o)).toList());
    }

    static String listEntry(String base, Sheet s, Row row) {
        StringBuilder e = new StringBuilder("<entry><id>" + base + "/" + row.id + "</id><title>" + escapeXml(s.shown(row, 1))
            + "</title><link rel=\"edit\" href=\"" + base + "/" + row.id + "/" + s.version + "\"/>");
        for (int c = 1; c <= s.rows.get(0).size(); c++) {
            String g = gsx(s.input(1, c));
            e.append(g.isEmpty() ? "" : "<gsx:" + g + ">" + escapeXml(s.shown(row, c)) + "</gsx:" + g + ">");
        }
        return e + "</entry>";
    }

    /** The structured query: comparisons (= != < > <= >=) joined by and/or, with parentheses. */
    static class Sq {
        final List<String> t = new ArrayList<>();
        final Sheet s;
        int i;

        Sq(String q, Sheet s) {
            this.s = s;
            Matcher m = TOKEN.matcher(q);
            for (int at = 0; !q.substring(at).isBlank(); at = m.end()) {
                if (!m.region(at, q.length()).lookingAt()) {
                    throw bad();
                }
                t.add(m.group(1));
            }
        }

        static Fail bad() {
            return new Fail(400, "Invalid query parameter value for sq.");
        }

        Predicate<Row> all() {
            Predicate<Row> p = or();
            if (i < t.size()) {
                throw bad();
            }
            return p;
        }

        Predicate<Row> or() {
            Predicate<Row> p = and();
            while (eat("or")) {
                p = p.or(and());
            }
            return p;
        }

        Predicate<Row> and() {
            Predicate<Row> p = term();
            while (eat("and")) {
                p = p.and(term());
            }
            return p;
        }

        Predicate<Row> term() {
            if (eat("(")) {
                Predicate<Row> p = or();
                if (eat(")")) {
                    return p;
                }
                throw bad();
            }
            int c = s.col(next());
            String op = next(), v = next(), value = v.replaceAll("^\"(.*)\"$", "$1");
            if (!op.matches("!?=|[<>]=?") || v.equals(value) && number(v) == null) {
                throw bad();
            }
            return row -> {
                int d = compare(s.shown(row, c), value);
                return op.equals("!=") ? d != 0 : d == 0 ? op.endsWith("=") : op.charAt(0) == (d < 0 ? '<' : '>');
            };
        }

        boolean eat(String w) {
            boolean y = i < t.size() && t.get(i).equalsIgnoreCase(w);
            i += y ? 1 : 0;
            return y;
        }

        String next() {
            if (i == t.size()) {
                throw bad();
            }
            return t.get(i++);
        }
    }

    /** The cells feed: a range or bounds, one cell (GET/PUT R<r>C<c>), or a batch of updates. */
    Resp cells(Req r, Sheet s, String base, String id) throws Exception {
        List<String> out = new ArrayList<>();
        if ("batch".equals(id)) {
            NodeList l = xml(r.body()).getElementsByTagNameNS(ATOM, "entry");
            for (int i = 0; i < l.getLength(); i++) {
                Element e = (Element) l.item(i);
                // Each entry is stored as an update and reported with status 200 whatever its
                // batch:operation type, whereas the real batch feed acts on the operation each
                // entry names.
                out.add(cellEntry(base, s, put(s, e)).replace("<entry>", "<entry><batch:id>" + escapeXml(text(e, BATCH, "id") + "")
                    + "</batch:id><batch:operation type=\"update\"/><batch:status code=\"200\" reason=\"Success\"/>"));
            }
            return feed(base + "/batch", "Batch Feed", out.size(), "", out);
        }
        if (id != null) {
            // A PUT is applied whatever version its URL or edit link names, so a stale write still
            // lands, whereas the real cells feed answers 409 Conflict when the version is out of
            // date.
            return entry(200, cellEntry(base, s, r.method().equals("PUT") ? put(s, xml(r.body()))
                : Arrays.stream(id.substring(1).split("C")).mapToInt(Integer::parseInt).toArray()));
        }
        String[] a = r.query().getOrDefault("range", "A1:" + a1(s.rowCount, s.colCount)).split(":");
        int[] from = cell(a[0]), to = cell(a[a.length - 1]);
        for (int i = r.n("min-row", from[0]); i <= Math.min(s.rowCount, r.n("max-row", to[0])); i++) {
            for (int j = r.n("min-col", from[1]); j <= Math.min(s.colCount, r.n("max-col", to[1])); j++) {
                if ("true".equals(r.q("return-empty")) || !s.input(i, j).isEmpty()) {
                    out.add(cellEntry(base, s, new int[] {i, j}));
                }
            }
        }
        return feed(base, s.title, out.size(), "<gs:rowCount>" + s.rowCount + "</gs:rowCount><gs:colCount>" + s.colCount
            + "</gs:colCount>", out);
    }

    /** Stores the inputValue of an entry's gs:cell; answers {row, col}. */
    static int[] put(Sheet s, Element e) {
        Element c = (Element) e.getElementsByTagNameNS(GS, "cell").item(0);
        int[] rc = {Integer.parseInt(c.getAttribute("row")), Integer.parseInt(c.getAttribute("col"))};
        s.set(rc[0], rc[1], c.getAttribute("inputValue"));
        return rc;
    }

    static String cellEntry(String base, Sheet s, int[] rc) {
        String u = base + "/R" + rc[0] + "C" + rc[1], v = escapeXml(s.shown(rc[0], rc[1]));
        return "<entry><id>" + u + "</id><title>" + a1(rc[0], rc[1]) + "</title><content>" + v + "</content><link rel=\"edit\" href=\""
            + u + "/" + s.version + "\"/><gs:cell row=\"" + rc[0] + "\" col=\"" + rc[1] + "\" inputValue=\"" + escapeXml(s.input(rc[0], rc[1]))
            + "\">" + v + "</gs:cell></entry>";
    }

    static String gsx(String header) {
        return header.toLowerCase().replace(" ", "");
    }

    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A number, allowing a currency sign and thousands separators; null for other text. */
    static Double number(String s) {
        String t = s.replaceAll("[$,]", "");
        return t.matches("-?\\d*\\.?\\d+") ? Double.valueOf(t) : null;
    }

    /** Compares as numbers when both sides are numbers, else as text. */
    static int compare(String a, String b) {
        Double x = number(a), y = number(b);
        return x != null && y != null ? Double.compare(x, y) : a.compareTo(b);
    }

    /** "B3" -> {3, 2}. */
    static int[] cell(String a) {
        int c = 0, i = 0;
        for (; Character.isLetter(a.charAt(i)); i++) {
            c = c * 26 + Character.toUpperCase(a.charAt(i)) - 'A' + 1;
        }
        return new int[] {Integer.parseInt(a.substring(i)), c};
    }

    static String a1(int r, int c) {
        String s = "";
        for (; c > 0; c = (c - 1) / 26) {
            s = (char) ('A' + (c - 1) % 26) + s;
        }
        return s + r;
    }

    static Resp feed(String id, String title, int total, String extra, List<String> entries) {
        return atom(200, "<feed " + NS + "><id>" + id + "</id><updated>" + Instant.now() + "</updated><title>" + escapeXml(title)
            + "</title><openSearch:totalResults>" + total + "</openSearch:totalResults>" + extra + String.join("", entries) + "</feed>");
    }

    static Resp entry(int status, String entry) {
        return atom(status, entry.replace("<entry>", "<entry " + NS + ">"));
    }

    static Resp atom(int status, String xml) {
        return new Resp(status, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>" + xml);
    }

    static Element xml(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    static String text(Element e, String ns, String name) {
        Node n = e.getElementsByTagNameNS(ns, name).item(0);
        return n == null ? null : n.getTextContent();
    }

    /** Simple CSV: quoted fields may hold the separator, doubled quotes and line breaks. */
    static List<List<String>> csv(String t, char sep) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean q = false;
        char p = 0;
        for (char c : t.replace("\r", "").replaceFirst("\n*$", "\n").toCharArray()) {
            if (c == '"') {
                q = !q;
                f.append(q && p == c ? "\"" : "");
            } else if (q || c != sep && c != '\n') {
                f.append(c);
            } else {
                row.add(f.toString());
                f.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            }
            p = c;
        }
        return rows;
    }
}
