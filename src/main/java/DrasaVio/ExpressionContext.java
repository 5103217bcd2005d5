package DrasaVio;

/** How names are written: between the open and close quote, or plain when open is empty. */
public class ExpressionContext {
    public final String open, close;

    public ExpressionContext(String open, String close) {
        this.open = open;
        this.close = close;
    }

    public String quote(String name) {
        if (open.isEmpty()) {
            return name.matches("[A-Za-z_]\\w*") ? name : "[" + name.replace("]", "]]") + "]";
        }
        return open + name.replace(close, close + close) + close;
    }
}
