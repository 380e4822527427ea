/*
 * Declares no members, so all its behaviour comes from com.zaltaria.util.StringUtils.
 */
package com.pelnovia.util;

public class StringUtils extends com.zaltaria.util.StringUtils {

}
