/*
 * Parses updategram XML into SyncBlocks at construction, reading the document with DOCTYPE
 * declarations refused. A depth-first walk then collects every sync element in document order. The
 * walk stops descending when it matches, so a sync nested inside another sync is not searched.
 * Element names are compared without their namespace prefix and ignoring case.
 */
package DrasaVio;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads an updategram: one or more sync elements (at the root or anywhere below it), each with
 * before and after elements whose child elements are rows (the element name is the table, the
 * attributes are the column values). The n-th before row pairs with the n-th after row.
 */
public class UpdategramParser {
    private final List<SyncBlock> blocks = new ArrayList<SyncBlock>();

    public UpdategramParser(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Refusing DOCTYPE rules out entity declarations and external DTDs. An unsupported feature
        // name would make setFeature throw here.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The text is handed to the parser as UTF-8 bytes.
        find(f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    public SyncBlock[] getSyncBlocks() {
        return blocks.toArray(new SyncBlock[0]);
    }

    private static String name(Node node) {
        // Drops any prefix: for "u:sync", indexOf gives 1 and the result is "sync". With no colon,
        // indexOf is -1, so the whole name is kept.
        return node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
    }

    private void find(Element e) {
        if (name(e).equalsIgnoreCase("sync")) {
            List<Element> before = rows(e, "before");
            List<Element> after = rows(e, "after");
            SyncBlock block = new SyncBlock();
            // Pairs rows by position and pads the shorter side with null. For example, 2 before
            // rows and 3 after rows give two updates and one insert.
            for (int i = 0; i < Math.max(before.size(), after.size()); i++) {
                Element b = i < before.size() ? before.get(i) : null;
                Element a = i < after.size() ? after.get(i) : null;
                // The table name comes from the before row when there is one, and from the after
                // row otherwise.
                block.items.add(new SyncBlock.Item(name(b != null ? b : a), attributes(b), attributes(a)));
            }
            blocks.add(block);
        } else {
            for (Element child : children(e)) {
                find(child);
            }
        }
    }

    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<Element>();
        // Only element children count, so text, whitespace and comments between rows are skipped.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static List<Element> rows(Element sync, String part) {
        List<Element> list = new ArrayList<Element>();
        for (Element child : children(sync)) {
            if (name(child).equalsIgnoreCase(part)) {
                // Several before (or after) elements in one sync are joined in order.
                list.addAll(children(child));
            }
        }
        return list;
    }

    private static String[][] attributes(Element row) {
        if (row == null) {
            return null;
        }
        NamedNodeMap map = row.getAttributes();
        String[][] attrs = new String[map.getLength()][];
        for (int i = 0; i < attrs.length; i++) {
            // The attribute order comes from NamedNodeMap, and it sets the numbering of the @a and
            // @b parameters.
            attrs[i] = new String[] { map.item(i).getNodeName(), map.item(i).getNodeValue() };
        }
        return attrs;
    }
}
