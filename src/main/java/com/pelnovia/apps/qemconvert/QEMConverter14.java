package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AssetAccount;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.LiabilityAccount;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TagSet;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.util.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QEMConverter14 implements IQemConvert {
  
  public static final String NEWLINE = System.getProperty("line.separator", "\n");

  
  // Map Quicken 2014 types to MD types
  private final Map<Long, Integer>      _accountTypeMap = new HashMap<Long, Integer>();
  /**
   * Keyed by ZACCOUNT.Z_PK.
   */
  private final Map<Integer, QemAccount> _accountMap = new HashMap<Integer, QemAccount>();
  private final Map<Integer, Account>   _categoryMap = new HashMap<Integer, Account>();
  private final Map<Integer, TxnTag>    _userTagMap  = new HashMap<Integer, TxnTag>();
  private final Map<Integer, String>    _payeeMap    = new HashMap<Integer, String>();
  private final Map<Integer, String>    _actionMap   = new HashMap<Integer, String>();
  /**
   * Every ZTAG row by Z_PK, both categories and user tags.
   */
  private final Map<Integer, QemTag>   _tagList     = new HashMap<Integer, QemTag>();
  
  /**
   * Keyed by ZQUICKENID, the value ZTRANSFER refers to.
   */
  private final Map<Long, QemSplit> _splits = new HashMap<Long, QemSplit>();
  /**
   * Keyed by Z_PK, the value the user-tag join table refers to.
   */
  private final Map<Long, QemSplit> _splitMap = new HashMap<Long, QemSplit>();

  private final RootAccount _root;
  /**
   * Set by importAccounts, and used for splits without a resolvable category.
   */
  private ExpenseAccount _defaultCategory = null;

  

  // entity type numbers (Z_ENT) for categories, user tags and reminder transactions
  private static final int TAG_TYPE_CAT14       = 31;
  private static final int TAG_TYPE_TAG14       = 33;
  
  private static final int TXN_TYPE_REMINDER14   = 39;
  
  // transaction status codes in the database
  private static final int TXN_STATUS_RECONCILING14 = 1;
  private static final int TXN_STATUS_CLEARED14  = 2;


  /**
   * Constructor.
   * @param root the root account for the new Pelnovia account
   */
  public QEMConverter14(RootAccount root) {
    _root = root;
    // Balances stay off for the whole import and are only switched back on by doPostImportTasks,
    // so that call must come last.
    _root.setRecalcBalances(false);
  }


  /**
   * Read a list of account types and store them internally for later use.
   * @param connection database connection
   * @throws SQLException Problem reading data
   */
  public void importAccountTypes(Connection connection) throws SQLException {
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;"); 
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        Long key = rs.getLong("Z_PK");
        // Names are upper-cased, so matching is case-insensitive. Every value mapped here must be
        // a case in the importAccounts switch.
        String name = rs.getString("ZNAME").toUpperCase();
        
        int        value;
        if ("ASSET".equals(name)) {
          value = Account.ACCOUNT_TYPE_ASSET;
        } else if ("BROKERAGE".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGEEDUCATIONSAVINGS".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGENORMAL".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGEOTHER".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGETRUST".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGEUGMA".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("CASH".equals(name)) {
          value = Account.ACCOUNT_TYPE_BANK;
        } else if ("CHECKING".equals(name)) {
          value = Account.ACCOUNT_TYPE_BANK;
        } else if ("CREDITCARD".equals(name)) {
          value = Account.ACCOUNT_TYPE_CREDIT_CARD;
        } else if ("CREDITLINE".equals(name)) {
          value = Account.ACCOUNT_TYPE_CREDIT_CARD;
        } else if ("DEFERREDCOMPRETIREMENT401K".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("DEFERREDCOMPRETIREMENT403B".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("LIABILITY".equals(name)) {
          value = Account.ACCOUNT_TYPE_LIABILITY;
        } else if ("LOAN".equals(name)) {
          value = Account.ACCOUNT_TYPE_LOAN;
        } else if ("MONEYMRKT".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENT".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTIRA".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTKEOGH".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTSEP".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTSIMPLE".equals(name)) {
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("SAVINGS".equals(name)) {
          value = Account.ACCOUNT_TYPE_BANK;
        } else {
          // An unknown type aborts the whole import rather than guessing a kind.
          throw new SQLException("Unknown account type: " + name);
        }
        
        _accountTypeMap.put(key, value);
      }
    }
    finally { rs.close(); }
  }


  /**
   * Import all the accounts from the database.
   * @param connection database connection
   * @throws SQLException problem reading the database
   */
  public void importAccounts(Connection connection) throws SQLException {
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZACCOUNT;");
    
    int count = 0;
    
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        // determine account type
        Long typeKey = (long)rs.getInt("ZTYPE");
        // _accountTypeMap keys are Long. ZTYPE is widened first because an Integer key would never
        // equal a Long key.
        Integer accountType = _accountTypeMap.get(typeKey);
        if (accountType == null) {
          throw new SQLException("Unknown account type key: " + typeKey);
        }
        
        String name = rs.getString("ZNAME");
        int importId = rs.getInt("Z_PK");
        
        // determine currency and creation date
        CurrencyType currency = getAccountCurrency(name, rs.getString("ZCURRENCY"));
        // This date seeds earliestTxnDate. Transactions can only move it earlier.
        int createDateInt = QEMDate.convertDateInt(rs.getDouble("ZCREATIONDATE"));
                
        Account account;
        switch(accountType) {
          case Account.ACCOUNT_TYPE_ASSET:
            account = importAssetAccount(name, currency);
            break;
            
          case Account.ACCOUNT_TYPE_BANK:
            account = importBankAccount(name, currency);
            break;
            
          case Account.ACCOUNT_TYPE_CREDIT_CARD:
            account = importCreditCardAccount(name, currency);
            break;
            
          case Account.ACCOUNT_TYPE_LIABILITY:
            account = importLiabilityAccount(name, currency);
            break;
            
          case Account.ACCOUNT_TYPE_LOAN:
            account = importLoanAccount(name, currency);
            break;
            
          case Account.ACCOUNT_TYPE_INVESTMENT:
            account = importInvestmentAccount(name, currency);
            break;
            
          default:
            throw new SQLException("Unknown account type id: " + accountType);
        }
        
        // add account to the root
        account.setParentAccount(_root);
        // Keyed by Z_PK, which is what ZACCOUNT and ZTARGETACCOUNT in transactions refer to.
        _accountMap.put(importId, new QemAccount(account, createDateInt));
        
        // try to set all the common account attributes
        setGenericAccountProperties(connection, rs, account);

        count++;
      }
    } catch(Exception e) {
      e.printStackTrace();
      throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e);
    }
    finally { 
      rs.close();
      System.err.println("Accounts imported: " + count);
    }
    
    // create the default category used if no categories are assigned
    // to an imported transaction
    _defaultCategory = (ExpenseAccount)_root.getAccountByName("", Account.ACCOUNT_TYPE_EXPENSE);
    // An existing unnamed category of type 6000 is reused, so repeated imports into one root share
    // it. This category must exist before categories and transactions are imported, because
    // getCategoryAccount falls back to it.
    if(_defaultCategory == null) {                                          
      _defaultCategory = new ExpenseAccount("", -1, _root.getCurrencyTable().getBaseType(), null, null, _root);
      _root.addSubAccount(_defaultCategory);
    }
    
  }


  /**
   * Assign properties where the location is the same across all accounts.
   * @param connection database connection used to read data if needed
   * @param rs ResultSet wherein the data should exist
   * @param account MD Account to update
   * @throws SQLException Problem reading the database
   */
   private static void setGenericAccountProperties(
                        Connection connection, ResultSet rs, Account account)     
                                                        throws SQLException {
     // set generic account attributes
     String description = rs.getString("ZUSERDESCRIPTION");
     StringBuilder sb = new StringBuilder();
     if (!StringUtils.isBlank(description)) {
       sb.append(description);
     }
     String additionalNotes = rs.getString("ZNOTES");
     if (!StringUtils.isBlank(additionalNotes)) {
       // Description and notes are joined by one blank line. Example: "Joint" and "Main" give
       // "Joint", two line separators, then "Main". If either is blank there is no separator.
       if (sb.length() > 0) {
         sb.append(NEWLINE);
         sb.append(NEWLINE);
       }
       sb.append(additionalNotes);
     }
     
     String routingNbr = rs.getString("ZONLINEBANKINGROUTINGNUMBER");
     if (!StringUtils.isBlank(routingNbr)) {
       account.setOFXBankID(routingNbr);
     }
     String accountNbr = rs.getString("ZONLINEBANKINGACCOUNTNUMBER");
     if (!StringUtils.isBlank(accountNbr)) {
       // Only bank (1000), credit card (2000) and investment (3000) accounts store a number,
       // matching the classes created in importAccounts. Other types drop it.
       if (account.getAccountType() == Account.ACCOUNT_TYPE_BANK) {
         ((BankAccount)account).setBankAccountNumber(accountNbr);
       } else if (account.getAccountType() == Account.ACCOUNT_TYPE_CREDIT_CARD) {
         ((CreditCardAccount)account).setCardNumber(accountNbr);
       } else if (account.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
         ((InvestmentAccount)account).setInvestAccountNumber(accountNbr);
       }
     }
     
     account.setComment(sb.toString());
     account.setTaxable(rs.getInt("ZTAXABLE") != 0);
     // Inactive accounts are hidden on the home page rather than left out.
     account.setHideOnHomePage(rs.getInt("ZACTIVE") == 0);

     int instId = rs.getInt("ZFINANCIALINSTITUTION");
     // wasNull must directly follow the ZFINANCIALINSTITUTION read. Null or non-positive ids fetch
     // no institution.
     if (!rs.wasNull() && instId > 0) {
       setDownloadedAccountProperties(connection, instId, account);
     }     
   }


  /**
   * For accounts that are linked to a financial institution, get additional properties.
   * @param connection database connection to read data if needed
   * @param instId id for the Financial Institution record to read
   * @param account MD Account to update
   * @throws SQLException  Problem reading the data
   */
  private static void setDownloadedAccountProperties(Connection connection, 
          int instId, Account account) throws SQLException {
    // there should be a record in the ZFINANCIALINSTITUTION table wherein we can
    // find the institution name
    StringBuilder sql = new StringBuilder("select * from ZFINANCIALINSTITUTION where Z_PK=");
    sql.append(instId);
    sql.append(";");
    
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString()); 
    try {
      if (rs.next()) {
        String name = rs.getString("ZNAME");
        if (!StringUtils.isBlank(name)) {
          if (account.getAccountType() == Account.ACCOUNT_TYPE_BANK) {
            ((BankAccount)account).setBankName(name);
          } else if (account.getAccountType() == Account.ACCOUNT_TYPE_CREDIT_CARD) {
            ((CreditCardAccount)account).setBankName(name);
          } else if (account.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
            ((InvestmentAccount)account).setInstitutionName(name);
          }
        }
      }
    } finally {
      rs.close();
    }
  }


  /**
   * Import a list of user payees from the database.
   * @param connection database connection
   * @throws SQLException  Problem reading the data
   */
  public void importPayees(Connection connection) throws SQLException {
    
    // create a list of all payees
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZUSERPAYEE;");
    
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        Integer key = rs.getInt("Z_PK");
        String name = rs.getString("ZNAME");
        if (name == null) name = "";
        
        // create payee mappings
        _payeeMap.put(key, name);
      }
    }
    finally { rs.close(); }
  }


  /**
   * Import all categories from QE database.
   * @param connection database connection
   * @throws SQLException  Problem reading the data
   */
  public void importCategories(Connection connection) throws SQLException {
    
    // create a list of all categories
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZTAG;");
    int count = 0;
    
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        QemTag tag = new QemTag(); 
        tag.id = rs.getInt("Z_PK");
        tag.type = rs.getInt("Z_ENT");
        tag.parentId = rs.getInt("ZPARENTCATEGORY");
        if (rs.wasNull()) tag.parentId = -1;
        
        tag.name = rs.getString("ZNAME");

        tag.description = rs.getString("ZUSERDESCRIPTION");
        tag.isTaxRelated = (rs.getInt("ZTAXRELATED") != 0);

        // create tag mappings
        _tagList.put(tag.id, tag);
        count++;
      }
    }
    finally { 
      rs.close(); 
      System.err.println("Tags imported: " + count);
    }
  }    
  
  
  /**
   * Import all transactions from the QE database.
   * @param connection database connection
   * @param progressBar progress window for the import job
   * @throws SQLException  Problem reading the data
   */
  public void importTransactions(Connection connection, ProgressWindow progressBar)
                                                          throws SQLException {
    // Every transaction from one run carries the same qif_sn value, so the batch can be told apart
    // later.
    String sessionID = String.valueOf(System.currentTimeMillis());
    
    Statement stat = connection.createStatement();

    int splitCount = getRowCount(stat, "ZCASHFLOWTRANSACTIONENTRY");
    int total = getRowCount(stat, "ZTRANSACTION") + splitCount;
    
    // Returning here also skips loadSplits, loadActions and category creation. A file with no
    // transactions or splits therefore gets no categories or user tags.
    if (total == 0) return;
    
    // Progress is posted about 200 times per import. Example: a total of 1000 rows posts every 5
    // rows, and a total under 200 posts every row.
    int progressTrigger = Math.max(total / 200, 1);
    int progress = 0;
    
    CurrencyType baseCurrency = _root.getCurrencyTable().getBaseType();
    // Split progress fills the first splitCount units of the bar, and transactions continue from
    // there.
    loadSplits(connection, baseCurrency, progressBar, total, progressTrigger);
    
    int currentProgress = splitCount;
    loadActions(connection);
    divideCategoriesIntoIncomeAndExpense();

    // use the data in the ZTRANSACTION table
    int count = 0;
    int errors = 0;
    int transferCount = 0;
    
    ResultSet rs = null;
    try {
        progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));

      rs = stat.executeQuery("select * from ZTRANSACTION;");
      
      while(rs.next()) {
        
        if (isDeleted(rs)) continue;

        int date = QEMDate.convertDateInt(rs.getFloat("ZENTEREDDATE"));
        long modifiedDate = QEMDate.convertDate(rs.getFloat("ZMODIFICATIONDATE")).getTime();
        Long key = rs.getLong("Z_PK");
        int txnType = rs.getInt("Z_ENT");
        String memo = rs.getString("ZNOTE");
        if (memo == null) memo = "";
        
        // keys to get the account to use, not always set if this is a reminder txn
        int sourceAccount = rs.getInt("ZACCOUNT");
        
        // see if this is a scheduled transaction
        boolean isReminderTransaction = (txnType == TXN_TYPE_REMINDER14);
        
        // determine the account to use for this transaction
        Account source = (sourceAccount == 0) ? null : getAccount(sourceAccount);
        QemAccount acct = (source == null) ? null : _accountMap.get(sourceAccount);
        
        // A transaction with no usable ZACCOUNT falls back to ZTARGETACCOUNT and is then handled
        // as a reminder, even if its entity type is not the reminder type.
        if (isReminderTransaction || (source == null)) {
          int reminderTargetAccount = rs.getInt("ZTARGETACCOUNT");
          Account reminderAccount = (reminderTargetAccount == 0) ? null : getAccount(reminderTargetAccount);

          if (reminderAccount == null) {
            logImportError("No account found for transaction id: " + 
                                    key + " missing account id: " + sourceAccount);
            count++;
            errors++;
            continue;
          }
          
          // From here on source is never null, which the currency lookup below relies on.
          isReminderTransaction = true;
          source = reminderAccount;
          acct = _accountMap.get(reminderTargetAccount);
        }
        
        CurrencyType parentCurrency = source.getCurrencyType();

        String payeeName = getTxnPayee(connection, rs);
        
        double amount = rs.getDouble("ZAMOUNT");
        byte status = convertReconcileStatus(rs.getInt("ZRECONCILESTATUS"));

        int actionId = rs.getInt("ZACTION");
        String checkNumber = null;
        
        // wasNull has to follow the ZACTION read directly. Null, zero and unknown action ids all
        // give an empty check number.
        if (!rs.wasNull() && actionId > 0) {
          checkNumber = _actionMap.get(actionId);
        }
        if (checkNumber == null) checkNumber = "";
        
        // collect the splits belonging to this transaction
        List<QemSplit> splitList = findSplits(key);
        
        if (!splitList.isEmpty()) {
          
          ParentTxn parent = null;
          boolean skipThisTxn = false;
          
          parent = new ParentTxn(date, date, modifiedDate, checkNumber, source, payeeName, 
                                               memo, -1, status);
          long splitTotalVal = 0;
          for(QemSplit qemSplit : splitList) {
            
            Account splitAcct = null;
            boolean isTransfer = (qemSplit.transferId > 0);
            // A split with neither a category nor a transfer is an opening balance when the payee
            // is "Opening Balance", compared case-insensitively. In that case the amount becomes
            // the account's start balance and the whole transaction is dropped. Otherwise the
            // split goes to the default category.
            if (qemSplit.categoryId <= 0 && !isTransfer) {
              if (!StringUtils.isBlank(payeeName) && "Opening Balance".compareToIgnoreCase(payeeName) == 0) {
                long startBalance = parentCurrency.getLongValue(amount);
                source.setStartBalance(startBalance);
                splitTotalVal += startBalance;
                // skip this transaction, it's not valid in MD
                skipThisTxn = true;
              } else {
                splitAcct = _defaultCategory;
              }
            } else if(isTransfer) {
              // get account of other side of transfer
              long parentQuickenId = rs.getLong("ZQUICKENID");
              splitAcct = getTransferAccount(qemSplit, parentQuickenId, connection);
              skipThisTxn = (splitAcct == null);
              if (!skipThisTxn) transferCount++;
            } else {
              splitAcct = getCategoryAccount(qemSplit.categoryId);
            }
            
            // Leaving at the first skipped split means no later split of this transaction is
            // built. The continue below then drops the parent as well.
            if (skipThisTxn) break;
            
            if (splitAcct != null) {
              double splitRate;
              long splitAmount;
              CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
              
              // This overwrites the shared QemSplit. The category tally has already run on the
              // base-currency value.
              if (!parentCurrency.equals(baseCurrency)) {
                // parent currency was assigned to the split, assign the real parsed amount
                qemSplit.parsedAmount = parentCurrency.getLongValue(qemSplit.amount);
              }

              // The split keeps the opposite sign of the stored amount. With a rate, the value is
              // the rounded product. Example: parsedAmount 1000 at rate 1.5 gives splitAmount
              // -1500 and parent amount -1000.
              if (secondaryCurrency.equals(parentCurrency)) {
                // use the same amount, the rate should be 1
                splitAmount = -qemSplit.parsedAmount;
                splitRate = 1.0;
              } else {
                splitRate = CurrencyUtil.getRawRate(parentCurrency, secondaryCurrency, date);
                splitAmount = -Math.round(qemSplit.parsedAmount * splitRate);
              }
              splitTotalVal += splitAmount;
              String splitDesc = getSplitDescription(qemSplit, splitList.size(), isTransfer, payeeName);
              SplitTxn splitTxn = new SplitTxn(parent, 
                        -qemSplit.parsedAmount, splitAmount, splitRate, 
                        splitAcct, splitDesc, -1, status);

              // handle tags if present
              if (!qemSplit.tagList.isEmpty()) {
                List<TxnTag> newTags = new ArrayList<TxnTag>();
                for(Integer tagId : qemSplit.tagList) {
                  TxnTag userTag = _userTagMap.get(tagId);
                  if (userTag != null) {
                    newTags.add(userTag);
                  }
                }
                
                TxnTagSet.setTagsForTxn(splitTxn, newTags.toArray(new TxnTag[newTags.size()]));
              }
              
              parent.addSplit(splitTxn);
            }
          }
          
          if (skipThisTxn) {
            // this flag is used when we encounter a transaction we cannot represent in MD
            // skip on to the next transaction
            continue;
          }
          
          // the parent amount in the parent currency
          long parentTotalVal = parentCurrency.getLongValue(amount);
          // The splits balance when their values sum to the negated parent amount. Example: in a
          // currency with two decimals, splits of 10.00 and 15.00 give values -1000 and -1500, and
          // a parent amount of 25.00 gives 2500, which equals -(-2500). A mismatch is only logged;
          // the transaction is still added.
          if (parentTotalVal  != -splitTotalVal) {
            // splits don't add up, log the mismatch
            logImportError("Mismatch in split totals for account: " +
                    source + "  date: " + date + "  parent amount: " + parentTotalVal + 
                    "  split total: " + splitTotalVal);
          }
          
          // set session ID
          parent.setTag("qif_sn", sessionID);

          // Reminder transactions go to the reminder set only, never to the transaction set.
          if (isReminderTransaction) {
            importReminderTransaction(connection, key, parent);
          } else {
            _root.getTransactionSet().addNewTxn(parent);
          }
          
          // Only transactions that are kept lower the account's earliest date. doPostImportTasks
          // uses that date for the creation date.
          if (acct != null) {
            acct.earliestTxnDate = Math.min(acct.earliestTxnDate, date);
          }
        } else {
          System.err.println("***** No splits found! :" + key);
        }

        count++;
        
        progress++;
        if (progress >= progressTrigger) {
          currentProgress += progress;
          progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
          progress = 0;
        }
      }
    } finally {
      if (rs != null) rs.close();
    }
    
    System.err.println("Imported " + count + 
            " transactions with " + errors + " errors and " + transferCount + 
            " transfers removed.");
    

  }


  /**
   * Determine the description to use for the current split.
   * @param qemSplit actual split data from the Quicken database
   * @param splitCount total number of splits in this transaction
   * @param isTransfer true if this split is a transfer to another account
   * @param payeeName name of the payee for this transactions
   * @return description to assign to the split
   */
  private static String getSplitDescription(QemSplit qemSplit, int splitCount, boolean isTransfer, String payeeName) {
    if (StringUtils.isBlank(qemSplit.note)) {
      if (isTransfer || (splitCount == 1)) {
        // description is the same as the parent transaction
        return payeeName;
      }
    }
    return (qemSplit.note == null) ? "" : qemSplit.note;
  }


  /**
   * Return the text name of the payee for the passed in transaction.
   * @param connection database connection
   * @param rs ResultSet containing a row with payee information
   * @return text name of the payee
   * @throws SQLException SQL Problem of some kind
   */
  private String getTxnPayee(Connection connection, ResultSet rs)
                                               throws SQLException {
    Integer payee = rs.getInt("ZUSERPAYEE");
    String payeeName = null;
    
    if (!rs.wasNull() && payee > 0) {
      payeeName = _payeeMap.get(payee);
    } else {
      Integer fiPayee = rs.getInt("ZFIPAYEE");
      if (!rs.wasNull() && fiPayee > 0) {
        payeeName = loadFIPayee(connection, fiPayee);
      }
    }

    return payeeName == null ? "" : payeeName;
  }


  /**
   * Retrieve an FI Payee name from the database.
   * @param connection database connection
   * @param fiPayee key for a ZFIPAYEE record
   * @return the text name of the payee or null if none is found
   * @throws SQLException SQL problem of some kind
   */
  private String loadFIPayee(Connection connection, Integer fiPayee) throws SQLException {
    // there should be a record in the ZFIPAYEE table wherein we can
    // find the payee name
    StringBuilder sql = new StringBuilder("select * from ZFIPAYEE where Z_PK=");
    sql.append(fiPayee);
    sql.append(";");
    
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString()); 
    try {
      if (rs.next()) {
        return rs.getString("ZNAME");
      }
    } finally {
      rs.close();
      stat.close();
    }
    
    return null;
  }


  /**
   * Import budgets.
   * @param connection database connection
   * @throws SQLException Problem reading the budget data
   */
  public void importBudgets(Connection connection) throws SQLException {
    
    Statement stat = connection.createStatement();
    // The type id must be found before the component query. Running a new query on the same
    // Statement closes its earlier ResultSet. If no Budget type exists, the id is -1.
    int budgetTypeId = findBudgetTypeId(stat);
    
    // search all components for budgets
    ResultSet rs = stat.executeQuery("select * from ZGENERICCOMPONENT;");
    int count = 0;
    
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        int type = rs.getInt("ZTYPE");
        if (type != budgetTypeId) continue;
        
        String budgetName = "(unknown)";
        int budgetId = -1;
        // One bad budget is logged and skipped without stopping the others.
        try {
          budgetName = rs.getString("ZNAME");
          budgetId = rs.getInt("Z_PK");
          // Line items resolve categories through _categoryMap, so this must run after
          // importTransactions has created the categories.
          _root.getBudgetList().addBudget(importBudgetLineItems(connection, budgetName, budgetId));
          count++;
        } catch(Exception e) {
          logImportError(
               "Unable to import budget name: " + budgetName + " id: " + budgetId + ", skipping");
          e.printStackTrace();
        }
      }
    }
    finally { 
      rs.close();
      System.err.println("Budgets imported: " + count);
    }
  }


  /**
   * Import individual budget line items for a single budget.
   * @param connection database connection
   * @param name name of the budget to import
   * @param key internal database key for the budget
   * @return the new budget being imported
   * @throws SQLException problem reading the data
   */
  private Budget importBudgetLineItems(Connection connection, String name, int key) throws SQLException {
    Budget result = new Budget(null, _root);
    result.setName(name);
    
    // Every item starts on the first day of the current year, whatever period the budget covered
    // in Quicken.
    int startDate = Util.firstDayInYear(Util.getStrippedDateInt());
    
    Statement stat = connection.createStatement();

    StringBuilder sql = new StringBuilder("select * from Z_16LINEITEMS where Z_16BUDGET=");
    sql.append(key);
    sql.append(";");

    ResultSet rs = stat.executeQuery(sql.toString());
    
    try {
      while(rs.next()) {
        int lineItemId = rs.getInt("Z_5LINEITEMS");
        
        BudgetItem item = result.createItem();
        loadBudgetItem(connection, lineItemId, result, item);
        
        item.setIntervalStartDate(startDate);
        item.setIntervalEndDate(BudgetItem.INDEFINITE_END_DATE);
        item.setInterval(BudgetItem.INTERVAL_MONTHLY);
      }
    } finally {
      rs.close();
    }
        
    return result;
  }


  /**
   * Load an individual budget item.
   * @param connection database connection
   * @param lineItemId id for this line item in our db
   * @param budget budget to which this item belongs
   * @param item budget item to load
   * @return always true
   * @throws SQLException Problem loading an item
   */
  private boolean loadBudgetItem(Connection connection, int lineItemId, Budget budget, BudgetItem item) throws SQLException {
    StringBuilder sql = new StringBuilder("select * from ZBUDGETLINEITEM where Z_PK=");
    sql.append(lineItemId);
    sql.append(";");

    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        double amount = rs.getDouble("ZTARGET");
        int tagBundleId = rs.getInt("ZTAGBUNDLE");
        
        // get the category accounts for the tag bundle
        Account category = getCategoryFromTagBundle(connection, tagBundleId);
        // An item whose tag bundle or category cannot be resolved is removed from the budget
        // rather than left without an account.
        if (category == null) {
          logImportError("Invalid category index while importing budget " + budget.getName());
          budget.removeItem(item);
          continue;
        }
        
        item.setTransferAccount(category);
        // The target is converted in the item's own currency.
        long itemAmount = item.getCurrency().getLongValue(amount);
        item.setAmount(itemAmount);
      }
    } finally {
      rs.close();
    }
    
    return true;
  }


  /**
   * Find the category account referenced by a tag bundle.
   * @param connection database connection
   * @param tagBundleId id of the bundle record to read
   * @return the Account for the category, or null if none is found
   * @throws SQLException Problem getting the category
   */
  private Account getCategoryFromTagBundle(Connection connection, int tagBundleId) throws SQLException {
    // there should be a record in the ZCASHFLOWTAGBUNDLE table wherein we can
    // find the category ID for this accounts tags
    StringBuilder sql = new StringBuilder("select * from ZCASHFLOWTAGBUNDLE where Z_PK=");
    sql.append(tagBundleId);
    sql.append(";");
    
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString()); 
    try {
      if (rs.next()) {
        int categoryId = rs.getInt("ZCATEGORYTAG");
        // Only category tags are in _categoryMap, so a bundle that points at a user tag or unknown
        // tag gives null.
        return _categoryMap.get(categoryId);
      }
    } finally {
      rs.close();
    }
    
    // no bundle record found, return nothing
    return null;
  }


  /**
   * Find the internal number used for budgets.
   * @param stat SQL Statement object to use in a query
   * @return internal number for a budget, -1 if we cannot find one
   * @throws SQLException DB problem
   */
  private static int findBudgetTypeId(Statement stat) throws SQLException {
    ResultSet rs = stat.executeQuery("select * from ZGENERICTYPE;");  // budget category type
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        String type = rs.getString("ZGENERICCOMPONENTCLASSNAME").trim();
        if ("Budget".equalsIgnoreCase(type)) {
          return rs.getInt("Z_PK");
        }
      }
      
      return -1;
    }
    finally { rs.close(); }
  }


  /**
   * Transaction is really a reminder, import as needed.
   * @param connection database connection
   * @param key primary key for the transaction 
   * @param parent parent imported transaction
   * @throws SQLException Problem reading db data
   */
  private void importReminderTransaction(Connection connection, Long key, ParentTxn parent) throws SQLException {
    // we have the reminder transaction data, now we need to load
    // the schedule data for it
    StringBuilder sql = new StringBuilder("select * from ZSCHEDULEENTRY where ZTRANSACTION=");
    sql.append(key);
    sql.append(";");
    
    Statement stat = connection.createStatement();
    try {
    ResultSet rs = stat.executeQuery(sql.toString()); 
    // there should only be one
    if (rs.next()) {
      String pattern = rs.getString("ZPATTERN");
      ScheduleData schedule = new ScheduleData();
      parseReminderPattern(pattern, schedule);
      schedule.startDate = parent.getDateInt();
      
      // we could end up with more than one reminder if the original had multiple months
      // set in it, n copies of the parent transaction will be needed and the description
      // will have text added indicating the appropriate month number
      String originalDesc = parent.getDescription();
      if (originalDesc == null) originalDesc = "";
      
      // An empty BYMONTH list, possible from a blank value, takes the single-reminder path.
      if (schedule.months != null && schedule.months.length > 0) {
        ParentTxn thisTxn = parent;
        String desc = originalDesc;
        // Each month after the first gets its own cloned ParentTxn, because each reminder takes
        // its own transaction. Its start is offset from the schedule start by the gap between this
        // month and the first one in BYMONTH.
        for(int month = 0; month < schedule.months.length; month++) {
          int startDate = schedule.startDate;
          if (month > 0) {
            int numMonths = schedule.months[month] - schedule.months[0];
            startDate = Util.incrementDate(startDate, 0, numMonths, 0);
          }
          Reminder reminder = buildReminder(schedule, thisTxn, startDate, desc);
          _root.getReminderSet().addReminder(reminder);
          
          if (month < (schedule.months.length - 1)) {
            // we have another repeat to perform, so clone the transaction
            // and append the next month to the description
            thisTxn = cloneTransaction(parent);
            // The clone is always made from the original parent, so suffixes do not pile up.
            // Example: "Rent" with BYMONTH=1,7 gives "Rent" and "Rent 7".
            desc = originalDesc + " " + Integer.toString(schedule.months[month + 1]);
            thisTxn.setDescription(desc);
          }
        }
      } else {
        // only one reminder for this transaction
        Reminder reminder = buildReminder(schedule, parent, schedule.startDate, originalDesc);
        _root.getReminderSet().addReminder(reminder);
      }
    } else {
      logImportError("Unable to find schedule for reminder transaction id: " + key);
    }
    } finally {
      stat.close();
    }
  }


  /**
   * Build a scheduled reminder transaction based on data from Quicken.
   * @param schedule reminder schedule data
   * @param thisTxn parent of the split
   * @param startDate first date of the schedule
   * @param desc description for the reminder
   * @return Reminder that should be added to the reminder set for this session
   */
  private Reminder buildReminder(
        ScheduleData schedule, ParentTxn thisTxn, int startDate, String desc) {
    Reminder reminder = 
            new TransactionReminder(-1, desc, startDate, schedule.ackDate, schedule.lastDate, 
                schedule.daysOfWeek, schedule.weeklyMod, schedule.daysOfMonth, schedule.everyNDays, 
                schedule.everyYear, thisTxn);
    // Yearly wins over any FREQ-based day count. A weekly or monthly FREQ sets everyNDays to 7 or
    // 30, and every other value, including the default -1, is passed to setRepeatDaily.
    if (schedule.everyYear) {
      reminder.setRepeatYearly(true);
    } else if(schedule.everyNDays == 30) {
      // monthly schedule
      int modifier;
      // Quicken intervals map to modifiers: 2 gives 1, 3 gives 2, 4 gives 3, 6 gives 4, and
      // anything else gives 0.
      if (schedule.interval == 2) {
        modifier = 1;
      } else if (schedule.interval == 3) {
        modifier = 2;
      } else if (schedule.interval == 4) {
          modifier = 3;
      } else if (schedule.interval == 6) {
          modifier = 4;
      } else {
        modifier = 0;
      }
      reminder.setRepeatMonthly(modifier, schedule.daysOfMonth);
    } else if(schedule.everyNDays == 7) {
      // weekly schedule
      int modifier;
      // Intervals 2 to 5 pass through unchanged, anything above 5 gives 6, and 1 or less gives 0.
      if (schedule.interval == 2) {
        modifier = 2;
      } else if (schedule.interval == 3) {
        modifier = 3;
      } else if (schedule.interval == 4) {
        modifier = 4;
      } else if (schedule.interval == 5) {
        modifier = 5;
      } else if (schedule.interval > 5) {
        modifier = 6;
      } else {
        modifier = 0;
      }
      reminder.setRepeatWeekly(modifier, schedule.daysOfWeek);
    } else {
      // it's a daily schedule
      reminder.setRepeatDaily(schedule.everyNDays);
    }
    return reminder;
  }


  /**
   * Generate a copy of the existing transaction and its splits.
   * @param original original transaction to copy
   * @return ParentTxn that is a copy of the original transaction
   */
  private static ParentTxn cloneTransaction(ParentTxn original) {
    // always create a new ID for the transaction via the -1 for id
    ParentTxn dup = new ParentTxn(original.getDateInt(), original.getTaxDateInt(), original.getDateEntered(), 
            original.getCheckNumber(), original.getAccount(), original.getDescription(), original.getMemo(), 
            -1, original.getStatus());
    TagSet tags = original.getTags();
    if (tags != null) {
      dup.setTags(tags.duplicate());
    }
    
    // process the splits
    for(int ii = 0; ii < original.getSplitCount(); ii++) {
      dup.addSplit(cloneSplit(dup, original.getSplit(ii)));
    }
    
    if (original.isDirty()) {
      dup.setDirty();
    } else {
      dup.resetDirty();
    }
    
    return dup;
  }


  /**
   * Generate a copy of the existing split.
   * @param parent parent transaction
   * @param original original transaction split to copy
   * @return SplitTxn that is a copy of the original split
   */
  private static SplitTxn cloneSplit(ParentTxn parent, SplitTxn original) {
    // always create a new ID for the transaction via the -1 for id
    SplitTxn dup = new SplitTxn(parent, 
            -original.getParentAmount(), original.getValue(), original.getRate(), original.getAccount(), 
            original.getDescription(), -1, original.getStatus());
    TagSet tags = original.getTags();
    if (tags != null) {
      dup.setTags(tags.duplicate());
    }
    
    if (original.isDirty()) {
      dup.setDirty();
    } else {
      dup.resetDirty();
    }
    
    return dup;
  }

  
  /**
   * Parse the reminder schedule pattern and assign values to the schedule values.
   * @param pattern pattern string from the database
   * @param schedule ScheduleData to be updated
   */
  private void parseReminderPattern(String pattern, ScheduleData schedule) {
    if (StringUtils.isBlank(pattern)) return;
    
    // The pattern is a list of KEY=VALUE pairs split on ';'. Example:
    // "FREQ=MONTHLY;BYMONTHDAY=15;INTERVAL=2" gives everyNDays 30, daysOfMonth {15} and interval
    // 2. Unknown keys and FREQ values are ignored. Matching is case-sensitive.
    String[] typePairs = pattern.split(";");
    for(String typePair : typePairs) {
      if (StringUtils.isBlank(typePair)) continue;
      
      String[] parts = typePair.split("=");
      // Anything after a second '=' in a pair is ignored.
      if (parts == null || parts.length < 2) continue;
      
      String type = parts[0];
      String data = parts[1];
      if (StringUtils.isBlank(type) || StringUtils.isBlank(data)) continue;
      
      if ("FREQ".equals(type)) {
        if ("WEEKLY".equals(data)) {
          schedule.everyNDays = 7; // weekly, can never be less than a week apart
        } else if ("MONTHLY".equals(data)) {
          schedule.everyNDays = 30;// monthly, can never occur more often than every 28 days or so
        } else if ("YEARLY".equals(data)) {
          schedule.everyYear = true;
        }
      } else if ("BYMONTHDAY".equals(type)) {
        schedule.daysOfMonth = stringToIntArray(data);
      } else if ("BYMONTH".equals(type)) {
        schedule.months = stringToIntArray(data);
      } else if ("BYDAY".equals(type)) {
        String day = data;
        // Only a single leading digit is read as the day interval. Example: "2MO" gives
        // dayInterval 2 and MONDAY. A value like "-1MO" does not start with a digit, so it maps to
        // -1. Only one weekday is kept even if several are listed.
        if (Character.isDigit(data.charAt(0))) {
          schedule.dayInterval = Integer.parseInt(data.substring(0, 1));
          day = data.substring(1);
        }
        schedule.daysOfWeek = new int[1];
        schedule.daysOfWeek[0] = getDayOfWeek(day);
      }  else if ("WKST".equals(type)) {
        schedule.weekStartOnDay = getDayOfWeek(data);
      }  else if ("INTERVAL".equals(type)) {
        // A non-numeric INTERVAL throws NumberFormatException out of the import.
        schedule.interval = Integer.parseInt(data);
      }
    }
  }


  /**
   * Parse day of week value and return an MD 'day of week' value.
   * @param value text form for the day of week
   * @return day of week value in MD form
   */
  private static int getDayOfWeek(String value) {
    // Codes are case-sensitive and map to Calendar constants. Anything else gives -1.
    if ("MO".equals(value)) {
      return Calendar.MONDAY;
    } else if ("TU".equals(value)) {
      return Calendar.TUESDAY;
    } else if ("WE".equals(value)) {
      return Calendar.WEDNESDAY;
    } else if ("TH".equals(value)) {
      return Calendar.THURSDAY;
    } else if ("FR".equals(value)) {
      return Calendar.FRIDAY;
    } else if ("SA".equals(value)) {
      return Calendar.SATURDAY;
    } else if ("SU".equals(value)) {
      return Calendar.SUNDAY;
    }
    return -1;
  }


  /**
   * Parse a string of integer values separated by a comma and convert
   * to an int[].
   * @param data string containing values separated by a comma
   * @return int[] containing values from the passed in string
   */
  private static int[] stringToIntArray(String data) {
    // Blank entries become 0 and unreadable ones become -1. Example: "1,,x" gives {1, 0, -1}.
    if (StringUtils.isBlank(data)) return new int[0];
    
    String[] numbers = data.split(",");
    int[] result = new int[numbers.length];
    int index = 0;
    for(String num : numbers) {
      try {
        if (StringUtils.isBlank(num)) {
          result[index] = 0;
        } else {
          result[index] = Integer.parseInt(num);
        }
      } catch(NumberFormatException nfex) {
        logImportError("Could not read integer value: " + num);
        result[index] = -1;
      }
      index++;
    }
    return result;
  }

  
  /**
   * Find the account on the other side of a transfer split.
   * @param qemSplit split representing one side of the transfer
   * @param parentQuickenId QEM ID for the original transaction
   * @param connection database connection
   * @return the target Account, or null if none is found or the other side is older
   * @throws SQLException problem
   */
  private Account getTransferAccount(QemSplit qemSplit, long parentQuickenId, Connection connection) throws SQLException {
    // find the ZCASHFLOWTRANSACTIONENTRY corresponding to the transfer id
    QemSplit other = _splits.get(qemSplit.transferId);
    // ZTRANSFER holds the other split's Quicken id, the key of _splits.
    if (other == null) {
      logImportError("Unable to find other side of transfer transaction split id: " +
                                      qemSplit.id);
      return null;
    }
    
    // now find the parent for the other split in a ZTRANSACTION record
    StringBuilder sql = new StringBuilder("select * from ZTRANSACTION where Z_PK=");
    sql.append(Long.toString(other.parentTxnId));
    sql.append(";");
    
    Statement stat = connection.createStatement();
    try {
    ResultSet rs = stat.executeQuery(sql.toString()); 
    if (rs.next()) {
      Long targetTxnId = rs.getLong("Z_PK");
      int  targetAccount = rs.getInt("ZACCOUNT");
      // wasNull refers to the ZACCOUNT read. A null or zero account falls back to ZTARGETACCOUNT,
      // as reminder rows do.
      if (rs.wasNull() || targetAccount == 0) targetAccount = rs.getInt("ZTARGETACCOUNT");
      
      if (targetAccount == 0) {
        logImportError("Unable to find target account transfer transaction split id: " +
                                        qemSplit.id +
                        " target transaction id: " + targetTxnId);
        return null;
      }
      
      // we found the account ID; check the quickenID of the 'other' transaction to
      // see if this is the newer of the two.  We entered the newer of the two in
      // the MD account, so we don't want to import the older one
      long targetQuickenId = rs.getLong("ZQUICKENID");

      // Of the two transactions joined by a transfer, only the one whose ZQUICKENID is not above
      // its counterpart's keeps the transfer split. The other gets null here and is skipped whole.
      // Two sides with equal ids are both kept.
      if (targetQuickenId < parentQuickenId) {
        // favor newer transaction to remove transfer
        return null;
      }
      return getAccount(targetAccount);
    }
    } finally {
      stat.close();
    }
    
    logImportError("Unable to find other parent of transfer split txn id: " +
                    qemSplit.id + "  other parent txn: " + other.parentTxnId);
    return null;
  }


  /**
   * Retrieve an account by its database ID.
   * @param accountId ID for the source account
   * @return Account if found, null if not
   */
  private Account getAccount(int accountId) {
    QemAccount acct = _accountMap.get(accountId);
    if (acct == null) {
      return null;
    }
    
    return acct.account;
  }


  /**
   * Get a category account with the specified ID, falling back to the default category.
   * @param categoryId id for the category
   * @return Account for the category, or the default category if none is found
   */
  private Account getCategoryAccount(int categoryId) {
    // Null categories are stored as -1 and come back as the default category, as do ids with no
    // category account.
    if (categoryId < 0) return _defaultCategory;
    
    Account result = _categoryMap.get(categoryId);
    if (result == null) {
      // no category record found
      return _defaultCategory;
    }
    
    return result;
  }


  /**
   * Convert Quicken reconcile status to MD equivalent.
   * @param qemStatus status from the Quicken DB
   * @return MD status value
   */
  private static byte convertReconcileStatus(int qemStatus) {
    // Reconciling maps to 30 and cleared maps to 20. Every other status, including unknown codes,
    // maps to 40.
    if (qemStatus == TXN_STATUS_RECONCILING14) {
      return AbstractTxn.STATUS_RECONCILING;
    } else if (qemStatus == TXN_STATUS_CLEARED14) {
      return AbstractTxn.STATUS_CLEARED;
    } else {
      return AbstractTxn.STATUS_UNRECONCILED;
    }
  }


  /**
   * Get the total number of rows in the passed in table.
   * @param stat SQL Statement object to use in a query
   * @param tableName name of the DB table to use
   * @return number of rows
   * @throws SQLException DB problem
   */
  private static int getRowCount(Statement stat, String tableName) throws SQLException {
    int count = 0;
    ResultSet rs = null;
    try {
      // Deleted rows are counted too; this figure only sizes the progress bar.
      rs = stat.executeQuery("SELECT * FROM " + tableName + ";");
      while(rs.next()) {
        count++;
      }
    } finally {
      if (rs != null) rs.close();
    }
    
    return count;
  }


  /**
   * Allow post import tasks to occur.
   */
  @Override
  public void doPostImportTasks() {
    // sort all accounts
    recurseSortTreeOfAccounts(_root);
    
    // fill in the creation dates
    for(QemAccount acct : _accountMap.values()) {
      // the earliest transaction date indicates what date we should use as creation
      // for the account in MD.
      int startDate = Util.incrementDate(acct.earliestTxnDate, 0, 0, -1);
      // The creation date is one day before the earliest kept transaction. Without transactions it
      // is one day before the Quicken creation date.
      acct.account.setCreationDate(Util.convertIntDateToLong(startDate).getTime());
    }
    
    // sort all transactions
    AccountUtil.sortTransactions(_root.getTransactionSet().getAllTxns(), 0);

    // Re-enabled only after accounts and transactions are sorted.
    _root.setRecalcBalances(true); 
  }


  /**
   * Check to see if this version of the connector works with the selected database.
   * @param connection database connection
   * @return true if the connector can be used, false if not
   */
  @Override
  public boolean isCompatible(Connection connection) {
    // A table or column the driver cannot find throws SQLException, and that makes this return
    // false. Columns are only probed when a table has at least one row, so an empty table passes
    // as long as it exists.
    try {
      // search for specific utilized tables and attributes to make sure
      // this connector will work with the present database
      Statement stat = connection.createStatement();
      try {
      ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        rs.getString("ZNAME").toUpperCase();
      }
      rs = stat.executeQuery("select * from Z_16LINEITEMS;");
      if (rs.next()) {
        /* int lineitemValue = */ rs.getInt("Z_5LINEITEMS");
      }
      rs = stat.executeQuery("select * from ZACCOUNT;");
      if (rs.next()) {
        isDeleted(rs);
        /* Long typeKey = */ rs.getLong("Z_PK");
        /* String name = */ rs.getString("ZNAME").toUpperCase();
        /* int    typeId = */ rs.getInt("ZTYPE");
        /* String currencyId = */ rs.getString("ZCURRENCY");
        /* double creationDate = */ rs.getDouble("ZCREATIONDATE");
        /* String comment = */ rs.getString("ZUSERDESCRIPTION");
        /* String notes  = */ rs.getString("ZNOTES");
        /* String routingNbr  = */ rs.getString("ZONLINEBANKINGROUTINGNUMBER");
        /* String accountNbr = */ rs.getString("ZONLINEBANKINGACCOUNTNUMBER");
        /* int taxable = */ rs.getInt("ZTAXABLE");
        /* hide on home page = */ rs.getInt("ZACTIVE"); // == 0
        /* downloaded = */ rs.getInt("ZFINANCIALINSTITUTION"); // > 0
      }
      rs = stat.executeQuery("select * from ZFINANCIALINSTITUTION;");
      if (rs.next()) {
        /* String fiName = */ rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZUSERPAYEE;");
      if (rs.next()) {
        isDeleted(rs);
        /* Integer key = */ rs.getLong("Z_PK"); 
        /* String name = */ rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZFIPAYEE;");
      if (rs.next()) {
        isDeleted(rs);
        /* Integer key = */ rs.getLong("Z_PK"); 
        /* String name = */ rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZTAG;");
      if (rs.next()) {
        isDeleted(rs);
        /* int id = */ rs.getLong("Z_PK");
        /* int entityId = */ rs.getInt("Z_ENT");
        /* int parentId = */ rs.getInt("ZPARENTCATEGORY");
        /* String name = */ rs.getString("ZNAME");
        /* String description = */ rs.getString("ZUSERDESCRIPTION");
        /* int isTaxRelated = */ rs.getInt("ZTAXRELATED");
      }
      rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;");
      if (rs.next()) {
        isDeleted(rs);
        /* long parentId = */ rs.getLong("ZPARENT");
        /* long childId = */ rs.getLong("Z_PK");
        /* double parseAmount = */ rs.getDouble("ZAMOUNT");
        /* int categoryId = */ rs.getInt("ZCATEGORYTAG");
        /* String note = */ rs.getString("ZNOTE");
        /* long quickenId = */ rs.getLong("ZQUICKENID");
        /* int sequenceNumber = */ rs.getInt("ZSEQUENCENUMBER");
        /* long transferId = */ rs.getLong("ZTRANSFER");
      }
      rs = stat.executeQuery("select * from ZCASHFLOWACTION;");
      if (rs.next()) {
        isDeleted(rs);
        /* Integer key = */ rs.getLong("Z_PK"); 
        /* String name = */ rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZTRANSACTION;");
      if (rs.next()) {
        isDeleted(rs);
        /* float enteredDate = */ rs.getFloat("ZENTEREDDATE");
        /* float modificationDate = */ rs.getFloat("ZMODIFICATIONDATE");
        /* Long key = */ rs.getLong("Z_PK");
        /* int txnType = */ rs.getInt("Z_ENT");
        /* String memo = */ rs.getString("ZNOTE");
        /* *** keys to get the account to use, not always set if this is a reminder txn  */
        /* int sourceAccount = */ rs.getInt("ZACCOUNT");
        /* int targetAccount = */ rs.getInt("ZTARGETACCOUNT");

        /* *** payee information  */
        /* Integer payee = */ rs.getInt("ZUSERPAYEE");
        /* Integer fiPayee = */ rs.getInt("ZFIPAYEE");

        /* *** the only data on the root until later analysis  */
        /* float amount = */ rs.getFloat("ZAMOUNT");
        /* byte status  = */ rs.getInt("ZRECONCILESTATUS");
        /* int actionId = */ rs.getInt("ZACTION");
        /* long quickenId = */ rs.getLong("ZQUICKENID");
      }
      rs = stat.executeQuery("select * from ZGENERICCOMPONENT;");
      if (rs.next()) {
        isDeleted(rs);
        /* int key = */ rs.getInt("Z_PK");
        /* String name = */ rs.getString("ZNAME");
        /* int type = */ rs.getInt("ZTYPE");
      }
      rs = stat.executeQuery("select * from ZGENERICTYPE;");
      if (rs.next()) {
        /* int key = */ rs.getInt("Z_PK");
        /* String type = */ rs.getString("ZGENERICCOMPONENTCLASSNAME");
      }
      rs = stat.executeQuery("select * from Z_9USERTAGS;");
      if (rs.next()) {
        /* long cashflowId = */ rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES");
        /* int tagId= */ rs.getInt("Z_33USERTAGS1");
      }
      rs = stat.executeQuery("select * from ZBUDGETLINEITEM;");
      if (rs.next()) {
        /* int key = */ rs.getInt("Z_PK");
        /* double target = */ rs.getFloat("ZTARGET");
        /* int tagBundle  = */ rs.getInt("ZTAGBUNDLE");
      }
      
      return true;
      } finally {
        stat.close();
      }
    } catch(SQLException ex) {
      return false;
    }
  }  


  /**
   * Sort all subaccounts in the tree.
   */
  private static void recurseSortTreeOfAccounts(Account parentAccount) {
    for(int child = 0; child < parentAccount.getSubAccountCount(); child++) {
      recurseSortTreeOfAccounts(parentAccount.getSubAccount(child));
    }
    parentAccount.sortAccounts();
  }
  

  /**
   * Read the list of tags and convert categories to Income or Expense
   * categories.
   * Qem2014 does not differentiate between income and expense tags but MD
   * needs to know.  Here we attempt to determine which tags are income and 
   * which are expenses by looking at which direction the money moved per
   * transaction and keeping a tally.  If the counts are equal, then 
   * we attempt to inherit the +/- from the parent tag, expenses being the
   * default if there are no parents.
   */
  private void divideCategoriesIntoIncomeAndExpense() {
    // Must run after loadSplits, because the income or expense tally reads _splits. Must run
    // before the transaction loop, which looks up _categoryMap and _userTagMap. Only the sign of
    // each split's base-currency parsedAmount counts; zero amounts count as neither. ZTAG rows
    // whose Z_ENT is neither category nor user tag are dropped.
    List<QemTag> sortedTagList = new ArrayList<QemTag>(_tagList.values());
    
    // Depth must be set before sorting. The comparator orders by depth, and each category account
    // needs its parent's account to exist already. getCategoryAccount gives the default category
    // for any parent id not yet in _categoryMap.
    setTagDepth(sortedTagList);

    // sort the tag list by hierarchy, parents should come first
    Collections.sort(sortedTagList, new CategoryComparator());
        
    // determine if money is going into [+] income accounts or 
    // exiting [-] expense accounts based on the split amount
    for(QemSplit split : _splits.values()) {
      // we need to find the category tag that goes with this split and
      // tally the amount
      if (split.categoryId > 0) {
        for(QemTag tag : sortedTagList) {
          if (split.categoryId == tag.id) {
            if (split.parsedAmount > 0) {
              tag.numIncomeTransactions++;
            } else if (split.parsedAmount < 0) {
              tag.numExpenseTransactions++;
            }
          }
        }
      }
    }
    
    // build category tree starting at the root
    // if #money in > #of money out, this is an income category
    // otherwise it's an expense category
    setTagRollUpCounts(sortedTagList);
    
    // now create all accounts
    CurrencyType currency = _root.getCurrencyTable().getBaseType();

    for(QemTag tag : sortedTagList) {
      if (tag.type == TAG_TYPE_CAT14) {
        boolean isExpense = tag.numExpenseTransactions > tag.numIncomeTransactions;
        
        // A tie, including zero splits on both sides, takes the parent's kind. Only type 7000 is
        // read as income here. A parent that is a user tag, or that is not yet created, resolves
        // to the default expense category, so the child becomes an expense under it.
        if (tag.numIncomeTransactions == tag.numExpenseTransactions) {
          // if the income and expense count is equal, see if we can use the parent setting
          if (tag.parentId > 0) {
            Account parentCat = getCategoryAccount(tag.parentId);
            if (parentCat != null) {
              // this tag has no income or expense of it's own, just take from the parent
              // which should be marked appropriately by now.
              isExpense = (parentCat.getAccountType() != Account.ACCOUNT_TYPE_INCOME);
            }
          } else {
            // go with the default for top level categories in this case
            isExpense = true;
          }
        }

        if (isExpense) {
          // expense category
          Account parentCategory = (tag.parentId > 0) ? getCategoryAccount(tag.parentId) : _root;
          ExpenseAccount expenseAccount = 
                  new ExpenseAccount(tag.name, -1, currency, null, null, parentCategory);
          parentCategory.addSubAccount(expenseAccount);
          expenseAccount.setTaxRelated(tag.isTaxRelated);
          _categoryMap.put(tag.id, expenseAccount);
        } else {
          // income category
          Account parentCategory = (tag.parentId > 0) ? getCategoryAccount(tag.parentId) : _root;
          IncomeAccount incomeAccount = 
                  new IncomeAccount(tag.name, -1, currency, null, null, parentCategory);
          parentCategory.addSubAccount(incomeAccount);
          incomeAccount.setTaxRelated(tag.isTaxRelated);
          _categoryMap.put(tag.id, incomeAccount);
        }
      } else if (tag.type == TAG_TYPE_TAG14) {
        TxnTag userTag = _root.getTxnTagSet().makeNewTag(tag.name);
        _userTagMap.put(tag.id, userTag);
      }
    }
    
  }


  /**
   * Set the depth (nested tags) count for all tags.
   * @param tagList sorted list of tags
   */
  private void setTagDepth(List<QemTag> tagList) {
    for(QemTag tag : tagList) {
      if (tag == null) continue;
      
      int depth = 0;
      QemTag thisTag = tag;
      // Depth is the number of ancestors reachable through _tagList. A parentId that is not in the
      // map ends the walk. Example: C has parent P, which has parent G. This gives C depth 2, and
      // the second loop then sets P to 1 and G to 0.
      while(thisTag != null && thisTag.parentId > 0) {
        depth++;
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          if (tag.type != thisTag.type) {
            // tag is incompatible with it's parent, log a warning
            logImportError("Incompatible tag '" + tag.name + "' is a child of tag '" +
                    thisTag.name + "', errors are likely.");
          }
        }
      }
      tag.depth = depth;

      // also set the depth of all parents to less
      thisTag = tag;
      while(thisTag != null && thisTag.parentId > 0) {
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          depth--;
          thisTag.depth = depth;
        }
      }
    }
  
  }


  /**
   * Add the income and expense counts of each tag to all of its parents.
   * @param tagList list of tags
   */
  private void setTagRollUpCounts(List<QemTag> tagList) {
    
    // Each tag's own counts are added to every ancestor. The list is sorted parents first, so when
    // a child is reached its parent's counts were already pushed up. Nothing is counted twice.
    // Example: G is the parent of P, which is the parent of C. P has 1 income and C has 2 expense.
    // Afterwards G has 1 income and 2 expense, P has 1 income and 2 expense, and C has 0 income
    // and 2 expense.
    for(QemTag tag : tagList) {
      if (tag == null) continue;
      
      int incomeCount = tag.numIncomeTransactions;
      int expenseCount = tag.numExpenseTransactions;
      
      QemTag thisTag = tag;
      while(thisTag != null && thisTag.parentId > 0) {
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          thisTag.numIncomeTransactions += incomeCount;
          thisTag.numExpenseTransactions += expenseCount;
        }
      }
    }
  }


  /**
   * Check to see if this database element contains a null value.
   * @param rs database ResultSet object
   * @param field quicken ID for the field
   * @return true if this attribute was marked null, false if it contained non-Null data
   * @throws SQLException  The attribute requested did not exist or some other problem
   */
  private static boolean isNull(ResultSet rs, String field) throws SQLException {
    // even if we are checking for an Integer, we must get it as a string, even
    // if we ignore that value
    rs.getString(field);
    // wasNull reports on the last column read. Reading the value as a string lets this check work
    // for any column type.
    return rs.wasNull();
  }


  
  /**
   * Check the deletion counter in the database record.
   * @return true if the deletion counter is > 0.
   * @throws SQLException 
   */
  private static boolean isDeleted(ResultSet rs) throws SQLException {
    // A row counts as deleted when its deletion counter is above zero. A null counter reads as 0,
    // so such rows are kept.
    return (rs.getInt("ZDELETIONCOUNT") > 0);
  }


  /**
   * Load all splits.
   * @throws SQLException Complaints about missing fields in the DB 
   */
  private void loadSplits(Connection connection, CurrencyType baseCurrency, ProgressWindow progressBar, int total, int progressTrigger) throws SQLException {
    // this is a table that joins a transaction parent to each split
    Statement stat = connection.createStatement();

    ResultSet rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;");
    
    int progress = 0;
    int currentProgress = 0;
    
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        long parentId = rs.getLong("ZPARENT");
        long key = rs.getLong("Z_PK");
        
        // create a split object
        QemSplit split = new QemSplit();
        split.parentTxnId = parentId;
        split.id = key;
        split.amount = rs.getDouble("ZAMOUNT");
        if (rs.wasNull()) split.amount = 0.0;
        // The amount is converted with the base currency at load time. importTransactions
        // recomputes it in place when the account currency differs.
        split.parsedAmount = baseCurrency.getLongValue(split.amount);
        // isNull must come first: wasNull only reports on the most recent getter call.
        split.categoryId = isNull(rs, "ZCATEGORYTAG") 
                                ? -1 : rs.getInt("ZCATEGORYTAG");
        split.note = rs.getString("ZNOTE");
        if (split.note == null) split.note = "";
        split.quickenId = rs.getLong("ZQUICKENID");
        split.sequenceNumber = rs.getInt("ZSEQUENCENUMBER");
        split.transferId = isNull(rs, "ZTRANSFER")
                                ? -1 : rs.getLong("ZTRANSFER");
        // _splits is keyed by ZQUICKENID, so ZTRANSFER values in getTransferAccount are looked up
        // against Quicken ids. _splitMap is keyed by Z_PK for the user-tag join table. A later row
        // with the same Quicken id replaces the earlier one in _splits.
        _splits.put(split.quickenId, split);
        _splitMap.put(split.id, split);

        progress++;
        if (progress >= progressTrigger) {
          currentProgress += progress;
          progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
          progress = 0;
        }
      }
    }
    finally { rs.close(); }

    // now we need to check for user tags
    loadTagsForSplits(stat);
  }


  /**
   * See if a split has any user defined tags associated with it.
   * @param stat active database Statement object
   * @throws SQLException Problem reading data
   */
  private void loadTagsForSplits(Statement stat) throws SQLException {
    // this is a table that joins a user tag index to each transaction split
    ResultSet rs = stat.executeQuery("select * from Z_9USERTAGS;");
    
    try {
      while(rs.next()) {
        // Boxed as Long to match _splitMap keys. Rows for deleted splits or with a null tag are
        // skipped.
        Long  splitId = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES");
        
        QemSplit split = _splitMap.get(splitId);
        int tag = rs.getInt("Z_33USERTAGS1");
        Integer tagId = rs.wasNull() ? null : tag;
        if (split == null || tagId == null) {
          // skip
        } else {
          split.tagList.add(tagId);
        }
      }
    }
    finally { rs.close(); }
  }


  /**
   * Read a list of actions.  Actions contain check number and other info
   * tied to the transaction split. 
   * @throws SQLException  Problem reading the database file
   */
  private void loadActions(Connection connection) throws SQLException {
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZCASHFLOWACTION;");
    
    try {
      while(rs.next()) {
        if (isDeleted(rs)) continue;
        
        // A null name is stored as an empty check number.
        int key = rs.getInt("Z_PK");
        String checkNum = rs.getString("ZNAME");
        if (checkNum == null) checkNum = "";
        
        // create action mappings
        _actionMap.put(key, checkNum);
      }
    }
    finally { rs.close(); }
  }


  /**
   * Find all splits having a given main transaction id.
   * @param parentId transaction id to search for in splits
   * @return List of QemSplits having the matching txnId
   */
  private List<QemSplit> findSplits(long parentId) {
    List<QemSplit> result = new ArrayList<QemSplit>();
    
    // This scans every split for each transaction. The result follows HashMap order, not
    // ZSEQUENCENUMBER.
    for(QemSplit split : _splits.values()) {
      if (split.parentTxnId == parentId) {
        result.add(split);
      }
    }
    
    return result;
  }


  /**
   * Output error messages to stderr.
   * @param message to log
   */
  private static void logImportError(String message) {
    System.err.println(message);
  }

  
  /**
   * Utility function to create and return an asset account.
   * @param name name for the account
   * @param currency currency type for the account
   * @return Account object to be added to the MD account tree
   */
  private Account importAssetAccount(String name, CurrencyType currency) {
    return new AssetAccount(name, -1, currency, null, null, _root, 0);
  }


  /**
   * Utility function to create and return a bank account.
   * @param name name for the account
   * @param currency currency type for the account
   * @return Account object to be added to the MD account tree
   */
  private Account importBankAccount(String name, CurrencyType currency) {
    return new BankAccount(name, -1, currency, null, null, _root, 0);
  }


  /**
   * Convert from the text name to the Pelnovia internal currency name.
   * @param name account name
   * @param currencyId ID for the desired currency
   * @return CurrencyType object
   */
  private CurrencyType getAccountCurrency(String name, String currencyId) {
    CurrencyType currency = _root.getCurrencyTable().getCurrencyByIDString(currencyId);
    // An unknown or null currency id falls back to the base currency, and the import carries on.
    if (currency == null) {
      logImportError("Unknown currency identifier " + currencyId +
                      " for account " + name + ", switching to base currency.");
      currency = _root.getCurrencyTable().getBaseType();
    }
    return currency;
  }


  /**
   * Utility function to create and return a credit card account.
   * @param name name for the account
   * @param currency currency type for the account
   * @return Account object to be added to the MD account tree
   */
  private Account importCreditCardAccount(String name, CurrencyType currency) {
    return new CreditCardAccount(name, -1, currency, null, null, _root, 0);
  }


  /**
   * Utility function to create and return an investment account.
   * @param name name for the account
   * @param currency currency type for the account
   * @return Account object to be added to the MD account tree
   */
  private Account importInvestmentAccount(String name, CurrencyType currency) {
    return new InvestmentAccount(name, -1, currency, null, null, _root, 0);
  }


  /**
   * Utility function to create and return a liability account.
   * @param name name for the account
   * @param currency currency type for the account
   * @return Account object to be added to the MD account tree
   */
  private Account importLiabilityAccount(String name, CurrencyType currency) {
    return new LiabilityAccount(name, -1, currency, null, null, _root, 0);
  }


  /**
   * Utility function to create and return a loan account.
   * @param name name for the account
   * @param currency currency type for the account
   * @return Account object to be added to the MD account tree
   */
  private Account importLoanAccount(String name, CurrencyType currency) {
    return new LoanAccount(name, -1, currency, null, null, _root, 0);
  }
  
  /***************************************************************
   * Private structures used to gather import data.
   ***************************************************************
   */
  /**
   * QemTag stores categories and tags as read from the database.
   */
  private static class QemTag {
    
    int id;
    int parentId;
    /**
     * Stays -1 until setTagDepth runs.
     */
    int depth = -1;
    int type;
    String name;                // name to be used
    String description;
    boolean isTaxRelated;
    /**
     * Own split counts at first; setTagRollUpCounts then adds in all descendants' counts.
     */
    int numIncomeTransactions = 0;
    int numExpenseTransactions = 0;
    
  }

  
  /**
   * QemSplit stores split data as read from the database.
   */
  private static class QemSplit {
    long id;
    long parentTxnId;
    String note;
    /**
     * -1 when ZCATEGORYTAG is null.
     */
    int categoryId;
    int sequenceNumber;
    long quickenId;
    double amount;
    /**
     * Minor units, in the base currency until importTransactions swaps in the account currency.
     */
    long parsedAmount;
    /**
     * -1 when ZTRANSFER is null. Any positive value marks a transfer split.
     */
    long transferId;
    List<Integer> tagList = new ArrayList<Integer>();                  // user tag indices
  }
  
  
  /**
   * ScheduleData stores information as elicited from QE scheduled transaction
   * pattern field.
   */
  private static class ScheduleData {
  
    int startDate   = -1;   //- the date of first schedule period 
    int ackDate     = -1;   //- the date of latest acknowledged period 
    int lastDate    = -1;   //- the last date of reminders to generate 
    int[] daysOfWeek = null; //- the days of the week to repeat on 
    int weeklyMod   = -1;   //- how often to repeat on week days 
    int[] daysOfMonth = null; //- the days of the month to repeat on 
    int everyNDays  = -1;   //- how many days after the first date to repeat 
    boolean everyYear = false;
    int[] months  = null;
    int weekStartOnDay = Calendar.SUNDAY;
    int dayInterval = 1;
    int interval = 1;
    
  }


  /**
   * QemAccount holds the MD account and its associated date
   */
  private static class QemAccount {
    
    Account account;
    /**
     * Starts at the Quicken creation date and only moves earlier.
     */
    int earliestTxnDate;
    
    QemAccount(Account acct, int date) {
      account = acct;
      earliestTxnDate = date;
    }
  }

  /**
   * Comparator used with sorted tag/category list.
   * This comparator sorts parent categories before their children
   */
  private static class CategoryComparator implements Comparator<QemTag> {

    @Override
    public int compare(QemTag lhs, QemTag rhs) {
      // Lower depth first, so parents always come before their children. Ties are broken by name
      // to keep the order stable.
      if (lhs.depth < rhs.depth) {
        return -1;
      } else if (lhs.depth > rhs.depth) {
        return 1;
      }
      return lhs.name.compareTo(rhs.name);
    }
    
  }

}
