/*
 * Returns its input in lowercase; getInfoXml supplies a fixed descriptor of its title, description
 * and output.
 */
package DrasaVio;

/**
 *  A string formatter that converts the input to lowercase.
 *
 */
public class ToLowerFormatter extends AbstractFormatter implements Formatter {

    public java.lang.String getInfoXml() {
        return "<rsb:info title='[rss:attr | tolower()]' desc='Returns the string represented by the attribute value with all characters converted to lowercase.'><ns prefix=String         name=http://www.scripting.example/formatters/string /><output desc='A lowercase version of the attribute value.'/></rsb:info>";
    }

    @Override
    public java.lang.String evaluate(String input, String[] args) throws SqlException {
        // args are ignored, toLowerCase uses the default locale, and a null input throws
        // NullPointerException.
        return input.toLowerCase();
    }

}
