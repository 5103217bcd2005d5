/*
 * Keeps a fixed set of XML script documents, grouped by provider, and gives out lookup objects for
 * one group at a time. The static block fills a shared two-level table once, when the class loads.
 * forName, or getDefault for the GoogleSheets group, builds a repository whose instance table
 * refers to that group's inner map. getScript and hasScript then find a script by file name
 * without regard to case, and getScriptNames lists the stored keys. No shown method adds or
 * removes scripts after loading, so every repository for the same provider reads the same map.
 */
package DrasaVio;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each instance wraps one provider's name-to-script map; an instance only ever reads that map.
 */
public class ScriptRepository {

   /**
    * Private so the only way to get an instance is forName or getDefault, which always attach a
    * provider map or leave the empty default.
    */
   private ScriptRepository() {
   }

   /**
    * Outer key is the upper-cased provider name and inner key the upper-cased script file name;
    * the value is the whole script text. It is declared before the static block, so it is already
    * built when the block runs, since static initializers run in source order. Only the static
    * block writes to it.
    */
   private static Hashtable<String, Hashtable<String, String>> scripts = new Hashtable<String, Hashtable<String, String>>();
   /**
    * Starts as a fresh empty table so an instance for an unknown provider still answers lookups,
    * with null from getScript and an empty array from getScriptNames. forName replaces this
    * reference with the shared inner map when the provider exists.
    */
   private Hashtable<String, String> scriptsByName = new Hashtable<String, String>();
   // Built-in scripts, grouped by upper-cased provider name and keyed by upper-cased file name.
   static {
      // Every script for the GoogleSheets group goes into this one inner table; it is registered
      // under the provider key before it is filled, which works because the outer table holds a
      // reference to it.
      Hashtable<String, String> htScripts0 = new Hashtable<String, String>();
      // The provider name is upper-cased here to match forName, which upper-cases its argument
      // before the lookup; "GoogleSheets", "googlesheets" and "GOOGLESHEETS" all reach this entry.
      scripts.put("GoogleSheets".toUpperCase(), htScripts0);
      // Script keys must be written fully upper-case, with the extension, because getScript
      // upper-cases the requested name; a mixed-case key here could never be found. Files ending
      // in .RSD describe tables: an info block lists columns as attr elements, and method blocks
      // such as GET hold the calls. This one sets operation to googleSheetListSpreadsheets, calls
      // the core op and pushes each toout item as a row.
      htScripts0.put("SPREADSHEETS.RSD", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Spreadsheets\" description=\"Returns a list of a user's spreadsheets and their relevant information.\">" +
            "    <!-- Column definitions -->" +
            "    <attr name=\"Id\"          xs:type=\"string\" readonly=\"true\" key=\"true\"      desc=\"The assigned Id of the spreadsheet.\" />" +
            "    <attr name=\"Name\"        xs:type=\"string\" readonly=\"true\" required=\"true\" desc=\"The name of this spreadsheet.\"/>" +
            "    <attr name=\"FeedLink\"    xs:type=\"string\" readonly=\"true\" required=\"true\" desc=\"The feed link of the spreadsheet.\"/>" +
            "    <attr name=\"AuthorName\"  xs:type=\"string\" readonly=\"true\" required=\"true\" desc=\"The name of the author of this spreadsheet.\"/>" +
            "    <attr name=\"AuthorEmail\" xs:type=\"string\" readonly=\"true\" required=\"true\" desc=\"The email of the author of this spreadsheet.\"/>" +
            "    <attr name=\"Updated\"     xs:type=\"string\" readonly=\"true\" required=\"true\" desc=\"The last updated date and time of this spreadsheet.\"/>" +
            "    <attr name=\"Weblink\"     xs:type=\"string\" readonly=\"true\" required=\"true\" desc=\"Link to the spreadsheet.\"/>" +
            "    </rsb:info>" +
            "    <!-- Operation definitions -->" +
            "  <rsb:script method=\"GET\">" +
            "    <rsb:set attr=\"operation\" value=\"googleSheetListSpreadsheets\" />" +
            "    <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "    </rsb:call>" +
            "  </rsb:script>" +
            "  </rsb:script>");
      // Names the same operation and core op as the spreadsheet list, but the call has no push
      // element, so the script sends out no rows of its own.
      htScripts0.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">" +
            "  </rsb:info>" +
            "    <rsb:set attr=\"Operation\" value=\"googleSheetListSpreadsheets\" />" +
            "  <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\"/>" +
            "    \t</rsb:script>");
      // One .RSD file serves four request methods; each GET, MERGE, POST or DELETE block sets
      // action to Get, Merge, Post or Delete and then calls the same googlesheetsadoSysData op.
      // The op therefore tells the methods apart by that action value, not by separate ops. The
      // input named * accepts any parameter along with the required Table.
      htScripts0.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "    <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified Google spreadsheet. Normally you do not use this table directly. It is used when you access data from custom lists.\">" +
            "    <input name=\"*\"          desc=\"Input varies depending on the table.\" />" +
            "    <input name=\"Table\"      desc=\"The name of the table.\" required=\"true\" />" +
            "  </rsb:info>" +
            "<!-- Operation definitions -->" +
            "  <rsb:script method=\"GET\">" +
            "     <rsb:set attr=\"action\" value=\"Get\" />" +
            "    <rsb:call op=\"googlesheetsadoSysData\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "    </rsb:call>" +
            "  </rsb:script>" +
            "  <rsb:script method=\"MERGE\">" +
            "    <rsb:set attr=\"action\" value=\"Merge\" />" +
            "    <rsb:call op=\"googlesheetsadoSysData\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "    </rsb:call>" +
            "  </rsb:script>" +
            "  <rsb:script method=\"POST\">" +
            "    <rsb:set attr=\"action\" value=\"Post\" />" +
            "    <rsb:call op=\"googlesheetsadoSysData\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "    </rsb:call>" +
            "  </rsb:script>" +
            "  <rsb:script method=\"DELETE\">" +
            "    <rsb:set attr=\"action\" value=\"Delete\" />" +
            "    <rsb:call op=\"googlesheetsadoSysData\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "    </rsb:call>" +
            "  </rsb:script>" +
            "</rsb:script>");
      // Has no method blocks, so the single call runs whatever the request method; the attr
      // elements set the shape of each row, with IsKey and IsReadOnly typed boolean.
      htScripts0.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"sys_tablecolumns\" description=\"This is a system table that lists the metadata of the table columns.\">" +
            "    <attr name=\"ColumnName\" desc=\"The name of the column.\" />" +
            "    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />" +
            "    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />" +
            "    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />" +
            "    <attr name=\"Description\" desc=\"The description of the column.\" />" +
            "    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" +
            "  </rsb:info>" +
            "  <rsb:call op=\"googlesheetsadoSysTableColumns\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\"/>" +
            "  </rsb:call>" +
            "</rsb:script>");
      // The call pushes each toout item as a row; the info block lists the columns Id, SchemaName,
      // CatalogName, Type and TableName.
      htScripts0.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"sys_tables\" description=\"Lists the name of all worksheets contained within all spreadsheets.\">" +
            "  <attr name=\"Id\" />" +
            "  <attr name=\"SchemaName\" />" +
            "  <attr name=\"CatalogName\" />" +
            "  <attr name=\"Type\" />" +
            "  <attr name=\"TableName\" desc=\"The name of the table.\" />" +
            "  </rsb:info>" +
            "  <rsb:call op=\"googlesheetsadoSysTables\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\"/>" +
            "  </rsb:call>" +
            "</rsb:script>");
      // Contains only an info block with a TableName input and no call, so running it does nothing
      // beyond what the info block declares.
      htScripts0.put("SYS_VIEWS.RSD", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"sys_tables\" description=\"TODO\">" +
            "    <input name=\"TableName\" desc=\"The name of the table to filter.\" />" +
            "  </rsb:info>" +
            "</rsb:script>");
      // Files ending in .RSB describe operations: input and output elements in the info block,
      // then a call. Here Operation is set to googleSheetAddWorksheet; the NumColumns and NumRows
      // inputs each default to 10 when left out.
      htScripts0.put("ADDWORKSHEET.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Add Worksheet\" description=\"Add a worksheet to an existing Google spreadsheet.\">" +
            "\t    <input  name=\"Worksheet\"  desc=\"The name for the newly created worksheet.\" required=\"true\"/>" +
            "    <input  name=\"NumColumns\" desc=\"Indicates the number of columns to be created in the worksheet.\" default=\"10\"/>" +
            "    <input  name=\"NumRows\"    desc=\"Indicates the number of rows to be created in the worksheet.\"    default=\"10\"/>" +
            "        <output name=\"Success\" desc=\"This value shows whether the operation was successful or not.\" /> " +
            "\t  </rsb:info>" +
            "   \t<rsb:set attr=\"Operation\" value=\"googleSheetAddWorksheet\" />" +
            "    <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "   \t</rsb:call>" +
            "\t</rsb:script>");
      // User, Password and Service are all marked required; the call runs the core op with
      // Operation googleAuth and pushes the result, which is described as carrying AuthToken.
      htScripts0.put("AUTHENTICATE.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "\t<rsb:info title=\"Authenticate\" description=\"Authenticate to the Google Spreadsheets service.\">" +
            "\t\t<input name=\"User\" description=\"The username used to authenticate with Google.\" required=true /> " +
            "\t\t<input name=\"Password\" description=\"The password used to authenticate with Google.\" required=true /> " +
            "\t\t<input name=\"Service\" description=\"The service identifier to authenticate with (e.g., Blogger, Calendar, Docs, or Spreadsheets).\" required=true /> " +
            "\t\t" +
            "\t\t<output name=\"AuthToken\" desc=\"The authentication token returned from Google. This can be used in subsequent calls to other operations for this particular service.\"/> " +
            "\t</rsb:info>" +
            "\t<rsb:set attr=\"Operation\" value=\"googleAuth\" />" +
            "  <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\" />" +
            "  </rsb:call>" +
            "</rsb:script>");
      // Two attributes are set before the call: type is fixed to Spreadsheet and Operation to
      // googleDocsCreate. Only Name is a required input; the outputs describe the created
      // document.
      htScripts0.put("CREATESPREADSHEET.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Create Spreadsheet\" description=\"Allows you to create a new spreadsheet in you Google Documents. The Spreadsheets API must be enabled in the APIs console.\">" +
            "\t    <input name=\"Name\"       desc=\"Name assigned to the new document on Google.\" required=\"true\" />" +
            "    <input name=\"FolderName\" desc=\"Name of the folder where the document is to be located.\" />" +
            "    <output name=\"Success\"   desc=\"Indication that the operation was successfully completed.\"  />" +
            "    <output name=\"Id\"        desc=\"The Id assigned to the document.\" />" +
            "    <output name=\"Title\"     desc=\"The title for the document.\" />" +
            "    <output name=\"Kind\"      desc=\"The type of document (document, spreadsheet, presentation, or pdf).\" />" +
            "    <output name=\"Label\"     desc=\"Label associated with the document (e.g., starred).\" />" +
            "    <output name=\"ACLLink\"   desc=\"Link to the document&apos;s ACL feed.\" />" +
            "    <output name=\"PDFLink\"   desc=\"Link to the PDF version of the file.\" />" +
            "    <output name=\"WebLink\"   desc=\"The URL that represents a Web link to this document.\" />" +
            "\t  </rsb:info>" +
            "\t  <rsb:set attr=\"type\" value=\"Spreadsheet\" />" +
            "  <rsb:set attr=\"Operation\" value=\"googleDocsCreate\" />" +
            "  <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\"/>" +
            "  </rsb:call>" +
            "\t</rsb:script>");
      // Unlike the add and rename scripts, this one copies the Worksheet input into SheetName
      // before the call; the def('') formatter makes SheetName an empty string rather than leaving
      // it unset when Worksheet is missing.
      htScripts0.put("DELETEWORKSHEET.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"DeleteWorksheet\" description=\"Deletes a worksheet in an existing Google spreadsheet.\">" +
            "\t    <input  name=\"Worksheet\"  desc=\"The name for the newly created worksheet.\" required=\"true\"/>" +
            "        <output name=\"Success\" desc=\"This value shows whether the operation was successful or not.\" /> " +
            "\t  </rsb:info>" +
            "   \t<rsb:set attr=\"Operation\" value=\"googleSheetDeleteWorksheet\" />" +
            "    <rsb:set attr=\"SheetName\" value=\"[_input.Worksheet | def('')]\" />" +
            "    <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "      <rsb:push item=\"toout\"/>" +
            "   \t</rsb:call>" +
            "\t</rsb:script>");
      // The check block sets format from the DocumentType input when that input is present and
      // falls back to PDF otherwise; this matches the input's declared default of PDF. Sheet
      // defaults to 0 and is described as a zero-based index. The export then runs through
      // Operation googleDocsExport.
      htScripts0.put("DOWNLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "\t<rsb:info title=\"Download Document\" description=\"Google Docs: Download a document in a specific format.\">" +
            "\t\t\t<input name=\"ID\" description=\"The Id  of the document to be downloaded. This value is returned from the Docs table or the UploadDocuments stored procedure.  Providing this instead of 'Name' saves on traffic to the Google server.\" /> " +
            "\t\t<input name=\"Title\" description=\"The name of the document. Required if Id is not specified.\" /> " +
            "\t\t<input name=\"DocumentType\" description=\"The type of the downloaded file.  Values include: CSV, DOC, HTML, ODS, ODT, PDF, PPT, RTF, PNG, SWF, TSV, TXT, XLS, and ZIP.  Defaults to PDF.\" default=\"PDF\" /> " +
            "\t\t<input name=\"PDFLink\" description=\"Specify this value only if downloading a PDF document.\" /> " +
            "\t\t<input name=\"LocalFile\" description=\"The path where the downloaded file will be stored.\" /> " +
            "\t\t<input name=\"Sheet\" description=\"The # of the sheet to be downloaded. This is required when exporting a spreadsheet in either CSV or TSV format. This is a 0-based index.\" default=\"0\" /> " +
            "\t\t" +
            "\t\t<output name=\"Format\" desc=\"The format of the downloaded file.\"/> " +
            "\t\t<output name=\"LocalFile\" desc=\"The path where the downloaded file is stored.\"/> " +
            "\t\t<output name=\"Size\" desc=\"The size of the downloaded document.\" xs:type=long/> " +
            "\t\t<output name=\"Success\" desc=\"Indication that the operation was successfully completed.\"/> " +
            "\t\t</rsb:info>" +
            "    <rsb:check attr='_input.DocumentType'>" +
            "    <rsb:set attr='format' value='[_input.DocumentType]' />" +
            "    <rsb:else>" +
            "      <rsb:set attr='format' value='PDF' />" +
            "    </rsb:else>" +
            "  </rsb:check>" +
            "\t\t<rsb:set attr=\"Operation\" value=\"googleDocsExport\" />" +
            "  <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\"/>" +
            "\t</rsb:call>" +
            "\t</rsb:script>");
      // Shares its Operation value with the refresh script; the two differ only in grant_type,
      // CODE here and REFRESH there, so that attribute chooses between exchanging a verifier code
      // and refreshing. AuthMode defaults to WEB, and the call goes to the OAuth op rather than
      // the core op.
      htScripts0.put("GETOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Get OAuth Access Token\" description=\"Obtains the OAuth access token to be used for authentication with various Google services.\">" +
            "    <input name=\"AuthMode\"       desc=\"The type of authentication mode to use.\" values=\"APP, WEB\" default=\"WEB\" required=true/>" +
            "    <input name=\"Verifier\"       desc=\"The verifier code returned by Google after permissions have been granted for the app to connect.  WEB AuthMode only.\" />" +
            "    <input name=\"Scope\"          desc=\"The scope of access to Google APIs.  By default, access to all APIs used by this data provider will be specified.\" default=\"https://spreadsheets.google.com/feeds https://docs.google.com/feeds\" required=true/>" +
            "    <input name=\"CallbackURL\"    desc=\"Determines where the response is sent. The value of this parameter must exactly match one of the values registered in the APIs Console (including the HTTP or HTTPS schemes, capitalization, and trailing '/').\" />" +
            "    <input name=\"ApprovalPrompt\" desc=\"Indicates if the user should be re-prompted for consent. The default is AUTO, so a given user should only see the consent page for a given set of scopes the first time through the sequence. If the value is FORCE, then the user sees a consent page even if they have previously given consent to your application for a given set of scopes.\" values=\"AUTO,FORCE\" default=\"AUTO\" required=true/>" +
            "    <input name=\"AccessType\"     desc=\"Indicates if your application needs to access a Google API when the user is not present at the browser. This parameter defaults to ONLINE. If your application needs to refresh access tokens when the user is not present at the browser, then use OFFLINE. This will result in your application obtaining a refresh token the first time your application exchanges an authorization code for a user.\" Values=\"ONLINE,OFFLINE\" default=\"ONLINE\" required=true />" +
            "    <input name=\"State\"          desc=\"Indicates any state which may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the Google authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" />" +
            "    <output name=\"OAuthAccessToken\"  desc='The authentication token returned from Google. This can be used in subsequent calls to other operations for this particular service.'/>" +
            "    <output name=\"OAuthRefreshToken\" desc='A token that may be used to obtain a new access token.'/>" +
            "    <output name=\"ExpiresIn\"         desc='The remaining lifetime on the access token.'/>" +
            "      </rsb:info>" +
            "  <rsb:set attr=\"grant_type\" value=\"CODE\" />" +
            "  <rsb:set attr=\"Operation\" value=\"googleauthGetOAuthAccessToken\" />" +
            "  <rsb:call op=\"googlesheetsadoOAuth\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\" />" +
            "  </rsb:call>" +
            "\t</rsb:script>");
      // Sets response_type to CODE and Operation to googleauthGetOAuthAuthorizationURL before
      // calling the OAuth op; the only output listed is URL.
      htScripts0.put("GETOAUTHAUTHORIZATIONURL.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Get OAuth Authorization URL\" description=\"Obtains the OAuth authorization URL for authentication with various Google services.\">" +
            "      <input name=\"Scope\"          desc=\"The scope of access to Google APIs.  By default, access to all APIs used by this data provider will be specified.\" default=\"https://docs.google.com/feeds/ https://spreadsheets.google.com/feeds\" required=true/>" +
            "    <input name=\"CallbackURL\"    desc=\"Determines where the response is sent. The value of this parameter must exactly match one of the values registered in the APIs Console (including the HTTP or HTTPS schemes, capitalization, and trailing '/').\" />" +
            "    <input name=\"ApprovalPrompt\" desc=\"Indicates if the user should be re-prompted for consent. The default is AUTO, so a given user should only see the consent page for a given set of scopes the first time through the sequence. If the value is FORCE, then the user sees a consent page even if they have previously given consent to your application for a given set of scopes.\" values=\"AUTO,FORCE\" default=\"AUTO\" required=true/>" +
            "    <input name=\"AccessType\"     desc=\"Indicates if your application needs to access a Google API when the user is not present at the browser. This parameter defaults to ONLINE. If your application needs to refresh access tokens when the user is not present at the browser, then use OFFLINE. This will result in your application obtaining a refresh token the first time your application exchanges an authorization code for a user.\" Values=\"ONLINE,OFFLINE\" default=\"ONLINE\" required=true />" +
            "    <input name=\"State\"          desc=\"Indicates any state which may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the Google authorization server and back. Uses include redirecting the user to the correct resource in your site, nonces, and cross-site-request-forgery mitigations.\" />" +
            "    <output name=\"URL\"           desc='The URL to complete user authentication.'/>" +
            "      </rsb:info>" +
            "  <rsb:set attr=\"response_type\" value=\"CODE\" />" +
            "  <rsb:set attr=\"Operation\" value=\"googleauthGetOAuthAuthorizationURL\" />" +
            "  <rsb:call op=\"googlesheetsadoOAuth\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\" />" +
            "  </rsb:call>" +
            "\t</rsb:script>");
      // Same op and Operation as the access-token script, but grant_type is REFRESH, and the only
      // required input is OAuthRefreshToken.
      htScripts0.put("REFRESHOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Refresh OAuth Access Token\" description=\"Obtains the OAuth access token to be used for authentication with various Google services.\">" +
            "    <input name=\"OAuthRefreshToken\"  desc=\"The refresh token returned from the original authorization code exchange.\" required=true />" +
            "    <output name=\"OAuthAuthToken\"    desc='The authentication token returned from Google. This can be used in subsequent calls to other operations for this particular service.'/>" +
            "    <output name=\"OAuthRefreshToken\" desc='A token that may be used to obtain a new access token.'/>" +
            "    <output name=\"ExpiresIn\"         desc='The remaining lifetime on the access token.'/>" +
            "  </rsb:info>" +
            "  <rsb:set attr=\"grant_type\" value=\"REFRESH\" />" +
            "  <rsb:set attr=\"Operation\" value=\"googleauthGetOAuthAccessToken\" />" +
            "  <rsb:call op=\"googlesheetsadoOAuth\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\" />" +
            "  </rsb:call>" +
            "\t</rsb:script>");
      // The only script here whose call passes two prefixes, ggl,rss, to ignoreprefix; all the
      // others pass ggl alone. Both OldName and NewName are required.
      htScripts0.put("RENAMEWORKSHEET.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "  <rsb:info title=\"Rename Worksheet\" description=\"Rename a worksheet in an existing Google spreadsheet.\">" +
            "\t    <input  name=\"OldName\"    desc=\"The old name of the worksheet.\" required=\"true\"/>" +
            "    <input  name=\"NewName\"    desc=\"The new name for the worksheet.\" required=\"true\"/>" +
            "        <output name=\"Success\" desc=\"Whether the operation was successful or not.\" /> " +
            "\t  </rsb:info>" +
            "   \t<rsb:set attr=\"Operation\" value=\"googleSheetRenameWorksheet\" />" +
            "    <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl,rss\">" +
            "      <rsb:push item=\"toout\"/>" +
            "   \t</rsb:call>" +
            "\t</rsb:script>");
      // Operation googleDocsUpload; the Data input is described as taking precedence over
      // LocalFile. Output names such as ACLlink and PDFlink differ in case from the matching
      // outputs of the create script.
      htScripts0.put("UPLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.scripthost.example/ns/script/2\">" +
            "\t<rsb:info title=\"Upload Document\" description=\"Google Docs: Uploads a document to Google Docs.\">" +
            "\t\t\t<input name=\"Data\"         desc=\"The data to upload, overrides the LocalFile parameter.\" /> " +
            "\t\t<input name=\"LocalFile\"    desc=\"Path to the local file to upload.\" /> " +
            "\t\t<input name=\"Title\"        desc=\"Title of the new document on Google. If not specified, the name of the local file will be used.\" /> " +
            "\t\t<input name=\"DocumentType\" desc=\"Type of document (CSV, DOC, DOCX, HTM, HTML, ODS, ODT, PDF, PPS, PPT, RTF, SXW, TAB, TSV, TXT, XLS, or XLSX). If not specified, the file extension is used.\" />" +
            "     <input name=\"FolderId\"     desc=\"The Id of the folder to  upload the document to.\" />" +
            "     <input name=\"FolderName\"   desc=\"The name of the folder to upload the document to.\" /> " +
            "\t\t" +
            "\t\t<output name=\"ID\"            desc=\"The identifier of the entry.\"/> " +
            "\t\t<output name=\"Title\"         desc=\"The title of the entry.\"/> " +
            "\t\t<output name=\"ACLlink\"       desc=\"Link to the document's ACL feed.\"/> " +
            "\t\t<output name=\"DocumentType\"  desc=\"The type of document (document, spreadsheet, presentation, pdf).\"/> " +
            "\t\t<output name=\"PDFlink\"       desc=\"Link to the PDF version of the file.\"/> " +
            "\t\t<output name=\"Success\"       desc=\"Indication that the operation was successfully completed.\"/>" +
            "\t\t<output name=\"Weblink\"       desc=\"The URL that represents a Web link to this document.\"/> " +
            "\t\t<output name=\"SpreadsheetID\" desc=\"The spreadsheet identifier. This is the same as the Id in the Spreadsheets view and is used in all Spreadsheet stored procedures.\"/> " +
            "\t\t\t</rsb:info>" +
            "\t\t<rsb:set attr=\"Operation\" value=\"googleDocsUpload\" />" +
            "  <rsb:call op=\"googlesheetsadoGoogleSheetsAdoCore\" out=\"toout\" ignoreprefix=\"ggl\">" +
            "    <rsb:push item=\"toout\"/>" +
            "\t</rsb:call>" +
            "\t</rsb:script>");
   }

   /**
    * Returns the script text for a file name, or null for a null name, an empty name or a name not
    * in this repository's provider map.
    */
   public String getScript(String name) {
      String script = null;
      // Checking for null first guards the length call and toUpperCase; an empty name returns null
      // here without a lookup.
      if (null != name && name.length() > 0) {
         // Stored keys are all upper-case, so "sys_tables.rsd" becomes "SYS_TABLES.RSD" and
         // matches. The extension is part of the key: "SYS_TABLES" alone is not found.
         String key = name.toUpperCase();
         // A Hashtable never stores null values, so a key that is present always yields a non-null
         // script; get alone would give the same result.
         if (scriptsByName.containsKey(key)) {
            script = scriptsByName.get(key);
         }
      }
      // Stays null on every path that finds nothing, and hasScript relies on that.
      return script;
   }

   /**
    * True only when getScript finds text, so it applies the same upper-casing and also returns
    * false for null or empty names.
    */
   public boolean hasScript(String name) {
      return getScript(name) != null;
   }

   /**
    * Returns every key of this repository's map, upper-cased and with extension, ready to pass
    * back to getScript; the order is the Hashtable's own, not the order of insertion. An unknown
    * provider gives an empty array.
    */
   public String[] getScriptNames() {
      // The enumeration and the size are both read from the same map, which the shown code never
      // changes after loading, so the loop takes exactly size() elements.
      Enumeration eKeys = scriptsByName.keys();
      String[] strReturn = new String[scriptsByName.size()];
      // Each key is cast to String because the raw Enumeration yields Object; all keys put in the
      // static block are String.
      for (int ite = 0; ite < strReturn.length; ite++)
         strReturn[ite] = (String)eKeys.nextElement();
      return strReturn;
   }

   /**
    * Same as forName("GoogleSheets"), which upper-cases to the only provider key the static block
    * registers.
    */
   public static ScriptRepository getDefault() throws SqlException {
      return forName("GoogleSheets");
   }

   /**
    * Always returns a new instance; it never returns null. A null name throws NullPointerException
    * at toUpperCase. Callers have to handle the declared SqlException, although the shown body
    * never throws it.
    */
   public static ScriptRepository forName(String name) throws SqlException {
      // Upper-casing makes the provider lookup ignore case, matching the upper-cased key stored in
      // the static block.
      String key = name.toUpperCase();
      ScriptRepository repo = new ScriptRepository();
      // Assigns the shared inner map itself, not a copy, so every repository for the same provider
      // reads one table. When the key is unknown, the instance keeps its own empty table.
      if (scripts.containsKey(key))
         repo.scriptsByName = scripts.get(key);
      return repo;
   }

}
