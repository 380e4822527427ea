/*
 * Reads OFX markup from a character stream into a tree of ParseTag nodes, then copies that tree
 * into OFXTag objects. The public parse wraps the reader in a PushbackReader, and the recursive
 * parse reads one tag at a time with readTagToken, skipping comments. Whether a tag holds a value
 * or child tags is decided only by the OFXInfo table given to the constructor. The token readers
 * push back a single character so that a '<', '>', '=' or '"' ending one token is still there for
 * the next reader.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OFXParser {

  /**
   * Static, so it is shared by every parser instance; main turns it on to trace parsing to
   * standard error.
   */
  static boolean debug = false;
  private boolean ignoreUnKnown = true;
  // strip a trailing newline from tag values
  private boolean stripNewLine = true;

  private OFXInfo ofxInfo;

  /*
   * Parse out a list of 'name'='value' attributes from a tag after its name
   */
  private Hashtable parseTagAttributes(PushbackReader r) throws IOException {
    Hashtable attrs = null;
    String n = null;
    String v = null;
    int r2;
    while ((r2 = r.read()) >= 0) {
      char c = (char) r2;
      switch (c) {
        case ' ':
        case '\r':
        case '\t':
        case '\n':
          break;
        case '=':
          if (n == null)
            n = "";
          // readToken returns the bare value, or the entity-decoded contents when the value is
          // quoted.
          v = readToken(r);
          break;
        case '"':
          if (n != null) {
            if (attrs == null)
              attrs = new Hashtable();
            attrs.put(n, (v == null) ? "NULL" : v);
          }
          n = readRestOfString(c, r);
          break;
        case '>':
          if (n != null) {
            if (attrs == null)
              attrs = new Hashtable();
            attrs.put(n, (v == null) ? "NULL" : v);
          }
          return attrs;
        default:
          if (n != null) {
            if (attrs == null)
              attrs = new Hashtable();
            attrs.put(n, (v == null) ? "NULL" : v);
            n = null;
            v = null;
          }
          r.unread(c);
          n = readToken(r);
      }
    }
    throw new IOException("Unexpected end of input reading attributes");
  }

  /**
   * Skips leading whitespace and consumes one whitespace character that ends a token. A '=', '"',
   * '<' or '>' that ends a non-empty token is pushed back, so "abc>" returns "abc" and leaves '>'
   * unread. When one of these is the first character, it is returned alone, except that '"'
   * returns the quoted string.
   */
  private String readToken(PushbackReader r) throws IOException {
    int r2;
    StringBuffer b = new StringBuffer();
    while ((r2 = r.read()) >= 0) {
      char c = (char) r2;
      if (Character.isWhitespace(c)) {
        if (b.length() > 0)
          return b.toString();
        continue;
      }
      if (c == '=') {
        if (b.length() > 0) {
          r.unread(c);
          return b.toString();
        }
        return String.valueOf(c);
      }
      if (c == '"') {
        if (b.length() > 0) {
          r.unread(c);
          return b.toString();
        }
        return readRestOfString(c, r);
      }
      if ((c == '>') || (c == '<')) {
        if (b.length() <= 0)
          return String.valueOf(c);
        r.unread(c);
        return b.toString();
      }
      b.append(c);
    }
    throw new IOException("Unexpected end of input reading token: " + b);
  }

  /*
   * read up to the terminator
   */
  private String readRestOfString(char terminator, PushbackReader r)
          throws IOException {

    int r2;
    StringBuffer b = new StringBuffer();
    while ((r2 = r.read()) >= 0) {
      char c = (char) r2;
      if (c == terminator)
        return OFXUtil.decodeString(b.toString());
      b.append(c);
    }
    throw new IOException("Unexpected end of input reading string: " + b);
  }

  /**
   * Any text before the next '<' is discarded. A '/' before the name marks a closing tag, so
   * "</STMTRS>" gives name STMTRS with isAggregateEnd. A '/' after name characters sets isEndTag
   * and is left out of the name, so "<A/>" gives name "A".
   */
  private ParseTag readTagToken(PushbackReader r) throws IOException {

    int r2;
    // read PAST the '<'
    do {
      r2 = r.read();
      if (r2 == '<')
        break;
    } while (r2 >= 0);
    if (r2 < 0)
      throw new IOException("Unexpected end of input looking for tag");

    // and now look for the first non-whitespace token
    StringBuffer b = new StringBuffer();
    // ParseTag is an inner class and needs this enclosing parser instance.
    ParseTag t = this.new ParseTag();

    while ((r2 = r.read()) != '>') {
      if (r2 < 0)
        throw new IOException("Unexpected end of input reading tag");

      char c = (char) r2;
      if (c == '/') {
        if (b.length() <= 0)
          t.isAggregateEnd = true;
        else
          t.isEndTag = true;
        continue;
      }
      if (Character.isWhitespace(c)) {
        if (b.length() <= 0)
          continue;
        if (b.toString().startsWith("!--")) {
          t.name = "****************************";
          t.isComment = true;
          // just read to the EOC
          String s = "";
          // The comment body is collected through "-->" and kept as the value. Callers skip the
          // tag because isComment is set.
          while (!s.toString().endsWith("-->")) {
            r2 = r.read();
            if (r2 < 0)
              throw new IOException("Unexpected end of input reading comment tag");
            s = s + ((char) r2);
          }
          t.value = s;
          return t;
        }
        // parseTagAttributes has already consumed the '>', so the loop must end here rather than
        // look for another one.
        t.attributes = parseTagAttributes(r);
        break;
      }
      b.append(c);
    }
    t.name = b.toString();
    return t;
  }

  private String readTagType(PushbackReader r) throws IOException {

    StringBuffer b = new StringBuffer();
    int r2;
    while ((r2 = r.read()) >= 0) {
      if ((char) r2 == ' ')
        return b.toString();
    }
    throw new IOException("Unexpected end of input reading special tag type");
  }

  /**
   * Collects text up to the next '<' and pushes the '<' back so that readTagToken can find the
   * next tag.
   */
  private String readTagValue(PushbackReader r) throws IOException {

    int r2;
    StringBuffer b = new StringBuffer();
    while ((r2 = r.read()) != '<') {
      if (r2 < 0)
        throw new IOException("Unexpected end of input reading tag value");
      b.append((char) r2);
    }
    r.unread('<');
    String s = b.toString();
    // Only one trailing CRLF or LF is removed, so "100.00\r\n" becomes "100.00". Leading spaces
    // and other trailing whitespace are kept.
    if ((stripNewLine) && (s.endsWith("\r\n"))) {
      return OFXUtil.decodeString(s.substring(0, s.length() - 2));
    } else if ((stripNewLine) && (s.endsWith("\n"))) {
      return OFXUtil.decodeString(s.substring(0, s.length() - 1));
    } else
      return OFXUtil.decodeString(s);
  }

  /**
   * Recursive descent: the nesting depth of the input is the depth of the recursion. An end of
   * input before a matching close makes readTagToken throw an IOException.
   */
  private ParseTag parse(PushbackReader r) throws IOException {
    ParseTag n = null;

    do {
      n = readTagToken(r);
    } while (n.isComment);
    if (n.isAggregateEnd || n.isEndTag) {
      return n;
    }
    // Element tags take their value from the text that follows, so "<CODE>0" needs no closing tag.
    boolean isPrimitive = !ofxInfo.isAggregateTag(n.name);
    if (isPrimitive) {
      n.value = readTagValue(r);
      return n;
    }

    // Child tags are read until the closing tag with this name. Closing tags for other names are
    // dropped, so in "<SONRS><CODE>0</CODE></SONRS>" the "</CODE>" is ignored and "</SONRS>" ends
    // the aggregate. Tags flagged isEndTag are kept as children.
    while (true) {
      if (debug)
        System.err.println("looking for match for: " + n.name);
      ParseTag t = parse(r);
      if ((t.isAggregateEnd) && (t.name.equals(n.name)))
        return n;
      if (!t.isAggregateEnd)
        n.addSubTag(t);
    }
  }

  /**
   * Reads exactly one top-level tag, and nothing after its close is consumed.
   */
  public OFXTag parse(Reader reader, boolean passResponseUrl) throws Exception {
    PushbackReader r = new PushbackReader(reader);
    ParseTag p = parse(r);
    if (debug)
      System.err.println("parsed tag: " + p);
    return convertToOfx(p, passResponseUrl);
  }

  /*
   * Convert the parsed element to dynamically created OFXTag for later retrieval
   */
  private OFXTag convertToOfx(ParseTag p, boolean passResponseUrl) {
    OFXTag root = new OFXTag(p.name, p.value);
    for (int i = 0; i < p.getSubTagCount(); i++) {
      root.addSubTag(convertToOfx(p.getSubTag(i), passResponseUrl));
    }
    return root;
  }

  public static void main(String args[]) throws Exception {
    debug = true;
    PushbackReader r = new PushbackReader(
            new FileReader(args[0]));
    // Uses the same "102" tag table as the no-argument constructor. The file path comes from the
    // first argument.
    OFXParser p = new OFXParser(OFXInfo.getInstance("102"));
    OFXTag o = p.parse(r, false);
    System.err.println("parsed: " + o);
  }

  public OFXParser(OFXInfo ofx) {
    ofxInfo = ofx;
  }

  /**
   * A parser with the OFX 1.0.2 tag table, which also knows the aggregates of OFC files.
   */
  public OFXParser() throws Exception {
    this(OFXInfo.getInstance("102"));
  }

  /*
   * <ELEMENT>...</ELEMENT>
   * <ELEMENT>value
   */
  private class ParseTag {

    String name = null;
    String value = null;
    Hashtable attributes = null;
    boolean isComment = false;
    boolean isEndTag = false;
    boolean isAggregateEnd = false;

    private Vector subtags = null;

    void addSubTag(ParseTag tag) {
      if (subtags == null)
        subtags = new Vector();
      subtags.addElement(tag);
    }

    int getSubTagCount() {
      return (subtags == null) ? 0 : subtags.size();
    }

    /**
     * An index out of range, or a node with no children, gives null instead of an exception.
     */
    ParseTag getSubTag(int n) {
      if (subtags == null)
        return null;
      if ((n < 0) || (n >= subtags.size()))
        return null;
      return (ParseTag) subtags.elementAt(n);
    }

    /**
     * Each nesting level adds "..." to the indent. A closing tag is printed only for nodes without
     * a value. Attributes print in the Hashtable's enumeration order.
     */
    public void dump(PrintStream out, String indent) {
      out.print(indent + "<" + name);
      if (attributes != null) {
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
          Object k = keys.nextElement();
          out.print(" " + k + "=" + attributes.get(k));
        }
      }
      out.print(">");
      if (value == null) {
        out.println("");
        for (int i = 0; i < getSubTagCount(); i++) {
          getSubTag(i).dump(out, indent + "...");
        }
        out.println("</" + name + ">");
      } else
        out.println(value);
    }

    public String toString() {
      return (name == null) ? "null" : name;
    }
  }
}
