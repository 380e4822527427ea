/*
 * Shows a modal dialog that lists backup files so the user can pick one to restore. The
 * constructor sorts the given files by last-modified time and copies them newest-first into three
 * parallel arrays: file, formatted date and description. The anonymous table model reads those
 * arrays by row index. Mouse and key handlers keep OK enabled only while exactly one row is
 * selected. OK stores that row's file and closes the dialog, and callers then read it through
 * getSelectedFile, which stays null after Cancel.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * File Restore Backup dialog
 */
public class RestoreBackupWindow extends SecondaryDialog
  implements ActionListener, MouseListener
{
  private JButton   cancel;
  private JButton   ok;
  private JTable    table;
  /**
   * Set only by the OK handler, so it remains null if the dialog closes any other way.
   */
  private File   replacementFile;
  private File[] files;
  private String[] datefield;
  private String[] description;
  /**
   * Fixed at construction and returned as the model's row count, matching the length of all three
   * arrays.
   */
  private int numOfRows;

  private PelnoviaGUI theGUI;

  public RestoreBackupWindow(PelnoviaGUI mdGUI, File theCurrentFile, 
                             File theFiles[])
  {
    super(mdGUI, null, mdGUI.getStr("r_b_title"), true);
    
    theGUI = mdGUI;
    // Each row is labelled from this name: a file whose name equals it gets the second description
    // string, and every other file gets the first.
    String autoSaveFileName = 
      FileUtils.getAutoSaveFileName(theCurrentFile.getName());

    files = new File[theFiles.length];
    description = new String[theFiles.length];
    datefield = new String[theFiles.length];
    numOfRows = theFiles.length;
    JDateField dateField = new JDateField(prefs.getShortDateFormatter());

    // Sorts the caller's array in place, so the caller sees it reordered after construction.
    sortFileArray(theFiles);

    int count = 0;
    // Walks the sorted array from its end, so row 0 holds the last element; with sorted [a, b, c]
    // the rows become c, b, a.
    while(count <= theFiles.length - 1)
    {
      files[count] = theFiles[theFiles.length - 1 - count];
      datefield[count] = 
        dateField.getStringFromDate(
          new Date(theFiles[theFiles.length - 1 - count].lastModified()));

      if(theFiles[theFiles.length - 1 - count].getName().equals(
        autoSaveFileName))
      {
        description[count] = mdGUI.getStr("r_b_description2");
      }
      else
      {
        description[count] = mdGUI.getStr("r_b_description1");
      }
      count = count + 1;
    }

    JPanel  p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 5, 10));

    AbstractTableModel atm = new AbstractTableModel()
    {
      public int getRowCount()    { return numOfRows;   }
      public int getColumnCount() { return 3;           }

      public Object getValueAt(int row, int column)
      {
        String returnVal = "";

        if(column == 0)
        {
          returnVal = files[row].getName();
        }
        else if(column == 1)
        {
          returnVal = datefield[row];
        }
        else if(column == 2)
        {
          returnVal = description[row];
        }
        return returnVal;
      }

      public String getColumnName(int columnIndex)
      {
        String returnVal = "";

        if(columnIndex == 0)
        {
          returnVal = theGUI.getStr("file");
        }
        else if(columnIndex == 1)
        {
          returnVal = theGUI.getStr("txn_date");
        }
        else if(columnIndex == 2)
        {
          returnVal = theGUI.getStr("new_file_type");
        }
        return returnVal;
      }
    };
    table = new JTable(atm);
    table.addMouseListener(this);

    JScrollPane scrollpane = new JScrollPane(table);

    JPanel buttonPanel = new JPanel();

    cancel = new JButton(mdGUI.getStr("cancel_txn"));
    ok     = new JButton(mdGUI.getStr("accept_txn"));
    // Starts disabled because no row is selected yet; the mouse and key handlers enable it.
    ok.setEnabled(false);

    cancel.addActionListener(this);
    ok.addActionListener(this);

    buttonPanel.add(cancel);
    buttonPanel.add(ok);

    p.add(new JTextPanel(mdGUI.getStr("r_b_msg1") + " '" + 
      theCurrentFile.getName() + "' " + mdGUI.getStr("r_b_msg2")), 
      AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, false, false));
    p.add(scrollpane, AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, 
      false, false));
    p.add(buttonPanel, AwtUtil.getConstraints(0, 2, 0f, 0f, 1, 1, 
      false, false));

    getContentPane().add(p);
    AwtUtil.setupWindow(this, 4);
  }

  public File getSelectedFile()
  {
    return replacementFile;
  }

  /** 
   * sort from older (smallest) to newer (largest)
   */
  public static final void sortFileArray(File array[])
  {
    // An empty array gives last = -1, so the first first < last test fails and nothing is done.
    quicksortAscending(array, 0, array.length - 1);
  }

  private static final void quicksortAscending(File array[], 
                                               int first, int last)
  {
    if(first < last)
    {
      int piv_index = partitionAscending(array, first, last);
      quicksortAscending(array, first, piv_index - 1);
      // Recurses from piv_index rather than piv_index + 1 because partitionAscending returns the
      // start of the right part, not a settled pivot position.
      quicksortAscending(array, piv_index, last);
    }
  }

  private static final int partitionAscending(File array[], 
    int first, int last)
  {
    // The pivot and the scanned elements are compared as decimal strings of their lastModified
    // values, using String.compareTo.
    String  p = String.valueOf(array[(first+last)/2].lastModified());
    while(first <= last)
    {
      while(String.valueOf(array[first].lastModified()).compareTo(p) < 0)
      {
        first ++;
      }
      while (String.valueOf(array[last].lastModified()).compareTo(p) > 0)
      {
        last --;
      }
      if(first <= last)
      {
        File temp = array[first];
        array[first] = array[last];
        array[last] = temp;
        first ++;
        last --;
      }
    }
    // Once the scans cross, elements before first compare no greater than the pivot string and
    // those from first onward no less, so first splits the two ranges.
    return first;
  }

  public void processKeyEvent(KeyEvent k)
  {
    // Same rule as mouseClicked: OK is usable only with exactly one selected row.
    if(table.getSelectedRowCount() == 1)
    {
      ok.setEnabled(true);
    }
    else
    {
      ok.setEnabled(false);
    }
  }

  public void actionPerformed(ActionEvent ae)
  {
    Object src = ae.getSource();

    if(src == cancel)
    {
      goAwayNow();
    }
    else if(src == ok)
    {
      int whichOne = table.getSelectedRow();
      // With no selected row the dialog stays open and replacementFile is left unchanged.
      if(whichOne < 0)
      {
        return;
      }
      // The view row indexes files directly, which matches the model because the table is created
      // without a row sorter.
      replacementFile = files[whichOne];
      goAwayNow();
    }
  }

  public void mouseClicked(MouseEvent me)
  {
    if(table.getSelectedRowCount() == 1)
    {
      ok.setEnabled(true);
    }
    else
    {
      ok.setEnabled(false);
    }
  }

  public void mouseEntered(MouseEvent me)
  {
  }

  public void mouseExited(MouseEvent me)
  {
  }

  public void mousePressed(MouseEvent me)
  {
  }

  public void mouseReleased(MouseEvent me)
  {
    // Rather than keeping one of several selected rows, the whole selection is cleared and OK is
    // disabled until a single row is chosen.
    if(table.getSelectedRowCount() > 1)
    {
      table.clearSelection();
      ok.setEnabled(false);
    }
  }
}
