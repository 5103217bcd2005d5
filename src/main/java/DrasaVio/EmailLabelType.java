package DrasaVio;

/**
 * Labels of email addresses; rel() is the gd rel URI.
 */
enum EmailLabelType {
    HOME, WORK, OTHER;

    String rel() {
        return "http://schemas.google.com/g/2005#" + name().toLowerCase();
    }
}
