package com.pelnovia.apps.md.extensionapi;

import javax.swing.JComponent;

/**
 * A field that an extension adds to the account editor, returned by
 * AccountEditor.getEditorFields().
 */
public interface EditorField {

  /** The component that edits the value. */
  public JComponent getField();

  /** The label shown beside the field: a JComponent or a String, or null for none. */
  public Object getLabel();

  /** Called when the user saves the account: store the edited value. */
  public void saveEdits();
}
