/*
 * Enumerates the kinds of contact website and derives each XML rel value from the constant's name.
 */
package DrasaVio;

/**
 * Kinds of website; rel() is the gContact rel value (e.g. home-page).
 */
enum WebsiteType {
    HOME_PAGE, BLOG, PROFILE, HOME, WORK, OTHER, FTP;

    String rel() {
        return name().toLowerCase().replace('_', '-');
    }
}
