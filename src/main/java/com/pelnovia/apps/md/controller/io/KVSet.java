package com.pelnovia.apps.md.controller.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/*************************************************************************\
* This class is used for storing textual key-value sets, such as
* preferences and configuration settings.
*
* The pairs are kept in insertion order. Each set carries an identifier
* String (a label). A set is written as a single line: the label, a colon,
* then key=value pairs separated by ampersands. Delimiters such as an
* equals-sign '=' and an ampersand '&' are encoded using a HEX-based
* escape sequence.
*
* A simple usage might look like this:
*
*	KVSet kvset = new KVSet("preferences");
*	kvset.add("lastuser", "someuser");
*	kvset.add("lastupdate", "2000-01-01");
*	kvset.writeSet(writer);
*	kvset.readSet(reader);
"************************************************************************/

public class KVSet
{
	/** The settings we are holding */
	List<KVPair>		set = new ArrayList<KVPair>();

	/** A label for this collection */
	private		String		label = "misc";


	/**
	 * create a new KVSet with the given label. Example: KVSet settings =  
	 * new KVSet("preferences");
	 */
	public KVSet( String label )
	{
		this.label = label;
	}

	/** create a new KVSet with a default label. */
	public KVSet()
	{
		this( "misc" );
	}


	/** get the label for this KVSet */
	public String 	getLabel() 					{ return label; }

	/** set a new label for this KVSet set; null becomes an empty label */
	public void		setLabel(String newLabel) 	{ if ( newLabel == null ) newLabel = ""; this.label = newLabel; }
	
	/**
	 * add a String-based entry to the list.
	 *
	 * @param key			label for this key-values pair
	 * @param value			value
	 */
	public void add(String key, String value) 
	{
		set.add(new KVPair(key, value));
	}

	/**
	  * append a KVSet to this KVSet -- typically this is done to create a sub KVSet branch. 
	  * the new KVSet is named and all elements are referenced as "name.label"
	  */
	public void add(String name, KVSet miniset) 
	{
		if ( miniset == null ) return;
		// Builds dotted keys: a miniset holding "x"="1" added under "win" becomes "win.x"="1",
		// which getSubset("win") turns back into "x"="1".
		name += ".";
		final int sz = miniset.size();
		for ( int i=0; i<sz; i++ ) 
		{
			KVPair pair = miniset.set.get(i);
			add(name+pair.key, pair.value);
		}
	}

	/** shortcut that adds a number to this KVSet */
	public void add(String key, long value) { add( key, String.valueOf(value) ); }

	/** shortcut that adds a number to this KVSet */
	public void add(String key, double value) { add( key, String.valueOf(value) ); }

	/** shortcut that adds a number to this KVSet */
	public void add(String key, int value) { add( key, String.valueOf(value) ); }

	/** shortcut that adds a boolean to this KVSet */
	public void add(String key, boolean value) { add( key, value? "1" : "0" ); }

	/**
	  * remove a key-value pair from this KVSet by providing a key. If none exists,
	  * this method returns silently. Otherwise, all occurrences of the key are
	  * removed from the set.
	  */
	public void remove(String key) 
	{
		// Removing from the end keeps the indices not yet visited valid.
		for (int i=set.size()-1; i>=0; i--) 
		{
			if (set.get(i).key.equals(key)) set.remove(i);
		}
	}

	/** remove all keys from this KVSet */
	public synchronized void clear() 
	{
		set.clear();
	}

	/** 
	 * how many key-value pairs do we have? note that a key may occur more
	 * than once, so this is not the number of distinct keys
	 */
	public int size() 
	{
		return set.size();
	}

	/**
	 * write the set of key-values to a writer. Note that user can assign any name 
	 * to this KVSet, but this name may not contain special characters such as the 
	 * colon or equals sign. Certain special characters will be escaped but this is
	 * still not an acceptible format for key names or values.
	 */
	public synchronized void writeSet(Writer out) throws IOException 
	{
		// write the label
		writeEscapedTxt(out, label);
		out.write(':');

		final int numHeaders = set.size();
		for (int i=0; i<numHeaders; i++) 
		{
			KVPair pair = set.get(i);
			if (i!=0)
				out.write('&');
			writeEscapedTxt(out, pair.key);
			// A null value is written as the bare key; readSet reads that back as an empty string,
			// not null.
			if (pair.value != null) 
			{
				out.write('=');
				writeEscapedTxt(out, pair.value);
			}
		}
		out.write('\n');
	}

	/** 
	 * read a set from an input stream. Before overwriting the existing value,
	 * this method clears the set and the label, so if the pairs are not read
	 * correctly it is in the '0' state.
	 * 
	 * @return true if a line is read. False if  no lines could be read.
	 */
	public boolean readSet(Reader in) throws IOException 
	{
		// remove existing items
		set.clear();
		setLabel("");

		// fast forward past whitespace, then look for colon
		int inChar;
		do
		{
			inChar = in.read();
			// End of stream before any non-whitespace character returns false, leaving the set and
			// label empty.
			if (inChar < 0) return false;
		}
		while ( Character.isWhitespace((char)inChar) );
		
		StringBuilder sb = new StringBuilder();
		while (true) 
		{
			if (inChar < 0) 
			{
				if (sb.length() > 0) 
				{
					setLabel(sb.toString());
					return true;
				}
				return false;
			}
			// A line with no colon is taken whole as the label and the set stays empty; true is
			// still returned.
			if (inChar == '\n') 
			{
				setLabel(sb.toString());
				return true;
			}
			else if (inChar == ':') 
			{
				break;
			}
			sb.append( (char)inChar );
			inChar = in.read();
		}
		setLabel( sb.toString() );

		// got the label. Now parse the remainder as key values pairs.
		String key = null;
		sb.setLength(0);
		while (true) 
		{
			inChar = in.read();
			if (inChar == '\n') break;
			if (inChar < 0) break;

			// Only the first unescaped '=' of a pair ends the key, so "a=b=c" reads as key "a"
			// with value "b=c".
			if ( key == null && inChar == '=' )
			{
				key = unescapeAndReset(sb);
			}
			else if ( inChar == '&' )
			{
				if ( key == null ) 
				{
					add(unescapeAndReset(sb), "");
				}
				else 
				{
					add(key, unescapeAndReset(sb));
					key = null;
				}
			}
			else
			{
				sb.append( (char)inChar );
			}
		}
		// Flushes the last pair. A line that ends right after the colon yields no pair.
		if ( key == null ) 
		{
			if ( sb.length() > 0 ) add(unescapeAndReset(sb), "");
		}
		else 
		{
			add(key, unescapeAndReset(sb));
			key = null;
		}
		return true;
	}

	private static final String unescapeAndReset(StringBuilder sb) 
	{
		int strLen = sb.length();
		for ( int strLoc=0; strLoc<strLen; strLoc++ ) 
		{
			char ch = sb.charAt(strLoc);
			// A '%' needs two characters after it; one in the last two positions stays literal.
			// The decoded character is not rescanned, so "%2541" becomes "%41", not a further
			// decoded character.
			if ( ch == '%' && strLoc+2 < strLen ) 
			{
				ch = decodeHexChar( sb.charAt(strLoc+1), sb.charAt(strLoc+2) );
				sb.setCharAt(strLoc, ch);
				sb.delete(strLoc+1, strLoc+3);
				strLen -= 2;
			}
		}
		String val = sb.toString();
		sb.setLength(0);
		return val;
	}

	/** hex digits used for '%XY' encoded fields */
	private static final char[] HEX = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	private static final char decodeHexChar(char ch1, char ch2) 
	{
		ch1 = (char)( (ch1>='0' && ch1<='9')? (ch1 - '0') : 
			((ch1>='a' && ch1<='z')? (ch1 - 'a' + 10) : (ch1 - 'A' + 10)) );
		ch2 = (char)( (ch2>='0' && ch2<='9')? (ch2 - '0') : 
			((ch2>='a' && ch2<='z')? (ch2 - 'a' + 10) : (ch2 - 'A' + 10)) );
		return (char)( (ch1 << 4) | (int)ch2 );
	}

	/**
	 * writes a text field to the writer, escaping delimiter characters.
	 * for newlines, carriage returns and = & ; ? % we use escaped HEX values
	 */
	private static final void writeEscapedTxt(Writer out, String str) throws IOException 
	{
		final int strlen = str.length();
		for (int i=0; i<strlen; i++) 
		{
			char ch = str.charAt(i);
			switch (ch) {
				// Newline and carriage return fall through to the escape branch, which keeps every
				// set on a single line.
				case '\n': case '\r':
			
				case '=': case '&': case ';': case '?':
				case '%':
					out.write('%');
					// Only the low byte is written, as two hex digits; every escaped character is
					// below 0x80. Example: '&' is 0x26 and becomes "%26".
					out.write( HEX[(ch & 0xF0) >>> 4] );
					out.write( HEX[ch & 0x0F] );
					break;
				default:
					out.write(ch);
					break;
			}
		}
	}

	/**
	 * Return a key-value subset.
	 *
	 * @param prefix the label for this subset
	 * @return a subset of the current KVSet
	 */
	public synchronized KVSet getSubset(String prefix) 
	{
		KVSet subset = new KVSet(prefix);
		final String subFix = prefix + ".";
		// Pairs are copied in order, so for a key repeated under the prefix the subset's
		// getters return the latest value.
		for (int i=0; i<set.size(); i++) 
		{
			KVPair pair = set.get(i);
			// The dot is part of the match, so prefix "a" picks up "a.x" but not "ab.x".
			if (pair.key.startsWith(subFix))
				subset.add(pair.key.substring( subFix.length() ), pair.value);
		}
		return subset;
	}

	/**
	 * Return the int value for the last key-value with a matching key.
	 *
	 * @param key the key for which we are looking
	 * @param defaultValue will be returned if the key does not exist or if it is not an integer
	 * @return an integer or the default value
	 */
	public int getInt(String key, int defaultValue) 
	{
		// Scanning from the end means the most recently added pair wins when a key repeats; the
		// other getters follow the same rule.
		for (int i=set.size()-1; i>=0; i--) 
		{
			KVPair pair = set.get(i);
			if (pair.key.equals(key)) 
			{
				try 
				{
					return Integer.parseInt( pair.value );
				}
				catch (Exception e) 
				{
					System.err.println("encountered bad integer: " + pair.value);
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Return the long value for the last key-value with a matching key.
	 *
	 * @param key the key for which we are looking
	 * @param defaultValue will be returned if the key does not exist or if it is not an integer
	 * @return an integer or the default value
	 */
	public long getLong(String key, long defaultValue) 
	{
		for (int i=set.size()-1; i>=0; i--) 
		{
			KVPair pair = set.get(i);
			if (pair.key.equals(key)) 
			{
				try 
				{
					return Long.parseLong( pair.value );
				}
				catch (Exception e) 
				{
					System.err.println("encountered bad integer: " + pair.value);
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Return the double value for the last key-value with a matching key.
	 *
	 * @param key the key for which we are looking
	 * @param defaultValue will be returned if the key does not exist or if it is not a number
	 * @return an double value or a default value
	 */
	public double getDouble(String key, double defaultValue) 
	{
		for (int i=set.size()-1; i>=0; i--) 
		{
			KVPair pair = set.get(i);
			if (pair.key.equals(key)) 
			{
				try 
				{
					return (Double.valueOf(pair.value)).doubleValue();
				}
				catch (Exception e) 
				{
					System.err.println("encountered bad integer: " + pair.value);
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	/** return true if the key exists in this set, regardless of key value. */
	public boolean hasKey(String key) 
	{
		for (int i=set.size()-1; i>=0; i--) 
			if (set.get(i).key.equals(key)) return true;
		return false;
	}

	/** 
	 * Gets a boolean value for the last matching key-value pair. A missing key,
	 * bad key or a null value results in the default value being
	 * returned. "1", "Y" and "T" (ignoring case) all map to 'true',
	 * while "0", "N" and "F" map to false, ignoring case.
	 */
	public boolean getBoolean(String key, boolean defaultValue) 
	{
		for (int i=set.size()-1; i>=0; i--) 
		{
			KVPair pair = set.get(i);
			if (pair.key.equals(key)) 
			{
				String val = pair.value;
				// A null value arises only from add(key, null); readSet never stores null.
				if (val == null) return defaultValue;
				if (val.equals("1")) return true;
				if (val.equalsIgnoreCase("y")) return true;
				if (val.equalsIgnoreCase("t")) return true;
				if (val.equals("0")) return false;
				if (val.equalsIgnoreCase("n")) return false;
				if (val.equalsIgnoreCase("f")) return false;
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public String getString(String key, String defaultValue) 
	{
		for (int i=set.size()-1; i>=0; i--) 
		{
			KVPair pair = set.get(i);
			if (pair.key.equals(key)) 
			{
				// A stored null is returned as is; the default applies only when the key is
				// absent.
				return pair.value;
			}
		}
		return defaultValue;
	}

	/** 
	 * returns the key at the given position, starting from 0, or null if the
	 * set doesn't contain that many elements
	 */
	public String getKeyAtIndex(int index) 
	{
		// A negative index is not checked and throws from the list.
		if (index < set.size() ) return set.get(index).key;
		return null;
	}

	/** copy this KVSet into a destination set */
	public void copyInto(KVSet destination) 
	{
		// Copies from the start, so the destination receives the pairs in the same order.
		for (int i=0; i<set.size(); i++) 
		{
			KVPair pair = set.get(i);
			if (pair == null) continue;
			destination.add(pair.key, pair.value);
		}
	}

	@Override
	public String toString() 
	{
		StringWriter sw = new StringWriter();
		try 
		{
			writeSet(sw);
		}
		catch (Exception e) 
		{
			System.err.println("really bad: unable to format a KVPair: " + e);
		}
		String str = sw.toString();
		// Drops the newline that writeSet ends every set with.
		return str.substring( 0, str.length()-1 );
	}

}
