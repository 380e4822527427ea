package com.pelnovia.apps.md.controller.olb.ofx;

public  abstract class OFXUtil  {

  /**
   * Escapes '&' and any char with code 255 or above. For example, char 256 becomes "&#256;".
   */
  public static final String encodeString( String s ) {
    StringBuffer buf = new StringBuffer();
    int len = s.length();
    for (int i=0; i<len; i++) {
      char c = s.charAt(i);
      if (c == '&') {
        buf.append("&amp;");
      }
      else if (c >= 255) {
        buf.append("&#");
        buf.append((int)c);
        buf.append(';');
      }
      else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Each '&' starts an entity that runs through the next ';' or to the end of the string. For
   * example, "a&amp;b" reads "&amp;" at index 1 and skips ahead to 'b'.
   */
  public static final String decodeString( String s ) {
    StringBuffer buf = new StringBuffer();
    int len = s.length();
    for (int i=0; i<len; i++) {
      char c = s.charAt(i);
      if (c == '&') {
        String entity = readEntity( s, i );
        // skip the rest of the entity; the loop increment moves past its last char
        i += entity.length() - 1;
        buf.append(decodeEntity(entity));
      }
      else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Named entities match regardless of case. A numeric entity such as "&#233;" gives the char with
   * that code. An entity that cannot be decoded is printed as an error and kept as-is.
   */
  private static String decodeEntity( String s ) {
    String ups = s.toUpperCase();
    if (ups.equals("&AMP;")) return "&";
    if (ups.equals("&LT;"))  return "<";
    if (ups.equals("&GT;"))  return ">";
    if (s.startsWith("&#")) {
      try {
        return String.valueOf((char)Integer.parseInt(s.substring(2,s.endsWith(";") ? s.length()-1 : s.length())));
      }
      catch (Exception e) {
        System.err.println("Error: invalid character encoding: "+s.substring(2));
      }
    }
    System.err.println("Error: unidentified entity: "+s);
    return s;
  }

  private static String readEntity( String s, int c ) {
    int n = c + 1;
    while (n < s.length() && s.charAt(n) != ';') n++;
    // If no ';' follows, n reaches the end, so the rest of the string is taken. For example, "x&y"
    // gives "&y".
    return s.substring(c,Math.min(s.length() - 1,n)+1);
  }

  public static void main(String args[]) {
    for (int i=0; i<args.length; i++) {
      String s = decodeString(args[i]);
      String t = encodeString(s);

      System.err.println(" \""+args[i]+"\" ---> \""+s+"\" ---> \""+t+"\"");
    }
  }
}
