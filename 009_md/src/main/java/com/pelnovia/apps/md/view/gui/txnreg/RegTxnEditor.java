package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.TxnModifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;

/**
 * Base for the inline transaction editor of a register. It holds a grid of TxnEditFields,
 * getNumRowsUsed() rows by the register type's column count, placed by hand over the register's
 * column rectangles.
 */
public abstract class RegTxnEditor extends JComponent
{
	protected PelnoviaGUI mdGUI;

	// Editor canvas and interaction ////////////////////////////////////////////////////////////
	private static Insets defaultMargin = new Insets(2, 1, 1, 1);

	// Transaction (registration) records //////////////////////////////////////////////////////
	protected RegisterInfo regInfo;
	protected TxnEditField[][] fields = null;
	
  // Editor GUI size ///////////////////////////////////////////////////////////////////////
	private int editorHeight = 10;

  // Constructor ///////////////////////////////////////////////////////////////////////////
	public RegTxnEditor(PelnoviaGUI mdGUI)
	{
		this.mdGUI = mdGUI;
		// With no layout manager, field bounds are set only in setFieldAlignment, which runs on
		// every resize.
		setLayout(null);
		setOpaque(true);
		setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, mdGUI.getColors().headerBorder));
	}
	
	/**
	 * Keeps focus traversal cycling among the editor's own fields.
	 */
	public boolean isFocusCycleRoot() { return true; }

  // Return sizing calculations ///////////////////////////////////////////////////////////
	public Dimension getPreferredSize() { return new Dimension(500, editorHeight); }
	public Dimension getMinimumSize()   { return new Dimension(200, editorHeight); }
  public synchronized int getEditorHeight() { return editorHeight; }
  
  // Obtain Edit components at specified row/column ///////////////////////////////////////
  public abstract TxnEditField getEditorField(int row, int col);

  /**
   * A record holding the row and column of a field in the editor grid
   */
  public class GridCoordinates {
	  public int row;
	  public int column;
	  public GridCoordinates( int row, int column ) {
	    this.row = row;
	    this.column = column;
	  }
  }
  
  /**
   * @return GridCoordinates location currently focused field or null
   */
  public GridCoordinates getFocusedFieldCoordinates() {
    Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (comp == null) return null;

    int rows = getNumRowsUsed();
    int cols = regInfo.getRegisterType().getNumColumns();
    for (int col = 0; col < cols; ++col) {
      for (int row = 0; row < rows; ++row) {
        TxnEditField field = getEditorField(row,col);
        if (field == null)             continue;
        JComponent editComp = field.getComponent();
        if (editComp == null)          continue;
        if (editComp.isAncestorOf(comp))  {
          return new GridCoordinates(row,col);
        }
      }
    }
    return null;
  }
  
  /**
   * Set focus to the TxnEditField at the given location
   * @param fieldLoc record containing row and column bearing the field to be focused.
   */
  public void setFocusedField(GridCoordinates fieldLoc) {
    TxnEditField field = getEditorField(fieldLoc.row,fieldLoc.column);
    if (field == null) return;
    JComponent comp = field.getComponent();
    if(comp == null)   return;
    // Non-focusable components are skipped, and focus then stays where it was.
    if(comp.isFocusable())  comp.requestFocus();
  }
  
  // Get number of rows used in editor variant ////////////////////////////////////////////
  public int getNumRowsUsed() { return 2; }

  // Color editor ////////////////////////////////////////////////////////////////////////
  public final void updateUI() {
  	setBorder(new LineBorder(mdGUI.getColors().headerBorder, 1));
  }

  // Initialize editor from RegisterInfo //////////////////////////////////////////////////
  public synchronized void init(RegisterInfo regInfo, boolean registerMode)
  {
    // Runs once. Later calls are ignored even when given a different RegisterInfo, so the editor
    // stays bound to its first register.
    if(this.regInfo != null)  return; // Guard against repeated call
		this.regInfo = regInfo;

		// Obtain register type
		TxnRegisterType regType = regInfo.getRegisterType();

		// Initialize the editor window
		setBackground(Color.white);
		// For example, 2 rows with rowHeight 18 give a height of 36 pixels.
		editorHeight = getNumRowsUsed() * regInfo.rowHeight;
		setPreferredSize(new Dimension(500, editorHeight));
		setMinimumSize(new Dimension(200, editorHeight));

		// Create the editor fields
		TxnEditField[][] tmpFields = new TxnEditField[getNumRowsUsed()][regType.getNumColumns()];
		for (int i = 0; i < tmpFields.length; ++i)
		{
			for (int j = 0; j < tmpFields[i].length; ++j)
			{
				// Subclasses supply the fields. A null marks an empty cell and stays null in the
				// grid.
				tmpFields[i][j] = getEditorField(i, j);
				if(tmpFields[i][j] == null)  continue;

				if(registerMode)  tmpFields[i][j].configureForRegister(this);

				JComponent comp = tmpFields[i][j].getComponent();
				if (comp != null)  add(comp);
		  } // inner for
	  } // outer for

		// Assigned only once the grid is complete. requestFocus and setFieldAlignment need init to
		// have run.
		fields = tmpFields;

		// Pushes current preferences into the new fields. This relies on regInfo, which is set
		// above.
		preferencesUpdated();
  }

  // Transaction methods ////////////////////////////////////////////////////////////////////

  public abstract long getCurrentAmount();
  	
  public abstract CurrencyType getCurrentCurrency();

	public abstract boolean dataNeedsSaving(AbstractTxn txn);

	protected abstract boolean saveTxn(AbstractTxn txn);
	
	public abstract void setCheckNumber(final String value);

	public abstract void setPayee(String value);

	public abstract void setMemo(String value);

	// Save a transaction from this editor ////////////////////////////////////////////////////////////
	public final boolean recordTxnWithModifier(AbstractTxn txn, TxnModifier modifier)
	{
		TxnRegisterType registerType = regInfo.getRegisterType();
		
		AbstractTxn origTxn = txn;

		// Registers that affect global transactions save into a duplicate and hand the before and
		// after states to the undo manager. Other registers save in place with no undo entry.
		boolean nonLocalEdit = registerType.affectsGlobalTxns();
		if (nonLocalEdit)
		{
			// store the old transaction
			ParentTxn preCommitTxn = txn.getParentTxn().duplicate();
			// A parent not yet in the book means a new transaction, which is recorded with addItem
			// instead of modifyItem.
			boolean newTxn = txn.getBook().getItemForID(preCommitTxn.getUUID()) == null;
			// working copy that the editor contents are saved into
			ParentTxn postCommitTxn = txn.getParentTxn().duplicate();

			// Points txn at its counterpart inside the working copy, so saveTxn and the modifier
			// change the copy, not the stored transaction.
			txn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, txn);
			
			// A failed save returns before anything reaches the undo manager.
			if (!saveTxn(txn))
				return false;
			
			if (modifier != null)
				modifier.modifyTxn(txn);
			
			if (newTxn) {
				// The registered parent is what the register is told about below.
				origTxn = (ParentTxn) mdGUI.getUndoManager().addItem(txn.getParentTxn());
			} else {
				// preCommitTxn holds the unedited state that undo restores.
				mdGUI.getUndoManager().modifyItem(preCommitTxn, txn.getParentTxn());
			}
			
			// update the date on the register
			if (registerType.getSuppressDateColumn() || !nonLocalEdit) { 
				// nothing to do
			} else {
				// Kept in a static field shared across account panels.
				AccountDetailPanel.lastTxnDate = txn.getDateInt();
			}
			
			// update our reference to the saved transaction
			TxnRegister reg = this.regInfo.getRegister();
			if (reg != null) {
				reg.txnRecorded(origTxn);
			}
			
			// A missing setting counts as "y", so the sound plays unless it is turned off
			// explicitly.
			if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
				mdGUI.getSounds().playSound("cash_register.au");
			}
		}
		else
		{
			if (!saveTxn(txn))
				return false;
			
			if (modifier != null)
				modifier.modifyTxn(txn);
			TxnRegister reg = regInfo.getRegister();
			if (reg != null) {
				reg.txnRecorded(txn);
			}
		}
		return true;
	}
  
  // Set the editor from a transaction /////////////////////////////////////////////
	public abstract void loadTxn(AbstractTxn txn);

	// Obtain available extra actions ///////////////////////////////////////////
	public abstract Action[] getExtraActions();

	// RegTxnEditor requests focus from its constituents ////////////////////
	public void requestFocus()
	{
		// Gives focus to the first focusable field in row order. If none is found, the editor
		// itself takes focus.
		for (int i = 0; i < fields.length; ++i)
		{
			for (int j = 0; j < fields[i].length; ++j)
			{
				TxnEditField txnField = fields[i][j];
				if (txnField != null)
				{
					JComponent comp = txnField.getComponent();
					
					if (comp != null)
					{
						// on Java 1.4+ only focusable components receive the focus
						if (mdGUI.javaVersion < 100400000 || comp.isFocusable()) {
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
   * Using the stored register info, recompute the register
   * rectangle for each row and the bounds for each register field.
   */
  public void setFieldAlignment()
  {
		// Updates the column rectangles to the current width before they are read below.
		regInfo.checkColumns(getWidth());

		// With rowHeight 18, the first row spans y 1 to 17 (height 17). After the step below, the
		// second row starts at y 19 with height 16.
		Rectangle rect = new Rectangle(0, 1, regInfo.rowWidth, regInfo.rowHeight-1);

		for (int i = 0; i < fields.length; ++i)
		{
			for (int j = 0; j < fields[i].length; ++j)
			{
				TxnEditField txnField = fields[i][j];
				if (txnField == null)  continue;
		  	JComponent comp = txnField.getComponent();
		  	if (comp == null)  continue;

		  	// Indexed by column j, so each column lines up across both rows.
		  	Rectangle rowRect = regInfo.rowRectangles[j];
		  	// Insets the field one pixel on each side, so a column at x 100, width 60 gives a
		  	// field at x 101, width 58.
		  	rect.x = rowRect.x+1;
		  	rect.width = rowRect.width-2;
		  	comp.setBounds(rect);
		  	comp.invalidate();
		  	rect.x--;
			} // inner for

			rect.y += rect.height + 1;
			rect.height--;

		} // outer for
  }

  /**
   * Sets the size and position of this object.  Also updates the fields to match the new size and position.
   */
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		setFieldAlignment();
		repaint();
	}

  /**
   * Sets the size and position of this object.  Also updates the fields to match the new size and position.
   */
	public void reshape(int x, int y, int w, int h)
	{
		super.reshape(x, y, w, h);
		setFieldAlignment();
		repaint();
	}

  private Rectangle focusBounds = new Rectangle(0, 0, 0, 0);

  public void paintComponent(Graphics g)
  {
    Rectangle bounds = getBounds();
    int numRows = getNumRowsUsed();

		// Paint the background, with a second color for the second row
		g.setColor(mdGUI.getColors().registerBG1);
		// The whole area gets the first background, and only the second row is then overpainted
		// with registerBG2.
		g.fillRect(0, 0, bounds.width, bounds.height);

		if (numRows > 1 && regInfo != null)
		{
			g.setColor(mdGUI.getColors().registerBG2);
			// The second row starts at y = rowHeight, for example y 18 when rowHeight is 18.
			g.fillRect(0, regInfo.rowHeight, bounds.width, regInfo.rowHeight);
		}

		// Draw the fields
		super.paintComponent(g);

		if(regInfo != null)
		{
			g.setColor(Color.lightGray);
			// Stops before index 0, so no divider is drawn at the left edge of the first column.
			for (int i = regInfo.rowRectangles.length-1; i > 0; --i)
				g.drawLine(regInfo.rowRectangles[i].x, 0, regInfo.rowRectangles[i].x, bounds.height);
		}

		drawFocus(g);
  }
  
  private void drawFocus(Graphics g) {
  }
  
  /**
   * Updates the editor components when preferences are changed.
   */
  public void preferencesUpdated()
  {
    // Before init there are no fields to update.
    if (regInfo==null) return;
    TxnRegisterType regType = regInfo.getRegisterType();
    for (int r = 0; r < getNumRowsUsed(); ++r )
    {
      for(int c = 0; c < regType.getNumColumns(); ++c)
      {
        TxnEditField field = getEditorField(r, c);
				if(field != null) field.preferencesUpdated(mdGUI);
      }
    }
  }


	// Declare and add an action to an editor ///////////////////////////////////
	protected MDAction addAction(String labelKey, KeyStroke ks, int context, ActionListener listener)
	{
		MDAction action = new MDAction(mdGUI, labelKey, labelKey, listener)
								{ public void actionPerformed(ActionEvent evt) { super.actionPerformed(evt); } };
		if (ks != null)
		{
			// Bound under labelKey in both the input map and the action map, so the keystroke
			// finds this action. Reusing a labelKey replaces the earlier action.
			getInputMap(context).put(ks, labelKey);
			action.putValue(Action.ACCELERATOR_KEY, ks);
		}

		getActionMap().put(labelKey, action);
		return action;
	}

	/********************* Component Creation Utilities ****************************/

	/** Configure a JTextField */
	public void applyEditorUI(JTextField field)
	{
		field.setBorder(PelnoviaLAF.zeroBorder);
		field.setMargin(RegTxnEditor.defaultMargin);
		// Needs regInfo, so only call after init.
		field.setFont(regInfo.listFont);
	}

}
