/*
 * Builds one shared contact and checks both of GoogleContact's outputs. toXml() is parsed back
 * with a namespace-aware DOM parser, and writeTo() sends name/value pairs into a Record. The given
 * name holds an ampersand and an address holds an apostrophe, so correct escaping must survive the
 * round trip.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class GoogleContactTest {
    static final String GD = "http://schemas.google.com/g/2005";

    static GoogleContact contact() {
        GoogleContact c = new GoogleContact();
        c.setGivenName("Ann & Co");
        c.addPhoneNumber("555-1", LabelType.MOBILE, true);
        c.addPhoneNumber("555-2", LabelType.WORK, false);
        c.addEmailAddress("ann@x.org", EmailLabelType.HOME, true);
        c.addEmailAddress("a'n@y.org", EmailLabelType.WORK, false);
        c.addGroupLink("g1");
        c.addGroupLink("g2");
        // g1 is added a second time, yet toXml reports only two groups.
        c.addGroupLink("g1");
        return c;
    }

    @Test
    void toXml() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS would match none of the gd elements.
        f.setNamespaceAware(true);
        Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(contact().toXml().getBytes())).getDocumentElement();
        assertEquals("Ann & Co", e.getElementsByTagNameNS(GD, "givenName").item(0).getTextContent());
        NodeList p = e.getElementsByTagNameNS(GD, "phoneNumber");
        assertEquals(2, p.getLength());
        assertEquals("555-1", p.item(0).getTextContent());
        // rel is the gd namespace plus a fragment taken from the label.
        assertEquals(GD + "#mobile", ((Element) p.item(0)).getAttribute("rel"));
        assertEquals("true", ((Element) p.item(0)).getAttribute("primary"));
        // A number that is not primary has no primary attribute, and getAttribute returns "" for a
        // missing attribute.
        assertEquals("", ((Element) p.item(1)).getAttribute("primary"));
        assertEquals("a'n@y.org", ((Element) e.getElementsByTagNameNS(GD, "email").item(1)).getAttribute("address"));
        assertEquals(2, e.getElementsByTagNameNS("http://schemas.google.com/contact/2008", "groupMembershipInfo").getLength());
    }

    @Test
    void writeTo() throws Exception {
        Record r = new Record();
        // Repeated fields arrive as indexed values, so count and getAt read them by position from
        // 0; index 1 is the second phone, email and group.
        contact().writeTo(r::set);
        assertEquals("Ann & Co", r.get("givenName"));
        assertEquals(2, r.count("phone"));
        assertEquals("work", r.getAt("phonetype", 1));
        assertEquals("a'n@y.org", r.getAt("email", 1));
        assertEquals("g2", r.getAt("group", 1));
    }
}
