/*
 * Holds one value of a user-defined contact field and writes it either as XML, key and value
 * escaped into single-quoted attributes, or as a customfield#/customfieldkey# pair through a
 * FieldWriter.
 */
package DrasaVio;

/**
 * A value of a user-defined field: gContact:userDefinedField key value in XML, customfield# and
 * customfieldkey# as fields.
 */
class CustomField implements FeedEntry {
    private final String value;
    private final CustomFieldType type;

    CustomField(String value, CustomFieldType type) {
        this.value = value;
        this.type = type;
    }

    CustomFieldType getType() {
        return type;
    }

    public String toXml() {
        return "<gContact:userDefinedField key='" + StringUtils.escapeXml(type.key) + "' value='" + StringUtils.escapeXml(value) + "'/>";
    }

    void writeTo(FieldWriter w) throws SqlException {
        // The value is written before its key.
        w.writeField("customfield#", value);
        w.writeField("customfieldkey#", type.key);
    }
}
