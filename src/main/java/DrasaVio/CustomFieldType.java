/*
 * Names the key shared by every custom field value referencing it.
 */
package DrasaVio;

/**
 * The key of a user-defined contact field: every CustomField of one type is a value of its key.
 */
class CustomFieldType {
    final String key;

    CustomFieldType(String key) {
        this.key = key;
    }
}
