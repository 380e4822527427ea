package com.pelnovia.apps.md.view.gui.editlistdlg;

/**
 * What happened to one item of a list edited in an EditStringListDialog.
 */
public enum EditCommandType {
    /** The item is unchanged. */
    NONE,
    /** The item was added. */
    ADD,
    /** The item was renamed. */
    EDIT,
    /** The item was deleted. */
    DELETE
}
