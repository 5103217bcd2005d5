/*
 * Turns a column value from a parsed expression into a typed value, and collects the column names
 * found in a parse tree. evaluateWithType does the work for the two shorter entry points. It
 * checks the column against a schema when one is given, resolves a parameter reference, strips
 * quotes and passes the text to ExpressionUtil.convertValue.
 */
package DrasaVio;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/*
SqlColumnUtil provides methods to facilitate working with column parameters

*/
public class SqlColumnUtil {

	/**
	 * Passes no schema, so no column check happens and convertValue gets a null column type; the
	 * result is cast to String.
	 */
	public static String evaluateToString(EvalContext ctx, List<Parameter> params) throws SqlException {
		return (String)evaluateWithType(ctx, params, null, null);
	}

	public static Object evaluateValue(EvalContext ctx, List<Parameter> params, List<Record> columns) throws SqlException {
		return evaluateWithType(ctx, params, columns, null);
	}

	public static Object evaluateWithType(EvalContext ctx, List<Parameter> params, List<Record> columns, String dataType) throws SqlException {
		Hashtable cols = new Hashtable();

		if (columns != null)
		{
			for (int i=0; i<columns.size(); i++) {
				cols.put(columns.get(i).get("columnname"), columns.get(i).get("datatype"));
			}

			if (!cols.containsKey(ctx.column.name))
			   throw new SqlException("SQLParserUtil", "Invalid column name: " + ctx.column.name + ". Column not found in the table schema."); 
		}

		// Column value, can be one of the following two
		// 1. constant value: direct value
		// 2. constant in parameter: value in a parameter. Parameter could provide type information

		String colVal = ctx.value.text;
		// When no parameter matches or its value is null, colVal stays the literal text of the
		// reference.
		if (ctx.value.isParameter() && params != null) {
			Parameter p = ExpressionUtil.findParameter(params, ctx.value.text);
			if (p != null) {
				if (p.value != null) {
					if (columns != null && !p.dataType.toLowerCase().equals("string")) {
					   // conversion only validates the value; the parameter value itself is returned
					   ExpressionUtil.convertValue(p.value.toString(), (String)cols.get(ctx.column.name), dataType);
					   return p.value;
					}
					colVal = p.value.toString();
				}
			}
		}

		// && binds tighter than ||, so only a matching pair of quotes is removed: 'abc' becomes
		// abc, while 'abc" stays as it is. A lone quote of length 1 passes both tests, and
		// substring(1, 0) then throws.
		if (colVal.startsWith("'") && colVal.endsWith("'") || colVal.startsWith("\"") && colVal.endsWith("\"")) 
			colVal =  colVal.substring(1, colVal.length() - 1);

		return ExpressionUtil.convertValue(colVal, (String)cols.get(ctx.column.name), dataType);
   }

	/**
	 * Returns names in first-seen order, dropping case-insensitive repeats and keeping the first
	 * spelling; A, a, B gives [A, B].
	 */
	public static String []extractColumnNames(SqlNode node) throws SqlException
	{
		Vector v = new Vector();
		Hashtable<String, String> names = new Hashtable<String, String>();

		getColumns(node, names, v);
		
		return (String [])v.toArray(new String[v.size()]);
		
	}
	
	/**
	 * Walks the children depth-first. names is keyed by the uppercased name, and v keeps the
	 * original spellings.
	 */
	private static void getColumns(SqlNode node, Hashtable<String, String> names, Vector<String> v) throws SqlException
	{
		if (node == null || node.children == null)
			return;
		for (Object o: node.children)
		{
			if (o instanceof SqlNode)
				getColumns((SqlNode)o, names, v);
			else if (o instanceof Literal)
			{
				Literal t = (Literal)o;
				if (t.type == TokenType.Column)
				{
					String name = t.text;
					
					if (!StringUtils.isEmpty(name))
					{
						String cmp = name.toUpperCase();
						if (!names.containsKey(cmp))
						{
							names.put(cmp, name);
							v.add(name);
						}
					}
				}
			}
		}
	}
	
}
