package com.pelnovia.util;

/**
 * Adds no members, so all behaviour comes from com.zaltaria.util.StreamVector.
 */
@SuppressWarnings("serial")
public class StreamVector extends com.zaltaria.util.StreamVector {

}
