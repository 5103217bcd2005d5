package DrasaVio;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.List;

/** Parameter lookup and value conversion for statements. */
public class ExpressionUtil {
    /** The parameter of that name; names match with or without '@', ignoring case. */
    public static Parameter findParameter(List<Parameter> parameters, String name) {
        for (Parameter p : parameters) {
            if (p.name != null && bare(p.name).equalsIgnoreCase(bare(name))) {
                return p;
            }
        }
        return null;
    }

    private static String bare(String name) {
        return name.startsWith("@") ? name.substring(1) : name;
    }

    /**
     * Converts the text to the type named by targetType, else by columnType (int, long, double,
     * decimal, boolean, datetime, date, time, string). With no type the text is kept; an empty text
     * of another type than string is null.
     */
    public static Object convertValue(String value, String columnType, String targetType) throws SqlException {
        String type = targetType != null ? targetType : columnType;
        if (value == null || type == null || type.equalsIgnoreCase("string")) {
            return value;
        }
        if (value.isEmpty()) {
            return null;
        }
        try {
            switch (type.toLowerCase()) {
                case "int": case "integer":
                    return Integer.valueOf(value.trim());
                case "long":
                    return Long.valueOf(value.trim());
                case "double": case "float":
                    return Double.valueOf(value.trim());
                case "decimal":
                    return new BigDecimal(value.trim().replace(",", ""));
                case "boolean": case "bool":
                    Boolean b = StringUtils.toBoolean(value, false);
                    if (b != StringUtils.toBoolean(value, true)) {
                        throw new IllegalArgumentException();
                    }
                    return b;
                case "datetime":
                    return DateParser.parse(value).toSqlValue();
                case "date":
                    return new Date(DateParser.parse(value).toSqlValue().getTime());
                case "time":
                    return new Time(DateParser.parse(value).toSqlValue().getTime());
                default:
                    return value;
            }
        } catch (Exception e) {
            throw Errors.create("FormatException", "Invalid {0} value: {1}", new Object[] { type, value });
        }
    }
}
