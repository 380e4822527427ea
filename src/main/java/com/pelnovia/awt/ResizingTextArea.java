package com.pelnovia.awt;

import javax.swing.JTextArea;

/**
 * A text area for multi-line messages. Its constants name the line break that such text is built
 * with and the pattern that splits text at any kind of line end.
 */
public class ResizingTextArea extends JTextArea {
  /** the line break used in the text of a text area */
  public static final String NEWLINE = "\n";

  /** matches one line end of any platform: CR LF, CR or LF */
  public static final String LINEEND_REGEX = "\r\n|\r|\n";
}
