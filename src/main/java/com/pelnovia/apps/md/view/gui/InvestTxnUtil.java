/*
 * Chooses the editor for an investment transaction type. If the caller's current editor already
 * has exactly the needed class, that editor is reused; otherwise a new one is built for the
 * account. Paired types share one editor class, and a flag set on every call tells the editor
 * which of the pair it handles. When a new editor replaces an existing one, the old editor's edits
 * are merged into a fresh StreamTable that the new editor receives, and only then is the old one
 * told it has gone away.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.util.StreamTable;

public final class InvestTxnUtil {
  /**
   * Editor classes, loaded by name on first use and compared with getClass(), so a subclass
   * instance never counts as a match.
   */
  static Class buySellEditorClass, xfrEditorClass, shortCoverEditorClass,
      dividendEditorClass, dividendXfrEditorClass, miscTxnEditorClass,
      bankTxnEditorClass;
  
  /** Returns the appropriate editor to use given an investment account and a transaction type.
   * The old editor is passed in; if it is neither null nor is the new editor used, then the settings
   * from the old editor are copied to the new one before the old editor goes away.
   */
  public static InvestTxnEditInterface getTxnEditor(PelnoviaGUI mdGUI, InvestmentAccount invstAcct,
                                                   int type, InvestTxnEditInterface ret) {
    // The incoming editor is kept here so that, after the switch, a replacement can be detected by
    // identity.
    InvestTxnEditInterface oldRet = ret;
    switch (type) {
      case 0:
      case 1:
        if ((ret == null) || (ret.getClass() != (buySellEditorClass == null ? buySellEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestBuySellEditor") : buySellEditorClass))) {
          ret = new InvestBuySellEditor(mdGUI, invstAcct);
        }
        ((InvestBuySellEditor)ret).setBuying(type == 0);
        break;
      case 2:
      case 3:
        if ((ret == null) || (ret.getClass() != (xfrEditorClass == null ? xfrEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestXfrEditor") : xfrEditorClass))) {
          ret = new InvestXfrEditor(mdGUI, invstAcct);
        }
        ((InvestXfrEditor)ret).setBuying(type == 2);
        break;
      case 6:
      case 7:
        if ((ret == null) || (ret.getClass() != (shortCoverEditorClass == null ? shortCoverEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestShortCoverEditor") : shortCoverEditorClass))) {
          ret = new InvestShortCoverEditor(mdGUI, invstAcct);
        }
        ((InvestShortCoverEditor)ret).setCovering(type == 7);
        break;
      case 5:
        if ((ret == null) || (ret.getClass() != (dividendEditorClass == null ? dividendEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestDividendEditor") : dividendEditorClass))) {
          ret = new InvestDividendEditor(mdGUI, invstAcct);
        }
        break;
      case 8:
        if ((ret == null) || (ret.getClass() != (dividendXfrEditorClass == null ? dividendXfrEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestDividendXfrEditor") : dividendXfrEditorClass))) {
          ret = new InvestDividendXfrEditor(mdGUI, invstAcct);
        }
        break;
      case 9:
      case 10:
        if ((ret == null) || (ret.getClass() != (miscTxnEditorClass == null ? miscTxnEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestMiscTxnEditor") : miscTxnEditorClass))) {
          ret = new InvestMiscTxnEditor(mdGUI, invstAcct);
        }
        ((InvestMiscTxnEditor)ret).setIncome(type == 9);
        break;
      case 4:
      default:
        // Type 4 and any code not listed above get the bank transaction editor.
        if ((ret == null) || (ret.getClass() != (bankTxnEditorClass == null ? bankTxnEditorClass = loadClass("com.pelnovia.apps.md.view.gui.InvestBankTxnEditor") : bankTxnEditorClass))) {
          ret = new InvestBankTxnEditor(mdGUI, invstAcct, null);
        }
        break;
    }
    
    // A null incoming editor has nothing to copy, and a reused one keeps its own state; only a
    // true replacement transfers edits. The copy happens before goneAway, while the old editor is
    // still live.
    if ((oldRet != null) && (ret != oldRet)) {
      // carry over the transaction fields
      StreamTable st = new StreamTable();
      st.merge(oldRet.getEdits());
      ret.setEdits(st);
      
      // notify the old one it's going away
      oldRet.goneAway();
    }

    return ret;
  }

  static Class loadClass(String clas) {
    try {
      return Class.forName(clas);
    } catch (ClassNotFoundException cnfe) {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError(cnfe.getMessage());
      throw ncdfe;
    }
  }
}
