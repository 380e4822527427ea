/*
 * Shows a parent transaction's splits in a six-column register of description, category, tags,
 * decrease, increase and rate. For each split, paintTransaction draws its fields into rectangles
 * already laid out in RegisterInfo. It picks the decrease or increase column from the sign of the
 * amount, and draws the rate column only for a non-unit rate. The width, minimum-width and
 * resize-weight methods size those same columns. One editor is created on first request and reused
 * after that.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A register type that lists split transactions, one row per split
 */
public abstract class SplitRegisterType extends TxnRegisterType {

	/**
	 * Column keys indexed by column number; for columns 3 and 4, getColumnKey returns decreaseKey
	 * and increaseKey instead of these entries.
	 */
	private static String[] FIELDS = {
		"table_column_description", "category", "table_column_tags", "table_column_decrease", "table_column_increase", "table_column_rate"
	};

	/**
	 * Built on the first getTxnEditor call using that split's parent account, then returned for
	 * every later split.
	 */
	private RegPSplitTxnEditor editor = null;
	
	private final SplitsWindow splitWin;

	public SplitRegisterType(PelnoviaGUI mdGUI, SplitsWindow splitWin) {
		super(mdGUI);
		this.splitWin = splitWin;
	}

	@Override
	public String getColumnKey(int row, int col) {
	  // Only row 0 carries keys, so any other row, or a column outside 0 to 5, yields null.
	  if(row!=0) {
	    return null;
	  }
	  if(col==3) {
			return decreaseKey;
		}
		else if(col==4) {
			return increaseKey;
		}
		else if(col>=0 && col<FIELDS.length) {
			return FIELDS[col];
		}
		return null;
	}

	@Override
	public boolean affectsGlobalTxns() {
		return false;
	}

	@Override
	public boolean getAutoRecordTxns() {
		return true;
	}

	@Override
	public boolean restoreScrollPosition() {
		return false;
	}

	@Override
	public void deleteTxn(AbstractTxn txn) {
		// Wraps the single transaction in a one-element array and passes it to the batch delete.
		deleteTxns(new AbstractTxn[] { txn });
	}

	@Override
	public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    // Synchronized so two concurrent first calls cannot each build an editor.
    if (editor==null) {
      editor = new RegPSplitTxnEditor(mdGUI, splitWin, txn.getParentTxn().getAccount());
    }
    return editor;
	}

	@Override
	public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    // splits never get an automatic new transaction
    return null;
	}

	@Override
	protected void paintTransaction(Graphics g1, RegisterInfo reg, Rectangle rect, TxnWrapper txnw, boolean highlight) {
    Graphics2D g = (Graphics2D) g1;
    boolean isSel = txnw.isSelected;
    Color fgColor = isSel ? colors.registerSelectedFG : Color.black;
    //paint the fields of the split
    SplitTxn txn = (SplitTxn)txnw.txn;
    // A wrapper with no split paints nothing.
    if(txn==null) return;
	  ParentTxn pTxn = txn.getParentTxn();
    CurrencyType curr = pTxn.getAccount().getCurrencyType();
    Shape c = g.getClip();
    Rectangle[] rects = reg.rowRectangles;
    // With no row rectangles laid out yet, it returns before setting the colour or the clip.
    if(rects==null) {
      return;
    }
    // rect's height and y are saved here and restored after painting, along with the clip, so the
    // caller gets rect back as it passed it.
    int origHeight = rect.height;
    int origY = rect.y;
    g.setColor(fgColor);
    paintField(g,reg,rect,rects[0],txn.getDescription(),1,c);
    paintAcct(g,reg,rect,rects[1],txn.getAccount(),c);
    paintTags(g,reg,rect,rects[2],txn,c);
    long amt = txn.getParentAmount();
    // A zero or negative amount goes in the decrease column as a positive number: -2500 is
    // formatted as 2500 in column 3, while 2500 goes in column 4.
    if(amt<=0) {
      paintField(g,reg,rect,rects[3],curr.format(-amt,dec),0, c);    	
    }
    else {
      paintField(g,reg,rect,rects[4],curr.format(amt,dec),0, c);    	
    }
    double rate = txn.getRate();
    // The rate is shown converted between the parent account's currency and the split account's
    // currency.
    if(rate!=1.0) {
    	paintField(g,reg,rect,rects[5],
    			StringUtils.formatShortRate(CurrencyUtil.getUserRate(curr,txn.getAccount().getCurrencyType(),Util.safeRate(rate)),dec),
    			1, c);    	
    }
    rect.height = origHeight;
    rect.y = origY;
    g.setClip(c);
	}

	@Override
	  public int getNumColumns() {
		return 6;
	}


	@Override
	public int getRowsPerTxn() {
	  return 1;
	}

	@Override
	public int getPreferredFieldWidth(RegisterInfo reg, int col) {
		return getPreferredFieldWidths(reg)[col];
	}

	public int[] getPreferredFieldWidths(RegisterInfo reg) {
		int[] cols = new int[getNumColumns()];
		// The three text columns have no preferred width here, and the three currency columns each
		// take reg.currencyWidth.
		cols[0] = 0;
		cols[1] = 0;
		cols[2] = 0;
		cols[3] = reg.currencyWidth;
		cols[4] = reg.currencyWidth;
		cols[5] = reg.currencyWidth;
		return cols;			
	}
	
	@Override
	  public int getColMinWidth(RegisterInfo reg, int col) {
		switch (col) {
			case 3: //decrease
			case 4: //increase
			case 5:
				return reg.currencyWidth;
			default:
				// Text columns may shrink to 20.
				return 20;
		}
	}
	
	@Override
	  public int getColPreferredWidth(RegisterInfo reg, int col) {
		switch (col) {
			case 0:
				return 400;
			case 1:
				return 200;
			case 2:
				return 200;
			case 3: //decrease
			case 4: //increase
				return reg.currencyWidth;
			case 5:
				return reg.currencyWidth;
			default:
				return 0;
		}
	}
	
	@Override
	  public float getColResizeWeight(int col) {
		switch (col) {
			case 0:
				// When the register widens, description grows fastest, then category, then tags.
				return 1.3f;
			case 1:
				return 1.0f;
			case 2:
				return 0.6f;
			case 3: //decrease
			case 4: //increase
			case 5:
				return 0.0f; //never grow currency fields
			default:
				return 0.0f;
		}
	}
		
	@Override
  public int columnModelToView(int col) {
    // Every column maps to -1 in both directions.
    return -1;
  }
 
	@Override
  public int columnViewToModel(int col) {
    return -1;
  }
}
