/*
 * Talks to the spreadsheet feeds in Atom XML. send and get make an HTTP call through GoogleHttp
 * and parse the answer into a DOM element, and the small lookups pick children, text and links out
 * of that element. The resolvers at the end chain these calls: a spreadsheet is found by title or
 * key in the list of all spreadsheets, and a table name is then found among the worksheets of its
 * feed.
 */
package DrasaVio;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the Atom feeds of the GData v3 Spreadsheets and Docs APIs, and finds the
 * spreadsheets and worksheets that the Spreadsheet property and the table names point at.
 */
class AtomFeed {
    /**
     * NS declares the Atom default namespace and the gs, gsx and batch prefixes, so every body
     * that entry builds can use those prefixes.
     */
    static final String ATOM = "http://www.w3.org/2005/Atom", GS = "http://schemas.google.com/spreadsheets/2006",
        GSX = GS + "/extended", BATCH = "http://schemas.google.com/gdata/batch", GD = "http://schemas.google.com/g/2005", SHEETS = "https://spreadsheets.google.com/feeds/",
        DOCS = "https://docs.google.com/feeds/", NS = " xmlns=\"" + ATOM + "\" xmlns:gs=\"" + GS + "\" xmlns:gsx=\"" + GSX
        + "\" xmlns:batch=\"" + BATCH + "\"";

    /** Sends the request (an Atom body when xml is set) and parses the answer, null when it has none. */
    static Element send(ConnectionContext ctx, String method, String url, String xml) throws SqlException {
        byte[] body = xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
        // The content type is sent only with a body, and no extra headers are passed; an empty
        // answer parses to null.
        return parse(GoogleHttp.request(ctx, method, url, xml == null ? null : "application/atom+xml", body, Map.of()).body);
    }

    static Element get(ConnectionContext ctx, String url) throws SqlException {
        return send(ctx, "GET", url, null);
    }

    static Element parse(byte[] body) throws SqlException {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required: children compares getNamespaceURI, which a
            // non-aware parse leaves null on every node, so no lookup would match.
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            // Any parser failure becomes an Invalid feed error carrying the parser's message.
            throw Errors.create("Google Exception", "Invalid feed: {0}", new Object[] { Utils.getMessage(e) });
        }
    }

    /** The child elements in the namespace, all of them when local is null. */
    static List<Element> children(Element e, String ns, String local) {
        List<Element> list = new ArrayList<Element>();
        // Only direct children are scanned, in document order; text, comments and deeper
        // descendants are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && (local == null || local.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static List<Element> entries(Element feed) {
        return children(feed, ATOM, "entry");
    }

    static Element child(Element e, String ns, String local) {
        List<Element> list = children(e, ns, local);
        // The first match in document order, or null when there is none.
        return list.isEmpty() ? null : list.get(0);
    }

    static String text(Element e, String ns, String local) {
        Element c = child(e, ns, local);
        // Null when the child is missing; getTextContent joins all the text below it.
        return c == null ? null : c.getTextContent();
    }

    /** The href of the link with this rel (a full rel URI, or its part after '#'). */
    static String link(Element e, String rel) {
        for (Element l : children(e, ATOM, "link")) {
            String r = l.getAttribute("rel");
            // For example, a rel ending in #worksheetsfeed matches "worksheetsfeed"; the first
            // matching link wins.
            if (r.equals(rel) || r.endsWith("#" + rel)) {
                return l.getAttribute("href");
            }
        }
        return null;
    }

    static String entry(String content) {
        // content goes in unescaped, so text values must be built with element.
        return "<entry" + NS + ">" + content + "</entry>";
    }

    static String element(String name, String value) {
        // The value is escaped, the element name is not.
        return "<" + name + ">" + StringUtils.escapeXml(value) + "</" + name + ">";
    }

    /** "?a=1&b=2" of the pairs whose value is set, "" when none is. */
    static String query(String... pairs) {
        StringBuilder sb = new StringBuilder();
        // pairs alternate name and value and must be of even length. For example, query("q", "x
        // y", "min-row", null) gives "?q=x+y": the null value is skipped and URLEncoder turns the
        // space into +. Names go in unencoded.
        for (int i = 0; i < pairs.length; i += 2) {
            if (!StringUtils.isNullOrEmpty(pairs[i + 1])) {
                sb.append(sb.length() == 0 ? '?' : '&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    static String lastSegment(String id) {
        // With no '/', the index is -1 + 1 = 0, so the whole id is returned.
        return id.substring(id.lastIndexOf('/') + 1);
    }

    static List<Element> spreadsheets(ConnectionContext ctx) throws SqlException {
        return entries(get(ctx, SHEETS + "spreadsheets/private/full"));
    }

    /** The key of a spreadsheet given by title, key or worksheets-feed link. */
    static String key(ConnectionContext ctx, String spreadsheet) throws SqlException {
        // feed must end in /private/full. For .../worksheets/abc/private/full the suffix is cut
        // off, and the last segment, abc, is the key.
        String feed = worksheetsFeed(ctx, spreadsheet);
        return lastSegment(feed.substring(0, feed.length() - "/private/full".length()));
    }

    static String worksheetsFeed(ConnectionContext ctx, String spreadsheet) throws SqlException {
        // An https link is taken as the worksheets feed with no request and no check.
        if (spreadsheet.startsWith("https://")) {
            return spreadsheet;
        }
        for (Element e : spreadsheets(ctx)) {
            // Titles match ignoring case and keys (the last id segment) match exactly; the first
            // matching spreadsheet in feed order wins.
            if (spreadsheet.equalsIgnoreCase(text(e, ATOM, "title")) || spreadsheet.equals(lastSegment(text(e, ATOM, "id")))) {
                return link(e, "worksheetsfeed");
            }
        }
        throw Errors.create("Google Exception", "Spreadsheet not found: {0}", new Object[] { spreadsheet });
    }

    /**
     * The worksheets by table name: their titles, or with no spreadsheet given the worksheets of
     * every spreadsheet as "spreadsheet title_worksheet title".
     */
    static Map<String, Element> worksheets(ConnectionContext ctx, String spreadsheet) throws SqlException {
        // LinkedHashMap keeps feed order, which decides the suffix match in worksheet; a repeated
        // key keeps the later worksheet.
        Map<String, Element> map = new LinkedHashMap<String, Element>();
        if (StringUtils.isNullOrEmpty(spreadsheet)) {
            for (Element s : spreadsheets(ctx)) {
                // One worksheets-feed request is made per spreadsheet, on top of the request for
                // the spreadsheet list.
                for (Element w : entries(get(ctx, link(s, "worksheetsfeed")))) {
                    map.put(text(s, ATOM, "title") + "_" + text(w, ATOM, "title"), w);
                }
            }
        } else {
            for (Element w : entries(get(ctx, worksheetsFeed(ctx, spreadsheet)))) {
                map.put(text(w, ATOM, "title"), w);
            }
        }
        return map;
    }

    /**
     * The worksheet entry of a table. A name "spreadsheet title_worksheet title" also finds the
     * worksheet when the spreadsheet is given by its feed link.
     */
    static Element worksheet(ConnectionContext ctx, String spreadsheet, String name) throws SqlException {
        Element found = null;
        for (Map.Entry<String, Element> e : worksheets(ctx, spreadsheet).entrySet()) {
            // An exact match, ignoring case, returns at once.
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
            // Otherwise, a key that ends the name after an underscore is a candidate, and the last
            // one in map order wins. With the spreadsheet given by link the keys are plain
            // worksheet titles, so Budget_Sheet1 finds the worksheet titled Sheet1.
            if (name.toLowerCase().endsWith("_" + e.getKey().toLowerCase())) {
                found = e.getValue();
            }
        }
        if (found == null) {
            throw Errors.create("Google Exception", "Worksheet not found: {0}", new Object[] { name });
        }
        return found;
    }
}
