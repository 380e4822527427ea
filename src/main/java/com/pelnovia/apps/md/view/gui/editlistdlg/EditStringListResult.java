package com.pelnovia.apps.md.view.gui.editlistdlg;

/**
 * One item of a list edited in an EditStringListDialog: its text before and after the edit and
 * what was done to it. An added item has no original text.
 */
public class EditStringListResult {

    private final String _originalText;
    private String _editedText;
    private EditCommandType _commandType;

    public EditStringListResult(String originalText, String editedText, EditCommandType commandType) {
        _originalText = originalText;
        _editedText = editedText;
        _commandType = commandType;
    }

    public String getOriginalText() {
        return _originalText;
    }

    public String getEditedText() {
        return _editedText;
    }

    public EditCommandType getCommandType() {
        return _commandType;
    }

    void setEditedText(String editedText) {
        _editedText = editedText;
        if (_commandType != EditCommandType.ADD && _commandType != EditCommandType.DELETE) {
            _commandType = (_originalText != null && _originalText.equals(editedText))
                ? EditCommandType.NONE : EditCommandType.EDIT;
        }
    }

    void setDeleted() {
        _commandType = EditCommandType.DELETE;
    }

    public String toString() {
        return _editedText;
    }
}
