package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;

import java.util.ArrayList;

/** holds the investment-related values of a transaction */
public class InvestFields {

  public boolean hasPrice = false,   hasSecurity = false,
		 hasShares = false,  hasFee = false,
		 hasCategory = false,hasXfrAcct = false,
		 hasAmount = false,  hasMemo = false,
		 negateSecurity = false, negateCategory = false;

  public CurrencyType curr, secCurr;

  public int date = 0, taxDate = 0;
  public InvestTxnType txnType = InvestTxnType.BUY;
  public String checkNum = "", payee = "", memo = "";
  public byte status = 40;
  public long amount = 0, shares = 0, fee = 0;
  public double price  = 0;

  public Account security = null;
  public Account category = null;
  public Account xfrAcct = null;
  public Account feeAcct = null;
  /**
   * Clears every value so nothing carries over from the previous transaction. The flags are
   * cleared separately in setFieldStatus. Fee and feeAcct must be reset here because they are only
   * assigned when a fee split is found.
   */
  private synchronized void resetFields() {
	  curr = null;			secCurr = null;			date = 0;
	  taxDate = 0;			txnType = InvestTxnType.BUY;			checkNum = "";			payee = "";
	  memo = "";			status = 40;			amount = 0;
	  shares = 0;			price = 0;			security = null;
	  category = null;			xfrAcct = null;			feeAcct = null;
	  fee = 0;  
  }
  public void setFieldStatus(AbstractTxn txn) {
    setFieldStatus(TxnUtil.getInvestTxnType(txn.getParentTxn()), txn);
  }

  /**
   * As setFieldStatus(int, AbstractTxn): the type codes of TxnUtil are the ordinals of
   * InvestTxnType (0 BUY, 1 SELL, ... 4 BANK, ... 11 DIVIDEND_REINVEST).
   */
  public void setFieldStatus(InvestTxnType txnType, AbstractTxn txn) {
    setFieldStatus(txnType.ordinal(), txn);
  }

  public boolean debug = false;

  /**
   * Sets the "has" flags for the transaction type, then fills the values from txn and its parent's
   * splits. Every call overwrites all results of the previous call.
   */
  public synchronized void setFieldStatus(int txnType, AbstractTxn txn) {
	resetFields();
	boolean isSplit = txn instanceof SplitTxn;
	// A split is always handled as type 4, whatever type was passed in. That limits it to transfer
	// account and amount, with no fee.
	if (isSplit) { txnType = 4; }
	this.txnType = InvestTxnType.values()[txnType];

    hasPrice = false;	hasSecurity = false;	hasShares = false;			hasFee = false;			hasCategory = false; 
    // Only a parent transaction shows a memo field.
    hasXfrAcct       = false;			hasAmount   = false;			hasMemo           = txn instanceof ParentTxn;
    negateSecurity   = false;			negateCategory = false;

    switch (txnType) {
    case 0:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
	  hasShares = true;
      hasAmount = true;
    break;
    case 1:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
      hasShares = true;
      hasAmount = true;
      negateSecurity = true;
    break;
    case 2:
      hasSecurity = true;
      hasPrice = true;
      hasFee = true;
      hasXfrAcct = true;
      hasAmount = true;
      hasShares = true;
    break;
    case 3:
      hasSecurity = true;
	  hasPrice = true;
	  hasFee = true;
	  hasXfrAcct = true;
	  hasAmount = true;  hasShares = true;
      negateSecurity = true;
    break;
    case 4:
      hasXfrAcct = true;
      hasAmount = true;
      hasFee = !isSplit;
      break;
    case 5:
	  hasSecurity = true;  hasAmount = true; 		hasCategory = true;  hasFee = true;
    break;
    case 6:
      hasAmount = true; 
	  hasPrice = true;
	  hasSecurity = true;
	  hasFee = true;
	  hasShares = true;
	  negateSecurity = true;
    break;
    case 7:
      hasAmount = true; 
	  hasPrice = true;
	  hasSecurity = true;
	  hasFee = true;
	  hasShares = true;
    break;
    case 8:
      hasAmount = true;
      hasSecurity = true;
      hasXfrAcct = true;
      hasCategory = true;
      hasFee = true;
    break;
    case 10:
      negateCategory = true; // FALL THROUGH to regular expense
    case 9:
      hasAmount = true;
      hasSecurity = true;
      hasCategory = true;
      hasFee = true;
      break;
    case 11:
      hasSecurity = true;
      hasShares = true;  hasPrice = true; hasCategory = true;  hasAmount = true; hasFee = true;
    break;
    default:
    break;
    }

    // some given values
    curr = txn.getAccount().getCurrencyType();
    ParentTxn ptxn      = txn.getParentTxn();
    date      = txn.getDateInt();
    taxDate    = txn.getTaxDateInt();
    checkNum   = txn.getCheckNumber();
    payee     = txn.getDescription();
    // The memo always comes from the parent, even when txn is a split.
    memo = ptxn.getMemo();
    status    = txn.getStatus();
    amount    = txn.getValue();

    // find certain important splits
    SplitTxn securitySplit = null, feeSplit = null, expSplit = null, incSplit = null,
      xfrSplit = null, xfrTxn = null;

    if (isSplit) {
      xfrTxn = (SplitTxn)txn;
    }
    else {
      ArrayList unusedSplits = new ArrayList();

      // Walks the splits from last to first. If two splits carry the same tag, the one with the
      // lowest index wins and a warning is printed.
      for (int i = ptxn.getSplitCount()-1;  i >= 0;  i--) {
        SplitTxn split = ptxn.getSplit(i);
        String splitType = split.getTag("invest.splittype", "");
        if (splitType.equals("sec")){
          if (securitySplit!=null)
            System.err.println("Warning:  got two security splits: "+securitySplit+
                               "\n and "+split);
          securitySplit = split;
        }
        else if (splitType.equals("exp")){    if (expSplit!=null){ System.err.println("Warning:  got two expense splits: "+expSplit+
                               "\n and "+split);
          }
          expSplit = split;
        }
        else if (splitType.equals("fee")){
          if (feeSplit!=null)
            System.err.println("Warning:  got two fee splits: "+feeSplit+
                               "\n and "+split);
          feeSplit = split;
        } else if (splitType.equals("inc")){
          if (incSplit!=null)
            System.err.println("Warning:  got two income splits: "+incSplit+
                               "\n and "+split);
          incSplit = split;
        }
        else if (splitType.equals("xfr")){
          if (xfrSplit!=null)
            System.err.println("Warning:  got two transfer splits: "+xfrSplit+
                               "\n and "+split);
          xfrSplit = split;
        }
        else {
          unusedSplits.add(split);
        }
      } // for

      // assign remaining splits by account type (4000: security, 6000: expense, 7000: income)
      for (int i = 0;   i >= 0  &&  i < unusedSplits.size();   i++) {
        SplitTxn split = (SplitTxn)unusedSplits.get(i);
        int acctType = split.getAccount().getAccountType();

        if (acctType==Account.ACCOUNT_TYPE_SECURITY && securitySplit==null)
        { securitySplit = split; unusedSplits.remove(split); i--; }

        // The first split whose account type is not 4000, 6000 or 7000 becomes the transfer split.
        // When the type has a transfer account, any remaining split can.
        else if ((xfrSplit==null) &&
            !(acctType==Account.ACCOUNT_TYPE_SECURITY
              || acctType==Account.ACCOUNT_TYPE_EXPENSE
              || acctType==Account.ACCOUNT_TYPE_INCOME))
        { xfrSplit = split; unusedSplits.remove(split); i--; }
        else if (xfrSplit==null && hasXfrAcct)
        { xfrSplit = split; unusedSplits.remove(split); i--; }

        else if (incSplit==null && acctType==Account.ACCOUNT_TYPE_INCOME)
        { incSplit = split; unusedSplits.remove(split); i--; }

        // an expense part only where the type has a category; otherwise an expense account is the fee
        else if (expSplit==null && acctType==Account.ACCOUNT_TYPE_EXPENSE && hasCategory)
        { expSplit = split; unusedSplits.remove(split); i--; }
        else if (feeSplit==null && acctType==Account.ACCOUNT_TYPE_EXPENSE)
        { feeSplit = split; unusedSplits.remove(split); i--; }
        else System.err.println("WARNING:  unused split in investment txn: "+split);
      } // for
    } // if

    if (debug) {
      System.err.println("txn: "+ptxn);
      System.err.println("secSplit: "+securitySplit);
      System.err.println("feeSplit: "+feeSplit);
      System.err.println("expSplit: "+expSplit);
      System.err.println("incSplit: "+incSplit);
      System.err.println("xfrSplit: "+xfrSplit);
      System.err.println("xfrTxn: "+xfrTxn);
    }

    // find given values
    amount = 0L;

    switch (txnType) {

    case 0:
    case 2:
    case 7:
      // The sign follows the security split's parent amount. A parent amount of -500 gives 500
      // here, and -500 for types 1, 3 and 6.
      amount = (securitySplit==null) ? 0L
                          : -securitySplit.getParentAmount();
    break;
    case 1:
    case 3:
    case 6:
      amount = (securitySplit==null) ? 0L
                         : securitySplit.getParentAmount();
    break;
    case 4:
      amount = txn.getValue();
    break;
    case 5:    case 8:
    case 11:
    amount =  
          (incSplit==null ? 0L : Math.abs(incSplit.getParentAmount()));
    break;
    case 9:
      amount =    (incSplit==null ? 0L : Math.abs(incSplit.getParentAmount()));
    break;
    case 10:
      amount =   (expSplit==null ? 0L : Math.abs(expSplit.getParentAmount()));
    }

    price = 0;
    shares = 0;
    security = null;
    secCurr = null;
    if (securitySplit!=null) {
      security   = securitySplit.getAccount();
      secCurr = security.getCurrencyType();
      price = securitySplit.getRate();
      // Shares are always non-negative. Price is the split's rate as stored.
      shares  = Math.abs(securitySplit.getValue());
    }
    if (feeSplit!=null) {
      // With no fee split, fee stays 0 and feeAcct stays null from resetFields.
      fee = -feeSplit.getParentAmount();
      feeAcct = feeSplit.getAccount();
    }
    if (incSplit!=null) category = incSplit.getAccount();
    // When both income and expense splits exist, the expense account wins.
    if (expSplit!=null && expSplit!=incSplit) category = expSplit.getAccount();
    // For a split, the transfer account is its first other transaction's account. Otherwise it
    // comes from the transfer split.
    if (isSplit && txn.getOtherTxnCount()>0)
      xfrAcct = txn.getOtherTxn(0).getAccount();
    else if (xfrSplit!=null) xfrAcct = xfrSplit.getAccount();
  }

  /**
   * Writes the values back into the parent transaction, the reverse of setFieldStatus: the
   * security, fee, income/expense and transfer splits that the type uses get their accounts and
   * amounts (existing parts are reused, missing ones added), the parts the type does not use are
   * removed, and every part is tagged with its "invest.splittype". Signs are those that
   * setFieldStatus reads: money leaving the investment account is negative in the parent's
   * currency. The parent's own fields (date, payee, status, transfer type) are set by the caller.
   */
  public synchronized void storeFields(ParentTxn ptxn) {
    int type = txnType.ordinal();
    boolean buying = type == 0 || type == 2 || type == 7 || type == 11;
    boolean selling = type == 1 || type == 3 || type == 6;
    long feeAmt = hasFee ? fee : 0L;

    // the parent amount of each part (0 = the part is not used)
    long secAmt = 0, incAmt = 0, expAmt = 0, xfrAmt = 0;
    boolean useSec = hasSecurity && security != null;
    boolean useInc = false, useExp = false, useXfr = false;
    if (buying) {
      secAmt = -amount;
    } else if (selling) {
      secAmt = amount;
    }
    switch (type) {
      case 2:  useXfr = true; xfrAmt = amount + feeAmt; break;   // buy with funds from elsewhere
      case 3:  useXfr = true; xfrAmt = -(amount - feeAmt); break; // sell, funds go elsewhere
      case 4:  useXfr = true; xfrAmt = amount; break;            // plain transfer
      case 5:  useInc = true; incAmt = amount; break;            // dividend
      case 8:  useInc = true; incAmt = amount; useXfr = true; xfrAmt = -(amount - feeAmt); break;
      case 9:  useInc = true; incAmt = amount; break;            // misc. income
      case 10: useExp = true; expAmt = -amount; break;           // misc. expense
      case 11: useInc = true; incAmt = amount; break;            // dividend, reinvested
      default: break;
    }
    CurrencyType parentCurr = ptxn.getAccount().getCurrencyType();
    int dt = ptxn.getDateInt();

    SplitTxn secSplit = findPart(ptxn, "sec", Account.ACCOUNT_TYPE_SECURITY);
    if (useSec) {
      secSplit = setPart(ptxn, secSplit, "sec", security);
      long numShares = buying ? Math.abs(shares) : -Math.abs(shares);
      // setAmount takes the split's value, the rate and the amount in the parent's currency with
      // the split's sign (the negation of what the split adds to the parent's value); a type
      // without shares has no price, rate 0 as InvestDividendEditor stores it
      secSplit.setAmount(hasShares ? numShares : 0L, hasShares ? price : 0.0, -secAmt);
    } else {
      removePart(ptxn, secSplit);
    }

    SplitTxn feeSplit = findPart(ptxn, "fee", -1);
    if (feeAmt != 0 && feeAcct != null) {
      feeSplit = setPart(ptxn, feeSplit, "fee", feeAcct);
      setOtherAmount(feeSplit, -feeAmt, parentCurr, dt);
    } else {
      removePart(ptxn, feeSplit);
    }

    SplitTxn incSplit = findPart(ptxn, "inc", Account.ACCOUNT_TYPE_INCOME);
    if (useInc && category != null) {
      incSplit = setPart(ptxn, incSplit, "inc", category);
      setOtherAmount(incSplit, incAmt, parentCurr, dt);
    } else {
      removePart(ptxn, incSplit);
    }

    SplitTxn expSplit = findPart(ptxn, "exp", Account.ACCOUNT_TYPE_EXPENSE);
    if (useExp && category != null) {
      expSplit = setPart(ptxn, expSplit, "exp", category);
      setOtherAmount(expSplit, expAmt, parentCurr, dt);
    } else {
      removePart(ptxn, expSplit);
    }

    SplitTxn xfrSplit = findPart(ptxn, "xfr", -1);
    // an untagged split on an account that is not a security, expense or income account is the transfer
    for (int i = 0; xfrSplit == null && i < ptxn.getSplitCount(); i++) {
      SplitTxn split = ptxn.getSplit(i);
      int t = split.getAccount().getAccountType();
      if (split.getTag("invest.splittype", "").length() == 0 && t != Account.ACCOUNT_TYPE_SECURITY && t != Account.ACCOUNT_TYPE_EXPENSE && t != Account.ACCOUNT_TYPE_INCOME) xfrSplit = split;
    }
    if (useXfr && xfrAcct != null) {
      xfrSplit = setPart(ptxn, xfrSplit, "xfr", xfrAcct);
      setOtherAmount(xfrSplit, xfrAmt, parentCurr, dt);
    } else {
      removePart(ptxn, xfrSplit);
    }
  }

  /**
   * The split tagged as the given part, else (for untagged splits) the first one whose account
   * has the given type (-1: none).
   */
  private static SplitTxn findPart(ParentTxn ptxn, String part, int acctType) {
    for (int i = 0; i < ptxn.getSplitCount(); i++) {
      SplitTxn split = ptxn.getSplit(i);
      if (part.equals(split.getTag("invest.splittype", ""))) return split;
    }
    if (acctType < 0) return null;
    for (int i = 0; i < ptxn.getSplitCount(); i++) {
      SplitTxn split = ptxn.getSplit(i);
      if (split.getTag("invest.splittype", "").length() == 0 && split.getAccount().getAccountType() == acctType) {
        return split;
      }
    }
    return null;
  }

  /** Makes the split (added if null) the given part, on the given account. */
  private static SplitTxn setPart(ParentTxn ptxn, SplitTxn split, String part, Account acct) {
    if (split == null) {
      split = new SplitTxn(ptxn, 0L, 1.0, acct, ptxn.getDescription(), -1L, ptxn.getStatus());
      ptxn.addSplit(split);
    }
    split.setAccount(acct);
    split.setTag("invest.splittype", part);
    return split;
  }

  private static void removePart(ParentTxn ptxn, SplitTxn split) {
    if (split != null) ptxn.removeSplit(split);
  }

  /**
   * Sets what the part adds to the parent's value (in the parent's currency); the part's own value
   * is the negation of that, converted into its account's currency.
   */
  private static void setOtherAmount(SplitTxn split, long parentAmount, CurrencyType parentCurr, int date) {
    double rate = CurrencyUtil.getRawRate(parentCurr, split.getAccount().getCurrencyType(), date);
    split.setAmount(-Math.round(parentAmount * rate), rate, -parentAmount);
  }

} // class InvestFields
