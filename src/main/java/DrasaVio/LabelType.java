/*
 * Lists the labels of phone numbers and organizations; rel() appends the lower-cased name, so
 * HOME_FAX gives #home_fax.
 */
package DrasaVio;

/**
 * Labels of phone numbers and organizations; rel() is the gd rel URI.
 */
enum LabelType {
    HOME, WORK, MOBILE, MAIN, HOME_FAX, WORK_FAX, PAGER, OTHER;

    String rel() {
        return "http://schemas.google.com/g/2005#" + name().toLowerCase();
    }
}
