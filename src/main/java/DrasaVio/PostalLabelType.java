/*
 * Lists the labels of postal addresses; rel() appends the lower-cased name.
 */
package DrasaVio;

/**
 * Labels of postal addresses; rel() is the gd rel URI.
 */
enum PostalLabelType {
    HOME, WORK, OTHER;

    String rel() {
        return "http://schemas.google.com/g/2005#" + name().toLowerCase();
    }
}
