/*
 * Abstract grid-bag panel for editing an account. Subclasses fill `fields` with LabeledField rows
 * and call reloadFields, which lays them out as a right-aligned label column beside a field
 * column. It then appends rows from every extension account editor that applies to this account.
 * saveAccountInfo saves the subclass edits first and only then the extension fields collected by
 * the last layout.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.extensionapi.AccountEditor;
import com.pelnovia.apps.md.extensionapi.EditorField;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class AccountInfoPanel extends JPanel {

  protected Account editAccount;
  /**
   * Holds LabeledField entries in display order; reloadFields casts each element to LabeledField.
   */
  protected ArrayList fields = new ArrayList();

  // Account editor panel fields
  private ArrayList externalFields = new ArrayList();

  protected PelnoviaGUI mdGUI;

  public AccountInfoPanel( PelnoviaGUI mdGUI, Account account ) {
    super(new GridBagLayout());
    editAccount = account;
    this.mdGUI  = mdGUI;
  }

  public final boolean saveAccountInfo() {
    // If the subclass refuses its edits, the extension fields are not saved and the caller gets
    // false.
    if (!saveEdits())
      return false;
    Iterator it = externalFields.iterator();
    while (it.hasNext()) {
      ((EditorField)it.next()).saveEdits();
    }
    return true;
  }

  public abstract boolean saveEdits();
  public abstract void goneAway();

  public class LabeledField {
    Object label;
    JComponent labelComp = null;
    JComponent field;
    int panelNumber = 0;
    boolean fillHeight = false;
    public LabeledField(Object label, JComponent field) {
      this.label = label;
      this.field = field;
    }
    public JComponent getLabelComponent() {
      // The label component is built once and cached, so later reloadFields calls add the same
      // component again instead of creating a new JLabel.
      if (labelComp != null)
        return labelComp;
      if (label == null) return null;
      // construct so we are reasonably certain we reuse the same labels.
      if (label instanceof JComponent)
        return labelComp = (JComponent)label;
      else
        return labelComp = new JLabel(String.valueOf(label), SwingConstants.RIGHT);
    }

    public void setVisible(boolean visible) {
      JComponent comp = getLabelComponent();
      if (comp != null)
        comp.setVisible(visible);
      if (field != null)
        field.setVisible(visible);
    }
  }

  protected void reloadFields() {
    // Each LabeledField takes one row, even one with neither label nor field. A fillHeight row
    // anchors its label to the north-east and lets the field take vertical weight and fill both
    // directions.
    removeAll();
    int y = 0;
    for (int i=0; i<fields.size(); i++) {
      LabeledField lf = (LabeledField)fields.get(i);
      JComponent label = lf.getLabelComponent();
      JComponent field = lf.field;
      if (label != null) {
        if (lf.fillHeight) {
          add(label, GridC.getc(0, y).northEast().label());
        } else {
          add(label, GridC.getc(0, y).east().label());
        }
      }
      if (field != null) {
        if (lf.fillHeight) {
          add(field, GridC.getc(1, y).field().wy(1.0f).fillboth());
        } else {
          add(field, GridC.getc(1, y).field());
        }
      }
      y++;
    }
    // add the external fields
    externalFields = new ArrayList();
    Iterator it = mdGUI.getMain().getExternalAccountEditors();
    AccountEditor editor;
    while (it.hasNext()) {
      editor = (AccountEditor)it.next();
      if (!editor.applyToAccount(editAccount))
        continue;
      Iterator fields = editor.getEditorFields();
      Object fieldObj;
      while (fields.hasNext()) {
        fieldObj = fields.next(); //expecting EditorField
        // Objects that are not EditorField are skipped without using a row.
        if (fieldObj instanceof EditorField) {
          EditorField field = (EditorField)fieldObj;
          externalFields.add(field);
          JComponent comp = field.getField();
          Object labelObj = field.getLabel();
          if (labelObj != null) {
            if (labelObj instanceof JComponent) {
              add((JComponent)labelObj, GridC.getc(0, y).label());
            } else if (labelObj instanceof String) {
              add(new JLabel(String.valueOf(labelObj)), GridC.getc(0, y).label());
            } else {
              // A label of any other type is only logged, and the row's field is still added.
              System.err.println("Unrecognized account editor field object: "+fieldObj);
            }
          }
          if (comp != null) {
            add(comp, GridC.getc(1, y).field());
          }
          y++;
        }
      }
    }
  }
}
