/*
 * Provides an account picker built on a combo box whose model is an AccountListModel created from
 * the root account. Filtering, matching and the default choice are delegated to that model,
 * drawing to an account renderer, and keyboard lookup to a key selection manager; init sets up all
 * three. When the box is editable, typed text is autocompleted: the AccountCompleter document
 * listener works out the completed name and the range to highlight. lastSelection holds the
 * account the user last settled on, and it is restored into the editor when focus leaves.
 * editingAcctName is raised while the text is being rewritten so itemStateChanged does not
 * overwrite it.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class AccountChoice
  extends JComboBox
  implements ItemListener
{
  /**
   * Null until init runs. addItemListener checks it to know whether the model can accept listeners
   * yet.
   */
  private AccountListModel accountListModel = null;
  private PelnoviaGUI mdGUI;
  private AccountTreeCellRenderer cellRenderer;
  private JTextField accountEditor = null;
  private AccountKeySelectionManager keySelectionMgr = null;
  /**
   * Last account chosen or completed. focusLost restores it, and completion falls back to it when
   * the typed text matches nothing.
   */
  private Account lastSelection = null;
  

  /**
   * True while completion or updateEditor is changing the editor text; itemStateChanged ignores
   * events while it is set.
   */
  private boolean editingAcctName = false;
  

  public AccountChoice(RootAccount rootAccount, PelnoviaGUI mdGUI) {
    // The model must be passed to super, so it is built inline here and picked up from getModel in
    // init.
    super(new AccountListModel(rootAccount));
    this.mdGUI = mdGUI;
    init();
  }
  

  /**
   * Compact mode hides account types in the drop-down and makes key lookup use base account names.
   */
  public void setCompactMode(boolean compactMode)
  {
    this.cellRenderer.setDrawAccountTypes(!compactMode);
    this.keySelectionMgr.setUseBaseAccountName(compactMode);
    repaint();
  }
  

  public void setContainerAccount(Account newContainer)
  {
    this.accountListModel.setContainerAccount(newContainer);
    
    repaint();
  }
  

  public void setEditable(boolean editable) {
    // Without this check, each call with the current value would add another completer and another
    // focus listener.
    if (isEditable() == editable) {
      return;
    }
    

    // Fetched before super.setEditable, from whatever editor the combo box holds at this point.
    this.accountEditor = ((JTextField)getEditor().getEditorComponent());
    

    if (editable)
    {
      // Routed to the model by the overridden addItemListener, so itemStateChanged hears the
      // model's selection changes.
      addItemListener(this);
      


      // Completion listens on the document rather than on key events, so pasted text is matched as
      // well.
      this.accountEditor.getDocument().addDocumentListener(new AccountCompleter());
      
      Font f = this.accountEditor.getFont();
      if (f != null) {
        // Style 0 is Font.PLAIN, so the editor shows the name in plain weight at its current size.
        this.accountEditor.setFont(new Font(f.getName(), 0, f.getSize()));
      }
      
      this.accountEditor.addFocusListener(new FocusListener()
      {

        public void focusGained(FocusEvent evt)
        {
          if (AccountChoice.this.accountEditor == null) {
            return;
          }
          // Selects all the text so typing replaces the whole name.
          AccountChoice.this.accountEditor.select(0, AccountChoice.this.accountEditor.getText().length());
        }
        
        public void focusLost(FocusEvent evt) {
          // Leaving the field discards partial typing: the editor shows lastSelection, else the
          // model's selected account, else empty text.
          if (AccountChoice.this.lastSelection != null) {
            AccountChoice.this.setSelectedItem(AccountChoice.this.lastSelection);
          } else {
            Account selected = (Account)AccountChoice.this.accountListModel.getSelectedItem();
            if (selected == null) {
              AccountChoice.this.accountEditor.setText("");
            } else {
              AccountChoice.this.accountEditor.setText(selected.getFullAccountName());
            }
          }
        }
      });
    } else {
      removeAccountSelectionListener(this);
    }
    super.setEditable(editable);
  }
  



  private void init()
  {
    // Links the model back to this combo box.
    this.accountListModel = ((AccountListModel)(AccountListModel)getModel());
    this.accountListModel.setAccountChoice(this);
    
    this.cellRenderer = new AccountTreeCellRenderer(this.mdGUI);
    // The renderer copies this component's background.
    this.cellRenderer.setOverrideBackground(getBackground());
    setRenderer(this.cellRenderer);
    this.keySelectionMgr = new AccountKeySelectionManager(this);
    setKeySelectionManager(this.keySelectionMgr);
  }
  
  public void itemStateChanged(ItemEvent evt)
  {
    // Skipped when the box is not editable, or when the text change came from completion, which
    // this method would otherwise overwrite with the selected account's name mid-typing. evt is
    // never read, so internal callers pass null.
    if ((this.accountEditor == null) || (this.editingAcctName))
      return;
    this.lastSelection = ((Account)this.accountListModel.getSelectedItem());
    if (this.lastSelection != null) {
      this.accountEditor.setText(this.lastSelection
        .getFullAccountName());
    }
  }
  

  // completes typed account names; the editor text is updated later on the event thread
  private class AccountCompleter implements DocumentListener, Runnable
  {
    /**
     * newText and caretPos are written in insertUpdate and read in run. Both methods synchronize
     * on the completer, so run always sees a matching pair.
     */
    private String newText = null;
    private int caretPos = -1;
    

    /**
     * Runs through invokeLater because Swing does not allow a document to be changed from inside
     * its own listener callback. Selecting from caretPos to the end highlights the completed part:
     * for Ch completed to Checking, caretPos 2 selects characters 2 to 8, so the next keystroke
     * replaces them.
     */
    public void run()
    {
      synchronized (this) {
        // A negative caretPos means no text has been set yet.
        if ((this.newText == null) || (this.caretPos < 0) || (AccountChoice.this.accountEditor == null)) {
          return;
        }
        boolean isDifferent = !AccountChoice.this.accountEditor.getText().equals(this.newText);
        if (isDifferent) {
          AccountChoice.this.accountEditor.setText(this.newText);
        }
        AccountChoice.this.accountEditor.select(this.caretPos, this.newText.length());
        if (isDifferent) {
          AccountChoice.this.accountEditor.repaint();
        }
      }
    }
    
    private synchronized void setNewText(String newText, int caretPos)
    {
      this.newText = newText;
      this.caretPos = caretPos;
    }
    

    public void changedUpdate(DocumentEvent evt) {}
    
    public void removeUpdate(DocumentEvent evt) {}
    
    public void insertUpdate(DocumentEvent evt)
    {
      if (AccountChoice.this.accountEditor == null) {
        return;
      }
      try {
        AccountChoice.this.editingAcctName = true;
        
        Document doc = evt.getDocument();
        int offset = evt.getOffset();
        int len = evt.getLength();
        
        try {
          Account currentAcct = AccountChoice.this.accountListModel.getSelectedAccount();
          // When the text already equals the selected account's full name, as after run's own
          // setText, there is nothing to complete. This check stops run from triggering itself
          // again.
          if ((currentAcct != null) && 
            (currentAcct.getFullAccountName().equals(doc.getText(0, doc.getLength())))) {
            return;
          }
          // Insertions at the start, or longer than one character, such as pastes or a whole
          // setText, are matched against the entire text.
          if ((offset <= 0) || (len != 1))
          {
            String stringToMatch = doc.getText(0, doc.getLength());
            Account currentMatch = AccountChoice.this.accountListModel.matchAccountName(stringToMatch);
            // When no account matches, the text reverts to the last selection, else the default
            // account, with the caret at the end and nothing highlighted. If neither exists, the
            // text is cleared.
            if (currentMatch == null)
            {
              Account lastAcct = AccountChoice.this.lastSelection;
              if (lastAcct == null) {
                lastAcct = AccountChoice.this.accountListModel.getDefaultAccount();
              }
              if (lastAcct != null) {
                String fullName = lastAcct.getFullAccountName();
                setNewText(fullName, fullName.length());
              } else {
                setNewText("", 0);
              }
              SwingUtilities.invokeLater(this);
              return;
            }
            

            // Only a different account changes the selection, and the typed length becomes the
            // caret so the rest of the name is highlighted. The model's selection is set now,
            // before run, so run's text change hits the early return above.
            if (currentMatch != AccountChoice.this.accountListModel.getSelectedAccount()) {
              AccountChoice.this.lastSelection = currentMatch;
              setNewText(currentMatch.getFullAccountName(), stringToMatch.length());
              SwingUtilities.invokeLater(this);
              AccountChoice.this.accountListModel.setSelectedItem(currentMatch);
            }
            return;
          }
          // A single typed character: only the text up to and including it is matched, ignoring
          // the highlighted completion after the caret.
          String stringToMatch = doc.getText(0, offset + len);
          

          // A trailing colon jumps to the first viewable sub-account of the matched account, or of
          // lastSelection when nothing matches. The sub-account's own name is highlighted: with a
          // full name of length 13 and a name of length 4, the selection runs from 9 to 13.
          if (stringToMatch.endsWith(":")) {
            Account currentMatch = AccountChoice.this.accountListModel.matchAccountName(stringToMatch);
            if (currentMatch != null) {
              AccountChoice.this.lastSelection = currentMatch;
            }
            if (AccountChoice.this.lastSelection != null) {
              for (int i = 0; i < AccountChoice.this.lastSelection.getSubAccountCount(); i++) {
                Account tmpSelection = AccountChoice.this.lastSelection.getSubAccount(i);
                if (AccountChoice.this.accountListModel.isAccountViewable(tmpSelection)) {
                  AccountChoice.this.lastSelection = tmpSelection;
                  
                  String fullAcctName = AccountChoice.this.lastSelection.getFullAccountName();
                  String acctName = AccountChoice.this.lastSelection.getAccountName();
                  

                  setNewText(fullAcctName, fullAcctName.length() - acctName.length());
                  SwingUtilities.invokeLater(this);
                  AccountChoice.this.accountListModel.setSelectedItem(AccountChoice.this.lastSelection);
                  return;
                }
              }
            }
          }
          

          Account acctMatch = AccountChoice.this.accountListModel.matchAccountName(stringToMatch);
          // When the new character breaks every match, a fallback account stays shown, trying
          // lastSelection, then the model's selection, then the default account. The caret at
          // typed length minus one puts the rejected character inside the highlight, so Chx
          // against Checking leaves Checking with 2 to 8 selected.
          if (acctMatch == null)
          {
            if (AccountChoice.this.lastSelection == null) {
              AccountChoice.this.lastSelection = ((Account)AccountChoice.this.accountListModel.getSelectedItem());
            }
            if (AccountChoice.this.lastSelection == null) {
              AccountChoice.this.lastSelection = AccountChoice.this.accountListModel.getDefaultAccount();
              if (AccountChoice.this.lastSelection != null) {
                AccountChoice.this.accountListModel.setSelectedItem(AccountChoice.this.lastSelection);
              }
            }
            if (AccountChoice.this.lastSelection != null) {
              setNewText(AccountChoice.this.lastSelection.getFullAccountName(), stringToMatch
                .length() - 1);
              SwingUtilities.invokeLater(this);
              return;
            }
            setNewText("", 0);
            SwingUtilities.invokeLater(this);
            return;
          }
          
          AccountChoice.this.lastSelection = acctMatch;
          // A match keeps what was typed and highlights the completion after it.
          setNewText(acctMatch.getFullAccountName(), offset + len);
          SwingUtilities.invokeLater(this);
          AccountChoice.this.accountListModel.setSelectedItem(acctMatch);
        } catch (Exception ex) {
          // A failed lookup is logged and leaves the text as typed, instead of propagating out of
          // the document event.
          System.err.println("Exception during autocompletion: " + ex);
          ex.printStackTrace(System.err);
        }
      } finally {
        // Cleared in finally so an early return or an exception cannot leave itemStateChanged
        // disabled.
        AccountChoice.this.editingAcctName = false;
      }
    }
  }
  
  private final synchronized void updateEditor() {
    if (this.accountEditor == null) {
      return;
    }
    Account acct = getSelectedAccount();
    

    // The flag is saved and restored rather than cleared, so a call made during completion keeps
    // it raised for the outer code.
    boolean oldEditingFlag = this.editingAcctName;
    this.editingAcctName = true;
    if (acct == null) {
      this.accountEditor.setText("");
    } else {
      this.accountEditor.setText(acct.getFullAccountName());
    }
    this.editingAcctName = oldEditingFlag;
  }
  


  public void selectDefaultAccount()
  {
    // Selects through the model directly, then rewrites the editor text to match.
    this.accountListModel.setSelectedAccount(this.accountListModel.getDefaultAccount());
    

    updateEditor();
    repaint();
  }
  


  public Account selectDefaultItem()
  {
    Account defaultAcct = this.accountListModel.getDefaultAccount();
    // Unlike selectDefaultAccount, this goes through the combo box's setSelectedItem and returns
    // the account, which may be null.
    setSelectedItem(defaultAcct);
    

    updateEditor();
    return defaultAcct;
  }
  

  public void setBackground(Color c)
  {
    // Null colors are ignored. cellRenderer is still null if this is called before init, so it is
    // checked.
    if (c == null)
      return;
    super.setBackground(c);
    if (this.cellRenderer != null)
      this.cellRenderer.setOverrideBackground(c);
  }
  

  public void setForeground(Color c)
  {
    if (c == null)
      return;
    super.setForeground(c);
    if (this.cellRenderer != null) {
      this.cellRenderer.setOverrideForeground(c);
    }
  }
  





  public void setSelectedAccount(Account acct)
  {
    // lastSelection is set first so focus loss and completion fall back to this account. The
    // closing itemStateChanged call re-reads the model and, when the box is editable, writes the
    // name into the editor.
    this.lastSelection = acct;
    this.accountListModel.setSelectedAccount(acct);
    

    updateEditor();
    repaint();
    itemStateChanged(null);
  }
  


  public void hardUpdate()
  {
    // Swapping in an empty model and back makes the combo box drop and reattach its model, which
    // refreshes the list from it.
    setModel(new DefaultComboBoxModel());
    setModel(this.accountListModel);
  }
  


  public void setSelectedAccountItem(Account acct)
  {
    // Same as setSelectedAccount, except it selects through the model's setSelectedItem before
    // recording lastSelection.
    this.accountListModel.setSelectedItem(acct);
    this.lastSelection = acct;
    

    updateEditor();
    repaint();
    itemStateChanged(null);
  }
  



  public void setSelectedAccountName(String acctName)
  {
    Account acct = this.accountListModel.matchAccountName(acctName);
    if (acct != null) {
      setSelectedAccount(acct);
    } else {
      // An unmatched name falls back to the first entry.
      setSelectedAccountIndex(0);
    }
  }
  


  public void setSelectedAccountIndex(int index)
  {
    this.accountListModel.setSelectedAccountIndex(index);
    // lastSelection is read back from the model after the change. The editor text is refreshed
    // only through itemStateChanged, since updateEditor is not called here.
    this.lastSelection = getSelectedAccount();
    repaint();
    itemStateChanged(null);
  }
  


  public Account getSelectedAccount()
  {
    return (Account)this.accountListModel.getSelectedItem();
  }
  




  public Account getAccountAt(int index)
  {
    return this.accountListModel.getAccountAt(index);
  }
  



  public boolean isAccountViewable(Account acct)
  {
    return this.accountListModel.isAccountViewable(acct);
  }
  



  public boolean isAccountChoosable(Account acct)
  {
    return this.accountListModel.isAccountChoosable(acct);
  }
  





  public void addItemListener(ItemListener listener)
  {
    // While accountListModel is null, during construction before init, listeners go to the combo
    // box itself. Afterwards they are registered on the model so they hear its selection changes.
    if (this.accountListModel != null) {
      addAccountSelectionListener(listener);
    } else {
      super.addItemListener(listener);
    }
  }
  

  public void addAccountSelectionListener(ItemListener listener)
  {
    this.accountListModel.addItemListener(listener);
  }
  

  public void removeAccountSelectionListener(ItemListener listener)
  {
    this.accountListModel.removeItemListener(listener);
  }
  



  public void clearDontShowAccounts()
  {
    this.accountListModel.clearDontShowAccounts();
  }
  


  public void setShowOnlyDescendantsOf(Account acct)
  {
    this.accountListModel.setShowOnlyDescendantsOf(acct);
    // Restricting the list to one subtree switches key lookup to base account names; passing null
    // switches it back.
    this.keySelectionMgr.setUseBaseAccountName(acct != null);
  }
  

  public void setShowOnlyOnlineBankingCandidates(boolean val)
  {
    this.accountListModel.setShowOnlyOnlineBankingCandidates(val);
  }
  

  public void setShowAccount(Account account, boolean val)
  {
    this.accountListModel.setShowAccount(account, val);
  }
  



  public void setDontShowInactiveAccounts(boolean hideInactive)
  {
    this.accountListModel.setDontShowInactiveAccounts(hideInactive);
  }
  



  public void showAllAccountTypes()
  {
    this.accountListModel.showAllAccountTypes();
  }
  


  public void setShowBankAccounts(boolean val)
  {
    this.accountListModel.setShowBankAccounts(val);
  }
  

  public void setShowExpenseAccounts(boolean val)
  {
    this.accountListModel.setShowExpenseAccounts(val);
  }
  

  public void setShowIncomeAccounts(boolean val)
  {
    this.accountListModel.setShowIncomeAccounts(val);
  }
  

  public void setShowRootAccounts(boolean val)
  {
    this.accountListModel.setShowRootAccounts(val);
  }
  

  public void setShowInvestAccounts(boolean val)
  {
    this.accountListModel.setShowInvestAccounts(val);
  }
  

  public void setShowCreditCardAccounts(boolean val)
  {
    this.accountListModel.setShowCreditCardAccounts(val);
  }
  

  public void setShowLoanAccounts(boolean val)
  {
    this.accountListModel.setShowLoanAccounts(val);
  }
  

  public void setShowAssetAccounts(boolean val)
  {
    this.accountListModel.setShowAssetAccounts(val);
  }
  

  public void setShowLiabilityAccounts(boolean val)
  {
    this.accountListModel.setShowLiabilityAccounts(val);
  }
  

  public void setShowSecurityAccounts(boolean val)
  {
    this.accountListModel.setShowSecurityAccounts(val);
  }
  

  public void setShowOtherAccounts(boolean val)
  {
    this.accountListModel.setShowOtherAccounts(val);
  }
  


  public void goneAway()
  {
    // Passes teardown on to the model.
    this.accountListModel.goneAway();
  }
}
