package com.pelnovia.apps.md.controller.olb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of Headers - to manage headers, the ArrayList based Headers object holds 
 * a collection of Header objects in insertion order.
 */
public class Headers extends ArrayList<Header> {
	public String get(String headerName) {
		return get(headerName, null);
	}
	
	/**
	 * Name matching ignores case and only the first match counts; defaultValue is returned only
	 * when no header has the name.
	 */
	public String get(String headerName, String defaultValue) {
		Header hdr = getHeaderWithName(headerName);
		return hdr==null ? defaultValue : hdr.value;
	}
	
	/** Returns the first header with this name or null if not found */
	public Header getHeaderWithName(String headerName) {
		for(Header hdr : this) {
			if(hdr.name.equalsIgnoreCase(headerName))
				return hdr;
		}
		return null;
	}

	/**
	 * A null value removes every header with this name; otherwise they are all replaced by one
	 * header.
	 */
	public void set(String name, String value) {
		if(value==null)
			set(name, (List<String>)null);
		else
			set(name, List.of(value));
	}
	
	/**
	 * Existing headers of this name are always removed first, so a null or empty list simply
	 * clears the name.
	 */
	public void set(String name, List<String> values) {
		removeHeaderWithName(name);
		if(values!=null) {
			for(String value : values)
				add(new Header(name, value));
		}
	}
	
	/**
	 * All names are removed before any are added, so keys differing only in case (for example
	 * "Accept" and "accept") cannot remove each other's new headers.
	 */
	public void set(Map<String, List<String>> updatedHeaders, boolean collapse) {
		for(String headerName : updatedHeaders.keySet())
			removeHeaderWithName(headerName);
		for(String headerName : updatedHeaders.keySet()) {
			// Collapse joins the values with "; ", so ["a", "b"] becomes "a; b"; an empty list
			// adds no header at all.
			if(collapse) {
				StringBuilder sb = new StringBuilder();
				for(String value : updatedHeaders.get(headerName)) {
					if(sb.length()>0)
						sb.append("; ");
					sb.append(value);
				}
				if(sb.length()>0)
					add(new Header(headerName, sb.toString()));
			} else {
				for(String value : updatedHeaders.get(headerName)) {
					add(new Header(headerName, value));
				}
			}
		}
	}
	
	/**
	 * A null name is ignored. "Cookie" appends to the first existing Cookie header ("a=1" plus
	 * "b=2" gives "a=1; b=2"). "Set-Cookie" always adds another header. Any other name replaces
	 * all existing headers, and a null value just removes them.
	 */
	public void put(String name, String value) {
		if(name==null)
			return;
		boolean appendInsteadOfReplace = name.equalsIgnoreCase("cookie");
		boolean additive = name.equalsIgnoreCase("set-cookie");
		if(!additive) {
			Header hdr;
			while((hdr = getHeaderWithName(name)) != null) {
				if(appendInsteadOfReplace) {
					if(value!=null)
						hdr.value += "; "+value;
					return;
				} else
					remove(hdr);
			}
		}
		if(value!=null)
			add(new Header(name, value));
	}
	
	/** Returns a map with this object's header values.  The names are NOT transformed to lower case */
	public Map<String, List<String>> copyToMap() {
		HashMap<String, List<String>> map = new HashMap<>();
		for (Header header : this) {
			List<String> currentValues = map.get(header.name);
			if(currentValues==null)
				map.put(header.name, new ArrayList<>(List.of(header.value)));
			else
				currentValues.add(header.value);
		}
		return map;
	}

	/** Returns a string of headers each separated by \r\n with no leading spaces - this will be 
	 * a complete string */
	public String getHeadersString() {
		StringBuilder sb = new StringBuilder();
		for(Header hdr : this)
			sb.append(hdr.name).append(": ").append(hdr.value).append("\r\n");
		return sb.toString();
	}

	/** Returns a string of headers each separated by \r\n and prefixed by the specified string.  
	 * This will be a complete string */
	public String getHeadersString(String prefix) {
		StringBuilder sb = new StringBuilder();
		for(Header hdr : this)
			sb.append(prefix==null ? "" : prefix).append(hdr.name).append(": ").append(hdr.value).append("\r\n");
		return sb.toString();
	}
	
	public String getCompactString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for (Header hdr : this)
			sb.append(hdr.name).append(":").append(hdr.value).append(", ");
		sb.append(")");
		return sb.toString();
	}

	/** Removes all of the headers with this name */
	public void removeHeaderWithName(String headerName) {
		removeIf(h -> h.name.equalsIgnoreCase(headerName));
	}
	
	public List<String> getAllValues(String headerName) {
		List<String> values = new ArrayList<>();
		for (Header hdr : this)
			if(hdr.name.equalsIgnoreCase(headerName))
				values.add(hdr.value);
		return values;
	}
	
	/** make a copy of a set of headers with the exclude header names listed removed; the 
	 * Header objects themselves are shared with this list */
	public Headers getHeadersExcept(List<String> excludeHeaders) {
		var excludeMap = new HashMap<String, String>();
		for (String excludeName : excludeHeaders)
			excludeMap.put(excludeName.toLowerCase(), "");
		Headers filteredHeaders = new Headers();
		for(Header hdr : this) {
			if(excludeMap.containsKey(hdr.name.toLowerCase()))
				continue;
			filteredHeaders.add(hdr);
		}
		return filteredHeaders;
	}
	
	/** Copies all of the current headers and then merges the headers from the specified map over 
	 * to the copy that is returned */
	public Headers copyAndMergeFrom(Map<String, List<String>> headerMap) {
		Headers mergedHeaders = new Headers();
		for (Header hdr : this)
			mergedHeaders.add(new Header(hdr));
		for(String headerName : headerMap.keySet()) {
			for(String value : headerMap.get(headerName))
				mergedHeaders.add(new Header(headerName, value));
		}
		return mergedHeaders;
	}
}
