/*
 * Builds a tree of XMLTag objects from a character stream in one pass, with parseXML and
 * processTag sharing a tag stack. A start tag is pushed with the text up to the next '<' as its
 * value. A matching end tag pops everything above it and attaches those tags as its children. The
 * input must reduce to exactly one tag, the root; values are entity-decoded by decodeString and
 * decodeEntity.
 */
package com.pelnovia.apps.md.controller.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Stack;

public class MiniXMLParser {
  private Stack tagStack;
  private StringBuffer currentValue = new StringBuffer();
  private PushbackReader in;

  /**
   * Resets the stack and reader on each call. Characters outside tags, such as text after an end
   * tag, reach the default branch and are ignored.
   */
  public XMLTag parseXML(Reader reader) throws IOException {
    this.tagStack = new Stack();
    this.in = new PushbackReader(reader, 2);

    while(true) {
      int ch = this.in.read();
      if (ch < 0 || !Character.isWhitespace((char)ch)) {
        switch (ch) {
          case -1:
            // Zero tags, or several unclosed top-level tags, both count as malformed input.
            if (this.tagStack.size() != 1) {
              throw new IOException("Unexpected end of input");
            }

            return (XMLTag)this.tagStack.pop();
          case '<':
            this.processTag();
          default:
        }
      }
    }
  }

  private final void processTag() throws IOException {
    this.currentValue.setLength(0);

    while(true) {
      int ch = this.in.read();
      if (ch < 0) {
        throw new IOException("Unexpected end of input");
      }

      if (ch == '>') {
        String tagText = this.currentValue.toString().trim();
        String tagName;
        XMLTag tag;
        if (tagText.endsWith("/")) {
          tagName = tagText.substring(0, tagText.length() - 1);
          if (tagName.length() > 0) {
            tag = new XMLTag(tagName, "");
            // A self-closing tag is already complete, so a later end tag with the same name cannot
            // adopt it.
            tag.isPossibleStartTag = false;
            this.tagStack.push(tag);
          }

          return;
        }

        if (tagText.startsWith("/")) {
          tagName = tagText.substring(1);
          tag = new XMLTag(tagName);
          tag.isPossibleStartTag = false;

          // Pop until the matching start tag; everything popped becomes its children.
          while(this.tagStack.size() > 0) {
            XMLTag openTag = (XMLTag)this.tagStack.pop();
            if (openTag.isPossibleStartTag && tagName.equals(openTag.getName())) {
              // The tags popped into the temporary end tag become this start tag's children, and
              // it stays on the stack as one finished node.
              openTag.setSubTags(tag.getSubTags());
              openTag.isPossibleStartTag = false;
              this.tagStack.push(openTag);
              return;
            }

            tag.insertSubTag(openTag);
          }

          throw new IOException(new StringBuffer("Got end tag ").append(tagName).append(" with no corresponding start tag").toString());
        }

        // Tags starting with '?' or '!' end at the first '>' and leave nothing on the stack.
        if (tagText.startsWith("?") || tagText.startsWith("!")) {
          return;
        }

        this.currentValue.setLength(0);

        while(true) {
          int valueChar = this.in.read();
          if (valueChar < 0) {
            throw new IOException("Unexpected end of input");
          }

          if (valueChar == '<') {
            // The '<' is pushed back so parseXML sees it and starts the next tag; the value keeps
            // its whitespace.
            this.in.unread(valueChar);
            tag = new XMLTag(tagText, decodeString(this.currentValue));
            tag.isPossibleStartTag = true;
            this.tagStack.push(tag);
            return;
          }

          this.currentValue.append((char)valueChar);
        }
      }

      this.currentValue.append((char)ch);
    }
  }

  /**
   * On '&', reads up to the next ';', and the loop's own increment then skips that ';'. Without a
   * ';' the rest is copied as is, so "a&b" stays "a&b" while "a&lt;b" gives "a<b".
   */
  private static final String decodeString(StringBuffer encoded) {
    int length = encoded.length();
    StringBuffer result = new StringBuffer(length);
    boolean hadEntity = false;

    for(int index = 0; index < length; ++index) {
      char ch = encoded.charAt(index);
      if (ch == '&') {
        hadEntity = true;
        boolean entityStarted = false;
        ++index;
        StringBuffer entity = new StringBuffer();
        boolean terminated = false;

        while(index < length) {
          if (encoded.charAt(index) == ';') {
            terminated = true;
            break;
          }

          entity.append(encoded.charAt(index++));
        }

        if (terminated) {
          result.append(decodeEntity(entity.toString()));
        } else {
          result.append('&');
          result.append(entity.toString());
        }
      } else {
        result.append(ch);
      }
    }

    if (hadEntity) {
      return result.toString().intern();
    } else {
      return encoded.toString().intern();
    }
  }

  /**
   * "#x41" parses hex 41 as 65 and "#65" gives 65 too, both "A". A bad number, an out-of-range
   * code point or an unknown name comes back unchanged as "&...;", while "&;" decodes to nothing.
   */
  private static final String decodeEntity(String entity) {
    if (entity.length() <= 0) {
      return "";
    } else if (entity.startsWith("#x")) {
      try {
        int code = Integer.parseInt(entity.substring(2), 16);
        return new String(Character.toChars(code));
      } catch (Exception e) {
        return new StringBuffer("&").append(entity).append(";").toString();
      }
    } else if (entity.startsWith("#")) {
      try {
        int code = Integer.parseInt(entity.substring(1));
        return new String(Character.toChars(code));
      } catch (Exception e) {
        return new StringBuffer("&").append(entity).append(";").toString();
      }
    } else if (entity.equals("lt")) {
      return "<";
    } else if (entity.equals("gt")) {
      return ">";
    } else if (entity.equals("amp")) {
      return "&";
    } else if (entity.equals("apos")) {
      return "'";
    } else {
      return entity.equals("quot") ? "\"" : new StringBuffer("&").append(entity).append(";").toString();
    }
  }
}
