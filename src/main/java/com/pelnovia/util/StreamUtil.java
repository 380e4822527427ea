/*
 * Tokenizes a quoted/unquoted text format from a Reader, and writes strings back in the quoted
 * form. getNonWhitespace skips separators (space, tab, CR, LF, comma, semicolon) and returns the
 * first significant character. readUndelimitedString takes an already-read first character, such
 * as one from getNonWhitespace, and gathers a bare token. readString reads a quoted body once its
 * opening quote is consumed. encodeString and writeString emit that quoted form, escaping only
 * double quote and backslash.
 */
package com.pelnovia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility methods for parsing streams.
 */
public class StreamUtil {

  /**
   * Never returns a separator; end of stream raises EOFException instead of a sentinel value, so
   * callers need no end check.
   */
  public static char getNonWhitespace(Reader in)throws IOException
  {
    while(true){
      final int ch = in.read();
      if(ch<0) throw new EOFException();
      if(
        (ch!=' ') && (ch!='\n') && (ch!='\r') && (ch!=',') && (ch!=';') && (ch!='\t')
      ) return (char)ch;
    }
  }


/**
 * Read a token of characters, ending at whitespace, comma, semicolon or '='.
 * This method treats the backslash character as an escape character.
 */
  public static String readUndelimitedString(Reader in, char ch)throws IOException{
    // If the passed-in character is already a terminator, the result is empty; the terminator that
    // ends the loop is read from the stream and not returned.
    StringBuffer sb = new StringBuffer();

    // a read of -1 (end of stream) shows up as (char)-1 once cast to char
    while(
      ch != ' '  && ch != '\n' && ch != '\r' && ch != ',' &&
      ch != ';'  && ch != (char)-1 && ch != '='  && ch != '\t'
    ){
      if(ch=='\\'){

        ch = (char)in.read();

        if (ch=='n')
          sb.append('\n');
        else if (ch=='\\')
          sb.append('\\');
        else if (ch=='\"')
          sb.append('\"');
        else if (ch=='u') {
          // Accumulates up to four hex digits, e.g. u0041 gives ((0*16+0)*16+4)*16+1 = 0x41, 'A';
          // a non-hex character stops early and is consumed without being appended.
          int charInt = 0;
          for (int i=0; i<4; i++) {
            ch = (char)in.read();
            if (ch==-1) break;
            int digit = Character.digit(ch, 16);
            if (digit<0) break;
            charInt = charInt<<4 | digit;
          }
          sb.append((char)charInt);
        } else if (ch==(char)-1) {
          return sb.toString();
        } else {
          sb.append('\\');
          sb.append(ch);
        }
      } else {
        sb.append(ch);
      }
      // The terminator test only sees this freshly read character, so an escaped space or comma is
      // appended and does not end the token.
      ch = (char)in.read();
    }
    return sb.toString();
  }

/**
 * Read a String, bounded by double-quotes
 * This method treats the backslash character as an escape character.
 */
  public static String readString(Reader in)
  throws StringEncodingException, IOException
  {
    // The opening quote must already be consumed; reading runs to the first unescaped quote, and
    // end of stream before it throws StringEncodingException.
    final StringBuffer results = new StringBuffer("");
    boolean gotNewline = false;

    while(true){
      final char ch = (char)in.read();
      if(ch==(char)-1){
        throw(new StringEncodingException("Unexpected End of String"));
      }
      if(ch=='\\'){

        final char nextchar = (char)in.read();

        if (nextchar=='n')
          results.append('\n');
        else if (nextchar=='\\')
          results.append('\\');
        else if (nextchar=='\"')
          results.append('\"');
        else if (nextchar=='u') {
          int charInt = 0;
          for (int i=0; i<4; i++) {
            final char nc = (char)in.read();
            if (nc==-1) break;
            final int digit = Character.digit(nc, 16);
            if (digit<0) break;
            charInt = charInt<<4 | digit;
          }
          // Same hex accumulation as in readUndelimitedString; fewer than four digits yield the
          // partial value.
          results.append((char)charInt);
        } else {
          results.append('\\');
          results.append(nextchar);
        }
        continue;
      } else if(ch=='\"'){
        return(results.toString());
      } else {
        results.append(ch);
      }
    }
  }

  /**
   * For example a"b becomes "a\"b"; newlines are written raw, which readString accepts as ordinary
   * characters.
   */
  public static String encodeString(String str)
  {
    StringBuffer sb = new StringBuffer("\"");
    int n = str.length();
    for (int i=0; i<n; i++) {
      char ch = str.charAt(i);
      if (ch=='"' || ch=='\\') sb.append('\\');
      sb.append(ch);
    }
    sb.append("\"");
    return sb.toString();
  }

  /**
   * Produces the same text as encodeString but streams it to the Writer without building a buffer.
   */
  public static void writeString(String s, Writer out)
  throws IOException
  {
    final int n = s.length();
    out.write('\"');
    for(int i=0;i<n;i++){
      final char ch = s.charAt(i);
      if(ch=='\"' || ch=='\\') out.write('\\');
      out.write(ch);
    }
    out.write('\"');
  }

}
