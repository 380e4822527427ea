package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.util.CustomDateFormat;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Methods for building and parsing Pelnovia URLs.
 */
public class URLUtil
{
	public static final String MD_HOME = "gohome";
	public static final String MD_SHOWGRAPHS = "showgraphs";
	public static final String MD_SHOWREPORTS = "showreports";
	public static final String MD_SHOWGRAPH = "showgraph";
	public static final String MD_SHOWREPORT = "showreport";
	public static final String MD_SHOWCOA  = "showcoa";
	public static final String MD_SHOWBUDGETS = "showbudgets";
	public static final String MD_NETSYNC  = "netsync";
	public static final String MD_SHOWSEARCH  = "showsearch";
	public static final String MD_EXIT  = "exit";
	public static final String MD_SHOWABOUT   = "showabout";
	public static final String MD_SHOWPREFS    = "showprefs";
	public static final String MD_SETSTATUS  = "setstatus";
	public static final String MD_SETPROGRESS = "setprogress";
	public static final String MD_IMPORTFILE  = "importfile";
	public static final String MD_IMPORTPROMPT  = "importprompt";
	public static final String MD_SHOWREMINDERS = "editreminders";
	public static final String MD_SHOWUPCOMINGREMINDERS = "showupcomingreminders";
	public static final String MD_EXTSN_PREFIX = "fmodule";
	public static final String MD_REMINDERSHOME = "remindershome";
	public static final String MD_SHOWACCOUNT = "showaccount";
	public static final String MD_SHOWBUDGET = "showbudget";
	public static final String MD_SHOWTXN = "showtxn";

	/**
	 * This single formatter is shared by every caller of getDate.
	 */
	private static final CustomDateFormat dateFmt = new CustomDateFormat("yyyy.MM.dd");

	public static final String getPelnoviaURL(String command) {
		return getPelnoviaURL(command, null);
	}

	public static final String getPelnoviaURL(String command, Hashtable params) {
		// The result has the form "pelnovia:command?k1=v1&k2=v2". Keys and values are
		// URL-encoded with the platform default encoding. Parameter order follows Hashtable
		// enumeration, not insertion order.
		StringBuffer sb = new StringBuffer(getPelnoviaURLPrefix());
		sb.append(':');
		sb.append(command);
		if(params!=null && params.size()>0) {
			sb.append('?');
			boolean firstItem = true;
			for(Enumeration eKeys=params.keys(); eKeys.hasMoreElements();) {
				Object key = eKeys.nextElement();
				Object val = params.get(key);
				if(!firstItem) {
					sb.append('&');
				}
				firstItem = false;
				sb.append(URLEncoder.encode(String.valueOf(key)));
				sb.append('=');
				sb.append(URLEncoder.encode(String.valueOf(val)));
			}
		}
		return sb.toString();
	}

	/**
	 * URL-encodes a value for use in a Pelnovia URL, as getPelnoviaURL does for its parameters.
	 */
	public static final String encode(String value) {
		return URLEncoder.encode(String.valueOf(value));
	}

	/**
	 * The URL that shows an account, e.g. "pelnovia:showaccount?id=12". A null account gives the
	 * command without an id.
	 */
	public static final String getAccountURL(Account account) {
		if(account==null) {
			return getPelnoviaURL(MD_SHOWACCOUNT);
		}
		Hashtable params = new Hashtable();
		params.put("id", String.valueOf(account.getAccountNum()));
		return getPelnoviaURL(MD_SHOWACCOUNT, params);
	}

	/**
	 * The URL that shows the budget with the given key, e.g. "pelnovia:showbudget?key=abc".
	 */
	public static final String getBudgetURL(String budgetKey) {
		Hashtable params = new Hashtable();
		params.put("key", String.valueOf(budgetKey));
		return getPelnoviaURL(MD_SHOWBUDGET, params);
	}

	/**
	 * Returns the index in url at which the given command starts, or 0 if it does not occur, so
	 * that url.substring(index) is the command and what follows it.
	 */
	public static final int getURLStartIndex(String url, String command) {
		int idx = url.indexOf(command);
		return idx<0 ? 0 : idx;
	}

	public static final String getPelnoviaURLPrefix() {
		return "pelnovia";
	}

	public static final String parseNextItem(String uri)
	{
		// Returns the text before the first ':' or '?', whichever comes first. "fmodule:abc?x=1"
		// gives "fmodule", "showgraph?x=1" gives "showgraph", and text with neither is returned
		// whole.
		int colIdx = uri.indexOf(':');
		int qIdx = uri.indexOf('?');
		if(colIdx<0 && qIdx<0) {
			return uri;
		}
		if(colIdx<0) {
			return uri.substring(0, qIdx);
		}
		else if(qIdx<0) {
			return uri.substring(0, colIdx);
		}
		return uri.substring(0, Math.min(colIdx, qIdx));
	}

	public static final int getInt(Hashtable settings, String param, int defaultVal)
	{
		// A missing or non-integer value gives defaultVal.
		if(!settings.containsKey(param)) {
			return defaultVal;
		}
		try {
			return Integer.parseInt(String.valueOf(settings.get(param)));
		}
		catch(Exception e) {
			return defaultVal;
		}
	}

	public static final boolean getBoolean(Hashtable settings, String param, boolean defaultVal)
	{
		if(!settings.containsKey(param)) {
			return defaultVal;
		}
		// The test is case-insensitive: anything starting with T or Y is true, and everything
		// else, including "1", is false.
		String val = String.valueOf(settings.get(param)).toUpperCase();
		return val.startsWith("T") || val.startsWith("Y"); // TRUE, YES allowed
	}

	public static final Date getDate(Hashtable settings, String param, Date defaultVal)
	{
		// Date objects are returned as they are. Other values are parsed as yyyy.MM.dd, and any
		// parse failure gives defaultVal.
		Object dt = settings.get(param);
		if(dt==null) {
			return defaultVal;
		}
		if(dt instanceof Date) {
			return (Date) dt;
		}
		try {
			return dateFmt.parse(String.valueOf(dt));
		}
		catch(Throwable t) {
			return defaultVal;
		}
	}

}
