/*
 * Dispatches one script operation to the Google Sheets and Docs feeds through AtomFeed, GoogleHttp
 * and GoogleAuth. The operation value is matched ignoring case. Every branch except the listing
 * fills a single output record that starts with Success=true, while the listing returns one record
 * per spreadsheet. An IOException raised in any branch is wrapped as SqlException, and errors
 * already thrown as SqlException pass through unchanged. The helpers below build worksheet entries
 * and copy a document entry's identifiers and links into the output record.
 */
package DrasaVio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * The spreadsheet and document operations of the scripts, chosen by the input's operation:
 * list spreadsheets, add/delete/rename a worksheet, create, export and upload a document, and
 * the ClientLogin sign-in.
 */
public class googlesheetsadoGoogleSheetsAdoCore implements Operation {
    /**
     * Maps a file extension to the content type sent on upload. An unknown extension falls back to
     * application/octet-stream where the map is read.
     */
    private static final Map<String, String> TYPES = Map.of("csv", "text/csv", "tsv", "text/tab-separated-values", "tab",
        "text/tab-separated-values", "txt", "text/plain", "htm", "text/html", "html", "text/html", "pdf", "application/pdf",
        "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ods", "application/vnd.oasis.opendocument.spreadsheet");

    public Record[] execute(ScriptEngine engine, Record p) throws SqlException {
        ConnectionContext ctx = engine.getContext();
        String operation = p.get("operation");
        Record r = new Record();
        // Set before the switch, so any branch that finishes normally reports success. A thrown
        // error never returns this record.
        r.set("Success", "true");
        try {
            switch (operation.toLowerCase()) {
                case "googlesheetlistspreadsheets":
                    List<Record> rows = new ArrayList<Record>();
                    for (Element e : AtomFeed.spreadsheets(ctx)) {
                        Record s = new Record();
                        Element author = AtomFeed.child(e, AtomFeed.ATOM, "author");
                        s.set("Id", AtomFeed.lastSegment(AtomFeed.text(e, AtomFeed.ATOM, "id")));
                        s.set("Name", AtomFeed.text(e, AtomFeed.ATOM, "title"));
                        s.set("FeedLink", AtomFeed.link(e, "worksheetsfeed"));
                        // The author fields are null when the entry has no author element.
                        s.set("AuthorName", author == null ? null : AtomFeed.text(author, AtomFeed.ATOM, "name"));
                        s.set("AuthorEmail", author == null ? null : AtomFeed.text(author, AtomFeed.ATOM, "email"));
                        s.set("Updated", AtomFeed.text(e, AtomFeed.ATOM, "updated"));
                        s.set("Weblink", AtomFeed.link(e, "alternate"));
                        rows.add(s);
                    }
                    // Returns early, so the list output carries no Success record.
                    return rows.toArray(new Record[0]);
                case "googlesheetaddworksheet":
                    // Posts a new worksheet entry, with the given title and size, to the
                    // spreadsheet's worksheets feed. NumRows and NumColumns are sent as text.
                    AtomFeed.send(ctx, "POST", AtomFeed.worksheetsFeed(ctx, p.get("Spreadsheet")), worksheet(p.get("Worksheet"), p.get("NumRows"), p.get("NumColumns")));
                    break;
                case "googlesheetdeleteworksheet":
                    // Looks the worksheet up by name, then sends DELETE with no body to its edit
                    // link.
                    AtomFeed.send(ctx, "DELETE", AtomFeed.link(AtomFeed.worksheet(ctx, p.get("Spreadsheet"), p.get("SheetName")), "edit"), null);
                    break;
                case "googlesheetrenameworksheet":
                    Element w = AtomFeed.worksheet(ctx, p.get("Spreadsheet"), p.get("OldName"));
                    // A rename re-sends the rowCount and colCount read from the existing entry, so
                    // only the title changes.
                    AtomFeed.send(ctx, "PUT", AtomFeed.link(w, "edit"), worksheet(p.get("NewName"), AtomFeed.text(w, AtomFeed.GS, "rowCount"), AtomFeed.text(w, AtomFeed.GS, "colCount")));
                    break;
                case "googledocscreate":
                    // The kind term is the lowercased type appended to the docs kind scheme, so
                    // type Spreadsheet gives ...#spreadsheet.
                    document(r, AtomFeed.send(ctx, "POST", AtomFeed.DOCS + "default/private/full", AtomFeed.entry("<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#"
                        + p.get("type").toLowerCase() + "\"/>" + AtomFeed.element("title", p.get("Name")))));
                    break;
                case "googledocsexport":
                    String id = p.get("ID"), file = p.get("LocalFile"), format = p.get("format").toLowerCase();
                    if (StringUtils.isNullOrEmpty(file)) {
                        throw Errors.create("Google Exception", "Set LocalFile to the path the document is written to.", null);
                    }
                    if (StringUtils.isNullOrEmpty(id) && StringUtils.isNullOrEmpty(p.get("Title"))) {
                        throw Errors.create("Google Exception", "Set ID or Title to the document to download.", null);
                    }
                    // An ID such as spreadsheet:abc is reduced to abc. Without a colon, indexOf is
                    // -1 and the whole ID is kept. With only a Title, AtomFeed.key looks the key
                    // up.
                    String key = StringUtils.isNullOrEmpty(id) ? AtomFeed.key(ctx, p.get("Title")) : id.substring(id.indexOf(':') + 1);
                    // The whole response body is held in memory, then written to LocalFile,
                    // replacing any existing file.
                    byte[] data = GoogleHttp.request(ctx, "GET", AtomFeed.DOCS + "download/spreadsheets/Export" + AtomFeed.query("key", key, "exportFormat", format, "gid", p.get("Sheet")), null, null, Map.of()).body;
                    Files.write(Path.of(file), data);
                    r.set("Format", format);
                    r.set("LocalFile", file);
                    // Size is the byte count of the downloaded body.
                    r.set("Size", String.valueOf(data.length));
                    break;
                case "googledocsupload":
                    // name is the file part of LocalFile and supplies the default type and title.
                    // It is empty when only Data is given.
                    String local = p.get("LocalFile"), name = local == null ? "" : Path.of(local).getFileName().toString();
                    if (local == null && p.get("Data") == null) {
                        throw Errors.create("Google Exception", "Set Data or LocalFile to the document to upload.", null);
                    }
                    // DocumentType wins. Otherwise the extension after the last dot is used, and
                    // csv if there is none. For example, report.xlsx gives xlsx.
                    String type = StringUtils.orDefault(p.get("DocumentType"), name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "csv").toLowerCase();
                    // Data takes precedence over LocalFile and is sent encoded as UTF-8.
                    byte[] body = p.get("Data") != null ? p.get("Data").getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(Path.of(local));
                    // The Slug header carries Title, or else the file name without its last
                    // extension, so report.xlsx becomes report.
                    document(r, AtomFeed.parse(GoogleHttp.request(ctx, "POST", AtomFeed.DOCS + "default/private/full?convert=true", TYPES.getOrDefault(type, "application/octet-stream"),
                        body, Map.of("Slug", StringUtils.orDefault(p.get("Title"), name.replaceAll("\\.[^.]*$", "")))).body));
                    break;
                case "googleauth":
                    // Replaces the record, so the sign-in output carries only AuthToken and no
                    // Success field.
                    r = new Record();
                    r.set("AuthToken", GoogleAuth.clientLogin(ctx, p.get("User"), p.get("Password"), p.get("Service")));
                    break;
                default:
                    throw Errors.create("Google Exception", "Unknown operation: {0}", new Object[] { operation });
            }
        } catch (java.io.IOException e) {
            throw future.wrap(e);
        }
        return new Record[] { r };
    }

    private static String worksheet(String title, String rows, String columns) {
        return AtomFeed.entry(AtomFeed.element("title", title) + AtomFeed.element("gs:rowCount", rows) + AtomFeed.element("gs:colCount", columns));
    }

    /** The outputs of a created or uploaded document entry. */
    private static void document(Record r, Element e) {
        // resourceId has the form kind:key, so spreadsheet:abc gives Kind spreadsheet and key abc.
        String id = AtomFeed.text(e, AtomFeed.GD, "resourceId"), key = id.substring(id.indexOf(':') + 1);
        r.set("Id", id);
        r.set("SpreadsheetID", key);
        r.set("Title", AtomFeed.text(e, AtomFeed.ATOM, "title"));
        r.set("Kind", id.substring(0, id.indexOf(':')));
        r.set("DocumentType", r.get("Kind"));
        for (Element c : AtomFeed.children(e, AtomFeed.ATOM, "category")) {
            // Categories of other schemes, such as the kind category, are ignored.
            if (c.getAttribute("scheme").endsWith("/labels")) {
                r.set("Label#", c.getAttribute("label"));
            }
        }
        for (Element f : AtomFeed.children(e, AtomFeed.GD, "feedLink")) {
            if (f.getAttribute("rel").endsWith("accessControlList")) {
                r.set("ACLLink", f.getAttribute("href"));
            }
        }
        // The PDF link is built from the key instead of being read from the entry.
        r.set("PDFLink", AtomFeed.DOCS + "download/spreadsheets/Export?key=" + key + "&exportFormat=pdf");
        r.set("WebLink", AtomFeed.link(e, "alternate"));
    }
}
