package DrasaVio;

/**
 * `def(x)`: x when the input is missing or empty, else the input.
 */
public class DefFormatter extends AbstractFormatter {
    public String getInfoXml() {
        return "<rsb:info title='[rss:attr | def(value)]' desc='Returns the value when the attribute is empty or missing, else the attribute value.'/>";
    }

    public String evaluate(String input, String[] args) {
        return StringUtils.isNullOrEmpty(input) ? args[0] : input;
    }
}
