/*
 * A modal dialog that asks for the name under which a graph or report is memorized. It also offers
 * a popup of the names already memorized in the current account's MemorizedItemManager. Each edit
 * to the name field checks the trimmed text against the loaded names, and enables the Update
 * button only on an exact match. A button press stores an answer code in _answerCode and hides the
 * dialog, and the caller then reads getNewMemorizedName, which yields null for a cancel. OK on an
 * existing name asks for confirmation first, while Update skips that question.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.model.MemorizedItemManager;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MemorizeDialog extends SecondaryDialog implements OKButtonListener {

  /**
   * Answer code stored when Update is pressed; getNewMemorizedName treats it like OK and returns
   * the name, and buttonPressed asks no overwrite question for it.
   */
  private static final int UPDATE_OK = 4;

  /**
   * The names already memorized for the chosen kind; the TreeSet keeps them sorted for the pick
   * list and collapses duplicates.
   */
  private final Set<String> _existingNames = new TreeSet<String>();
  private final JTextField _nameField;
  private final JButton _updateButton;
  /**
   * Only the value 2 makes getNewMemorizedName return null; every other code returns the trimmed
   * field text.
   */
  private int _answerCode;

  public MemorizeDialog(PelnoviaGUI mdGUI, Component c, String title, String extraText, 
      String newName, boolean isGraphReport) {
    super(mdGUI, AwtUtil.getFrame(c), mdGUI.getStr(title), true);
    // 2 = cancelled until a button is pressed
    _answerCode = 2;
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

    JLabel icon = new JLabel(UIManager.getIcon("OptionPane.questionIcon"));
    icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		int y = 0;
    p.add(icon, GridC.getc(0, y).rowspan(2).north());
    p.add(new JLabel(UiUtil.getLabelText(mdGUI, extraText)), GridC.getc(1, y++).colspan(2).fillx());
    
    // _nameField has to exist before createExistingNamePicker runs, because the picker button
    // sizes itself from the field's minimum height.
    _nameField = createNameField(newName);
    p.add(_nameField, GridC.getc(1, y).field());
    p.add(createExistingNamePicker(mdGUI), GridC.getc(2, y));
    
    OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, 3);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 8, 10));
    _updateButton = createUpdateButton(mdGUI, isGraphReport);
    buttonPanel.setExtraButtons(new JButton[] { _updateButton });
    
    setLayout(new BorderLayout());
    add(buttonPanel, BorderLayout.SOUTH);
    add(p, BorderLayout.CENTER);
    
    setRememberSizeLocationKeys("gui.mem_graph_rep_size", "gui.mem_graph_rep_location", new Dimension(400, 150));
    // The names must be loaded before the check below, and _updateButton must already be assigned
    // because the check enables or disables it; an initial name that matches an existing one
    // starts with Update enabled.
    loadExistingNames(isGraphReport);
    checkNameAgainstExisting();
  }
  
  private JTextField createNameField(String initialText) {
    JTextField nameField = new JTextField(initialText);
    // The listener re-runs the check on every change, so both typing and picking from the popup
    // keep the Update button's state current.
    nameField.getDocument().addDocumentListener(new NameChangeListener());
    return nameField;
  }
  
  private JButton createExistingNamePicker(PelnoviaGUI mdGUI) {
    final JButton pickExisting = new JButton(
        mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png"));
    pickExisting.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) { showPickList(pickExisting); }
    });
    // Makes a square button 3 pixels shorter than the field's minimum height, e.g. a 20-pixel
    // field gives a 17 by 17 button.
    int minSize = _nameField.getMinimumSize().height - 3;
    pickExisting.setPreferredSize(new Dimension(minSize, minSize));
    return pickExisting;
  }

  private JButton createUpdateButton(PelnoviaGUI mdGUI, boolean isGraphReport) {
    JButton updateButton = new JButton(mdGUI.getStr("update"));
    updateButton.setToolTipText(mdGUI.getStr(isGraphReport ? "update_graph_tip" : "update_report_tip"));
    updateButton.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) { buttonPressed(UPDATE_OK); }
    });
    return updateButton;
  }
  
  private void showPickList(JComponent parent) {
    JPopupMenu menu = new JPopupMenu();
    for (final String existingName : _existingNames) {
      JMenuItem item = new JMenuItem(existingName);
      item.addActionListener(new ActionListener() {
        // Setting the text fires NameChangeListener, so choosing an existing name enables Update
        // at once.
        @Override public void actionPerformed(ActionEvent e) { _nameField.setText(existingName); }
      });
      menu.add(item);
    }
    // Shifting left by the menu's preferred width lines up the popup's right edge with the
    // button's right edge, just below it, so a wide list opens back over the name field.
    int width = menu.getPreferredSize().width;
    menu.show(parent, parent.getWidth() - width, parent.getHeight());
  }
  
  public String getNewMemorizedName() {
    // Leading and trailing spaces are dropped, e.g. " Sales " comes back as "Sales", the same form
    // checkNameAgainstExisting compares.
    return _answerCode == 2 ? null : _nameField.getText().trim();
  }

  public void buttonPressed(int code) {
    // The overwrite question is asked only for OK on a name that matches an existing one;
    // answering no resets the code to 2, so the caller gets null.
    _answerCode = code;
    // 0 = OK; confirm before overwriting an existing item
    if (_answerCode == 0
        && checkNameAgainstExisting()
        && !mdGUI.askQuestion(this, mdGUI.getStr("question"), mdGUI.getStr("item_exists_q")))
      _answerCode = 2;
    // The dialog is only hidden here, and the caller reads the result after it closes.
    setVisible(false);
  }

  private void loadExistingNames(boolean isGraphReport) {
    // Depending on isGraphReport, reads memorized graphs or memorized reports, keeping only their
    // names (the map keys).
    MemorizedItemManager manager = mdGUI.getCurrentAccount().getMemorizedItemManager();
    if (isGraphReport)
      _existingNames.addAll(manager.getMemorizedGraphs().keySet());
    else
      _existingNames.addAll(manager.getMemorizedReports().keySet());
  }
  
  private boolean checkNameAgainstExisting() {
    // The match is exact and case-sensitive after trimming, because the TreeSet compares by
    // natural String ordering.
    String newName = _nameField.getText().trim();
    boolean exists = _existingNames.contains(newName);
    _updateButton.setEnabled(exists);
    return exists;
  }
  
  /**
   * All three callbacks, including attribute-only changes, run the same check.
   */
  private class NameChangeListener implements DocumentListener {
    public void insertUpdate(DocumentEvent e) { checkNameAgainstExisting(); }
    public void removeUpdate(DocumentEvent e) { checkNameAgainstExisting(); }
    public void changedUpdate(DocumentEvent e) { checkNameAgainstExisting(); }
  }
  
}
