/*
 * Base for worksheet operation handlers: each subclass implements execute, and all of them share
 * helpers that reach the engine's connection context, find the worksheet entry from the input,
 * turn list feed entries into records, and build a list entry from existing values plus the
 * builder's updates.
 */
package DrasaVio;

import java.util.Hashtable;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Sends the request of one worksheet operation, built from the builder's fields and the prepared
 * input (Spreadsheet, sheetname and the operation's own attributes), and answers its records.
 */
abstract class RequestHandler {
    abstract Record[] execute(BaseRequestBuilder b, Record p) throws SqlException;

    static ConnectionContext context(BaseRequestBuilder b) {
        return b.engine.getContext();
    }

    /** The entry of the worksheet named by sheetname in the spreadsheet of the input. */
    static Element worksheet(BaseRequestBuilder b, Record p) throws SqlException {
        return AtomFeed.worksheet(context(b), p.get("Spreadsheet"), p.get("sheetname"));
    }

    /** A list feed entry as a record: rowlink = its edit link, gsx:name = its values, raw. */
    static Record row(Element entry) {
        Record r = new Record();
        r.set("rowlink", AtomFeed.link(entry, "edit"));
        for (Element e : AtomFeed.children(entry, AtomFeed.GSX, null)) {
            // Each gsx child is keyed as gsx: plus its local name, and its text is XML-escaped
            // before it is stored with setRaw.
            r.setRaw("gsx:" + e.getLocalName(), StringUtils.escapeXml(e.getTextContent()));
        }
        return r;
    }

    /** A list entry of the values (gsx name -> value) with the values to update put over them. */
    static String rowEntry(Map<String, String> values, Hashtable<?, ?> updates) {
        // Update keys are lower-cased, so an update keyed Name overwrites the existing value under
        // name; the caller's values map is changed in place, and a non-String value fails the
        // cast.
        for (Map.Entry<?, ?> e : updates.entrySet()) {
            values.put(e.getKey().toString().toLowerCase(), (String) e.getValue());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(AtomFeed.element("gsx:" + e.getKey(), e.getValue()));
        }
        return AtomFeed.entry(sb.toString());
    }

    static Hashtable<?, ?> updates(BaseRequestBuilder b) {
        // The builder must be a GoogleSheetsRequestBuilder, or the cast throws ClassCastException.
        return ((GoogleSheetsRequestBuilder) b).updateValues;
    }
}
