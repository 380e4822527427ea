package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Key selection manager for account combo boxes.
 * Typed letters are matched against the first letters of the account
 * names; the prefix is reset after a two second pause.
 */
public class AccountKeySelectionManager implements JComboBox.KeySelectionManager {
  private long lastKeyHit = 0;
  private String lastPrefix = "";
  private JComponent componentToRepaint = null;
  private boolean useBaseAccountName = false;

  public AccountKeySelectionManager() {}

  public AccountKeySelectionManager(JComponent component) {
    componentToRepaint = component;
  }

  public void setUseBaseAccountName(boolean useBaseAccountName) {
    this.useBaseAccountName = useBaseAccountName;
  }

  /** Checks if the prefix fits the current name.
   *  @return Returns 0 if the prefix does not fit to the names, 1 if it does and
   *  2 if there is an exact match.  A 3 indicates the prefix
   *  encloses the acct name.
   */
  private int nameMatches(String[] names, String prefix) {
    // Character i of the prefix must equal the upper-cased first character of names[i]. With names
    // {"A","B","C"}: "AB" gives 1, "ABC" gives 2 and "ABCD" gives 3. An empty name gives 0.
    for (int i = 0; i < prefix.length(); i++) {
      if (i >= names.length)
        return 3;
      if (names[i].length() <= 0 || prefix.charAt(i) != Character.toUpperCase(names[i].charAt(0)))
        return 0;
    }
    if (names.length == prefix.length())
      return 2;
    else
      return 1;
  }

  /** Returns the index of an exact match, otherwise the first match the
   *  prefix encloses, otherwise the first partial match, or -1.
   */
  public int selectionForKey(char aKey,ComboBoxModel model) {
    // A pause of more than 2000 ms starts a new prefix.
    if (System.currentTimeMillis() > lastKeyHit+2000)
      lastPrefix = "";
    // The prefix is upper-cased, and names are compared by their upper-cased first characters, so
    // case does not matter.
    lastPrefix = (lastPrefix+aKey).toUpperCase();
    lastKeyHit = System.currentTimeMillis();
    // A whitespace-only prefix selects nothing but is kept, so later keys typed within the pause
    // window extend it.
    if (lastPrefix.trim().length()<=0) {
      return -1;
    }

    int lastPartialMatch = -1;
    int lastOverMatch = -1;
    // Find next selectable
    for (int i=0;i<model.getSize();i++)
     {
      Account acct = (Account)model.getElementAt(i);
      String[] names;
      if (useBaseAccountName)
        names = new String[]{acct.getAccountName()};
      else
        names = acct.getAllAccountNames();
      int result = nameMatches(names, lastPrefix);
      if (result != 0) {
        if (result == 2) {
          // Repainting happens only when an index is returned.
          if (componentToRepaint != null) componentToRepaint.repaint();
          return i;
        }
        if ((result == 1) && (lastPartialMatch<0)) lastPartialMatch = i;
        if ((result == 3) && (lastOverMatch<0)) lastOverMatch = i;
      }
    }

    if (lastOverMatch >= 0) {
      if (componentToRepaint != null) componentToRepaint.repaint();
      return lastOverMatch;
    } else if (lastPartialMatch >= 0) {
      if (componentToRepaint != null) componentToRepaint.repaint();
      return lastPartialMatch;
    } else {
      return -1;
    }
  }
}
