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

/**
 * Converts the data of a QEM database into a Pelnovia account book.
 *
 */
public class QEMConverter15 implements IQemConvert {

  // we use the standard line terminator regardless of platform
  public  static final String       NEWLINE = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

  private final Map<Long, Integer>  _accountTypeMap;
  private final Map<Integer,QemAccount>  _accountMap;       // key is the QEM account ID
  private final Map<Integer,Account>     _categoryMap;      // key is the QEM category ID
  private final Map<Integer,TxnTag>      _userTagMap;       // key is the QEM user tag ID
  private final Map<Integer,String>      _payeeMap;         // key is the QEM payee ID
  private final Map<Integer,String>      _actionMap;        // key is the QEM action ID
  private final Map<Integer,QemTag>      _tagList;          // key is QEM tag id
  private final Map<Long,QemSplit>       _splits;           // key is the Quicken ID of the split
  private final Map<Long,QemSplit>       _splitMap;         // key is the split ID, not the Quicken ID

  private ExpenseAccount            _defaultCategory;

  private final RootAccount         _root;

  private static final int  TAG_TYPE_CAT15 = 37;             // QEM category tag entity type
  private static final int  TAG_TYPE_TAG15 = 39;             // QEM user tag entity type

  private static final int  TXN_TYPE_REMINDER15 = 45;        // QEM reminder txn entity type

  private static final int  TXN_STATUS_RECONCILING15 = 1;    // QEM status in progress of reconciling
  private static final int  TXN_STATUS_CLEARED15 = 2;        // QEM status cleared


  public QEMConverter15(final RootAccount root) {
    _accountTypeMap = new HashMap<Long, Integer>();
    _accountMap = new HashMap<Integer, QemAccount>();
    _categoryMap = new HashMap<Integer, Account>();
    _userTagMap = new HashMap<Integer, TxnTag>();
    _payeeMap = new HashMap<Integer, String>();
    _actionMap = new HashMap<Integer, String>();
    _tagList = new HashMap<Integer, QemTag>();
    _splits = new HashMap<Long, QemSplit>();
    _splitMap = new HashMap<Long, QemSplit>();
    _defaultCategory = null;

    _root = root;

    // turn off balance recalculations during import
    _root.setRecalcBalances(false);
  }


//===============================================================
// Loading account types
//===============================================================


  @Override
  public void importAccountTypes(final Connection connection) throws SQLException {
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;");
    try {
      while(rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        // This is keyed by Long. importAccounts must therefore look it up with a Long key, and an
        // Integer would never match.
        final Long key = rs.getLong("Z_PK");
        // The match ignores case. A name not listed below ends the whole load with an
        // SQLException.
        final String name = rs.getString("ZNAME").toUpperCase();
        final int value;
        if ("ASSET".equals(name)) {                                         //$NON-NLS-1$
          // The value chosen here selects the account class in importAccounts: 1000 bank, 2000
          // credit card, 3000 investment, 4300 asset, 4600 liability and 5000 loan.
          value = Account.ACCOUNT_TYPE_ASSET;
        } else if ("BROKERAGE".equals(name)) {                              //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGEEDUCATIONSAVINGS".equals(name)) {              //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGENORMAL".equals(name)) {                        //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGEOTHER".equals(name)) {                         //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGETRUST".equals(name)) {                         //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("BROKERAGEUGMA".equals(name)) {                          //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("CASH".equals(name)) {                                   //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_BANK;
        } else if ("CHECKING".equals(name)) {                               //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_BANK;
        } else if ("CREDITCARD".equals(name)) {                             //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_CREDIT_CARD;
        } else if ("CREDITLINE".equals(name)) {                             //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_CREDIT_CARD;
        } else if ("DEFERREDCOMPRETIREMENT401K".equals(name)) {             //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("DEFERREDCOMPRETIREMENT403B".equals(name)) {             //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("LIABILITY".equals(name)) {                              //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_LIABILITY;
        } else if ("LOAN".equals(name)) {                                   //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_LOAN;
        } else if ("MONEYMRKT".equals(name)) {                              //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENT".equals(name)) {                             //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTIRA".equals(name)) {                          //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTKEOGH".equals(name)) {                        //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTSEP".equals(name)) {                          //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("RETIREMENTSIMPLE".equals(name)) {                       //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_INVESTMENT;
        } else if ("SAVINGS".equals(name)) {                                //$NON-NLS-1$
          value = Account.ACCOUNT_TYPE_BANK;
        } else {
          throw new SQLException("Unknown account type: " + name);
        }
        _accountTypeMap.put(key, value);
      }
    } finally {
      rs.close();
    }
  }


//===============================================================
// Loading account definitions
//===============================================================

  @Override
  public void importAccounts(final Connection connection) throws SQLException {
    // we parse through all rows in this table, then create accounts in the account book
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery("select * from ZACCOUNT;");
    int count = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        // The cast to long makes the boxed key a Long, matching the keys of _accountTypeMap.
        final Long typeKey = (long)rs.getInt("ZTYPE");
        final Integer accountType = _accountTypeMap.get(typeKey);
        if (accountType == null) {
          // if this occurs you may need to update the importAccountTypes() method to add the missing type
          throw new SQLException("Unknown account type key: " + typeKey);
        }
        final String name = rs.getString("ZNAME");                             //$NON-NLS-1$
        final int importId = rs.getInt("Z_PK");                                //$NON-NLS-1$
        final CurrencyType currency = getAccountCurrency(name, rs.getString("ZCURRENCY"));  //$NON-NLS-1$
        final int createdDate = QEMDate.convertDateInt(rs.getDouble("ZCREATIONDATE"));   //$NON-NLS-1$
        final Account account;
        switch (accountType) {
          case Account.ACCOUNT_TYPE_ASSET:
            account = importAssetAccount(name, currency);
            break;
          case Account.ACCOUNT_TYPE_BANK:
            account = importBankAccount(name, currency);
            break;
          case Account.ACCOUNT_TYPE_CREDIT_CARD:
            account = importCreditCardAccount(name, currency);
            break;
          case Account.ACCOUNT_TYPE_INVESTMENT:
            account = importInvestmentAccount(name, currency);
            break;
          case Account.ACCOUNT_TYPE_LIABILITY:
            account = importLiabilityAccount(name, currency);
            break;
          case Account.ACCOUNT_TYPE_LOAN:
            account = importLoanAccount(name, currency);
            break;
          default:
            // this should only happen if the QEM file contains an invalid account definition
            throw new SQLException("Unknown account type id: " + accountType);
        }
        account.setParentAccount(_root);
        _accountMap.put(importId, new QemAccount(account, createdDate));
        setGenericAccountProperties(connection, rs, account);
        count++;
      }
    } catch (final Exception e) {
      e.printStackTrace();
      throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e);
    }finally {
      rs.close();
      System.err.println("Accounts imported: " + count);
    }
    // The unnamed expense category (type 6000) is the catch-all for splits without a usable
    // category. One is created at the root if it is missing.
    _defaultCategory = (ExpenseAccount)_root.getAccountByName("", Account.ACCOUNT_TYPE_EXPENSE);
    if (_defaultCategory == null) {
      // this should never happen but just in case, we add a default root level category
      _defaultCategory = new ExpenseAccount("", -1, _root.getCurrencyTable().getBaseType(), null, null, _root);
      _root.addSubAccount(_defaultCategory);
    }
  }


  private static void setGenericAccountProperties(final Connection connection,
                                                  final ResultSet rs,
                                                  final Account account)
    throws SQLException
  {
    final String description = rs.getString("ZUSERDESCRIPTION");           //$NON-NLS-1$
    final StringBuilder sb = new StringBuilder();
    if (!StringUtils.isBlank(description)) {
      sb.append(description);
    }
    final String additionalNotes = rs.getString("ZNOTES");                 //$NON-NLS-1$
    if (!StringUtils.isBlank(additionalNotes)) {
      // The description and notes are separated by a blank line. Either one alone is stored
      // without separators.
      if (sb.length() > 0) {
        sb.append(NEWLINE);
        sb.append(NEWLINE);
      }
      sb.append(additionalNotes);
    }
    final String routingNbr = rs.getString("ZONLINEBANKINGROUTINGNUMBER"); //$NON-NLS-1$
    if (!StringUtils.isBlank(routingNbr)) {
      account.setOFXBankID(routingNbr);
    }
    final String accountNbr = rs.getString("ZONLINEBANKINGACCOUNTNUMBER"); //$NON-NLS-1$
    if (!StringUtils.isBlank(accountNbr)) {
      // Account numbers are stored only for bank, credit card and investment accounts, and ignored
      // for other types.
      if (account.getAccountType() == Account.ACCOUNT_TYPE_BANK) {
        ((BankAccount)account).setBankAccountNumber(accountNbr);
      } else if (account.getAccountType() == Account.ACCOUNT_TYPE_CREDIT_CARD) {
        ((CreditCardAccount)account).setCardNumber(accountNbr);
      } else if (account.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
        ((InvestmentAccount)account).setInvestAccountNumber(accountNbr);
      }
    }
    account.setComment(sb.toString());
    account.setTaxable(rs.getInt("ZTAXABLE") != 0);  //$NON-NLS-1$
    // Inactive accounts are imported but hidden from the home page.
    account.setHideOnHomePage(rs.getInt("ZACTIVE") == 0);  //$NON-NLS-1$
    final int instId = rs.getInt("ZFINANCIALINSTITUTION");  //$NON-NLS-1$
    // wasNull has to follow the ZFINANCIALINSTITUTION read directly. NULL and non-positive ids
    // skip the institution lookup.
    if (!rs.wasNull() && instId > 0) {
      setDownloadedAccountProperties(connection, instId, account);
    }
  }


  private static void setDownloadedAccountProperties(final Connection connection,
                                                     final int instId,
                                                     final Account account)
    throws SQLException
  {
    final StringBuilder sql = new StringBuilder("select * from ZFINANCIALINSTITUTION where Z_PK=");   //$NON-NLS-1$
    sql.append(instId);
    sql.append(";");       //$NON-NLS-1$
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
      if (rs.next()) {
        final String name = rs.getString("ZNAME");  //$NON-NLS-1$
        if (!StringUtils.isBlank(name)) {
          if (account.getAccountType() == Account.ACCOUNT_TYPE_BANK) {
            ((BankAccount) account).setBankName(name);
          } else if (account.getAccountType() == Account.ACCOUNT_TYPE_CREDIT_CARD) {
            ((CreditCardAccount) account).setBankName(name);
          } else if (account.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
            ((InvestmentAccount) account).setInstitutionName(name);
          }
        }
      }
    } finally {
      rs.close();
    }
  }


//===============================================================
// Loading txn payee definitions
//===============================================================

  @Override
  public void importPayees(final Connection connection) throws SQLException {
    // we load all the payees and store them in memory for later when they are needed for transactions
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery("select * from ZUSERPAYEE;");
    try {
      while(rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final Integer key = rs.getInt("Z_PK");  //$NON-NLS-1$
        String name = rs.getString("ZNAME");  //$NON-NLS-1$
        if (name == null) {
          name = "";
        }
        _payeeMap.put(key, name);
      }
    } finally {
      rs.close();
    }
  }


//===============================================================
// Loading category definitions
//===============================================================

  @Override
  public void importCategories(final Connection connection) throws SQLException {
    // we load the tags first in order to add them to our tag map in memory, then we will create categories and user tags from them
    final Statement stat = connection.createStatement();
    // Tags are only collected here. Categories and user tags are created from them during
    // importTransactions, once split signs are known.
    final ResultSet rs = stat.executeQuery("select * from ZTAG;");
    int count = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final QemTag tag = new QemTag();
        tag.id = rs.getInt("Z_PK");                 //$NON-NLS-1$
        tag.type = rs.getInt("Z_ENT");              //$NON-NLS-1$
        tag.parentId = rs.getInt("ZPARENTCATEGORY");  //$NON-NLS-1$
        if (rs.wasNull()) {
          // -1 marks a top-level tag. Every parent check tests parentId > 0.
          tag.parentId = -1;
        }
        tag.name = rs.getString("ZNAME");             //$NON-NLS-1$
        tag.description = rs.getString("ZUSERDESCRIPTION");  //$NON-NLS-1$
        tag.isTaxRelated = rs.getInt("ZTAXRELATED") != 0;    //$NON-NLS-1$
        _tagList.put(tag.id, tag);
        count++;
      }
    } finally {
      rs.close();
      System.err.println("Tags imported: " + count);
    }
  }


//===============================================================
// Loading transactions
//===============================================================

  @Override
  public void importTransactions(final Connection connection, final ProgressWindow progressBar) throws SQLException {
    final String sessionID = String.valueOf(System.currentTimeMillis());
    final Statement stat = connection.createStatement();
    final int splitCount = getRowCount(stat, "ZCASHFLOWTRANSACTIONENTRY");  //$NON-NLS-1$
    // getRowCount counts deleted rows as well, so the total can be larger than the number of rows
    // actually processed.
    final int total = getRowCount(stat, "ZTRANSACTION") + splitCount;
    if (total == 0) {
      return;
    }
    // This gives roughly 200 progress updates over the whole import. Example: total 10,000 gives
    // an update every 50 rows. Any total under 200 updates on every row.
    final int progressTrigger = Math.max((total / 200), 1);
    int progress = 0;
    int currentProgress;
    final CurrencyType baseCurrency = _root.getCurrencyTable().getBaseType();
    // load splits first so they can be used in transactions
    loadSplits(connection, baseCurrency, progressBar, total, progressTrigger);
    // The progress count resumes after the split phase, which reported its own progress against
    // the same total.
    currentProgress = splitCount;
    loadActions(connection);
    // we don't know if it's income or expense until we've loaded the splits
    divideCategoriesIntoIncomeAndExpense();
    int count = 0;
    int errors = 0;
    int transferCount = 0;
    ResultSet rs = null;
    try {
      progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
      // now read through the list and create transactions
      rs = stat.executeQuery("select * from ZTRANSACTION;");  //$NON-NLS-1$
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final int date = QEMDate.convertDateInt(rs.getFloat("ZENTEREDDATE"));  //$NON-NLS-1$
        final long modifiedDate = QEMDate.convertDate(rs.getFloat("ZMODIFICATIONDATE")).getTime();  //$NON-NLS-1$
        final Long key = rs.getLong("Z_PK");  //$NON-NLS-1$
        final int txnType = rs.getInt("Z_ENT");  //$NON-NLS-1$
        String memo = rs.getString("ZNOTE");  //$NON-NLS-1$
        if (memo == null) {
          memo = "";
        }
        Account source;
        final int sourceAccount = rs.getInt("ZACCOUNT");  //$NON-NLS-1$
        boolean isReminderTransaction = (txnType == TXN_TYPE_REMINDER15);
        // reminder transactions, and transactions without a source account, use the target account instead and are
        // treated as reminders
        source = (sourceAccount == 0? null : getAccount(sourceAccount));
        QemAccount acct = (source == null? null : _accountMap.get(sourceAccount));
        // A reminder-type row, or a row whose source account is missing or unknown, is booked
        // against ZTARGETACCOUNT. It is then stored as a reminder, not as a transaction. If the
        // target is missing too, the row is counted as an error and skipped.
        if (isReminderTransaction || source == null) {
          final int reminderTargetAccount = rs.getInt("ZTARGETACCOUNT");  //$NON-NLS-1$
          final Account reminderAccount = (reminderTargetAccount == 0? null : getAccount(reminderTargetAccount));
          if (reminderAccount == null) {  // there is no source or target account
            logImportError("No account found for transaction id: " + key + " missing account id: " + sourceAccount); //$NON-NLS-1$ //$NON-NLS-2$
            count++;
            errors++;
            continue;
          }
          isReminderTransaction = true;
          source = reminderAccount;
          acct = _accountMap.get(reminderTargetAccount);
        }
        final CurrencyType parentCurrency = source.getCurrencyType();
        // the payee can be associated with the user payees list or the entire list of payees from the bank's list, we
        // start with the user payees first
        final String payeeName = getTxnPayee(connection, rs);
        final double amount = rs.getDouble("ZAMOUNT");  //$NON-NLS-1$
        final byte status = convertReconcileStatus(rs.getInt("ZRECONCILESTATUS"));  //$NON-NLS-1$
        final int actionId = rs.getInt("ZACTION");    //$NON-NLS-1$
        final boolean actionIsNull = rs.wasNull();
        String checkNumber = rs.getString("ZCHECKNUMBER");    //$NON-NLS-1$
        if (StringUtils.isBlank(checkNumber) && !actionIsNull && actionId > 0) {
          checkNumber = _actionMap.get(actionId);
        }
        if (checkNumber == null) {
          checkNumber = "";
        }
        // store the parent
        final List<QemSplit> splitList = findSplits(key);
        if (!splitList.isEmpty()) {
          boolean skipThisTxn = false;
          final ParentTxn parent = new ParentTxn(date,
                                                 date,
                                                 modifiedDate,
                                                 checkNumber,
                                                 source,
                                                 payeeName,
                                                 memo,
                                                 -1,
                                                 status);
          long splitTotalVal = 0;
          for (final QemSplit qemSplit : splitList) {
            Account splitAcct = null;
            final boolean isTransfer = (qemSplit.transferId > 0);

            // if there is no category ID for the split, then that usually means we need to assign the default "catch-all" category
            if (qemSplit.categoryId <= 0 && !isTransfer) {
              // it's possible this is the opening balance for the account, because in QEM, the initial balance amount is defined here instead
              // of in the account definition table
              if (!StringUtils.isBlank(payeeName) && "Opening Balance".compareToIgnoreCase(payeeName) == 0) { //$NON-NLS-1$
                final long startBalance = parentCurrency.getLongValue(amount);
                source.setStartBalance(startBalance);
                splitTotalVal += startBalance;
                skipThisTxn = true;
              } else {
                // if there's no account defined, assign the default category
                splitAcct = _defaultCategory;
              }
            } else if (isTransfer) {
              final long parentQuickenId = rs.getLong("ZQUICKENID"); //$NON-NLS-1$
              // A null result means the other side of the transfer will be, or has been, imported
              // from its own transaction, or its account cannot be resolved. The whole transaction
              // is then skipped, so each transfer is recorded only once.
              splitAcct = getTransferAccount(qemSplit, parentQuickenId, connection);
              skipThisTxn = (splitAcct == null);
              if (!skipThisTxn) {
                transferCount++;
              }
            } else {
              splitAcct = getCategoryAccount(qemSplit.categoryId);
            }
            if (skipThisTxn) {
              // Once a transaction is marked as skipped, the remaining splits are not examined and
              // no ParentTxn is added.
              break;
            }
            if (splitAcct != null) {
              final CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
              long splitAmount;
              double splitRate;
              // parsedAmount was computed with the base currency in loadSplits. For an account in
              // another currency it is recomputed with the account's currency, so the long value
              // follows that currency.
              if (!parentCurrency.equals(baseCurrency)) {
                qemSplit.parsedAmount = parentCurrency.getLongValue(qemSplit.amount);
              }
              if (secondaryCurrency.equals(parentCurrency)) {
                // whenever we extract from an asset account and put it into an expense account in the base currency, the sign is negative
                // and vice versa when we add money to the asset through a revenue/income category
                splitAmount = -qemSplit.parsedAmount;
                splitRate = 1.0;
              } else {
                splitRate = CurrencyUtil.getRawRate(parentCurrency, secondaryCurrency, date);
                // Across currencies the value is converted at the rate for the transaction date
                // and rounded to whole units. Example: parsedAmount 1000 at rate 0.5 gives a split
                // value of -500.
                splitAmount = -(Math.round(qemSplit.parsedAmount * splitRate));
              }
              splitTotalVal += splitAmount;
              final String splitDescription = getSplitDescription(qemSplit, splitList.size(), isTransfer, payeeName);
              final SplitTxn splitTxn = new SplitTxn(parent,
                                               -qemSplit.parsedAmount,
                                               splitAmount,
                                               splitRate,
                                               splitAcct,
                                               splitDescription,
                                               -1,
                                               status);
              if (!qemSplit.tagList.isEmpty()) {
                final List<TxnTag> newTags = new ArrayList<TxnTag>();
                for (final Integer tagId : qemSplit.tagList) {
                  // Tag ids that did not become user tags, such as category tags or unknown ids,
                  // are dropped silently.
                  final TxnTag userTag = _userTagMap.get(tagId);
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
            continue;
          }
          final long parentTotalVal = parentCurrency.getLongValue(amount);
          // The parent amount is the negation of the sum of the split values. Example: ZAMOUNT
          // -25.00 becomes -2500. Splits of -10.00 and -15.00 give values of 1000 and 1500, which
          // sum to 2500. A mismatch is only logged, and the transaction is still imported.
          if (parentTotalVal != -splitTotalVal) {
            // this is a serious error, the parent currency value should always match the split values
            logImportError("Mismatch in split totals for account: " + source +
                           "  date: " + date + "  parent amount: " + parentTotalVal +
                           "  split total: " + splitTotalVal);
          }
          // session information is set in the parent
          parent.setTag("qif_sn", sessionID);  //$NON-NLS-1$
          if (isReminderTransaction) {
            importReminderTransaction(connection, key, parent);
          } else {
            _root.getTransactionSet().addNewTxn(parent);
          }
          if (acct != null) {
            // Reminder transactions lower the target account's earliest date too, because acct was
            // switched to that account above.
            acct.earliestTxnDate = Math.min(acct.earliestTxnDate, date);
          }
        } else {
          // this is a serious error, the parent should always have splits
          System.err.println("***** No splits found! :" + key);
        }
        count++;
        // update progress bar, but only as often as determined by the progress trigger
        if (++progress >= progressTrigger) {
          currentProgress += progress;
          progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
          progress = 0;
        }
      }   // end of transactions
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    System.err.println("Imported " + count + " transactions with " + errors +
                       " errors and " + transferCount + " transfers removed.");
  }


  private static String getSplitDescription(final QemSplit qemSplit,
                                            final int splitCount,
                                            final boolean isTransfer,
                                            final String payeeName) {
    // A blank note on a transfer split, or on the only split, takes the payee name as its
    // description. Otherwise the note is used, or "" when it is absent.
    if (StringUtils.isBlank(qemSplit.note) && (isTransfer || splitCount == 1)) {
      // when a split is a transfer or the txn only has 1 split, then we use the payee as its description
      return payeeName;
    } else {
      return qemSplit.note == null? "" : qemSplit.note;
    }
  }


  /**
   * Retrieve the payee description for a transaction.
   *
   * @param connection      The SQL connection.
   * @param rs              The ResultSet containing fields from a row of the ZTRANSACTION table.
   * @return                The transaction description or an empty string if none was found.
   *
   * @throws SQLException on any SQL error.
   */
  private String getTxnPayee(final Connection connection, final ResultSet rs) throws SQLException {
    // the payee can be associated with the user payees list or the entire list of payees from the bank's list, we
    // start with the user payees first
    final Integer payee = rs.getInt("ZUSERPAYEE");  //$NON-NLS-1$
    String payeeName = null;
    // A user payee takes priority. The financial institution payee is read only when ZUSERPAYEE is
    // NULL or not positive. A user payee id missing from the map gives "".
    if (!rs.wasNull() && payee > 0) {
      payeeName = _payeeMap.get(payee);
    } else {
      final Integer fiPayee = rs.getInt("ZFIPAYEE");  //$NON-NLS-1$
      if (!rs.wasNull() && fiPayee > 0) {
        payeeName = loadFIPayee(connection, fiPayee);
      }
    }
    return (payeeName == null? "" : payeeName);
  }


  private String loadFIPayee(final Connection connection, final Integer fiPayee) throws SQLException {
    final StringBuilder sql = new StringBuilder("select * from ZFIPAYEE where Z_PK=");   //$NON-NLS-1$
    sql.append(fiPayee);
    sql.append(";");     //$NON-NLS-1$
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
      if (!rs.next()) {
        // missing the payee description, should never happen ...
        return null;
      }
      return rs.getString("ZNAME");  //$NON-NLS-1$
    } finally {
      rs.close();
      stat.close();
    }
  }


//===============================================================
// Loading budgets
//===============================================================

  @Override
  public void importBudgets(final Connection connection) throws SQLException {
    // we parse through all rows in this table, but we only process the type "Budget" items
    final Statement stat = connection.createStatement();
    // findBudgetTypeId must finish before the next query runs on the same Statement, because a new
    // executeQuery closes that Statement's open ResultSet. When no "Budget" type exists, the id is
    // -1 and no component matches it.
    final int budgetTypeId = findBudgetTypeId(stat);
    final ResultSet rs = stat.executeQuery("select * from ZGENERICCOMPONENT;"); //$NON-NLS-1$
    int count = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final int type = rs.getInt("ZTYPE"); //$NON-NLS-1$
        if (type != budgetTypeId) {
          continue;
        }
        String budgetName = "(unknown)";
        int budgetId = -1;
        // Each budget is imported in its own try block. A failing budget is logged and skipped,
        // and the rest still load.
        try {
          budgetName = rs.getString("ZNAME");  //$NON-NLS-1$
          budgetId = rs.getInt("Z_PK");  //$NON-NLS-1$
          _root.getBudgetList().addBudget(importBudgetLineItems(connection, budgetName, budgetId));
          count++;
        } catch (final Exception e) {
          logImportError("Unable to import budget name: " + budgetName + " id: " + budgetId + ", skipping");
          // we trap the exception here so we don't kill the entire import process
          e.printStackTrace();
        }
      }
    } finally {
      rs.close();
      System.err.println("Budgets imported: " + count);
    }
  }


  private Budget importBudgetLineItems(final Connection connection, final String name, final int key)
    throws SQLException
  {
    final Budget result = new Budget(null, _root);
    result.setName(name);
    // every budget item starts on the first day of the current year
    final int startDate = Util.firstDayInYear(Util.getStrippedDateInt());
    // add an item for each line item of this budget
    final Statement stat = connection.createStatement();
    final StringBuilder sql = new StringBuilder("select * from ZBUDGETLINEITEM where ZBUDGET="); //$NON-NLS-1$
    sql.append(key);
    sql.append(";");       //$NON-NLS-1$
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final BudgetItem item = result.createItem();
        final int lineItemId = rs.getInt("Z_PK");  //$NON-NLS-1$
        final double amount = getBudgetTarget(connection, lineItemId);
        final int tagBundleId = rs.getInt("ZTAGBUNDLE");  //$NON-NLS-1$
        final Account category = getCategoryFromTagBundle(connection, tagBundleId);
        if (category == null) {
          logImportError("Invalid category index while importing budget " + result.getName());
          // A line item whose tag bundle is missing, or whose category was never created, is
          // removed from the budget.
          result.removeItem(item);
        } else {
          item.setTransferAccount(category);
          // The amount is scaled with the item's own currency.
          final long itemAmount = item.getCurrency().getLongValue(amount);
          item.setAmount(itemAmount);
        }
        item.setIntervalStartDate(startDate);
        // we don't know the actual ending interval so we make it enormous
        item.setIntervalEndDate(BudgetItem.INDEFINITE_END_DATE);
        item.setInterval(BudgetItem.INTERVAL_MONTHLY);
      }
    } finally {
      rs.close();
    }
    return result;
  }


  private double getBudgetTarget(final Connection connection, final int lineItemId) throws SQLException {
    final StringBuilder sql = new StringBuilder("select * from ZBUDGETTARGET where ZLINEITEM=");  //$NON-NLS-1$
    sql.append(lineItemId);
    sql.append(";");     //$NON-NLS-1$
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
      // Only the first non-deleted target is used. A line item with no target gets an amount of 0.
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        return rs.getDouble("ZAMOUNT");  //$NON-NLS-1$
      }
      return 0;
    } finally {
      rs.close();
    }
  }



  private Account getCategoryFromTagBundle(final Connection connection, final int tagBundleId)
    throws SQLException
  {
    final StringBuilder sql = new StringBuilder("select * from ZCASHFLOWTAGBUNDLE where Z_PK=");  //$NON-NLS-1$
    sql.append(tagBundleId);
    sql.append(";");     //$NON-NLS-1$
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
      if (!rs.next()) {
        return null;
      }

      final int categoryId = rs.getInt("ZCATEGORYTAG");  //$NON-NLS-1$
      // This returns null when the tag is not in _categoryMap, for example a user tag or a
      // category not created yet.
      return _categoryMap.get(categoryId);
    } finally {
      rs.close();
    }
  }

  private static int findBudgetTypeId(final Statement stat)
    throws SQLException
  {
    final ResultSet rs = stat.executeQuery("select * from ZGENERICTYPE;");  //$NON-NLS-1$
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        // The class name is trimmed and compared ignoring case, so " budget " also matches.
        final String type = rs.getString("ZGENERICCOMPONENTCLASSNAME").trim();  //$NON-NLS-1$
        if ("Budget".equalsIgnoreCase(type)) {
          return rs.getInt("Z_PK");  //$NON-NLS-1$
        }
      }
      return -1;
    } finally {
      rs.close();
    }
  }

//===============================================================
// Loading reminders
//===============================================================


  private void importReminderTransaction(final Connection connection, final Long key, final ParentTxn parent)
    throws SQLException
  {
    final StringBuilder sql = new StringBuilder("select * from ZSCHEDULEENTRY where ZTRANSACTION=");   //$NON-NLS-1$
    sql.append(key);
    sql.append(";");     //$NON-NLS-1$
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
    // Only the first schedule row for the transaction is used. A transaction without a schedule is
    // logged and produces no reminder.
    if (rs.next()) {
      final String pattern = rs.getString("ZPATTERN");  //$NON-NLS-1$
      final ScheduleData schedule = new ScheduleData();
      // correctly segment the data in the reminder pattern so it can be used to create the reminder object
      parseReminderPattern(pattern, schedule);
      schedule.startDate = parent.getDateInt();
      String originalDesc = parent.getDescription();
      if (originalDesc == null) {
        originalDesc = "";
      }
      // if there are allowed months in the schedule data, then we create a separate reminder for each month
      if (schedule.months != null && schedule.months.length > 0) {
        ParentTxn thisTxn = parent;
        String desc = originalDesc;

        for (int month = 0; month < schedule.months.length; month++) {
          int startDate = schedule.startDate;
          if (month > 0) {
            // offset from the first month, since every reminder starts from the original start date
            final int numMonths = schedule.months[month] - schedule.months[0];
            startDate = Util.incrementDate(startDate, 0, numMonths, 0);
          }
          final Reminder reminder = buildReminder(schedule, thisTxn, startDate, desc);
          _root.getReminderSet().addReminder(reminder);
          if (month < schedule.months.length - 1) {
            // The copy is always made from the untouched original, so the descriptions never build
            // on each other.
            thisTxn = cloneTransaction(parent);
            desc = originalDesc + " " + Integer.toString(schedule.months[month + 1]);
            thisTxn.setDescription(desc);
          }
        }
      } else {
        final Reminder reminder = buildReminder(schedule, parent, schedule.startDate, originalDesc);
        _root.getReminderSet().addReminder(reminder);
      }
    } else {
      logImportError("Unable to find schedule for reminder transaction id: " + key); //$NON-NLS-1$
    }
    } finally {
      rs.close();
      stat.close();
    }
  }


  private Reminder buildReminder(final ScheduleData schedule, final ParentTxn thisTxn, final int startDate,
                                 final String desc)
  {
    final Reminder reminder = new TransactionReminder(
                                -1,               // connection ID
                                desc,
                                startDate,        // date
                                schedule.ackDate, // acknowledgement date
                                schedule.lastDate,
                                schedule.daysOfWeek,
                                schedule.weeklyMod,
                                schedule.daysOfMonth,
                                schedule.everyNDays,
                                schedule.everyYear,
                                thisTxn);
    if (schedule.everyYear) {
      reminder.setRepeatYearly(true);
    } else {
      // Monthly patterns map INTERVAL 2, 3, 4 and 6 to modifiers 1 to 4. Any other interval,
      // including 5 or 12, gives modifier 0.
      if (schedule.everyNDays == 30) {
        int modifier = 0;
        if (schedule.interval == 2) {        // every 2 months
          modifier = 1;
        } else if (schedule.interval == 3) { // quarterly
          modifier = 2;
        } else if (schedule.interval == 4) { // every 4 months
          modifier = 3;
        } else if (schedule.interval == 6) { // every 6 months
          modifier = 4;
        }
        reminder.setRepeatMonthly(modifier, schedule.daysOfMonth);
      } else if (schedule.everyNDays == 7) {
        // Weekly patterns use the interval itself as the modifier for 2 to 5 weeks. Every interval
        // above 5 is capped at 6, and interval 1 gives 0.
        int modifier = 0;
        if (schedule.interval == 2) {        // every 2 weeks
          modifier = 2;
        } else if (schedule.interval == 3) { // every 3 weeks
          modifier = 3;
        } else if (schedule.interval == 4) { // every 4 weeks
          modifier = 4;
        } else if (schedule.interval == 5) { // every 5 weeks
          modifier = 5;
        } else if (schedule.interval > 5) {   // 6 weeks
          modifier = 6;
        }
        reminder.setRepeatWeekly(modifier, schedule.daysOfWeek);
      } else {
        // A pattern with no recognised FREQ leaves everyNDays at -1 and passes that value here.
        reminder.setRepeatDaily(schedule.everyNDays);
      }
    }
    return reminder;
  }


  private static ParentTxn cloneTransaction(final ParentTxn original) {
    final ParentTxn dup = new ParentTxn(original.getDateInt(),
                                        original.getTaxDateInt(),
                                        original.getDateEntered(),
                                        original.getCheckNumber(),
                                        original.getAccount(),
                                        original.getDescription(),
                                        original.getMemo(),
                                        -1,
                                        original.getStatus());
    // copy the tags from the original
    final TagSet tags = original.getTags();
    if (tags != null) {
      dup.setTags(tags.duplicate());
    }
    for (int i=0; i<original.getSplitCount(); i++) {
      dup.addSplit(cloneSplit(dup, original.getSplit(i)));
    }
    if (original.isDirty()) {
      dup.setDirty();
    } else {
      dup.resetDirty();
    }
    return dup;
  }


  private static SplitTxn cloneSplit(final ParentTxn parent, final SplitTxn original) {
    final SplitTxn dup = new SplitTxn(parent,
                                      -original.getParentAmount(),
                                      original.getValue(),
                                      original.getRate(),
                                      original.getAccount(),
                                      original.getDescription(),
                                      -1,
                                      original.getStatus());
    // copy the tags from the original
    final TagSet tags = original.getTags();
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


  private void parseReminderPattern(final String pattern, final ScheduleData schedule) {
    if (StringUtils.isBlank(pattern)) {
      return;
    }
    // The pattern is a list of KEY=VALUE pairs separated by ";". Example:
    // "FREQ=MONTHLY;INTERVAL=3;BYMONTHDAY=15" sets everyNDays 30, interval 3 and daysOfMonth {15}.
    // Blank pairs, pairs without "=", and unknown keys are ignored.
    final String[] typePairs = pattern.split(";");      //$NON-NLS-1$
    for (final String typePair : typePairs) {
      if (StringUtils.isBlank(typePair)) {
        continue;
      }
      final String[] parts = typePair.split("=");      //$NON-NLS-1$
      if (parts == null || parts.length < 2) {
        continue;
      }
      final String type = parts[0];
      // Anything after a second "=" in a pair is ignored.
      final String data = parts[1];
      if (StringUtils.isBlank(type) || StringUtils.isBlank(data)) {
        continue;
      }
      if ("FREQ".equals(type)) {           //$NON-NLS-1$
        // the FREQ detail: WEEKLY || MONTHLY || YEARLY
        if ("WEEKLY".equals(data)) {
          schedule.everyNDays = 7;
        } else if ("MONTHLY".equals(data)) { //$NON-NLS-1$
          schedule.everyNDays = 30;
        } else if ("YEARLY".equals(data)) {
          schedule.everyYear = true;
        }
      } else if ("BYMONTHDAY".equals(type)) { //$NON-NLS-1$
        // the BYMONTHDAY detail: comma separated integer values
        schedule.daysOfMonth = stringToIntArray(data);
      } else if ("BYMONTH".equals(type)) {    //$NON-NLS-1$
        // the BYMONTH detail: comma separated integer values
        schedule.months = stringToIntArray(data);
      } else if ("BYDAY".equals(type)) {      //$NON-NLS-1$
        // the BYDAY detail: an optional leading digit followed by a day code, e.g. 2MO
        String day = data;
        // Only a single leading digit is read as the day interval, so "2MO" gives dayInterval 2
        // with Monday. A list such as "MO,WE" or a signed prefix does not match any day code and
        // gives -1.
        if (Character.isDigit(data.charAt(0))) {
          schedule.dayInterval = Integer.parseInt(data.substring(0, 1));
          day = data.substring(1);
        }
        // Only one day of the week is kept.
        schedule.daysOfWeek = new int[1];
        schedule.daysOfWeek[0] = getDayOfWeek(day);
      } else if ("WKST".equals(type)) {       //$NON-NLS-1$
        // the WKST detail: a day code
        schedule.weekStartOnDay = getDayOfWeek(data);
      } else if ("INTERVAL".equals(type)) {   //$NON-NLS-1$
        // the INTERVAL detail: numeric value
        schedule.interval = Integer.parseInt(data);
      }
    }
  }


  /**
   * This returns a java.util.Calendar day constant, or -1 for an unrecognised code.
   */
  private static int getDayOfWeek(final String value) {
    if ("MO".equals(value)) {           //$NON-NLS-1$
      return Calendar.MONDAY;
    } else if ("TU".equals(value)) {    //$NON-NLS-1$
      return Calendar.TUESDAY;
    } else if ("WE".equals(value)) {    //$NON-NLS-1$
      return Calendar.WEDNESDAY;
    } else if ("TH".equals(value)) {    //$NON-NLS-1$
      return Calendar.THURSDAY;
    } else if ("FR".equals(value)) {    //$NON-NLS-1$
      return Calendar.FRIDAY;
    } else if ("SA".equals(value)) {    //$NON-NLS-1$
      return Calendar.SATURDAY;
    } else if ("SU".equals(value)) {    //$NON-NLS-1$
      return Calendar.SUNDAY;
    }
    return -1;
  }


  /**
   * The result keeps one slot per comma-separated entry. Blank entries become 0 and unparsable
   * ones become -1. Example: "1,,x" gives {1, 0, -1}. String.split drops trailing empty entries,
   * so "1,2," gives {1, 2}.
   */
  private static int[] stringToIntArray(final String data) {
    if (StringUtils.isBlank(data)) {
      return new int[0];
    }
    final String[] numbers = data.split(",");      //$NON-NLS-1$
    final int[] result = new int[numbers.length];
    int index = 0;
    for (final String num : numbers) {
      try {
        if (StringUtils.isBlank(num)) {
          result[index] = 0;
        } else {
          result[index] = Integer.parseInt(num);
        }
      } catch (final NumberFormatException nfex) {
        logImportError("Could not read integer value: " + num);
        result[index] = -1;
      }
      index++;
    }
    return result;
  }

//===============================================================
// Utility
//===============================================================

  private Account getTransferAccount(final QemSplit qemSplit,
                                     final long parentQuickenId,
                                     final Connection connection)
    throws SQLException
  {
    // the transfer ID identifies the other split, so we can use that to get the parent
    final QemSplit other = _splits.get(qemSplit.transferId);
    if (other == null) {
      // this warning occurs if there is a transfer to an ignored transaction type like a reminder
      logImportError("Unable to find other side of transfer transaction split id: " + qemSplit.id);
      return null;
    }
    final StringBuilder sql = new StringBuilder("select * from ZTRANSACTION where Z_PK="); //$NON-NLS-1$
    sql.append(Long.toString(other.parentTxnId));
    sql.append(";");     //$NON-NLS-1$
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery(sql.toString());
    try {
    if (rs.next()) {
      final Long targetTxnId = rs.getLong("Z_PK"); //$NON-NLS-1$
      int targetAccount = rs.getInt("ZACCOUNT");  //$NON-NLS-1$
      // wasNull must be checked straight after the ZACCOUNT read. A transaction without a source
      // account falls back to its target account, as in importTransactions.
      if (rs.wasNull() || targetAccount == 0) {
        targetAccount = rs.getInt("ZTARGETACCOUNT");  //$NON-NLS-1$
      }
      if (targetAccount == 0) {
        // this can indicate it's a transfer between an ignored account
        logImportError("Unable to find target account transfer transaction split id: " + qemSplit.id +
                       " target transaction id: " + targetTxnId);
        return null;
      }
      final long targetQuickenId = rs.getLong("ZQUICKENID"); //$NON-NLS-1$
      // Of the two transactions that make up a transfer, the one whose ZQUICKENID is greater than
      // the other's returns null here. Only the other one is imported.
      if (targetQuickenId < parentQuickenId) {
        // indicates we've already seen this in a different split, so we skip this one
        return null;
      }
      // This can still be null when the account ID is not in _accountMap, and the caller then
      // skips the transaction.
      return getAccount(targetAccount);
    }
    logImportError("Unable to find other parent of transfer split txn id: " +
                    qemSplit.id + "  other parent txn: " + other.parentTxnId);
    return null;
    } finally {
      rs.close();
      stat.close();
    }
  }

  private Account getAccount(final int accountId) {
    final QemAccount acct = _accountMap.get(accountId);
    if (acct == null) {
      return null;
    }
    return acct.account;
  }

  private Account getCategoryAccount(final int categoryId) {
    // Negative and unknown category ids both fall back to the catch-all category, so this never
    // returns null once _defaultCategory is set.
    if (categoryId < 0) {
      return _defaultCategory;
    }
    final Account result = _categoryMap.get(categoryId);
    if (result == null) {
      return _defaultCategory;
    }
    return result;
  }

  /**
   * Reconciling maps to 30 and cleared maps to 20. Every other QEM status, including unknown ones,
   * maps to 40.
   */
  private static byte convertReconcileStatus(final int qemStatus) {
    if (qemStatus == TXN_STATUS_RECONCILING15) {
      return AbstractTxn.STATUS_RECONCILING;
    } else if (qemStatus == TXN_STATUS_CLEARED15) {
      return AbstractTxn.STATUS_CLEARED;
    }
    return AbstractTxn.STATUS_UNRECONCILED;
  }

  private static int getRowCount(final Statement stat, final String tableName) throws SQLException {
    int count = 0;
    ResultSet rs = null;
    try {
      rs = stat.executeQuery("SELECT * FROM " + tableName + ";"); //$NON-NLS-1$ //$NON-NLS-2$
      while (rs.next()) {
        count++;
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    return count;
  }

  /**
   * Called once the import is done: sorts the account tree, sets the account creation dates, sorts all transactions
   * and turns balance recalculation back on.
   */
  public void doPostImportTasks() {
    // Subaccounts are sorted before their parent at every level.
    recurseSortTreeOfAccounts(_root);
    // the creation date of each account is set to one day before the earliest date recorded for that account
    for (final QemAccount acct : _accountMap.values()) {
      // Example: an earliest date of 20100315 gives a creation date of 20100314. Accounts without
      // transactions are dated one day before their QEM creation date.
      final int startDate = Util.incrementDate(acct.earliestTxnDate, 0, 0, -1);
      acct.account.setCreationDate(Util.convertIntDateToLong(startDate).getTime());
    }

    // we could conceivably get transactions that are out of order from imports, so make sure everything is sorted
    AccountUtil.sortTransactions(_root.getTransactionSet().getAllTxns(), 0);

    // turn recalculation of account balances back on once all importing is completed
    _root.setRecalcBalances(true);
  }


//================================================================
// Methods used to determine compatible import file formats
//================================================================

  @Override
  public boolean isCompatible(final Connection connection) {
    // Each table is probed by reading the columns the import uses, on its first row only. Any
    // missing table or column raises an SQLException and the file is reported as incompatible. An
    // empty table passes without its columns being checked.
    Statement stat = null;
    try {
      stat = connection.createStatement();
      ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK"); //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNAME"); //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZACCOUNT;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK"); //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNAME").toUpperCase(); //$NON-NLS-1$
        @SuppressWarnings("unused") int intValue = rs.getInt("ZTYPE"); //$NON-NLS-1$
        text = rs.getString("ZCURRENCY"); //$NON-NLS-1$
        double floatValue = rs.getDouble("ZCREATIONDATE"); //$NON-NLS-1$
        text = rs.getString("ZUSERDESCRIPTION"); //$NON-NLS-1$
        text = rs.getString("ZNOTES"); //$NON-NLS-1$
        text = rs.getString("ZONLINEBANKINGROUTINGNUMBER"); //$NON-NLS-1$
        text = rs.getString("ZONLINEBANKINGACCOUNTNUMBER"); //$NON-NLS-1$
        intValue = rs.getInt("ZTAXABLE");  //$NON-NLS-1$
        intValue = rs.getInt("ZACTIVE");  //$NON-NLS-1$
        intValue = rs.getInt("ZFINANCIALINSTITUTION");  //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZFINANCIALINSTITUTION;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") String txt = rs.getString("ZNAME"); //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZUSERPAYEE;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK");  //$NON-NLS-1$
        @SuppressWarnings("unused") String txt = rs.getString("ZNAME");  //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZFIPAYEE;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK");  //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNAME");  //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZTAG;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK");                 //$NON-NLS-1$
        @SuppressWarnings("unused") int intValue = rs.getInt("Z_ENT");              //$NON-NLS-1$
        intValue = rs.getInt("ZPARENTCATEGORY");  //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNAME");             //$NON-NLS-1$
        text = rs.getString("ZUSERDESCRIPTION");  //$NON-NLS-1$
        intValue = rs.getInt("ZTAXRELATED");    //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("ZPARENT"); //$NON-NLS-1$
        number = rs.getLong("Z_PK"); //$NON-NLS-1$
        @SuppressWarnings("unused") double floatValue = rs.getDouble("ZAMOUNT"); //$NON-NLS-1$
        @SuppressWarnings("unused") int intValue = rs.getInt("ZCATEGORYTAG");  //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNOTE");  //$NON-NLS-1$
        number = rs.getLong("ZQUICKENID");  //$NON-NLS-1$
        intValue = rs.getInt("ZSEQUENCENUMBER");  //$NON-NLS-1$
        number = rs.getLong("ZTRANSFER");  //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZCASHFLOWACTION;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK");  //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNAME");  //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZTRANSACTION;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") float floatValue = rs.getFloat("ZENTEREDDATE");  //$NON-NLS-1$
        floatValue = rs.getFloat("ZMODIFICATIONDATE");  //$NON-NLS-1$
        @SuppressWarnings("unused") long number = rs.getLong("Z_PK");  //$NON-NLS-1$
        @SuppressWarnings("unused") int intValue = rs.getInt("Z_ENT");  //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNOTE");  //$NON-NLS-1$
        intValue = rs.getInt("ZACCOUNT");  //$NON-NLS-1$
        intValue = rs.getInt("ZTARGETACCOUNT");  //$NON-NLS-1$
        intValue = rs.getInt("ZUSERPAYEE");  //$NON-NLS-1$
        intValue = rs.getInt("ZFIPAYEE");  //$NON-NLS-1$
        floatValue = rs.getFloat("ZAMOUNT");  //$NON-NLS-1$
        intValue = rs.getInt("ZRECONCILESTATUS");  //$NON-NLS-1$
        intValue = rs.getInt("ZACTION");  //$NON-NLS-1$
        number = rs.getLong("ZQUICKENID");  //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZGENERICCOMPONENT;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") boolean deleted = isDeleted(rs);
        @SuppressWarnings("unused") int intValue = rs.getInt("Z_PK"); //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZNAME"); //$NON-NLS-1$
        intValue = rs.getInt("ZTYPE"); //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZGENERICTYPE;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") int intValue = rs.getInt("Z_PK"); //$NON-NLS-1$
        @SuppressWarnings("unused") String text = rs.getString("ZGENERICCOMPONENTCLASSNAME"); //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from Z_9USERTAGS;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") long number = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES"); //$NON-NLS-1$
        @SuppressWarnings("unused") int intValue = rs.getInt("Z_39USERTAGS1"); //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZBUDGETLINEITEM;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") int intValue = rs.getInt("Z_PK"); //$NON-NLS-1$
        intValue = rs.getInt("ZTAGBUNDLE"); //$NON-NLS-1$
      }
      rs = stat.executeQuery("select * from ZBUDGETTARGET;"); //$NON-NLS-1$
      if (rs.next()) {
        @SuppressWarnings("unused") int intValue = rs.getInt("ZLINEITEM"); //$NON-NLS-1$
        @SuppressWarnings("unused") double budgetAmount = rs.getInt("ZAMOUNT"); //$NON-NLS-1$
      }
      return true;
    } catch (final SQLException ex) {
      return false;
    } finally {
      if (stat != null) {
        try {
          stat.close();
        } catch (final SQLException ignored) {
          // nothing more can be done here
        }
      }
    }

  }

//===============================================================
// Category and split helpers
//===============================================================

  private static void recurseSortTreeOfAccounts(final Account parentAccount) {
    for (int i=0; i<parentAccount.getSubAccountCount(); i++) {
      recurseSortTreeOfAccounts(parentAccount.getSubAccount(i));
    }
    parentAccount.sortAccounts();
  }

  /**
   * Creates the categories and user tags from the loaded QEM tags. The QEM file has no income/expense designation for
   * categories, so it is determined from the sign of the splits that use each category.
   */
  private void divideCategoriesIntoIncomeAndExpense() {
    final List<QemTag> sortedTagList = new ArrayList<QemTag>(_tagList.values());
    // we need to sort the tags, so the list of tags can be scanned from top to bottom
    setTagDepth(sortedTagList);
    // Sorting by ascending depth lets each parent category be created and put in _categoryMap
    // before any of its children look it up as their parent. setTagRollUpCounts also depends on
    // this order.
    Collections.sort(sortedTagList, new CategoryComparator());
    // go through each split and add the sign of its amount to the usage count of its tag
    for (final QemSplit split : _splits.values()) {
      // Only splits with a category tag are counted. A positive base-currency amount counts as
      // income and a negative one as expense. A zero amount counts as neither.
      if (split.categoryId > 0) {   // splits without a category are not counted
        for (final QemTag tag : sortedTagList) {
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
    // next tally the income and expense counts into the parent tags
    setTagRollUpCounts(sortedTagList);
    final CurrencyType currency = _root.getCurrencyTable().getBaseType();
    for (final QemTag tag : sortedTagList) {
      if (tag.type == TAG_TYPE_CAT15) {
        // The roll-up has already run, so a parent's counts include every descendant's. The
        // majority sign decides whether the tag becomes an income or an expense category.
        boolean isExpense = tag.numExpenseTransactions > tag.numIncomeTransactions;
        // A tie, including a tag with no splits at all, takes the parent category's kind: income
        // when the parent's account type is 7000, expense otherwise. A top-level tag defaults to
        // expense.
        if (tag.numIncomeTransactions == tag.numExpenseTransactions) {
          // this is the case where a new category has been created but not used, so there are no transactions
          // for it, it should have the category type assigned to the parent, or the tag type if at top of hierarchy
          if (tag.parentId > 0) {
            final Account parentCat = getCategoryAccount(tag.parentId);
            if (parentCat != null) {
              isExpense = (parentCat.getAccountType() != Account.ACCOUNT_TYPE_INCOME);
            }
          } else {
            // if there's no parent, then this is the category is added by itself, so we default to expense
            isExpense = true;
          }
        }
        if (isExpense) {
          // A parent ID that is not in _categoryMap (for example, a user tag) resolves to the
          // default category through getCategoryAccount. The new category is then placed under it.
          final Account parentCategory = (tag.parentId > 0? getCategoryAccount(tag.parentId) : _root);
          final ExpenseAccount expenseAccount = new ExpenseAccount(tag.name, -1, currency, null, null, parentCategory);
          parentCategory.addSubAccount(expenseAccount);
          expenseAccount.setTaxRelated(tag.isTaxRelated);
          _categoryMap.put(tag.id, expenseAccount);
        } else {
          final Account parentCategory = (tag.parentId > 0? getCategoryAccount(tag.parentId) : _root);
          final IncomeAccount incomeAccount = new IncomeAccount(tag.name, -1, currency, null, null, parentCategory);
          parentCategory.addSubAccount(incomeAccount);
          incomeAccount.setTaxRelated(tag.isTaxRelated);
          _categoryMap.put(tag.id, incomeAccount);
        }
      } else if (tag.type == TAG_TYPE_TAG15) {
        // Tags of entity type 39 become transaction tags, not categories. Only ids stored in
        // _userTagMap can later be attached to splits.
        final TxnTag userTag = _root.getTxnTagSet().makeNewTag(tag.name);
        _userTagMap.put(tag.id, userTag);
      }
    }
  }


  private void setTagDepth(final List<QemTag> tagList) {
    for (final QemTag tag : tagList) {
      if (tag == null) {
        continue;
      }
      int depth = 0;
      QemTag thisTag = tag;
      // The depth is the number of ancestors that can be reached. Example: for a chain A > B > C,
      // C gets depth 2. The second walk then sets B to 1 and A to 0.
      while (thisTag != null && thisTag.parentId > 0) {
        depth++;
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          if (tag.type != thisTag.type) {
            // if this tag is a different type than its parent, then that is a problem
            logImportError("Incompatible tag '" + tag.name + "' is a child of tag '" + thisTag.name +
                           "', errors are likely.");
          }
        }
      }
      tag.depth = depth;
      thisTag = tag;
      // Ancestors are given decreasing depths from the same walk. A parent is therefore numbered
      // even when none of its own rows has been visited yet.
      while (thisTag != null && thisTag.parentId > 0) {
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          depth--;
          thisTag.depth = depth;
        }
      }
    }
  }

  /**
   * Roll up the income and expense counts into the parent tag, so a parent tag counts income or expense from all its
   * child tags. The incomeCount and expenseCount values are directly modified in the input list.
   *
   * @param tagList   The list with QemTag objects in it, representing the Quicken tags.
   */
  private void setTagRollUpCounts(final List<QemTag> tagList) {
    for (final QemTag tag : tagList) {
      // Tags must arrive in ascending depth order. Each tag then adds only its own direct counts
      // to every ancestor, and no tag's total is passed upward twice. Example: A (1 income), child
      // B (2 expense), grandchild C (3 expense). B adds (0,2) to A. C adds (0,3) to B and to A. A
      // ends at 1 income and 5 expense.
      if (tag == null) {
        continue;
      }
      // The counts are read before the ancestor walk. At this point a tag still holds only its own
      // splits, because its descendants come later in the depth-sorted list.
      final int incomeCount = tag.numIncomeTransactions;
      final int expenseCount = tag.numExpenseTransactions;
      QemTag thisTag = tag;
      while (thisTag != null && thisTag.parentId > 0) {
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          thisTag.numIncomeTransactions += incomeCount;
          thisTag.numExpenseTransactions += expenseCount;
        }
      }
    }
  }

  /**
   * A column is NULL exactly when wasNull is true after reading it, whatever its declared type.
   */
  private static boolean isNull(final ResultSet rs, final String field) throws SQLException {
    @SuppressWarnings("unused")
    final String value = rs.getString(field);
    return rs.wasNull();
  }

  /**
   * A NULL ZDELETIONCOUNT reads as 0, so the row counts as not deleted.
   */
  private static boolean isDeleted(final ResultSet rs) throws SQLException {
    return rs.getInt("ZDELETIONCOUNT") > 0;  //$NON-NLS-1$
  }

  private void loadSplits(final Connection connection, final CurrencyType baseCurrency,
                          final ProgressWindow progressBar, final int total, final int progressTrigger)
    throws SQLException
  {
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;"); //$NON-NLS-1$
    int progress = 0;
    int currentProgress = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final long parentId = rs.getLong("ZPARENT"); //$NON-NLS-1$
        final long key = rs.getLong("Z_PK"); //$NON-NLS-1$
        final QemSplit split = new QemSplit();
        split.parentTxnId = parentId;
        split.id = key;
        split.amount = rs.getDouble("ZAMOUNT");      //$NON-NLS-1$
        if (rs.wasNull()) {
          split.amount = 0.0;
        }
        // The amount is scaled with the base currency here. importTransactions rescales it for
        // accounts held in another currency.
        split.parsedAmount = baseCurrency.getLongValue(split.amount);
        // isNull reads the column first, because getInt returns 0 for SQL NULL. -1 marks "no
        // category" and 0 would not. The same applies to ZTRANSFER below.
        split.categoryId = (isNull(rs, "ZCATEGORYTAG") ? -1 : rs.getInt("ZCATEGORYTAG"));  // this is the category
        split.note = rs.getString("ZNOTE");  //$NON-NLS-1$
        if (split.note == null) {
          split.note = "";
        }
        split.quickenId = rs.getLong("ZQUICKENID");  //$NON-NLS-1$
        split.sequenceNumber = rs.getInt("ZSEQUENCENUMBER");  //$NON-NLS-1$
        split.transferId = (isNull(rs, "ZTRANSFER") ? -1 : rs.getLong("ZTRANSFER"));  //$NON-NLS-1$
        // _splits is keyed by ZQUICKENID and _splitMap by Z_PK. A later row with the same
        // ZQUICKENID replaces the earlier one in _splits.
        _splits.put(split.quickenId, split);
        _splitMap.put(split.id, split);
        // update progress bar, but only as often as determined by the progress trigger
        if (++progress >= progressTrigger) {
          currentProgress += progress;
          progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
          progress = 0;
        }
      }
    } finally {
      rs.close();
    }
    // now do a separate query to get all the user tags for each split
    loadTagsForSplits(stat);
  }


  private void loadTagsForSplits(final Statement stat) throws SQLException {
    final ResultSet rs = stat.executeQuery("select * from Z_9USERTAGS;"); //$NON-NLS-1$
    try {
      while (rs.next()) {
        final Long splitId = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES"); //$NON-NLS-1$
        final QemSplit split = _splitMap.get(splitId);
        final int tag = rs.getInt("Z_39USERTAGS1"); //$NON-NLS-1$
        // A NULL tag column is skipped rather than read as tag 0. So is a row whose split was
        // deleted or not loaded.
        final Integer tagId = (rs.wasNull()? null : tag);
        if (split != null && tagId != null) {
          split.tagList.add(tagId);
        }
      }
    } finally {
      rs.close();
    }
  }


  // action names are used as check numbers when a transaction has none
  private void loadActions(final Connection connection) throws SQLException {
    final Statement stat = connection.createStatement();
    final ResultSet rs = stat.executeQuery("select * from ZCASHFLOWACTION;"); //$NON-NLS-1$
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        final int key = rs.getInt("Z_PK"); //$NON-NLS-1$
        String checkNum = rs.getString("ZNAME"); //$NON-NLS-1$
        if (checkNum == null) {
          checkNum = "";
        }
        _actionMap.put(key, checkNum);
      }
    } finally {
      rs.close();
    }
  }


  private List<QemSplit> findSplits(final long parentId) {
    final List<QemSplit> result = new ArrayList<QemSplit>();
    // This scans every split for each transaction. The returned order follows HashMap iteration,
    // not ZSEQUENCENUMBER.
    for (final QemSplit split : _splits.values()) {
      if (split.parentTxnId == parentId) {
        result.add(split);
      }
    }
    return result;
  }


  private static void logImportError(final String message) {
    System.err.println(message);
  }

//===============================================================
// Inner Classes
//===============================================================


  // we use this to associate a qemId with a specific account
  private static class QemAccount {
    Account account;
    /**
     * This starts at the account's QEM creation date and only ever decreases.
     */
    int earliestTxnDate;  // starts with the account's creation date and is lowered to the earliest transaction date seen,
                          // it is used to set the account creation date after the import
    QemAccount(final Account acct, final int date) {
      account = acct;
      earliestTxnDate = date;
    }
  }


  private static class QemTag {
    int     id;
    int     parentId;               // the parent tag ID for this tag
    /**
     * This stays -1 until setTagDepth runs. 0 is a top-level tag.
     */
    int     depth = -1;             // depth in the tree, parent = 0 max, till we get to a leaf node
    int     type;                   // category or tag
    String  name;                   // tag name or category name
    String  description;            // description of tag or category
    boolean isTaxRelated;           // is it associated with tax reporting?
    int     numIncomeTransactions;
    int     numExpenseTransactions;
    QemTag() {
      numIncomeTransactions = 0;
      numExpenseTransactions = 0;
    }
  }


   private static class QemSplit {
    long     id;
    long     parentTxnId;
    String   note;
    int      categoryId;
    int      sequenceNumber;
    long     quickenId;
    double   amount;
    /**
     * This is the long value of amount, scaled first with the base currency and later with the
     * account's currency.
     */
    long     parsedAmount;
    /**
     * This holds the Quicken ID of the other split of a transfer, or -1 when the split is not a
     * transfer.
     */
    long     transferId;
    List<Integer> tagList = new ArrayList<Integer>();
  }


  /**
   * A data structure used to hold the schedule data for transaction reminders.
   */
  private static class ScheduleData {
    /**
     * A value of -1 or null means the pattern did not set this field.
     */
    int startDate = -1;
    int ackDate = -1;
    int lastDate = -1;
    int[] daysOfWeek = null;
    int weeklyMod = -1;
    int[] daysOfMonth = null;
    int everyNDays = -1;
    boolean everyYear = false;
    int[] months = null;
    int weekStartOnDay = Calendar.SUNDAY;
    int dayInterval = 1;
    int interval = 1;
  }


  private static class CategoryComparator implements Comparator<QemTag> {
    @Override
    public int compare(final QemTag lhs, final QemTag rhs) {
      // The sort is by ascending depth first, then by name, so parents always come before their
      // children.
      if (lhs.depth < rhs.depth) {
        return -1;
      } else if (lhs.depth > rhs.depth) {
        return 1;
      }
      return lhs.name.compareTo(rhs.name);
    }
  }


//===============================================================
// Methods used to create accounts from import data
//===============================================================

  private Account importAssetAccount(final String name, final CurrencyType currency) {
    // Accounts start with a zero balance. An "Opening Balance" transaction sets the real start
    // balance later.
    return new AssetAccount(name, -1, currency, null, null, _root, 0);
  }

  private Account importBankAccount(final String name, final CurrencyType currency) {
    return new BankAccount(name, -1, currency, null, null, _root, 0);
  }


  private CurrencyType getAccountCurrency(final String name, final String currencyId) {
    CurrencyType currency = _root.getCurrencyTable().getCurrencyByIDString(currencyId);
    // An unknown currency id does not stop the import. The account uses the base currency instead.
    if (currency == null) {
      // this currency ID was not found in the currency list so we substitute the default currency
      logImportError("Unknown currency identifier " + currencyId + " for account " + name +
          ", switching to base currency.");
      currency =  _root.getCurrencyTable().getBaseType();
    }
    return currency;
  }


  private Account importCreditCardAccount(final String name, final CurrencyType currency) {
    return new CreditCardAccount(name, -1, currency, null, null, _root, 0);
  }


  private Account importInvestmentAccount(final String name, final CurrencyType currency) {
    return new InvestmentAccount(name, -1, currency, null, null, _root, 0);
  }


  private Account importLiabilityAccount(final String name, final CurrencyType currency) {
    return new LiabilityAccount(name, -1, currency, null, null, _root, 0);
  }

  private Account importLoanAccount(final String name, final CurrencyType currency) {
    return new LoanAccount(name, -1, currency, null, null, _root, 0);
  }


}
