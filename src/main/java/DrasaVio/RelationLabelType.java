/*
 * Lists the relation kinds; rel() derives each one's text from its constant name alone.
 */
package DrasaVio;

/**
 * Kinds of relation; rel() is the gContact rel value (e.g. domestic-partner).
 */
enum RelationLabelType {
    ASSISTANT, BROTHER, CHILD, DOMESTIC_PARTNER, FATHER, FRIEND, MANAGER, MOTHER, PARENT, PARTNER, REFERRED_BY, RELATIVE, SISTER, SPOUSE;

    String rel() {
        // REFERRED_BY becomes referred_by, then referred-by.
        return name().toLowerCase().replace('_', '-');
    }
}
