package DrasaVio;

import java.util.ArrayList;
import java.util.Hashtable;

// A Google Sheets specific implementation of the request builder class.
//  This class creates request objects for the Google Sheets service.
//  Each Sheet is represented as a table, with each row representing a single row in the sheet.
public class GoogleSheetsRequestBuilder extends BaseRequestBuilder {
	
	// A flag that determines whether to use the header columns to perform operations or not
	boolean hasHeader = true;
	
	// Currency column support: used to strip the currency symbols from the formatted values
	ArrayList<String> currencyColumns;
	
	// a cached hashtable of the column values to update, keyed by upper case column name
	Hashtable updateValues;    

	// the parameters of the current request
	Record requestParams;


	// Resolves the spreadsheet feed link if needed and then sets up
	//  the operation and handler for the requested action.
	@Override
	protected void prepareRequest(Record p) throws SqlException {

		// Kept so processRow can reread Table, connectionobject and TypeDetectionScheme after the
		// request is built.
		requestParams = p;
        
		// Header defaults to true when the property is absent, so the header-based operations are
		// the default path.
		hasHeader = StringUtils.toBoolean(p.get("header"), true);
		
		// If the Spreadsheet connection object is not provided, we'll 
		//  grab it from the feed
		if (StringUtils.isNullOrEmpty(p.get("Spreadsheet"))) {

			// Get the feed link
			LanguageService lang  = (LanguageService)engine.getService("language.service");
			Record preQueryParams = engine.createRecord();
			preQueryParams.set("query:table", StringUtils.orDefault(lang.getPart("_query").get("Table"),""));
			preQueryParams.set("connectionobject", StringUtils.orDefault(p.get("connectionobject"),""));
			// Looks up the table's column details, whose first record carries the spreadsheet feed
			// link when no Spreadsheet property is given.
			Record[] feeds = ((QueryProvider)engine).runQuery(new ColumnsQuery(), preQueryParams);

			// grab the first spreadsheet object
			Record sheetFeed = feeds[0];
			if (StringUtils.isNullOrEmpty(sheetFeed.get("other:feedlink"))) {
				throw Errors.create(
					"Google Exception",
					"The feedlink for the spreadsheet was null or empty. Specify the spreadsheet you wish to access in the Spreadsheet connection property.",
					new Object[0]);
			}
			
			String feedLink = sheetFeed.get("other:feedlink");
			// Both keys are set, so a later call with this record skips the lookup because
			// Spreadsheet is no longer empty.
			p.set("Spreadsheet",feedLink);
			p.set("feedlink",feedLink);
		}
		
		// If the worksheet value is set, split off the sheet name and the optional range
		if (!StringUtils.isNullOrEmpty(p.get("Table"))) {
			
			// check to see if there's a "#" in the table name
			String[] details = StringUtils.split(p.get("Table"),"#");
			
			// For "Sheet1#A1:C10", sheetname becomes "Sheet1" and range becomes "A1:C10"; without
			// "#" only sheetname is set.
			p.set("sheetname", details[0]);
			if (details.length >= 2) {
				// A range together with Header=true is rejected before any operation is chosen.
				if (hasHeader) {
					throw Errors.create(
						"Google Exceptions", 
						"Ranges cannot use headers. When specifying a range, set the Header property to false.",
						new Object[0]);
				}
				// if a range is specified, then pass the "range" value
				p.set("range", details[1]);
			}
		}
		
		if (action.equals("Get")) {
			
			if (hasHeader) {
				// using headers for this one. The best way to do it is through the custom query func
				String idValue = extractMappedValue(p, "id", true);
				// The id mapping is cleared by extractMappedValue, so Id is never passed on to the
				// criteria mapping below.
				if (!StringUtils.isNullOrEmpty(idValue)) {
					p.set("rowid",idValue);
				} else {
					// using a where clause. We'll map on the where clause properties
					CriteriaMapper.mapCriteria(engine, p, new String[] { "GSheetCriteria", "MaxResults", "Start", "OrderBy" });
				}
				
				// Check to make sure the column ShowFormula isn't set (because that won't work with headers)
				if (StringUtils.toBoolean(p.get("ShowFormula"), false)) {
					// ShowFormula is only allowed on the range path, where Header=false.
					throw Errors.create(
						"Google Exception", 
						"Invalid pseudo column: The ShowFormula pseudo column cannot be used when Header is set to True.",
						new Object[0]);					
				}
				
				// If we're doing a "where" query, then pass the criteria on as the query parameter
				if (!StringUtils.isNullOrEmpty(p.get("GSheetCriteria"))) {
					p.set("query", p.get("GSheetCriteria"));
				}
				
				operation = "googleSheetQuery";
				handler = new SheetQueryHandler();					
			} else {
				
				// Instead of a row-level query, we'll read a range of the sheet
				if (!StringUtils.isNullOrEmpty(p.get("range"))) {
					
					CellRange rangeParser = new CellRange(p.get("range"));

					// Just assume that the where clause sets the minrow/maxrow (since that's all that works anyway)
					String idValue = extractMappedValue(p, "id", true);
					if (!StringUtils.isNullOrEmpty(idValue)) {
						// we only allow a single item to be parsed
						rangeParser.setStartRow(StringUtils.parseInt(idValue));
						rangeParser.setEndRow(StringUtils.parseInt(idValue));
						p.set("range", rangeParser.getRange());
					} else {
						p.set("range", rangeParser.getRange());
					}

				} else {
					// Just assume that the where clause sets the minrow/maxrow (since that's all that works anyway)
					String idValue  = extractMappedValue(p, "id", true);
					if (!StringUtils.isNullOrEmpty(idValue)) {
						p.set("minrow",idValue);
						p.set("maxrow",idValue);
					} else {
						// using the google specific where clause criteria functions
						CriteriaMapper.mapCriteria(engine, p, new String[] { "GSheetCriteria", "MaxResults", "Start" });
										
						if (!StringUtils.isNullOrEmpty(p.get("Start"))) {
							p.set("minrow", p.get("Start"));
						}
						if (!StringUtils.isNullOrEmpty(p.get("MaxResults"))) {
							if (!StringUtils.isNullOrEmpty(p.get("Start"))) {
								// Start and MaxResults give an inclusive last row: Start=5,
								// MaxResults=10 gives maxrow 14, covering rows 5 to 14. An
								// unparseable MaxResults counts as 100 and an unparseable Start as
								// 0.
								p.set("maxrow", StringUtils.fromInt(StringUtils.toInt(p.get("MaxResults"),100) + StringUtils.toInt(p.get("Start"),0) - 1));
							} else {
								// Without Start, MaxResults itself is used as the last row.
								p.set("maxrow", p.get("MaxResults"));
							}
						}

						// Nothing else is allowed in the where clause
						if (!StringUtils.isNullOrEmpty(p.get("gsheetcriteria"))) {
							// Any criteria still left after Id, Start and MaxResults were taken
							// out is rejected.
							throw Errors.create(
								"Google Exception",
								"The WHERE clause only supports Id when Header=False. Remove any additional columns.",
								new Object[0]);
						}									
					}
				}
				
				// And force the request to take a range
				operation = "googleSheetGetRange";
				handler = new GetRangeHandler();				
			}
		} else if (action.equals("Post")) {

			if (hasHeader) {
				// load the column values to add
				loadUpdateColumns(p);
			
				operation = "googleSheetAddRow";
				handler = new AddRowHandler();				
			} else {
				
				// Without headers a new row has no position of its own, so the caller's Id is used
				// as the target row number.
				String idValue = extractMappedValue(p, "id", true);
				
				if (!StringUtils.isNullOrEmpty(idValue)) {
					p.set("id", idValue);
					addMultiCellParams(p);
					
					operation = "googleSheetUpdateMultiCells";
					handler = new UpdateMultiCellsHandler();
				} else {
					throw Errors.create(
						"Google Exception",
						"To add new table rows when Header=False, set Id to the row number you want. Note that if you specify an Id already in use, it will overwrite existing data.",
						new Object[0]);
				}
			}

		} else if (action.equals("Merge")) {
			
			if (hasHeader) {
				// have a special tag that sets the table rows
				p.set("rowlink",extractMappedValue(p,"id", true));
				
				loadUpdateColumns(p);
				
				operation = "googleSheetUpdateRow";
				handler = new UpdateRowHandler();
			} else {
				addMultiCellParams(p);
				
				operation = "googleSheetUpdateMultiCells";
				handler = new UpdateMultiCellsHandler();				
			}
		} else if (action.equals("Delete")) {
			
			// have a special tag that sets the table rows
			p.set("rowlink",extractMappedValue(p,"id", true));
			
			if (hasHeader) {
				operation = "googleSheetDeleteRow";
				handler = new DeleteRowHandler();
			} else {
				throw Errors.create(
					"Google Exceptions",
					"To add new table rows when Header=False, set Id to the row number you want. Note that if you specify an Id already in use, it will overwrite existing data.",
					new Object[0]);			
			}
		} else {
			throw Errors.create(
				"Google Exceptions",
				"Action not supported. You must execute SELECT, UPDATE, INSERT, or DELETE.",
				new Object[0]);			
		}
		
	}
	
	
	// Parse out all the mapped column names, lower cased
	private String[] getMappedColumnNames(Record s) throws SqlException {
		// The keys are replaced by the column names they map to, so the result holds names, not
		// "map:" keys.
		String[] mappedNames = s.findKeys("map:*");
		for (int i = 0; i < mappedNames.length; i++) {
			mappedNames[i] = s.get(mappedNames[i]).toLowerCase();
		}
		return mappedNames;
	}

	// Find a mapped value from the incoming statement
	private String extractMappedValue(Record s, String columnName, boolean clear) throws SqlException {
		String returnValue = null;
		
		// check to see if there's a "map:*" tag
		String[] vals = s.findKeys("map:*");
		// Only the first mapping whose column name matches, ignoring case, is used. Null is
		// returned when none matches.
		for (int i = 0; i < vals.length; i++) {
			if (s.get(vals[i]).toLowerCase().equals(columnName)) {
				// The value is stored under the key without its four-character "map:" prefix.
				returnValue = s.get(vals[i].substring(4));
				if (clear) {
					// Clearing both the mapping and its value stops the column from also being
					// treated as an update or criteria column.
					s.set(vals[i], null);
					s.set(vals[i].substring(4), null);
				}
				break;
			}
		}
		return returnValue;
	}
	
	// Sets the id of each returned row and copies the column values out of their namespace
	@Override
	protected void processRow(Record data) throws SqlException {
		
		// a couple of special things for these
		if (hasHeader) {
			// With headers, the row's rowlink becomes its id, so later updates and deletes can
			// address the row.
			if (!StringUtils.isNullOrEmpty(data.getAt("rowlink", 0))) {
				data.set("id", data.getAt("rowlink",0));
			}
		} else {
			if (operation.equalsIgnoreCase("googleSheetGetRange")) {
				if (!StringUtils.isNullOrEmpty(data.get("rss:title"))) {
					String val = data.get("rss:title");
					// The id is the second segment when rss:title is split on ":".
					data.set("id",StringUtils.split(val,":")[1]);
				}
			} else if (operation.equalsIgnoreCase("googleSheetUpdateMultiCells")) {
				// the updated row is returned in "row"
				if (!StringUtils.isNullOrEmpty(data.get("row"))) {
					data.set("id", data.get("row"));
				}
					
			}
		}
		
		// Currency columns: used for RowScan type detection
		if (currencyColumns == null) {
			currencyColumns = new ArrayList();
			// getting a list of all the data types for this sheet
			Record preQueryParams = engine.createRecord();
			preQueryParams.set("query:table", requestParams.get("Table"));
			preQueryParams.set("connectionobject", requestParams.get("connectionobject"));
			for (Record tableDetails : ((QueryProvider)engine).runQuery(new ColumnsQuery(), preQueryParams)) {
				String columnName = tableDetails.get("columnName");	
				String calculatedDataType = StringUtils.orDefault(tableDetails.get("other:CalculatedDataType"),"");
				if (calculatedDataType.equalsIgnoreCase("currency")) {
					currencyColumns.add(columnName.toLowerCase());
				}
			}
		}
		
		// The tag names keep their case; only the namespace prefix is removed
		String prefix = hasHeader ? "gsx:" : "ggl:";
		String[] gsx = data.findKeys(prefix + "*");
		String decodeScheme = requestParams.get("TypeDetectionScheme");
		
        for (String key : gsx) {
        	
        	// Strip the namespace prefix; the id column becomes "_id"
        	String tagName = key.substring(prefix.length(), key.length());
        	if (key.equalsIgnoreCase(prefix + "id")) {
        		// A sheet column called id is renamed "_id", so it cannot overwrite the row id set
        		// above.
        		tagName = "_id";
        	}
        	
        	String value = null;
        	if (data.hasRawValues()) {
        		// Raw values are decoded here. Otherwise the already decoded string is used.
        		value = data.decode(data.getRaw(key));
        	} else {
        		value = data.get(key);
        	}
    		// Currency symbols are removed only under RowScan type detection, and only for columns
    		// reported as currency.
    		if (decodeScheme.equalsIgnoreCase("RowScan") && currencyColumns.contains(tagName.toLowerCase())) {
    			data.set(tagName,stripCurrencySymbols(value));
    		} else {
    			data.set(tagName,value);    			
    		}
        }
        
	}
	
	// Currency values come back formatted. We'll strip the currency symbols out of there
	protected String stripCurrencySymbols(String value) {
		// Drops every char of Unicode category CURRENCY_SYMBOL: "$1,234.50" becomes "1,234.50". An
		// empty input returns "".
		String outval = "";
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// keep every character that isn't a currency symbol
			if (Character.getType(c) != Character.CURRENCY_SYMBOL) {
				outval += c;
			}
		}
		return outval;
	}
	
	/**
	 * Caches, once per builder, the SET values of every known column except id, keyed by the
	 * upper-case column name. Later calls reuse the cache.
	 */
	protected void loadUpdateColumns(Record s) throws SqlException {
		
		if (updateValues == null) {	
			// instead of doing a singular key lookup, we're going to get all the keys lookup up
			updateValues = new Hashtable();
				
			Record preQueryParams = engine.createRecord();
			preQueryParams.set("query:table", s.get("Table"));
			preQueryParams.set("connectionobject", s.get("connectionobject"));
			Record[] tableDetails = ((QueryProvider)engine).runQuery(new ColumnsQuery(), preQueryParams);		
	
			LanguageService lang = (LanguageService)engine.getService("language.service");
			Record langUpdate = lang.getPart("_update");
			
			for (Record tableDetail : tableDetails) {
				
				String columnName = tableDetail.get("columnName");
				
				// if the column exists in the update values and it's not an "id" column, then keep it
				if (langUpdate.get(columnName) != null && !columnName.equalsIgnoreCase("id")) {
					updateValues.put(columnName.toUpperCase(), langUpdate.get(columnName));
				}
			}
		}
	}
	
	// Basically, the only way to support a multiple cell update is to explicitly map each of these
	//  values out (for both row and column position).
	protected void addMultiCellParams(Record s) throws SqlException {
		// Mapped names come back lower-cased and are upper-cased below to match the keys in
		// updateValues.
		String[] mappedColumns = getMappedColumnNames(s);
		
		// Let's load up the update values hashmap
		loadUpdateColumns(s);
		
		// For each of these columns we need to extract the column name and
		//   the row name (if provided)
		for (int i = 0; i < mappedColumns.length; i++) {
			
			LanguageService lang  = (LanguageService)engine.getService("language.service");
			Record where  = lang.getPart("_where");
			Record update = lang.getPart("_update");
		
			if (updateValues.containsKey(mappedColumns[i].toUpperCase())) {
				String column = mappedColumns[i].toUpperCase();
				
				// An Id in the WHERE clause takes precedence over one in the SET list.
				if (!StringUtils.isNullOrEmpty(where.get("id"))) {
					s.set("row#", where.get("id"));
				} else if (!StringUtils.isNullOrEmpty(update.get("id"))) {
					s.set("row#", update.get("id"));
				}
				// col# is one more than the index columnToIndex returns for the column name.
				s.set("col#", StringUtils.fromInt(CellRange.columnToIndex(column) + 1));
				s.set("value#", (String)updateValues.get(column));
			}
		}
		// Cleared so the id mapped earlier is not sent as its own parameter.
		s.set("id", "");
	}	
}
