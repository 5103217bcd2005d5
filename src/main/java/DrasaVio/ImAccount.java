/*
 * Holds one instant messaging address with its label, and writes it either as a gd:im XML element
 * or as the im# and imlabel# fields of a FieldWriter.
 */
package DrasaVio;

/**
 * An instant messaging address: gd:im in XML, with the label, and the protocol URI when the label
 * names a known network (AIM, MSN, YAHOO, SKYPE, QQ, GOOGLE_TALK, ICQ, JABBER; case and spaces
 * aside). Fields: im# and imlabel#.
 */
class ImAccount implements FeedEntry {
    private final String label;
    private final String address;

    ImAccount(String label, String address) {
        this.label = label;
        this.address = address;
    }

    String getLabel() {
        return label;
    }

    public String toXml() {
        // The label is upper-cased and its spaces become underscores before matching, so "Google
        // Talk" becomes GOOGLE_TALK and gets a protocol attribute.
        String p = label.toUpperCase().replace(' ', '_');
        // Padding both the list and the label with spaces means only whole names match, so a label
        // such as MS does not match inside MSN.
        return "<gd:im address='" + StringUtils.escapeXml(address) + "' label='" + StringUtils.escapeXml(label)
                + (" AIM MSN YAHOO SKYPE QQ GOOGLE_TALK ICQ JABBER ".contains(" " + p + " ") ? "' protocol='http://schemas.google.com/g/2005#" + p : "") + "'/>";
    }

    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("im#", address);
        w.writeField("imlabel#", label);
    }
}
