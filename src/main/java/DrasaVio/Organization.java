/*
 * Holds one organization of a contact and writes it either as a gd:organization XML element or as
 * a set of fields on a FieldWriter.
 */
package DrasaVio;

/**
 * A contact's organization: gd:organization in XML, labelled with org when given (else its rel),
 * holding gd:orgName, gd:orgTitle, gd:orgDepartment, gd:orgJobDescription (title) and gd:orgSymbol
 * for the parts that are not empty. As fields: organization#, organizationtype#,
 * organizationprimary#, organizationname#, organizationtitle#, organizationdepartment#,
 * organizationjob#, organizationsymbol# (null parts stay null).
 */
class Organization implements FeedEntry {
    private final String org, title, department, orgName, orgTitle, symbol;
    private final LabelType type;
    private final boolean primary;

    Organization(String org, String title, String department, String orgName, String orgTitle, String symbol, LabelType type, boolean primary) {
        this.org = org;
        this.title = title;
        this.department = department;
        this.orgName = orgName;
        this.orgTitle = orgTitle;
        this.symbol = symbol;
        this.type = type;
        this.primary = primary;
    }

    LabelType getType() {
        return type;
    }

    boolean isPrimary() {
        return primary;
    }

    public String toXml() {
        // A non-empty org becomes the label and replaces the rel, so only one of the two
        // attributes is written; primary adds primary='true' before the tag closes.
        return "<gd:organization " + (StringUtils.isEmpty(org) ? "rel='" + type.rel() : "label='" + StringUtils.escapeXml(org))
                + (primary ? "' primary='true'>" : "'>") + element("orgName", orgName) + element("orgTitle", orgTitle)
                + element("orgDepartment", department) + element("orgJobDescription", title) + element("orgSymbol", symbol) + "</gd:organization>";
    }

    private static String element(String name, String value) {
        // An empty or null part produces no element, so an organization with only a name yields
        // just gd:orgName.
        return StringUtils.isEmpty(value) ? "" : "<gd:" + name + ">" + StringUtils.escapeXml(value) + "</gd:" + name + ">";
    }

    /**
     * Every field is written even when null; Record appends a null under a # name, so the eight
     * fields of several organizations in one record stay aligned by index.
     */
    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("organization#", org);
        // The type is written lower-cased, so WORK_FAX is written as work_fax.
        w.writeField("organizationtype#", type.name().toLowerCase());
        w.writeField("organizationprimary#", String.valueOf(primary));
        w.writeField("organizationname#", orgName);
        w.writeField("organizationtitle#", orgTitle);
        w.writeField("organizationdepartment#", department);
        w.writeField("organizationjob#", title);
        w.writeField("organizationsymbol#", symbol);
    }
}
