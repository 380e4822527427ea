/*
 * A table model over a Budget's items whose columns are placed at run time: each setter records a
 * column's position and adds one to the column count, so each kind should be set once with
 * distinct indices from 0 to count minus 1. Kinds never set keep -1, which no real column matches.
 * getValueAt chooses a cell's content by comparing the column with the stored indices and formats
 * it with the preferences read at construction.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.CustomDateFormat;

import javax.swing.table.AbstractTableModel;

class BudgetTableModelBase extends AbstractTableModel
{
  /**
   * -1 means the column is not shown; valid columns are 0 or more, so comparisons with -1 never
   * match.
   */
  private int _categoryColumnIndex = -1;
  private int _directionColumnIndex = -1;
  private int _amountColumnIndex = -1;
  private int _startDateColumnIndex = -1;
  private int _intervalColumnIndex = -1;
  private int _endDateColumnIndex = -1;
  
  /**
   * Counts setter calls, not distinct kinds; setting the same kind twice counts twice.
   */
  protected int _columnCount = 0;
  
  /**
   * When true, no cell is editable at all.
   */
  protected boolean _readOnly = false;
  
  private final Budget _budget;
  private final PelnoviaGUI _mdGui;
  private final String _fromStr;
  private final String _toStr;
  private final char _decimal;
  private final CustomDateFormat _dateFormat;
  private final BudgetIntervalDisplayText _intervalDisplay;

  /**
   * Labels, the decimal character and the date formatter are read once here; later preference
   * changes are not seen by this model.
   */
  public BudgetTableModelBase( Budget budget, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay )
  {
    _budget = budget; 
    _mdGui = mdGui;
    _fromStr = mdGui.getStr("bdgt_from");
    _toStr = mdGui.getStr("bdgt_to");
    _decimal = mdGui.getPreferences().getDecimalChar();
    _dateFormat = mdGui.getPreferences().getShortDateFormatter();
    _intervalDisplay = intervalDisplay;
  }

  void setCategoryColumnIndex( int index )
  {
    _categoryColumnIndex = index;
    // For example, setting category to 0 and amount to 1 yields a column count of 2.
    _columnCount++;
  }
  
  void setDirectionColumnIndex( int index )
  {
    _directionColumnIndex = index;
    _columnCount++;
  }
  
  void setAmountColumnIndex( int index )
  {
    _amountColumnIndex = index;
    _columnCount++;
  }
  
  void setStartDateColumnIndex( int index )
  {
    _startDateColumnIndex = index;
    _columnCount++;
  }

  void setIntervalColumnIndex( int index )
  {
    _intervalColumnIndex = index;
    _columnCount++;
  }
  
  void setEndDateColumnIndex( int index )
  {
    _endDateColumnIndex = index;
    _columnCount++;
  }

  int getCategoryColumnIndex() { return _categoryColumnIndex; }
  
  int getDirectionColumnIndex() { return _directionColumnIndex; }
  
  int getAmountColumnIndex() { return _amountColumnIndex; }

  int getStartDateColumnIndex() { return _startDateColumnIndex; }

  int getIntervalColumnIndex() { return _intervalColumnIndex; }

  int getEndDateColumnIndex() { return _endDateColumnIndex; }

  public int getRowCount()
  {
    return (_budget.getItemCount());
  }

  public int getColumnCount()
  {
    return (_columnCount);
  }
  
  public BudgetItem getItemAtRow( int row )
  {
    // Returns null for an out-of-range row instead of throwing; getValueAt passes its row straight
    // to getItem.
    if( row < 0 || row >= _budget.getItemCount() ) { return (null); }
    return (_budget.getItem(row));
  }

  public boolean isCellEditable( int row, int col )
  {
    if( _readOnly ) { return (false); }
    // The direction column is never editable; every other column is editable unless the model is
    // read-only.
    return (col != _directionColumnIndex);
  }

  public Object getValueAt( int row, int col )
  {
    // If two kinds share an index, the earlier branch below wins.
    BudgetItem item = _budget.getItem(row);
    Account category = item.getTransferAccount();
    
    if( col == _directionColumnIndex )
    {
      // Income categories show the "from" label; any other category, or none, shows "to".
      if( (category != null) && (category.getAccountType() == Account.ACCOUNT_TYPE_INCOME) )
      {
        return (_fromStr);
      }
      else
      {
        return (_toStr);
      }
    }
    else if( col == _categoryColumnIndex )
    {
      if( category == null )
      {
        // Without a category the cell holds a localized string, otherwise the Account object
        // itself, so readers must handle both types.
        return (_mdGui.getStr("any_category"));
      }
      else
      {
        return (category);
      }
    }
    else if( col == _amountColumnIndex )
    {
      long amt = item.getAmount();
      
      // Blank when there is no category, since the currency used for formatting comes from the
      // category.
      if( category == null )
      {
        return ("");
      }
      else
      {
        return (category.getCurrencyType().formatSemiFancy(amt,_decimal));
      }
    }
    else if( col == _intervalColumnIndex)
    {
      return (_intervalDisplay.stringForInterval(item.getInterval()));
    }
    else if( col == _startDateColumnIndex )
    {
      return (_dateFormat.format(item.getIntervalStartDate()));
    }
    else if( col == _endDateColumnIndex )
    {
      int endDate = item.getIntervalEndDate();
    
      // an end date of 30000000 means the item never ends
      if( endDate == 30000000 )
      {
        return ("");
      }
      else
      {
        return (_dateFormat.format(endDate));
      }
    }
    
    // A column matching no stored index shows "?".
    return ("?");
  }
}
