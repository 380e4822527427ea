package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A modal dialog that lists items grouped under header rows and lets the user pick some of them.
 * A click on an item row toggles it; a click on a header row picks or drops the whole group.
 * In {@link AddRemoveMode#ONLY_ADD} mode the items passed to init are left out of the list and
 * getSelectedNodes returns the items picked to add; in {@link AddRemoveMode#ADD_REMOVE} mode they
 * are listed as picked, and getSelectedNodes returns every picked item.
 * getResult() is 0 (OK) when the user accepted.
 */
public abstract class AddRemoveDialog<T> extends JDialog implements AddRemoveDialogModel<T>, OKButtonListener {

    /** Layout modes of the dialog. */
    public static final class AddRemoveMode {
        /** Only items not yet present are offered, to be added. */
        public static final int ONLY_ADD = 1;
        /** All items are offered; the present ones start picked. */
        public static final int ADD_REMOVE = 2;

        private AddRemoveMode() { }
    }

    protected final PelnoviaGUI _mdGui;
    protected final MDResourceProvider _resources;
    private final int _layoutMode;

    private final AddRemoveListModel<T> _listModel;
    private final JList _list;
    private final JLabel _infoLabel = new JLabel();
    private final Set<T> _selected = new LinkedHashSet<T>();
    private final List<T> _current = new ArrayList<T>();
    private boolean _currentPicked = false;
    private boolean _headersAreSpecial = true;
    private List<T> _specialItems = new ArrayList<T>();
    private Color _specialColor = null;
    private int _specialStyle = Font.PLAIN;
    private int _result = OKButtonPanel.ANSWER_CANCEL;

    public AddRemoveDialog(Frame owner, PelnoviaGUI mdGui, String titleKey, int layoutMode) {
        super(owner, mdGui.getStr(titleKey), true);
        _mdGui = mdGui;
        _resources = mdGui;
        _layoutMode = layoutMode;
        _listModel = new AddRemoveListModel<T>(this);
        _list = new JList(_listModel);
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setCellRenderer(new ItemRenderer());
        _list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int index = _list.locationToIndex(event.getPoint());
                if (index >= 0) toggleRow(index);
            }
        });

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        _infoLabel.setVisible(false);
        p.add(_infoLabel, GridC.getc(0, 0).fillx().wx(1).insets(0, 0, 8, 0));
        JScrollPane scroller = new JScrollPane(_list);
        scroller.setPreferredSize(new Dimension(360, 400));
        p.add(scroller, GridC.getc(0, 1).fillboth().wxy(1, 1));
        p.add(new OKButtonPanel(mdGui, this, OKButtonPanel.QUESTION_OK_CANCEL), GridC.getc(0, 2).fillx().insets(10, 0, 0, 0));
        getContentPane().add(p);
    }

    /** Every item that can be listed. */
    protected abstract List<T> getFullItemList();

    /**
     * Sets the items that are present now.
     * @param current  the present items
     * @param picked   true to list them as picked; false to leave them out of the list
     */
    protected void init(List<T> current, boolean picked) {
        _current.clear();
        if (current != null) _current.addAll(current);
        _currentPicked = picked || _layoutMode == AddRemoveMode.ADD_REMOVE;
    }

    /** Text shown above the list; blank or null hides it. HTML text is shown as such. */
    public void setInfoText(String infoText) {
        _infoLabel.setText(infoText);
        _infoLabel.setVisible(infoText != null && infoText.trim().length() > 0);
    }

    /**
     * Items in the list are drawn in the given color and font style (a Font style constant).
     * A null color keeps the normal color.
     */
    public void setSpecialDisplayFilter(List<T> specialItems, Color color, int fontStyle) {
        _specialItems = specialItems == null ? new ArrayList<T>() : specialItems;
        _specialColor = color;
        _specialStyle = fontStyle;
        _list.repaint();
    }

    /** Whether header rows are drawn bold and pick or drop their whole group when clicked. */
    public void setHeadersAreSpecial(boolean special) {
        _headersAreSpecial = special;
    }

    /** Fills the list from the full item list. */
    public void loadData() {
        _listModel.clear(false);
        _selected.clear();
        for (T item : getFullItemList()) {
            boolean present = _current.contains(item);
            if (present && !_currentPicked) continue;
            _listModel.add(item, false);
            if (present) _selected.add(item);
        }
        _listModel.sort();
        _listModel.notifyListeners();
    }

    /** OK (0) when the user accepted the dialog, else the cancel answer. */
    public int getResult() {
        return _result;
    }

    /** The picked items, in list order. */
    public List<T> getSelectedNodes() {
        List<T> result = new ArrayList<T>();
        for (int i = 0; i < _listModel.getSize(); i++) {
            T item = _listModel.getByDisplayIndex(i);
            if (item != null && _selected.contains(item) && !result.contains(item)) result.add(item);
        }
        return result;
    }

    public void buttonPressed(int answerCode) {
        _result = answerCode;
        setVisible(false);
    }

    /** Releases the window and the items it holds. */
    public void cleanUp() {
        _selected.clear();
        _current.clear();
        _listModel.clear(false);
        dispose();
    }

    private void toggleRow(int index) {
        if (_listModel.isNodeTypeHeader(index)) {
            if (!_headersAreSpecial) return;
            List<T> group = _listModel.getAllByTypeIndex(index);
            if (group == null || group.isEmpty()) return;
            boolean allPicked = _selected.containsAll(group);
            if (allPicked) _selected.removeAll(group);
            else _selected.addAll(group);
        } else {
            T item = _listModel.getByDisplayIndex(index);
            if (item == null) return;
            if (!_selected.remove(item)) _selected.add(item);
        }
        _list.clearSelection();
        _list.repaint();
    }

    private class ItemRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, false, false);
            if (_listModel.isNodeTypeHeader(index)) {
                setFont(list.getFont().deriveFont(_headersAreSpecial ? Font.BOLD : Font.PLAIN));
                setIcon(null);
                return this;
            }
            T item = _listModel.getByDisplayIndex(index);
            boolean picked = item != null && _selected.contains(item);
            String text = String.valueOf(value);
            String trimmed = text.trim();
            String padding = text.substring(0, text.indexOf(trimmed));
            setText(padding + (picked ? "\u2611 " : "\u2610 ") + trimmed);
            if (item != null && _specialItems.contains(item)) {
                setFont(list.getFont().deriveFont(_specialStyle));
                if (_specialColor != null) setForeground(_specialColor);
            } else {
                setFont(list.getFont());
            }
            return this;
        }
    }
}
