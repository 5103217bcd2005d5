// Stands in for docs.google.com: the Docs list (list, create a spreadsheet, upload CSV/TSV as a new
// spreadsheet) and the export of a worksheet as CSV, TSV or PDF.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static standin.Sheets.*;

import java.util.List;
import standin.StandInServer.*;

class Docs {
    static Resp handle(Sheets sheets, Req r) throws Exception {
        if (r.path().endsWith("/Export")) {
            return export(sheets.book(r.q("key")), r.q("exportFormat"), r.n("gid", 0));
        }
        if (r.method().equals("GET")) {
            return feed("https://docs.google.com" + r.path(), "Available Documents", sheets.books.size(), "",
                sheets.books.stream().map(Docs::docEntry).toList());
        }
        String type = r.headers().getOrDefault("content-type", "");
        Book b;
        if (type.contains("xml")) {
            // Only a spreadsheet can be made here, and any other kind is refused with 400, whereas
            // the Docs list API can also create documents and presentations.
            if (!r.text().contains("#spreadsheet")) {
                throw new Fail(400, "Only spreadsheets can be created.");
            }
            b = sheets.add(text(xml(r.body()), ATOM, "title"));
            b.add("Sheet1", List.of(), 1000, 26);
        } else if (type.matches("text/(csv|tab-separated-values).*")) {
            b = sheets.add(r.headers().getOrDefault("slug", "Untitled"));
            b.add("Sheet1", csv(r.text(), type.contains("tab") ? '\t' : ','), 0, 0);
        } else {
            throw new Fail(400, "Cannot convert " + type);
        }
        return entry(201, docEntry(b));
    }

    static String docEntry(Book b) {
        return "<entry><id>https://docs.google.com/feeds/id/spreadsheet:" + b.key + "</id>"
            + "<category scheme=\"http://schemas.google.com/g/2005#kind\""
            + " term=\"http://schemas.google.com/docs/2007#spreadsheet\"/><content type=\"text/html\" src=\""
            + "https://docs.google.com/feeds/download/spreadsheets/Export?key=" + b.key + "\"/>" + links(b)
            + "<gd:resourceId>spreadsheet:" + b.key + "</gd:resourceId></entry>";
    }

    /** The used range of the gid-th worksheet (0-based), as shown values. */
    static Resp export(Book b, String format, int gid) {
        Sheet s = b.sheets.get(gid);
        int w = s.rows.stream().mapToInt(List::size).max().orElse(0);
        StringBuilder t = new StringBuilder();
        for (int i = 1; i <= s.rows.size(); i++) {
            for (int j = 1; j <= w; j++) {
                String v = s.shown(i, j);
                t.append(j == 1 ? "" : format.equals("csv") ? "," : format.equals("tsv") ? "\t" : "  ")
                    .append(format.equals("csv") && v.matches("(?s).*[,\"\n\r].*") ? '"' + v.replace("\"", "\"\"") + '"' : v);
            }
            t.append('\n');
        }
        return switch (format) {
            case "csv" -> new Resp(200, "text/csv", t.toString());
            case "tsv" -> new Resp(200, "text/tab-separated-values", t.toString());
            case "pdf" -> new Resp(200, "application/pdf", pdf(t.toString()), null);
            default -> throw new Fail(400, "Unsupported exportFormat: " + format);
        };
    }

    /** A one-page PDF whose page shows the lines of the text. */
    static byte[] pdf(String text) {
        // All lines go on one page from y=800 with 14-point leading, so text past about 57 lines
        // falls below the page, unlike Google's export, which paginates a long sheet.
        StringBuilder c = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td");
        for (String l : text.split("\n")) {
            c.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + (c.length() + 3) + ">>stream\n" + c + " ET\nendstream"};
        StringBuilder p = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", p.length()));
            p.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        return (p + "" + xref + "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" + p.length() + "\n%%EOF\n").getBytes(ISO_8859_1);
    }
}
