/*
 * Reads the CacheOptions property once when built. Each query method then tells whether its word
 * is in the lowercased comma list, so the check ignores case and word order.
 */
package DrasaVio;

import java.util.Arrays;
import java.util.List;

/**
 * The cache policy of a connection: the words of its CacheOptions property (a comma list of
 * Truncate, ClearData, AllowUpdates, AllowDeletes, ContinueOnError, in any case).
 */
public class CacheOptions {
    private final List<String> words;

    public CacheOptions(ConnectionContext ctx) {
        // With no property the text is empty, so every option reads as off.
        words = Arrays.asList(StringUtils.split(StringUtils.orDefault(ctx.getProperty("CacheOptions"), "").toLowerCase(), ","));
    }

    public boolean isTruncate() {
        return words.contains("truncate");
    }

    public boolean isClearData() {
        return words.contains("cleardata");
    }

    public boolean isAllowUpdates() {
        return words.contains("allowupdates");
    }

    public boolean isAllowDeletes() {
        return words.contains("allowdeletes");
    }

    public boolean isContinueOnError() {
        return words.contains("continueonerror");
    }
}
