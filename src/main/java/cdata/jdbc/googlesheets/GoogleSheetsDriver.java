/*
 * Acts as a JDBC driver that registers itself when the class loads, claims URLs under three
 * prefixes, and turns a URL plus a Properties object into a ConnectionContext that
 * ConnectionFactory opens. connect lowercases and de-spaces property keys, fills every known
 * setting from them or from a default, then lets key=value pairs parsed from the text after the
 * prefix overwrite those values, so URL settings win. getPropertyInfo builds the same settings
 * with the URL again taking precedence, but it reads properties only by exact lowercase key, and
 * it returns the result sorted by name. Failures from the helper library reach the caller as a
 * DriverException that carries only the original message.
 */
package cdata.jdbc.googlesheets;

import DrasaVio.Licensing;
import DrasaVio.ConnectionStringParser;
import DrasaVio.ConnectionContext;
import DrasaVio.Localization;
import DrasaVio.DriverException;
import DrasaVio.ConnectionFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class GoogleSheetsDriver implements Driver {
	/**
	 * acceptsURL compares these prefixes against the lowercased URL, while connect and
	 * getPropertyInfo use their lengths to cut off the settings text.
	 */
	private static final String RSSBUS_URL_PREFIX = "jdbc:rssbus:googlesheets";
	private static final String CDATA_URL_PREFIX = "jdbc:cdata:googlesheets";
	private static final String URL_PREFIX = "jdbc:googlesheets";

	static {
		// Select the English language resources
		String resourceBundle = "en";
		// Runs once at class load: the language is set first, then an instance is registered so
		// DriverManager.getConnection can find it; a registration failure is swallowed, leaving
		// the class loaded but unregistered.
		Localization.setLanguage(resourceBundle);
		
		// register self
        try {
            DriverManager.registerDriver(new GoogleSheetsDriver());
        } catch (Exception e) {
        }
    }

    /**
     * Returns the result of the machine key check for this driver class, or an empty string when
     * the check throws or yields null, so callers never receive null.
     */
    public static String getRTK() {
    	String val = null;
    	try {
    		// One-slot array passed for the check to fill in; its value is not read afterwards.
    		int[] status = new int[1];
    		val = Licensing.checkMachineKey(14,
    				new GoogleSheetsDriver().getClass(),
    				status);
    	} catch (Exception e) {
    		//do nothing
    	}

    	if (val == null) {
    		val = "";
    	}
    	return val;
    }

	public boolean acceptsURL(String url) throws SQLException {
		// The url != null test below comes first, so short-circuiting keeps the null loweredUrl
		// from being dereferenced.
		String loweredUrl = url == null ? null : url.toLowerCase();

		return url != null
				&& (loweredUrl.startsWith(RSSBUS_URL_PREFIX) 
						|| loweredUrl.startsWith(CDATA_URL_PREFIX)
						|| (loweredUrl.startsWith(URL_PREFIX)
							&& !loweredUrl.startsWith("jdbc:googlesheets:\\")
							&& !loweredUrl.startsWith("jdbc:googlesheets://")
						));
	}


	/**
	 * Convenience overload that connects with no extra properties, so every setting comes from the
	 * URL or from its default.
	 */
	public java.sql.Connection connect(String url) throws SQLException {
		return connect(url, new Properties());
	}


	public java.sql.Connection connect(String url, Properties props) throws SQLException {
		// Returning null rather than throwing follows the Driver contract, which lets
		// DriverManager try other registered drivers for a foreign URL.
		if (!acceptsURL(url)) {
			return null;
		}

		// The settings text starts one character past the prefix, dropping the separator. For
		// "jdbc:cdata:googlesheets:Spreadsheet=Budget" the prefix is 23 characters, so
		// substring(24) yields "Spreadsheet=Budget"; a URL equal to a bare prefix leaves settings
		// empty.
		String settings = "";
		if (url.toLowerCase().startsWith(RSSBUS_URL_PREFIX)
				&& url.length() > RSSBUS_URL_PREFIX.length()) {
			settings = url.substring(RSSBUS_URL_PREFIX.length() + 1);
		} else if (url.toLowerCase().startsWith(URL_PREFIX)
				&& url.length() > URL_PREFIX.length()) {
			settings = url.substring(URL_PREFIX.length() + 1);
		} else if (url.toLowerCase().startsWith(CDATA_URL_PREFIX)
				&& url.length() > CDATA_URL_PREFIX.length()) {
			settings = url.substring(CDATA_URL_PREFIX.length() + 1);
		}

		Connection con = null;

		ConnectionContext context;
		try {
			// Created before any settings are applied; a failure here is rethrown as
			// DriverException with just the message.
			context = new ConnectionContext("JDBC Driver");
		} catch (Exception e) {
			throw new DriverException(e.getMessage());
		}

		//create properties with no spaces and lower case
		Properties properties = new Properties();
		// Normalizing keys lets callers write "Proxy Server" or "PROXYSERVER"; both become
		// "proxyserver" for the lookups below. Keys are cast to String outside any try block, so a
		// non-String key fails with an unwrapped ClassCastException.
		for (Iterator i = props.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			properties.put(key.replace(" ", "").toLowerCase(), props.get(key));
		}

		try {
			// Every known setting is written, from the property if present or else from a default
			// such as Timeout 60 or RowScanDepth 15. This must happen before the URL pairs are
			// applied so that those pairs can override it.
			context.url = url;
			context.setProperty("AutoCache",properties.getProperty("autocache", "false").toString());
			context.setProperty("CacheConnection",properties.getProperty("cacheconnection", ""));
			context.setProperty("CacheDriver",properties.getProperty("cachedriver", ""));
			context.setProperty("CacheLocation",properties.getProperty("cachelocation", ""));
			context.setProperty("CacheMetadata",properties.getProperty("cachemetadata", "false").toString());
			context.setProperty("FirewallPassword",properties.getProperty("firewallpassword", ""));
			context.setProperty("FirewallPort",properties.getProperty("firewallport", ""));
			context.setProperty("FirewallServer",properties.getProperty("firewallserver", ""));
			context.setProperty("FirewallType",properties.getProperty("firewalltype", "NONE"));
			context.setProperty("FirewallUser",properties.getProperty("firewalluser", ""));
			context.setProperty("Header",properties.getProperty("header", "true").toString());
			context.setProperty("InitiateOAuth",properties.getProperty("initiateoauth", "OFF"));
			context.setProperty("Location",properties.getProperty("location", ""));
			context.setProperty("Logfile",properties.getProperty("logfile", ""));
			context.setProperty("MaxLogFileSize",properties.getProperty("maxlogfilesize", ""));
			context.setProperty("OAuthAccessToken",properties.getProperty("oauthaccesstoken", ""));
			context.setProperty("OAuthClientId",properties.getProperty("oauthclientid", ""));
			context.setProperty("OAuthClientSecret",properties.getProperty("oauthclientsecret", ""));
			context.setProperty("OAuthJWTCert",properties.getProperty("oauthjwtcert", ""));
			context.setProperty("OAuthJWTCertPassword",properties.getProperty("oauthjwtcertpassword", ""));
			context.setProperty("OAuthJWTCertSubject",properties.getProperty("oauthjwtcertsubject", "*"));
			context.setProperty("OAuthJWTCertType",properties.getProperty("oauthjwtcerttype", ""));
			context.setProperty("OAuthJWTIssuer",properties.getProperty("oauthjwtissuer", ""));
			context.setProperty("OAuthJWTSubject",properties.getProperty("oauthjwtsubject", ""));
			context.setProperty("OAuthRefreshToken",properties.getProperty("oauthrefreshtoken", ""));
			// The default path keeps its %APPDATA% placeholder as literal text; nothing here
			// expands it.
			context.setProperty("OAuthSettingsLocation",properties.getProperty("oauthsettingslocation", "%APPDATA%\\Northwind\\GoogleSheets Data Provider\\OAuthSettings.txt"));
			context.setProperty("Offline",properties.getProperty("offline", "false").toString());
			context.setProperty("Other",properties.getProperty("other", ""));
			context.setProperty("ProxyAuthScheme",properties.getProperty("proxyauthscheme", ""));
			context.setProperty("ProxyAutoDetect",properties.getProperty("proxyautodetect", "True").toString());
			context.setProperty("ProxyPassword",properties.getProperty("proxypassword", ""));
			context.setProperty("ProxyPort",properties.getProperty("proxyport", ""));
			context.setProperty("ProxyServer",properties.getProperty("proxyserver", ""));
			context.setProperty("ProxySSLType",properties.getProperty("proxyssltype", ""));
			context.setProperty("ProxyUser",properties.getProperty("proxyuser", ""));
			context.setProperty("PseudoColumns",properties.getProperty("pseudocolumns", ""));
			context.setProperty("QueryCache",properties.getProperty("querycache", ""));
			context.setProperty("Readonly",properties.getProperty("readonly", "false").toString());
			context.setProperty("RowScanDepth",properties.getProperty("rowscandepth", "15"));
			context.setProperty("RTK",properties.getProperty("rtk", ""));
			context.setProperty("Spreadsheet",properties.getProperty("spreadsheet", ""));
			context.setProperty("SSLCert",properties.getProperty("sslcert", ""));
			context.setProperty("SupportEnhancedSQL",properties.getProperty("supportenhancedsql", "true").toString());
			context.setProperty("Tables",properties.getProperty("tables", ""));
			context.setProperty("Timeout",properties.getProperty("timeout", "60"));
			context.setProperty("TypeDetectionScheme",properties.getProperty("typedetectionscheme", "RowScan"));
			context.setProperty("Verbosity",properties.getProperty("verbosity", "1"));

			//Process the settings in the URL
			Hashtable<String, String> ht = ConnectionStringParser.parse(settings);
			Enumeration en = ht.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String val = ht.get(key).trim();
				context.setProperty(key.replace(" ", ""), val);
			}

			// Validation runs only after all settings are in place. Any exception from it or from
			// ConnectionFactory.create becomes a DriverException, and only the message is passed
			// on.
			context.validate();

			con =  ConnectionFactory.create(context);
		} catch (Exception e) {
			throw new DriverException(e.getMessage());
		}

		return con;
	}

	/**
	 * Major and minor version are both reported as 0.
	 */
	public int getMajorVersion() {
		return 0;
	}

	public int getMinorVersion() {
		return 0;
	}

	/**
	 * Lists every known setting plus any extra keys found in the URL. A URL value takes precedence
	 * over a property value, which takes precedence over the default; a null props is treated as
	 * empty.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
		if (props == null) {
			props = new Properties();
		}

		// Uses the same prefix slicing as connect, applied to the original URL so values keep
		// their case.
		String settings = "";
		if (url.toLowerCase().startsWith(RSSBUS_URL_PREFIX)
				&& url.length() > RSSBUS_URL_PREFIX.length()) {
			settings = url.substring(RSSBUS_URL_PREFIX.length() + 1);
		} else if (url.toLowerCase().startsWith(URL_PREFIX)
				&& url.length() > URL_PREFIX.length()) {
			settings = url.substring(URL_PREFIX.length() + 1);
		} else if (url.toLowerCase().startsWith(CDATA_URL_PREFIX)
				&& url.length() > CDATA_URL_PREFIX.length()) {
			settings = url.substring(CDATA_URL_PREFIX.length() + 1);
		}

		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (url != null) {
			// Unlike acceptsURL, this test is case-sensitive, so for
			// "JDBC:GOOGLESHEETS:Timeout=30" nothing is parsed and only property values and
			// defaults are reported.
			if (url.startsWith(URL_PREFIX)
					|| url.startsWith(RSSBUS_URL_PREFIX)
					|| url.startsWith(CDATA_URL_PREFIX)) {
				try {
					ht = ConnectionStringParser.parse(settings);
				} catch (Exception e) {
					throw new DriverException(e.getMessage());
				}
			}
		}

		//create another hashtable with all the spaces removed from the keys.
		Hashtable<String, String> htnospaces = new Hashtable<String, String>();
		Enumeration en = ht.keys();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			String val = ht.get(key).trim();
			htnospaces.put(key.replace(" ", "").toLowerCase(), val);
		}

		
		// Each block below adds a setting only when the URL did not supply it. Properties are read
		// by exact lowercase key, without the normalization connect applies, so a property named
		// "Timeout" is not seen here and the default 60 is reported, even though connect would use
		// that property.
		String key;
		String value;
		key = "AutoCache";
		value = props.getProperty("autocache", "false").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "CacheConnection";
		value = props.getProperty("cacheconnection", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "CacheDriver";
		value = props.getProperty("cachedriver", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "CacheLocation";
		value = props.getProperty("cachelocation", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "CacheMetadata";
		value = props.getProperty("cachemetadata", "false").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "FirewallPassword";
		value = props.getProperty("firewallpassword", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "FirewallPort";
		value = props.getProperty("firewallport", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "FirewallServer";
		value = props.getProperty("firewallserver", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "FirewallType";
		value = props.getProperty("firewalltype", "NONE");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "FirewallUser";
		value = props.getProperty("firewalluser", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Header";
		value = props.getProperty("header", "true").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "InitiateOAuth";
		value = props.getProperty("initiateoauth", "OFF");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Location";
		value = props.getProperty("location", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Logfile";
		value = props.getProperty("logfile", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "MaxLogFileSize";
		value = props.getProperty("maxlogfilesize", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthAccessToken";
		value = props.getProperty("oauthaccesstoken", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthClientId";
		value = props.getProperty("oauthclientid", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthClientSecret";
		value = props.getProperty("oauthclientsecret", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthJWTCert";
		value = props.getProperty("oauthjwtcert", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthJWTCertPassword";
		value = props.getProperty("oauthjwtcertpassword", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthJWTCertSubject";
		value = props.getProperty("oauthjwtcertsubject", "*");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthJWTCertType";
		value = props.getProperty("oauthjwtcerttype", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthJWTIssuer";
		value = props.getProperty("oauthjwtissuer", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthJWTSubject";
		value = props.getProperty("oauthjwtsubject", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthRefreshToken";
		value = props.getProperty("oauthrefreshtoken", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "OAuthSettingsLocation";
		value = props.getProperty("oauthsettingslocation", "%APPDATA%\\Northwind\\GoogleSheets Data Provider\\OAuthSettings.txt");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Offline";
		value = props.getProperty("offline", "false").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Other";
		value = props.getProperty("other", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxyAuthScheme";
		value = props.getProperty("proxyauthscheme", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxyAutoDetect";
		value = props.getProperty("proxyautodetect", "True").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxyPassword";
		value = props.getProperty("proxypassword", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxyPort";
		value = props.getProperty("proxyport", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxyServer";
		value = props.getProperty("proxyserver", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxySSLType";
		value = props.getProperty("proxyssltype", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "ProxyUser";
		value = props.getProperty("proxyuser", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "PseudoColumns";
		value = props.getProperty("pseudocolumns", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "QueryCache";
		value = props.getProperty("querycache", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Readonly";
		value = props.getProperty("readonly", "false").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "RowScanDepth";
		value = props.getProperty("rowscandepth", "15");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "RTK";
		value = props.getProperty("rtk", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Spreadsheet";
		value = props.getProperty("spreadsheet", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "SSLCert";
		value = props.getProperty("sslcert", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "SupportEnhancedSQL";
		value = props.getProperty("supportenhancedsql", "true").toString();
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Tables";
		value = props.getProperty("tables", "");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		// With URL "Timeout=30" and property timeout=90, the entry from the URL already exists, so
		// 30 is reported, matching what connect uses.
		key = "Timeout";
		value = props.getProperty("timeout", "60");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "TypeDetectionScheme";
		value = props.getProperty("typedetectionscheme", "RowScan");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}
		key = "Verbosity";
		value = props.getProperty("verbosity", "1");
		if (!htnospaces.containsKey(key.toLowerCase())) {
			htnospaces.put(key.toLowerCase(), value);
		}

		//create a list and sort it.
		List<String> list = new ArrayList<String>();
		// Keys are already lowercase, so sorting gives an alphabetical order that ignores case;
		// the order of this list fixes the order of the returned array.
		en = htnospaces.keys();
		while (en.hasMoreElements()) {
			list.add(((String)en.nextElement()).toLowerCase());
		}
		Collections.sort(list);

		List<DriverPropertyInfo> lstDPInfo = new ArrayList<DriverPropertyInfo>();
		for (int i = 0; i < list.size(); i++) {
			key = list.get(i);
			value = htnospaces.get(key);

			//user and password keys get a trailing space
			if (key.equalsIgnoreCase("user")) {
				key += " ";
			} else if (key.equalsIgnoreCase("password")) {
				key += " ";
			}

			lstDPInfo.add(createPropertyInfo(key, value));
		}

        return lstDPInfo.toArray(new DriverPropertyInfo[0]);
	}

	/**
	 * Builds an entry with no description and the given value; required and choices keep the
	 * DriverPropertyInfo defaults.
	 */
	private DriverPropertyInfo createPropertyInfo(String key, String value) {
		DriverPropertyInfo p = new DriverPropertyInfo(key, null);

		p.value = value != null ? value.toString() : null;
		return p;
	}

	/**
	 * Declares that the driver is not fully JDBC compliant.
	 */
	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * java.util.logging is not supported, so a caller asking for a parent logger always gets an
	 * exception.
	 */
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}
}
