package com.pelnovia.util;

/**
 * Adds no members, so all behaviour comes from com.zaltaria.util.StreamTable.
 */
@SuppressWarnings("serial")
public class StreamTable extends com.zaltaria.util.StreamTable {
}
