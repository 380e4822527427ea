/*
 * Base Swing component for the editor row of a transaction register, which lays out a grid of edit
 * fields and commits their contents to a transaction. A subclass supplies one field per row and
 * column through getEditorField, and init builds the grid once, adds each field's component and
 * sizes the editor from the shared RegisterInfo. Every setBounds or reshape recomputes the column
 * rectangles in RegisterInfo and places each field inside its column. recordTxn and
 * recordTxnWithModifier call the subclass's saveTxn. For register types that affect global
 * transactions, they edit a duplicate of the parent transaction and record the change with the
 * undo manager.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.TxnModifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;

/* Abstract class for editing or laying out the main fields of a transaction.
 */

public abstract class RegTxnEditor extends JComponent 
{
  /**
   * Margin given to every text field passed to applyEditorUI.
   */
  private static Insets defaultMargin = new Insets(2,1,1,1);
  
  protected PelnoviaGUI mdGUI;
  protected RegisterInfo regInfo;
  /**
   * Indexed [row][column] and null until init, so requestFocus and setFieldAlignment must not run
   * before init. A cell is null where the subclass supplies no field for that position.
   */
  protected TxnEditField[][] fields = null;
  
  public RegTxnEditor(PelnoviaGUI md) {
    mdGUI = md;
    setLayout(null);
    setOpaque(true);
    setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.black));
  }

  public boolean isFocusCycleRoot() {
    return true;
  }

  /**
   * Holds 10 until init sets it to rows times row height, for example 2 rows of 18 pixels give 36.
   */
  private int editorHeight = 10;
  public Dimension getPreferredSize() { return new Dimension(500, editorHeight); }
  public Dimension getMinimumSize() { return new Dimension(200, editorHeight); }
  public synchronized int getEditorHeight() { return editorHeight; }
  
  public abstract TxnEditField getEditorField(int rowNum, int colNum);
  public int getNumRowsUsed() { return 2; }

  /**
   * Final, so no subclass can change it; rather than installing look-and-feel defaults, it
   * replaces the border with a one-pixel black line.
   */
  public final void updateUI() {
    setBorder(new LineBorder(Color.black,1));
  }
  
  /**
   * Only the first call has any effect: once regInfo is set, later calls return at once, even with
   * a different RegisterInfo.
   */
  public synchronized void init(RegisterInfo info, boolean registerMode) {
    if(regInfo!=null) {
      return;
    }
    regInfo = info;
    TxnRegisterType regType = info.getRegisterType();
    setBackground(Color.white);
    
    editorHeight = getNumRowsUsed() * info.rowHeight;
    setPreferredSize(new Dimension(500,editorHeight));
    setMinimumSize(new Dimension(200,editorHeight));

    // The grid is sized from getNumRowsUsed, which is 2 unless overridden, times the register
    // type's column count.
    TxnEditField[][] tmpFields = new TxnEditField[getNumRowsUsed()] [regType.getNumColumns()];
    for(int i=0; i<tmpFields.length; i++) {
      for(int j=0; j<tmpFields[i].length; j++) {
        tmpFields[i][j] = getEditorField(i,j);
        if(tmpFields[i][j]!=null) {
          if(registerMode) {
            tmpFields[i][j].configureForRegister(this);
          }
          JComponent comp = tmpFields[i][j].getComponent();
          if(comp!=null) {
            add(comp);
          }
        }
      }
    }
    // The field is assigned only after every cell is filled, and preferencesUpdated then pushes
    // the current preferences into each field.
    fields = tmpFields;
    preferencesUpdated();
  }

  public abstract long getCurrentAmount();
  public abstract CurrencyType getCurrentCurrency();
  public abstract boolean dataNeedsSaving(AbstractTxn txn);
  protected abstract boolean saveTxn(AbstractTxn txn);
  public abstract void setCheckNumber(String n);
  public abstract void setPayee(String  n);
  public abstract void setMemo(String  n);
  public final boolean recordTxn(AbstractTxn txn) { 
    return recordTxnWithModifier(txn, null); 
  }
  
  /**
   * For global register types, preCommitTxn keeps the state before the edit, and a negative id
   * marks a transaction that is not yet stored. The second duplicate is the copy that is edited,
   * and getCorrespondingDuplicate finds the transaction in it that matches the one passed in. If
   * saveTxn returns false, the method returns before any undo entry, register notice or sound. For
   * local types, the given transaction is edited in place and no undo entry is made.
   */
  public final boolean recordTxnWithModifier(AbstractTxn txn, TxnModifier mod) {
    AbstractTxn origTxn = txn;
    TxnRegisterType regType = regInfo.getRegisterType();
    boolean nonLocalEdit = regType.affectsGlobalTxns();
    if(nonLocalEdit) {
      ParentTxn preCommitTxn = txn.getParentTxn().duplicate();
      boolean newTxn = (preCommitTxn.getTxnId()<0);
      ParentTxn postCommitTxn = txn.getParentTxn().duplicate(); // We are creating this purely for the duplicate funcitonality
      txn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, txn);
      if (!saveTxn(txn)) {
        return(false);
      }
      if(mod!=null) {
        mod.modifyTxn(txn);
      }
      if(newTxn) {
        // For a new transaction, the register is told about the object returned by the undo
        // manager rather than the edited copy.
        origTxn = mdGUI.getUndoManager().addTxn(txn.getParentTxn());
      } else {
        mdGUI.getUndoManager().modifyTxn(preCommitTxn, txn.getParentTxn());
      }
      if(!regType.getSuppressDateColumn() && regType.affectsGlobalTxns()) {
        AccountDetailPanel.lastTxnDate = txn.getDateInt();
      }
      TxnRegister reg = regInfo.getRegister();
      if(reg!=null) { 
        reg.txnRecorded(origTxn); 
      }

      // The sound plays unless the preference is set to something other than "y"; an unset
      // preference counts as "y".
      if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
        mdGUI.getSounds().playSound("cash_register.au");
      }
    } else {
      if(!saveTxn(txn)) {
        return(false);
      }
      if(mod!=null) {
        mod.modifyTxn(txn); 
      }
      TxnRegister reg = regInfo.getRegister();
      if(reg!=null) { 
        reg.txnRecorded(txn); 
      }
    }
    return(true);
  }

  public abstract void loadTxn(AbstractTxn txn);
  public abstract Action[] getExtraActions();

  /**
   * Focuses the first field component in row-major order. Focusability is checked only when
   * mdGUI.javaVersion is at least 100400000. If no field component qualifies, the editor itself
   * takes focus.
   */
  public void requestFocus() {
    for(int i=0; i<fields.length; i++) {
      for(int j=0; j<fields[i].length; j++) {
        TxnEditField field = fields[i][j];
        if(field!=null) {
          JComponent comp = field.getComponent();
          if(comp!=null) {
            if(mdGUI.javaVersion<100400000 || comp.isFocusable()) {
              comp.requestFocus();
              return;
            }
          }
        }
      }
    }
    super.requestFocus();
  }

  /**
   * Each component is inset one pixel from its column's left edge and made one pixel narrower, so
   * the divider lines that paintComponent draws at column x positions stay visible. Rows start at
   * y=1 and each next row moves down by height+1 with height shrinking by one; with rowHeight 18,
   * row 0 gets y=1,h=17 and row 1 gets y=19,h=16.
   */
  public void setFieldAlignment() {
    // recompute the column widths for this width
    regInfo.checkColumns(getWidth());
    Rectangle rect = new Rectangle(0, 1, regInfo.rowWidth, regInfo.rowHeight-1);

    for(int i=0; i<fields.length; i++) {
      for(int j=0; j<fields[i].length; j++) {
        TxnEditField field = fields[i][j];
        if(field!=null) {
          JComponent comp = field.getComponent();
          if(comp!=null) {
            Rectangle rowRect = regInfo.rowRectangles[j];
            rect.x = rowRect.x+1;
            rect.width = rowRect.width-1;
            comp.setBounds(rect);
            rect.x--;
          }
        }
      }
      rect.y += rect.height+1;
      rect.height--;
    }
  }
  
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x,y,w,h);
    setFieldAlignment();
    repaint();
  }
  
  /**
   * reshape is the older path for the same bounds change, so it also realigns the fields and
   * repaints.
   */
  public void reshape(int x, int y, int w, int h) {
    super.reshape(x,y,w,h);
    setFieldAlignment();
    repaint();
  }

  
  private Rectangle focusBounds = new Rectangle(0,0,0,0);
  
  
  /**
   * Fills the whole editor with register1, then the second row band with register2 when there is
   * more than one row. After the children are painted, it draws a light gray line at the left edge
   * of every column except the first.
   */
  public void paintComponent(Graphics g) {
    Rectangle bounds = getBounds();
    int numRows = getNumRowsUsed();
    g.setColor(mdGUI.getColors().register1);
    g.fillRect(0,0,bounds.width,bounds.height);
    if(numRows>1 && regInfo!=null) {
      g.setColor(mdGUI.getColors().register2);
      g.fillRect(0, regInfo.rowHeight, bounds.width, regInfo.rowHeight);
    }
    super.paintComponent(g);
    if(regInfo!=null) {
      g.setColor(Color.lightGray);
      for(int i=regInfo.rowRectangles.length-1; i>0; i--) {
        g.drawLine(regInfo.rowRectangles[i].x,0, regInfo.rowRectangles[i].x,bounds.height);
      }
    }
    drawFocus(g);
  }
  
  private void drawFocus(Graphics g) {
  }
  
  /**
   * Does nothing before init. It asks getEditorField again for each cell rather than reading the
   * fields array.
   */
  public void preferencesUpdated() {
    if(regInfo == null) return;
    TxnRegisterType regType = regInfo.getRegisterType();
    for (int r = 0; r < getNumRowsUsed(); r++) {
      for(int c=0; c<regType.getNumColumns(); c++) {
        TxnEditField field = getEditorField(r,c);
        if(field!=null) {
          field.preferencesUpdated(mdGUI);
        }
      }
    }
  }

  /**
   * The keystroke, when given, is bound under labelKey in the input map for the given focus
   * condition, the action is stored in the action map under the same key, and the keystroke is set
   * as its accelerator.
   */
  protected MDAction addAction(String labelKey, KeyStroke ks, int context, ActionListener listener) 
  {
    MDAction action = new MDAction(mdGUI, labelKey, labelKey, listener) {
      public void actionPerformed(ActionEvent evt)
        { super.actionPerformed(evt); }
    };
    if(ks!=null) {
      getInputMap(context).put(ks, labelKey);
      action.putValue(Action.ACCELERATOR_KEY, ks);
    }
    getActionMap().put(labelKey, action);
    return(action);
  }

  /**
   * Needs init to have run, since the font comes from regInfo.
   */
  public void applyEditorUI(JTextField field) {
    field.setBorder(PelnoviaLAF.zeroBorder);
    field.setMargin(defaultMargin);
    field.setFont(regInfo.listFont);
  }

  
}
