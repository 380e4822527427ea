package com.pelnovia.apps.md.view.gui.editlistdlg;

import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A modal dialog in which the user edits a list of names: renames the selected item in the field
 * below the list, adds new items and deletes items that are not in use. getResult() is 0 when the
 * user accepted; getEditedList() then tells, for every item, its text before and after and
 * whether it was added, renamed, deleted or left alone. Closing the dialog (OK, Cancel or the
 * window's close) takes it away as any secondary window, which tells the GUI it is gone.
 */
public class EditStringListDialog extends SecondaryDialog implements OKButtonListener {

    private final PelnoviaGUI _mdGui;
    private final DefaultListModel _listModel = new DefaultListModel();
    private final JList _list = new JList(_listModel);
    private final JLabel _promptLabel = new JLabel(" ");
    private final JLabel _editLabel = new JLabel(" ");
    private final JTextField _editField = new JTextField(20);
    private final JButton _addButton = new JButton("+");
    private final JButton _deleteButton = new JButton("-");

    /** Every item, including the deleted ones (which are not in the list model). */
    private final List<EditStringListResult> _items = new ArrayList<EditStringListResult>();
    /** For each original item, the names of what uses it (an item in use cannot be deleted). */
    private final List<List<String>> _inUse = new ArrayList<List<String>>();
    private String _newItemName = "";
    private String _inUseTooltip = "";
    private boolean _updatingField = false;
    private int _result = OKButtonPanel.ANSWER_CANCEL;

    public EditStringListDialog(Frame parent, PelnoviaGUI mdGui) {
        super(mdGui, parent, mdGui.getStr("editlist_title"), true);
        _mdGui = mdGui;

        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setCellRenderer(new ItemRenderer());
        _list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                selectionChanged();
            }
        });
        _editField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { fieldEdited(); }
            public void removeUpdate(DocumentEvent e) { fieldEdited(); }
            public void changedUpdate(DocumentEvent e) { fieldEdited(); }
        });
        _addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { addItem(); }
        });
        _deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { deleteItem(); }
        });

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        p.add(_promptLabel, GridC.getc(0, 0).colspan(3).fillx().insets(0, 0, 6, 0));
        JScrollPane scroller = new JScrollPane(_list);
        scroller.setPreferredSize(new Dimension(300, 240));
        p.add(scroller, GridC.getc(0, 1).colspan(3).fillboth().wxy(1, 1));
        p.add(_addButton, GridC.getc(0, 2).west().insets(4, 0, 0, 0));
        p.add(_deleteButton, GridC.getc(1, 2).west().insets(4, 4, 0, 0));
        p.add(_editLabel, GridC.getc(0, 3).colspan(3).fillx().insets(10, 0, 2, 0));
        p.add(_editField, GridC.getc(0, 4).colspan(3).fillx());
        p.add(new OKButtonPanel(mdGui, this, OKButtonPanel.QUESTION_OK_CANCEL), GridC.getc(0, 5).colspan(3).fillx().insets(10, 0, 0, 0));
        getContentPane().add(p);
        selectionChanged();
    }

    /**
     * Fills the dialog.
     * @param current       the items as they are now
     * @param inUse         for each item, the names of what uses it (empty: not in use)
     * @param prompt        the text above the list
     * @param newItemName   the name given to a new item, also the name of an item in the edit prompt
     * @param inUseTooltip  tool tip text of an item in use (followed by what uses it)
     */
    public void init(List<String> current, List<List<String>> inUse, String prompt, String newItemName, String inUseTooltip) {
        _items.clear();
        _inUse.clear();
        _listModel.clear();
        _newItemName = newItemName == null ? "" : newItemName;
        _inUseTooltip = inUseTooltip == null ? "" : inUseTooltip;
        _promptLabel.setText(prompt == null ? " " : prompt);
        _editLabel.setText(String.format(_mdGui.getStr("editlist_prompt_fmt"), _newItemName));
        if (current != null) {
            for (int i = 0; i < current.size(); i++) {
                String text = current.get(i);
                EditStringListResult item = new EditStringListResult(text, text, EditCommandType.NONE);
                _items.add(item);
                _inUse.add(inUse != null && i < inUse.size() && inUse.get(i) != null ? inUse.get(i) : new ArrayList<String>());
                _listModel.addElement(item);
            }
        }
        if (_listModel.getSize() > 0) _list.setSelectedIndex(0);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** 0 (OK) when the user accepted the edits, else the cancel answer. */
    public int getResult() {
        return _result;
    }

    /** Every item with its edit, in list order; deleted items come last. */
    public List<EditStringListResult> getEditedList() {
        List<EditStringListResult> result = new ArrayList<EditStringListResult>();
        for (int i = 0; i < _listModel.getSize(); i++) {
            result.add((EditStringListResult) _listModel.getElementAt(i));
        }
        for (EditStringListResult item : _items) {
            if (item.getCommandType() == EditCommandType.DELETE) result.add(item);
        }
        return result;
    }

    public void buttonPressed(int answerCode) {
        if (answerCode == OKButtonPanel.ANSWER_OK && !isListValid()) {
            JOptionPane.showMessageDialog(this, _mdGui.getStr("editlist_error"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        _result = answerCode;
        goAway();
    }

    /** Releases the window (if it is still shown, it is taken away first). */
    public void cleanUp() {
        if (isVisible()) goAway();
        dispose();
    }

    /** Names must be unique and not blank. */
    private boolean isListValid() {
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < _listModel.getSize(); i++) {
            String text = ((EditStringListResult) _listModel.getElementAt(i)).getEditedText();
            if (text == null || text.trim().length() == 0) return false;
            if (!names.add(text.trim())) return false;
        }
        return true;
    }

    private List<String> getUsers(EditStringListResult item) {
        int idx = _items.indexOf(item);
        if (idx < 0 || idx >= _inUse.size()) return new ArrayList<String>();
        return _inUse.get(idx);
    }

    private void selectionChanged() {
        EditStringListResult item = (EditStringListResult) _list.getSelectedValue();
        _updatingField = true;
        _editField.setText(item == null ? "" : item.getEditedText());
        _updatingField = false;
        _editField.setEnabled(item != null);
        _deleteButton.setEnabled(item != null);
    }

    private void fieldEdited() {
        if (_updatingField) return;
        EditStringListResult item = (EditStringListResult) _list.getSelectedValue();
        if (item == null) return;
        item.setEditedText(_editField.getText().trim());
        _list.repaint();
    }

    private void addItem() {
        EditStringListResult item = new EditStringListResult(null, _newItemName, EditCommandType.ADD);
        _items.add(item);
        _inUse.add(new ArrayList<String>());
        _listModel.addElement(item);
        _list.setSelectedValue(item, true);
        _editField.requestFocusInWindow();
        _editField.selectAll();
    }

    private void deleteItem() {
        EditStringListResult item = (EditStringListResult) _list.getSelectedValue();
        if (item == null) return;
        if (!getUsers(item).isEmpty()) {
            JOptionPane.showMessageDialog(this, _mdGui.getStr("editlist_inuse_msg"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        int idx = _list.getSelectedIndex();
        _listModel.removeElement(item);
        if (item.getCommandType() == EditCommandType.ADD) {
            int itemIdx = _items.indexOf(item);
            _items.remove(itemIdx);
            _inUse.remove(itemIdx);
        } else {
            item.setDeleted();
        }
        if (_listModel.getSize() > 0) _list.setSelectedIndex(Math.min(idx, _listModel.getSize() - 1));
    }

    private class ItemRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            List<String> users = (value instanceof EditStringListResult) ? getUsers((EditStringListResult) value) : null;
            if (users != null && !users.isEmpty()) {
                StringBuilder tip = new StringBuilder(_inUseTooltip);
                for (String user : users) {
                    tip.append(tip.length() > 0 ? "\n" : "").append(user);
                }
                setToolTipText("<html>" + tip.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
            } else {
                setToolTipText(null);
            }
            return this;
        }
    }
}
