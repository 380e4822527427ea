package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QIFDataReader
{
	private RootAccount rootAccount;
	private File        qifFile;
	
	private ExpenseAccount defaultExpenseCategory = null;
	private IncomeAccount  defaultIncomeCategory = null;
	
	private boolean autoSwitch = false;
	private boolean matchTransactions = false;
	private boolean accountsOnly = false;
	private Account lastAccountRead = null;
	private Account accountToImportTo = null;
	
	private CurrencyType      currency      = null;
	private CurrencyTable     currencyTable = null;
	private byte              dateFormat    = 0;
	private String            commissionStr = "Commission";
	private long              earlyDateMatchWindow;
	private long              lateDateMatchWindow;
	private String            sessionID = String.valueOf(System.currentTimeMillis());
	
	/** this is a mapping of the QIF type to the MD account type */
	private Hashtable types = new Hashtable();
	
	private Resources resources;
	
	/**
	 * Exact matching allows 12 hours either side. Loose matching allows an existing txn up to 90
	 * days earlier or 2 days later. The constructor starts with exact matching, so callers loosen
	 * it afterwards.
	 */
	public void setExactMatch(boolean val) {
		if (val) {
			earlyDateMatchWindow = 1000L * 60L * 60L * 12L; // 12 hrs
			lateDateMatchWindow = 1000L * 60L * 60L * 12L; // 12 hrs
		} else {
			earlyDateMatchWindow = 1000L * 60L * 60L * 24L * 90L; // 90 days
			lateDateMatchWindow = 1000L * 60L * 60L * 24L * 2L; // 2 days
		}
	}
	
	public void setCommissionAcctStr(String val) {
		commissionStr = val;
	}

	/**
	 * The form the import window and Main use. importMode 1 means the file was downloaded from a
	 * bank: the transactions of bank and credit card sections go to the account's list of
	 * downloaded transactions (see getUpdatedAccounts), other sections are matched against the
	 * existing transactions. importMode 0 adds them to the registers, also matched, so that the
	 * other side of a transfer written by an earlier section is not added twice. The amounts'
	 * decimal character is recognised from the text of each amount.
	 */
	public QIFDataReader(RootAccount rootAccount, File qif_file,
	com.pelnovia.apps.md.view.PelnoviaUI ui, char decimalChar,
	CurrencyType currency, byte importMode, boolean acctOnly, byte dateMode,
    Resources resources)
	{
		this(rootAccount, qif_file, currency, (Account) null, true, acctOnly, dateMode, resources);
		this.toDownloadedList = importMode == 1;
	}

	/** As above, reading into a specific account. */
	public QIFDataReader(RootAccount rootAccount, File qif_file,
	com.pelnovia.apps.md.view.PelnoviaUI ui, char decimalChar,
	CurrencyType currency, Account accountToImportTo, byte importMode, boolean acctOnly,
	byte dateMode, Resources resources)
	{
		this(rootAccount, qif_file, currency, accountToImportTo, true, acctOnly, dateMode, resources);
		this.toDownloadedList = importMode == 1;
	}

	/**
	 * The accounts whose lists of downloaded transactions got new entries (importMode 1); the
	 * caller hands them to the online manager, which merges them into the registers.
	 */
	public Account[] getUpdatedAccounts() {
		Account[] accts = new Account[updatedAccounts.size()];
		updatedAccounts.copyInto(accts);
		return accts;
	}

	private boolean toDownloadedList = false;

	private final Vector updatedAccounts = new Vector();

	/**
	 * Puts a bank transaction into the account's list of downloaded transactions. Its id is made
	 * from the date, amount, check number and payee, so importing the same file again finds the
	 * transactions that were merged the first time.
	 */
	private void addDownloadedTxn(Account acct, BankTxnEntry txn, long date, long amount) {
		com.pelnovia.apps.md.model.OnlineTxnList list = acct.getDownloadedTxns();
		com.pelnovia.apps.md.model.OnlineTxn olTxn = list.newTxn();
		String payee = txn.getRecord("P");
		String checkNum = txn.getRecord("N");
		olTxn.setDatePosted(date);
		olTxn.setDateInitiated(date);
		olTxn.setAmount(amount);
		olTxn.setName(payee);
		olTxn.setMemo(txn.getRecord("M"));
		olTxn.setCheckNum(checkNum);
		olTxn.setTxnType(amount < 0 ? "DEBIT" : "CREDIT");
		int dateInt = com.pelnovia.apps.md.controller.Util.convertLongDateToInt(date);
		olTxn.setFITxnId("QIF-" + dateInt + "-" + amount + "-" + checkNum + "-"
		                 + Integer.toHexString(payee.hashCode()));
		list.addNewTxn(olTxn);
		if (!updatedAccounts.contains(acct)) {
			updatedAccounts.addElement(acct);
		}
	}

	public QIFDataReader(RootAccount rootAccount, File qif_file, CurrencyType currency,
	boolean matchTxns,
	boolean acctOnly,
	byte dateMode,
    Resources resources)
	{
		this(rootAccount, qif_file, currency, (Account) null, matchTxns, acctOnly, dateMode, resources);
	}
	
	/** use this version if you are reading into a specific account */
	public QIFDataReader(RootAccount rootAccount, File qif_file, CurrencyType currency,
	Account accountToImportTo,
	boolean matchTxns,
	boolean acctOnly,
	byte dateMode,
    Resources resources)
	{
		this.qifFile     = qif_file;
		this.rootAccount = rootAccount;
		this.currency = currency;
		this.currencyTable = rootAccount.getCurrencyTable();
		this.accountToImportTo = accountToImportTo;
		this.matchTransactions = matchTxns;
		this.accountsOnly      = acctOnly;
		this.dateFormat        = dateMode;
		this.resources         = resources;
		
		setExactMatch(true);
		
		// getAccountType uppercases and trims before the lookup, so every key here must be
		// uppercase.
		types.put("E",          new Integer(Account.ACCOUNT_TYPE_EXPENSE));  // "E" == expense
		types.put("I",          new Integer(Account.ACCOUNT_TYPE_INCOME));  // "I" == income
		types.put("BANK",       new Integer(Account.ACCOUNT_TYPE_BANK));
		types.put("COMPTE BANC",new Integer(Account.ACCOUNT_TYPE_BANK));	// French case
		types.put("BANCA",      new Integer(Account.ACCOUNT_TYPE_BANK));	// Italian case
		types.put("CONTANTI",   new Integer(Account.ACCOUNT_TYPE_BANK));	// Italian case -- perhaps this should be a cash account type?
		types.put("CASH",       new Integer(Account.ACCOUNT_TYPE_BANK));	// perhaps this should be a cash account type?
		types.put("BANCARIO",   new Integer(Account.ACCOUNT_TYPE_BANK));	// Spanish case 
		types.put("INVST",      new Integer(Account.ACCOUNT_TYPE_INVESTMENT));
		types.put("PORT",      new Integer(Account.ACCOUNT_TYPE_INVESTMENT));
		types.put("MUTUAL",      new Integer(Account.ACCOUNT_TYPE_INVESTMENT));
		types.put("OTH A",      new Integer(Account.ACCOUNT_TYPE_ASSET));
		types.put("CCARD",      new Integer(Account.ACCOUNT_TYPE_CREDIT_CARD));
		types.put("OTH L",      new Integer(Account.ACCOUNT_TYPE_LIABILITY));
	}

	public void readTransactions(StatusMonitor monitor)
		throws Exception
	{
		// Every imported ParentTxn is tagged "qif_sn" with this value, and it is renewed for each
		// run.
		sessionID = String.valueOf(System.currentTimeMillis());
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(qifFile)));

		autoSwitch = false;
		lastAccountRead = null;
		String line = reader.readLine();
		
		try {
		  // Balance recalculation stays off while reading. The finally block sorts accounts and
		  // turns it back on even if parsing throws.
		  rootAccount.setRecalcBalances(false);
		  
		  while (line != null)
		  {
		  	if (Main.DEBUG) System.err.println("QIF Line: " + line);

		  	String trimmedLine = line.trim();

			// skip trivial lines
			if (trimmedLine.length() <= 0)
			{
				line = reader.readLine();
				continue;
			}
			
			// in practice, I've seen "^" as a separator, "!Type:", as a section
			// header, as well as "Type:" (notice the missing "!") as a section
			// header.
			if (trimmedLine.toUpperCase().startsWith("!TYPE:")
					|| trimmedLine.toUpperCase().startsWith("TYPE:"))
			{
				// Keeps the text after the first colon, e.g. "!Type:Bank" gives "BANK".
				trimmedLine = trimmedLine.substring(trimmedLine.indexOf(':') + 1);
				trimmedLine = trimmedLine.trim().toUpperCase();
				// With ignoreNulls set, unknown types give -1, so they fall through to the name
				// checks and the default branch.
				int acct_type = getAccountType(trimmedLine, true);
				
				if (acct_type == Account.ACCOUNT_TYPE_BANK) {
					line = readBankRegister("Imported Bank Account", reader, null);
				} else if (acct_type == Account.ACCOUNT_TYPE_INVESTMENT) {
					line = readInvstRegister("Imported Investment Account", reader);
				} else if (acct_type == Account.ACCOUNT_TYPE_CREDIT_CARD) {
					line = readCCRegister("Imported Credit Card Account", reader, null);
				} else if (acct_type == Account.ACCOUNT_TYPE_ASSET) {
					line = readAssetRegister("Imported Asset", reader, null);
				} else if (acct_type == Account.ACCOUNT_TYPE_LIABILITY) {
					line = readLiabilityRegister("Imported Liability", reader, null);
				} else if (trimmedLine.equals("CASH")) {
					line = readCashRegister("Imported Cash Account", reader, null);
				} else if (trimmedLine.equals("CLASS")) {
					line = readUpToSectionStart(reader);
				} else if (trimmedLine.equals("CAT")) {
					line = readCategoryDefinitions(reader);
				} else {
					// by default this is a bank register
					line = readBankRegister("Unknown: " + trimmedLine, reader, null);
				}
				continue;
			}
			
			// a date or status record without a section header starts
			// a transaction register
			if (trimmedLine.toUpperCase().startsWith("D")
				|| trimmedLine.toUpperCase().startsWith("C"))
			{
				// regular register: by default this is a bank register
				line = readBankRegister("Imported Bank Account", reader, trimmedLine);
				continue;
			}
			
			if (trimmedLine.toUpperCase().startsWith("!ACCOUNT")) {
				line = readAccountDefinitions(reader);
				continue;
			}

			if (trimmedLine.toUpperCase().startsWith("!OPTION:")) {
				// 8 is the length of "!OPTION:".
				String s = trimmedLine.substring(8).trim().toUpperCase();
				if (s.equals("AUTOSWITCH")) autoSwitch = true;
				
				line = reader.readLine();
				continue;
			}

			if (trimmedLine.toUpperCase().startsWith("!CLEAR:")) {
				// 7 is the length of "!CLEAR:".
				String s = trimmedLine.substring(7).trim().toUpperCase();
				if (s.equals("AUTOSWITCH")) {
					autoSwitch = false;
					// Clearing also forgets the account from the last !Account record.
					lastAccountRead = null;
				}
				
				line = reader.readLine();
				continue;
			}
			
			System.err.println("Unknown section type: " + trimmedLine);
			// The marker line that ends the skip is returned and dispatched by this loop.
			line = readUpToSectionStart(reader);
			
		  }
		} finally {
		  rootAccount.sortAccounts();
		  rootAccount.setRecalcBalances(true);
		  reader.close();
		}
	}

	private String readCategoryDefinitions(BufferedReader reader)
		throws Exception
	{
		String accountName = "";
		String description = "";
	
		String tax_related_str = ""; // T (not in quicken or MD's QIF format)
		String category_type = ""; // I or E
		
		String line = reader.readLine();
		while (line != null) {
			line = line.trim();
			
			if (line.startsWith("^") || line.startsWith("!")) {
				// completely read one macro entity
				if (accountName.length() > 0 || category_type.length() > 0
					|| description.length() > 0)
				{
					int acct_type = getAccountType(category_type, false);
					Account expense_acct = rootAccount.getAccountByName(accountName, acct_type);
					if (expense_acct == null) {
						expense_acct = addNewAccount(accountName, currency, rootAccount, description, acct_type, false, -1);
					}
					// Any T line, whatever its text, marks the category taxable (income) or
					// deductible (expense).
					if (expense_acct != null) {
					    if (expense_acct instanceof IncomeAccount) {
						    ((IncomeAccount) expense_acct).setTaxable(tax_related_str.length() > 0);
					    } else if (expense_acct instanceof ExpenseAccount) {
						    ((ExpenseAccount) expense_acct).setDeductible(tax_related_str.length() > 0);
					    }
					}
				}
				
				// Fields reset after every flush so nothing carries into the next record.
				accountName = "";
				description = "";
				category_type = "";
				tax_related_str = "";
				
				if (line.startsWith("!")) {
					break;
				}
			}
			
			if (line.startsWith("D")) {
				description = line.substring(1).trim();

			} else if (line.startsWith("N")) {
				// name of the category
				accountName = line.substring(1).trim();

			} else if (line.startsWith("R")) {
				// sub-account or account type; not used
				
			} else if (line.startsWith("I")) {
				// income category
				category_type = line.trim().toUpperCase();

			} else if (line.startsWith("E")) {
				// expense category
				category_type = line.trim().toUpperCase();

			} else if (line.startsWith("T")) {
				// tax related flag
				tax_related_str = line.trim().toUpperCase();
			}
			// skip budget stuff, etc.
			
			line = reader.readLine();
		}
		
		return line;
	}
	
	/**
	 * A null or unmapped type gives -1 when ignoreNulls is set, otherwise 1000.
	 */
	private final int getAccountType(String str, boolean ignoreNulls)
	{
		if (str == null) return ignoreNulls ? -1 : Account.ACCOUNT_TYPE_BANK;
		int acct_type = -1;
		str = str.toUpperCase().trim();
		Integer I = (Integer) types.get(str);
		if (I == null) {
		  acct_type = ignoreNulls ? -1 : Account.ACCOUNT_TYPE_BANK;
		} else {
		  acct_type = I.intValue(); 
		}
		
		return acct_type;
	}
	
	/**
	 * Each !Account record becomes lastAccountRead, so a register section that follows imports
	 * into that account. Reading stops at a "^" or "!" line right after a record's separator, and
	 * that line is returned.
	 */
	private String readAccountDefinitions(BufferedReader reader)
		throws Exception
	{
		TxnEntry txn = null;
		String accountName = null,
		       description = null,
		       type = null;

		String line = reader.readLine();
		while ((txn = readBasicTxn(reader, line)) != null)
		{
			type = txn.getRecord("T").toUpperCase();
			accountName = txn.getAccount("N");
			description = txn.getRecord("D");

			if (Main.DEBUG) {
				System.err.println("Found '" + type + "' account");
			}
			
			int account_type = getAccountType(type, false);
			
			Account existing_acct = rootAccount.getAccountByName(accountName, account_type);
			if (existing_acct == null) {
				existing_acct = addNewAccount(accountName, currency, rootAccount, description, account_type, false, -1);
			}
			
			if (existing_acct != null && existing_acct.getAccountNum() < 0) {
				rootAccount.addSubAccount(existing_acct);
			}
			
			lastAccountRead = existing_acct;
			line = reader.readLine();
		}
		
		return line;
	}

	private String readBankRegister(String name, BufferedReader reader, String firstLine)
		throws Exception
	{
		return readRegister(name, reader, Account.ACCOUNT_TYPE_BANK, firstLine);
	}
	private String readCCRegister(String name, BufferedReader reader, String firstLine)
		throws Exception
	{
		return readRegister(name, reader, Account.ACCOUNT_TYPE_CREDIT_CARD, firstLine);
	}
	private String readCashRegister(String name, BufferedReader reader, String firstLine)
	    throws Exception
	{
	    return readRegister(name, reader, Account.ACCOUNT_TYPE_BANK, firstLine);
	}
	private String readAssetRegister(String name, BufferedReader reader, String firstLine)
	    throws Exception
	{
	    return readRegister(name, reader, Account.ACCOUNT_TYPE_ASSET, firstLine);
	}
	private String readLiabilityRegister(String name, BufferedReader reader, String firstLine)
	    throws Exception
	{
	    return readRegister(name, reader, Account.ACCOUNT_TYPE_LIABILITY, firstLine);
	}
	
	/**
	 * The target account is chosen in this order: accountToImportTo (used once, then cleared),
	 * then the register account from the last !Account record (also used once), then a new account
	 * of acct_type.
	 */
	private String readRegister(String name, BufferedReader reader, int acct_type, String firstLine)
	    throws Exception
	{
		Account acct = null;
		CurrencyType acct_currency = currency;

		if (accountToImportTo != null) {
		  acct = accountToImportTo;
		  
		  acct_currency = acct.getCurrencyType();
		  
		  accountToImportTo = null; // reset ...
		} else {
		  // Only register accounts qualify. An investment lastAccountRead stays set for
		  // readInvstRegister.
		  if (lastAccountRead != null && lastAccountRead.isRegisterAccount()) {
  			acct = lastAccountRead;
			acct_currency = acct.getCurrencyType();
	  		lastAccountRead = null;
		  }
		}
		
		if (acct == null) {
			acct = Account.makeAccount(acct_type, name, acct_currency, rootAccount);

			rootAccount.addSubAccount(acct);
		}
		
		TxnSet all_txns = null;
		if (matchTransactions) {
			all_txns = rootAccount.getTransactionSet().getTransactionsForAccount(acct);
			
			// the transactions must be sorted by date in order
			// to correctly match them with the transactions imported
			
			AccountUtil.sortTransactions(all_txns, 0);
		}
		
		BankTxnEntry txn = null;
		ParentTxn p_txn = null;
		Account split_account_tmp = null;
		
		String line = firstLine;
		if (line == null) line = reader.readLine();

		while ((txn = readBankTxn(reader, line)) != null) {
			p_txn = null;
			split_account_tmp = null;
			boolean had_brackets = false;

			long txn_amt = txn.getAmount("T", acct_currency);
			long cal = txn.getDate("D");

			if (!accountsOnly && toDownloadedList
			    && (acct.getAccountType() == Account.ACCOUNT_TYPE_BANK
			        || acct.getAccountType() == Account.ACCOUNT_TYPE_CREDIT_CARD)) {
				// a downloaded file: the transaction goes to the list of downloaded transactions,
				// whose merge picks the category, so no category is made here
				addDownloadedTxn(acct, txn, cal, txn_amt);
				line = reader.readLine();
				continue;
			}

			byte b = txn.getStatus("C");
			
			String split_acct_name = txn.getAccount("L");
			TxnEntry split = null;

			double rate = 1.0;
			if (txn.getNumSplits() <= 0) {
				boolean bracketed_account = false;

				if (split_acct_name.startsWith("[") && split_acct_name.endsWith("]")) {
					had_brackets = true;
					bracketed_account = true;
					
					split_acct_name = split_acct_name.substring(1, split_acct_name.length()-1);
					split_acct_name = split_acct_name.trim();
				}
				
				// bracketed names are transfers to bank accounts, others are
				// expense (negative amount) or income categories
				Account split_acct =
					addNewAccount(split_acct_name, acct_currency, rootAccount, "",
							(bracketed_account ? Account.ACCOUNT_TYPE_BANK
									: (txn_amt<0 ? Account.ACCOUNT_TYPE_EXPENSE
											: Account.ACCOUNT_TYPE_INCOME)),
											true,
											acct.getAccountNum());
				CurrencyType split_currency = split_acct.getCurrencyType();
				split_account_tmp = split_acct;

				// this value is used to create the split when there is no literal split,
				// so if there is a "L" tag with an active account, use that account for the amount
				rate = CurrencyTable.getRawRate(split_currency, acct_currency, rate);

			}
			
			

			// this information is set to the newly constructed parent txn
			p_txn = new ParentTxn(cal, cal, cal, txn.getRecord("N"),
					                     acct, txn.getRecord("P"), txn.getRecord("M"),
					                     -1, txn.getStatus("C"));
			p_txn.setTag("qif_sn", sessionID);
			
			// Split amounts come from each split's $ line. T is used only for the single split
			// built when there are no S lines.
			if (txn.getNumSplits() > 0) {
				for (int x=0; x<txn.getNumSplits(); x++) {
					split = txn.getSplit(x);
					
					long split_amt = split.getAmount("$", acct_currency);
					boolean bracketed_account = false;
					
					String split_name = split.getAccount("S");
					if (split_name.startsWith("[") && split_name.endsWith("]")) {
						had_brackets = true;
						bracketed_account = true;
						
						split_name = split_name.substring(1, split_name.length()-1);
						split_name = split_name.trim();
					}
					
					Account split_acct =
						addNewAccount(split_name, acct_currency, rootAccount, "",
								(bracketed_account ? Account.ACCOUNT_TYPE_BANK
										: (split_amt<0 ? Account.ACCOUNT_TYPE_EXPENSE
												: Account.ACCOUNT_TYPE_INCOME)),
												true,
												acct.getAccountNum());
					
					CurrencyType split_currency = split_acct.getCurrencyType();

					double splitRate = CurrencyTable.getRawRate(split_currency, acct_currency, rate);

					p_txn.addSplit(new SplitTxn(p_txn, split_amt, splitRate, split_acct,
							                               split.getRecord("E"),
							                               -1, b));
				}
			} else {

				// split_account_tmp is always set here, because this branch runs only when there
				// are no S lines.
				p_txn.addSplit(new SplitTxn(p_txn, txn_amt, rate, split_account_tmp,
						                               txn.getRecord("P"), -1, txn.getStatus("C")));
			}
			
			if (!accountsOnly) {
				// transfers are first matched against the existing transfers
				// in this account
				boolean matched_above = false;
				if (had_brackets && all_txns != null) {
					Enumeration e = all_txns.getAllTxns();
					AbstractTxn txn1 = null;
					while (!matched_above && e.hasMoreElements()) {
						txn1 = (AbstractTxn) e.nextElement();
						boolean match = true;
						for (int y=0; y<p_txn.getSplitCount(); y++) {
							if (!txn1.isTransferTo(p_txn.getSplit(y).getAccount())) {
								match = false;
								break;
							}
						}
						
						if (match) {
							// the splits are similar, or exactly the same actually we can be
							// certain that these are legitimate matches.
							if (txn_amt == txn1.getValue()) {
								// ok now make sure the amounts are the same, and the dates
								// are within about 13 hours of each other.
								final long dateEpsilon = 46400000L;
								// 46,400,000 ms is about 12.9 hours. The pre-match needs four
								// things: every new split account is a transfer target of the
								// existing txn, the values are equal, the dates fall in that
								// window, and the descriptions are equal. On a match the imported
								// txn is dropped, and nothing is added or modified.
								if (Math.abs(cal - txn1.getDate()) <= dateEpsilon) {
									if (txn1.getDescription().equals(p_txn.getDescription())) {
										matched_above = true;
										break;
									}
								}
							}
						}
					}
				}
				
				if (!matched_above) {
					// ok, the transaction is not a known transfer, so we will attempt to
					// match it, and if it doesn't match, we add it to the transaction set.
					AbstractTxn txn1 = null;
					if (matchTransactions) {
						txn1 = matchTransaction(all_txns, p_txn, acct);
					}

					if (Main.DEBUG && txn1 != null) System.err.println("  >>matched: " + txn1.toString());
					if (txn1 == null) {
						if (matchTransactions) {
							// quicken exports these guys oddly, where the transaction
							// with the split exists, but without the reconciliation status
							if (p_txn.getSplitCount() > 1) matchSplits(p_txn, all_txns);
						}
						// When matching is on, matchSplits may already have removed one existing
						// single-split txn before this add.
						rootAccount.getTransactionSet().addNewTxn(p_txn);
					} else {
						// 40 is what getStatus returns when the C record has no x, X or * flag.
						// Only an existing txn with that status takes the imported status; any
						// other existing status is kept.
						if (txn1.getStatus() == AbstractTxn.STATUS_UNRECONCILED) {
							txn1.setStatus(p_txn.getStatus());
						}
						rootAccount.getTransactionSet().txnModified(txn1);
					}
				}
			}

			line = reader.readLine();
		}
		
		return line;
	}
	
	/**
	 * accountToImportTo and lastAccountRead are taken only when they are investment accounts (type
	 * 3000). Otherwise both stay set for a later section.
	 */
	private String readInvstRegister(String name, BufferedReader reader)
	throws Exception {
		Account acct = null;

		if (accountToImportTo != null && accountToImportTo.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
		  acct = accountToImportTo;
		  
		  // This assigns the field, not a local, so later sections read by this reader default to
		  // this account's currency.
		  currency = acct.getCurrencyType();
		  
		  accountToImportTo = null; // reset ...
		} else {
		  if (lastAccountRead != null && lastAccountRead.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
  			acct = lastAccountRead;
	  		lastAccountRead = null;
		  }
		}
		
		if (acct == null) {
		    acct = new InvestmentAccount(name, -1, currency, null, null, rootAccount, 0l);
			rootAccount.addSubAccount(acct);
		}
		
		// From here on this local shadows the field, so all amounts parse in the investment
		// account's own currency.
		CurrencyType currency = acct.getCurrencyType();

		TxnSet all_txns = null;
		if (matchTransactions) {
			all_txns = rootAccount.getTransactionSet().getTransactionsForAccount(acct);

			// the transactions must be sorted by date in order
			// to correctly match them with the transactions imported

			AccountUtil.sortTransactions(all_txns, 0);
		}
		
		TxnEntry txn = null;
		
		String line = reader.readLine();
		
		while ((txn = readBasicTxn(reader, line)) != null) {
			if (Main.DEBUG) System.err.println("Read QIF Txn: " + txn);
			long cal = txn.getDate("D");
			double rate = txn.getRate("I");
			txn.getRate("Q");
			
			long commission  = txn.getAmount("O", currency);
			
			String transfer = txn.getAccount("L");
			String txn_type = txn.getRecord("N");
			String memo = txn.getRecord("P");
			String security = txn.getRecord("Y");
			String memo2 = txn.getRecord("M");
			
			long txn_amt = txn.getAmount("$", currency);
			// $ wins. T is used only when $ is missing or zero.
			if (txn_amt == 0) txn_amt = txn.getAmount("T", currency);
			
			byte status = txn.getStatus("C");
			
			boolean bracketed_transfer = false;
			
			// if this is bracked, then it's an external transfer, so we will need
			// to match this with others in the same account and treat them as 
			// potentially the same.
			if (transfer.startsWith("[") && transfer.endsWith("]")) {
				bracketed_transfer = true;
				
				transfer = transfer.substring(1, transfer.length()-1).trim();
			}
			
			boolean create_acct_split = false,
			        create_security_split = true,
			        is_dividend = false;
			int     xfr_acct_type = Account.ACCOUNT_TYPE_BANK;
			
			String transfer_type = "xfrtp_buysell";
			
			
			// Each type fixes the sign whatever the file says, e.g. Buy 500 and Buy -500 both give
			// -500.
			if (txn_type.equals("Buy")) {
				txn_amt = (-Math.abs(txn_amt));
				

			} else if (txn_type.equals("Sell")) {
				txn_amt = (Math.abs(txn_amt));


			} else if (txn_type.equals("BuyX")) {
				txn_amt = (-Math.abs(txn_amt));
				create_acct_split = true;
				transfer_type = "xfrtp_buysellxfr";
				
			} else if (txn_type.equals("SellX")) {
				transfer_type = "xfrtp_buysellxfr";
				
				txn_amt = (Math.abs(txn_amt));
				create_acct_split = true;

			} else if (txn_type.equals("XOut")) {
				create_acct_split = true;
				create_security_split = false;
				transfer_type = "xfrtp_bank";
				
				txn_amt = (Math.abs(txn_amt));
			} else if (txn_type.equals("XIn")) {
				create_acct_split = true;
				create_security_split = false;
				transfer_type = "xfrtp_bank";
				txn_amt = (-Math.abs(txn_amt));
			} else if (txn_type.equals("DivX")) {
				txn_amt = (-Math.abs(txn_amt));
				create_acct_split = true;
				is_dividend = true;
				transfer_type = "xfrtp_dividendxfr";
				
				// the transfer goes to an income account
				xfr_acct_type = Account.ACCOUNT_TYPE_INCOME;
			} else if (txn_type.equals("Div")) {
				txn_amt = (-Math.abs(txn_amt));
				is_dividend = true;
				// the dividend comes from an income account, as for DivX; a Div names none (no L
				// line, as QIFDataWriter writes it), so the security name is used, as for ShrsIn
				create_acct_split = true;
				xfr_acct_type = Account.ACCOUNT_TYPE_INCOME;
				if (transfer.trim().length() <= 0) transfer = security;
				
				transfer_type = "xfrtp_dividend";
			} else if (txn_type.equals("ShrsIn")) {
				// this is like a buy without a buy: the share count is used as the
				// amount, at a rate of 1.0
			    create_acct_split = true;
			    txn_amt = ((-Math.abs(txn.getAmount("Q", currency))));
			    rate = 1.0;

				transfer_type = "xfrtp_bank";
				xfr_acct_type = Account.ACCOUNT_TYPE_INCOME;
			    
			    // With no L account, the security name is used as the transfer account name.
			    if (transfer.trim().length() <= 0) transfer = security;

			} else if (txn_type.equals("ShrsOut")) {
				// shares out is same as sell without the sell.
			    create_acct_split = true;
				rate = 1.0;
			    txn_amt = ((Math.abs(txn.getAmount("Q", currency))));

				transfer_type = "xfrtp_bank";
				xfr_acct_type = Account.ACCOUNT_TYPE_EXPENSE;
			    if (transfer.trim().length() <= 0) transfer = security;

			} else if (txn_type.equals("IntInc")) {
				// interest income. this is a transfer though
				txn_amt = (-Math.abs(txn_amt));
				is_dividend = true;
				
				create_acct_split = true;
				transfer_type = "xfrtp_dividend";

			// any other type is treated as a bank transfer
			} else {
			    create_acct_split = true;

				transfer_type = "xfrtp_bank";
			}
			
			ParentTxn p_txn = new ParentTxn(
					cal, cal, cal,
					txn_type,
					acct, security,
					new StringBuffer().append(memo).append("\n").append(memo2).toString().trim(), -1, status);
			p_txn.setTransferType(transfer_type);
			p_txn.setTag("qif_sn", sessionID);
			
			if (commission != 0) {
				Account commission_acct =
					addNewAccount(commissionStr, currency, rootAccount, "",
							Account.ACCOUNT_TYPE_EXPENSE, false, acct.getAccountNum());
				
				p_txn.addSplit(new SplitTxn(p_txn, -commission, 1.00, commission_acct, "",
						-1, status));
				
			}
			
			if (create_acct_split) {
				Account acct_split =addNewAccount(transfer, currency, rootAccount,"",xfr_acct_type, false, acct.getAccountNum());
				CurrencyType acct_currency = acct_split.getCurrencyType();
				double acct_rate = CurrencyTable.getRawRate(acct_currency, currency);
				p_txn.addSplit(new SplitTxn(p_txn,
						-txn_amt,
						acct_rate,
						acct_split,
						new StringBuffer().append(txn_type).append(" ").append(security).append(" ")
						.append(memo).append(" ").append(memo2).toString().trim(),
						-1, status));
			}
			
			if (create_security_split) {
				SecurityAccount security_acct = addSecurityAccount(acct, security, rate);
				CurrencyType sec_currency  = security_acct.getCurrencyType();

				// A zero rate would divide by zero, so 0.0001 is used. The fallback passed to
				// getRawRate is 1/rate, e.g. a rate of 25 gives 0.04.
				double sec_amt = rate;
				if (sec_amt == 0) sec_amt = 0.0001;
				
				if (is_dividend) {
					// For dividends the security split carries only the commission, if there is
					// one.
					txn_amt = (0);
				}
				
				// get the conversion rate
				sec_amt = CurrencyTable.getRawRate(sec_currency, currency, (1.0/sec_amt));
				
				// Commission is added back so the commission split and the security split still
				// total txn_amt. For example, Buy 1000 with O10 gives a commission split of -10
				// and a security split of -990.
				txn_amt += commission;

				p_txn.addSplit(new SplitTxn(p_txn,
						txn_amt,
						sec_amt, security_acct,
						security,
						-1, status));
			}
			
			boolean matched_above = false;
			// This is the same transfer pre-match as in readRegister; a match drops the imported
			// txn.
			if (bracketed_transfer && all_txns != null) {
				Enumeration e = all_txns.getAllTxns();
				while (e.hasMoreElements()) {
					AbstractTxn txn1 = (AbstractTxn) e.nextElement();
					boolean match = true;
					for (int y=0; y<p_txn.getSplitCount(); y++) {
						if (!txn1.isTransferTo(p_txn.getSplit(y).getAccount())) {
							match = false;
							break;
						}
					}
					
					if (match) {
						// the splits are similar, or exactly the same actually we can be
						// certain that these are legitimate matches.
						if (txn_amt == txn1.getValue()) {
							// ok now make sure the amounts are the same, and the dates
							// are within about 13 hours of each other.
							final long dateEpsilon = 46400000L;
							if (Math.abs(cal - txn1.getDate()) <= dateEpsilon) {
								if (txn1.getDescription().equals(p_txn.getDescription())) {
									matched_above = true;
									break;
								}
							}
						}
					}
				}
			}		
			
			if (!matched_above) {
				// ok, the transaction is not a known transfer, so we will attempt to
				// match it, and if it doesn't match, we add it to the transaction set.
				AbstractTxn txn1 = null;
				if (matchTransactions) {
					txn1 = matchTransaction(all_txns, p_txn, acct);
				}

				if (txn1 == null) {
					rootAccount.getTransactionSet().addNewTxn(p_txn);
				} else {
					if (txn1.getStatus() == AbstractTxn.STATUS_UNRECONCILED) {
						txn1.setStatus(p_txn.getStatus());
					}
					rootAccount.getTransactionSet().txnModified(txn1);
				}
			}
			
			line = reader.readLine();
		}
		
		return line;
	}

	private final static void matchSplits(ParentTxn txn, TxnSet all_txns) {
		// first go through the non-split txns and look
		// for transactions with just one split that match
		// in amount and account. This is a wild guess, but
		// one that could be worth having, just in case	
		Account acct = txn.getAccount();
		long cal = txn.getDate();

		SplitTxn s_txn = null;
		SplitTxn splits[] = new SplitTxn[txn.getSplitCount()];
		long amts[] = new long[splits.length];
		
		for (int i=splits.length-1; i>=0; i--) {
			s_txn = txn.getSplit(i);
			splits[i] = s_txn;
			amts[i] = s_txn.getAmount();
		}
		
		Enumeration e = acct.getRootAccount().getTransactionSet().getAllTransactions();
		AbstractTxn acct_txn;
		// A candidate must be within 36,400,000 ms (about 10.1 hours) of the imported date, be in
		// the same account, be a SplitTxn, and be the only split of its parent.
		while (e.hasMoreElements()) {
			acct_txn = (AbstractTxn) e.nextElement();

			// first, check to make sure that the date is about the same
			if (Math.abs(acct_txn.getDate() - cal) <= 36400000L) {
				
				if (acct_txn.getAccount() == acct
						&& acct_txn.getParentTxn().getSplitCount() == 1) {
					if (acct_txn.getClass() == SplitTxn.class) {
						for (int i=amts.length-1; i>=0; i--) {
							// the amounts will be inverted as these are really transfers
							if (acct_txn.getValue() == -amts[i]
									&& acct_txn.getParentTxn().getAccount()
									== splits[i].getAccount()) {
								// we have a match. hooray!
								splits[i].setStatus(acct_txn.getStatus());
							
								// now we remove the original
								acct.getRootAccount().getTransactionSet().removeTxn(acct_txn.getParentTxn());
								
								// Returning right after removeTxn means the enumeration never
								// advances over the changed set. It also means at most one
								// existing txn is removed per call.
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * attempt to match an imported transaction to an existing one. the description
	 * is not matched, only the check number, the date and the amount. a matched
	 * transaction is removed from all_txns.
	 */
	private AbstractTxn matchTransaction(TxnSet all_txns, ParentTxn p_txn, Account basis_account) {
		if (Main.DEBUG) System.err.println("  - filtering by checknum...");

		long cal = p_txn.getDate();
		long amt = p_txn.getValue();
				
		// we must determine whether the transaction being imported is a split txn.
		boolean is_parent = (p_txn.getClass() == ParentTxn.class);

		// if the imported txn has a check number, then we want to match it rather exactly
		String p_checknum = p_txn.getCheckNumber().trim();
		// Only a non-empty, all-digit check number counts, e.g. "1042". Neither "" nor "EFT"
		// counts.
		boolean p_checknum_numeric = p_checknum.length() > 0;
		for (int x=0; x<p_checknum.length(); x++) {
			if (p_checknum.charAt(x) < '0' || p_checknum.charAt(x) > '9') {
				p_checknum_numeric = false;
				break;
			}
		}
		
		if (Main.DEBUG) {
		  System.err.println("  - filtering by date, status, and check#");
		}
		
		TxnSet matching_txns = new TxnSet();
		for (int i=0; i<all_txns.getSize(); i++) {
			// The window is asymmetric. An existing txn may lie up to earlyDateMatchWindow before
			// the imported date and lateDateMatchWindow after it. With loose matching that is 90
			// days back and 2 days ahead.
			AbstractTxn ix_txn = all_txns.getTxnAt(i);
			
			// date filter
			if (ix_txn.getDate() >= cal - earlyDateMatchWindow &&
					ix_txn.getDate() <= cal + lateDateMatchWindow) {
				
				// A numeric imported check number allows only an exact check-number match inside
				// the date window. Anything else gives no match at all; see the return after this
				// loop.
				if (p_checknum_numeric) {
					// straight up match with the file
					if (ix_txn.getCheckNumber().trim().equals(p_checknum)) {
						// The matched txn is removed from all_txns so it cannot match a second
						// imported txn. The return follows at once, so the index loop never runs
						// over the shrunk set.
						all_txns.removeTxn(ix_txn);
						return ix_txn;
					}
					
					// the exact match didn't work, try again
					continue;
				}
				
				// filter with the check number out
				if (ix_txn.getClass() == ParentTxn.class && is_parent) {
					// check to make sure the existing transaction doesn't have a
					// check #. if it does, we skip it.
					String c_num = ix_txn.getCheckNumber().trim();
					
					boolean c_num_numeric = c_num.length() > 0;
					for (int x=0; x<c_num.length(); x++) {
						if (c_num.charAt(x) < '0' || c_num.charAt(x) > '9') {
							c_num_numeric = false;
							break;
						}
					}
					
					// if the check number is numeric, and the imported one is not,
					// we skip this parent txn
					if (c_num_numeric) continue;
				}
				
				matching_txns.addTxn(ix_txn);

			}

		}
		
		if (p_checknum_numeric) {
			if (Main.DEBUG) System.err.println("  - no match, because txn has a check number");
			return null; // didn't get an exact match
		}
		
		if (Main.DEBUG) {
		  System.err.println("  - " + matching_txns.getSize()
								+ " possible matches, filtering by value...");
		}
		
		for (int i=0; i<matching_txns.getSize(); i++) {
			AbstractTxn t1 = matching_txns.getTxnAt(i);
			if (t1.getValue() != p_txn.getValue()) {
				// we remove it, and step back so that the next txn is checked
				matching_txns.removeTxnAt(i);
				// Index i now holds the txn that followed the removed one, so stepping back
				// rechecks it.
				i--;
			}
		}
		
		if (matching_txns.getSize() > 0) {
			// we have a matching transaction
			AbstractTxn txn = matching_txns.getTxnAt(0);
			all_txns.removeTxn(txn);
			return txn;
		}
		
		return null;
	}
	
	
	/**
	 * add the security account as a subAccount to an investment account.
	 *
	 * @return as specified, a SecurityAccount
	 */
	private SecurityAccount addSecurityAccount(Account invst_account, String security_name, double rate) {
		SecurityAccount sec_account = null;
		
		String security_str = security_name.trim().toUpperCase();
		for (int i=0; i<invst_account.getSubAccountCount(); i++) {
			Account acct_ix = invst_account.getSubAccount(i);
			// Matching is by the whole name, ignoring case and outer blanks, so security "AB" does
			// not find a sub-account named "ABC Fund". The first such type-4000 sub-account wins.
			if (acct_ix.getAccountType() == Account.ACCOUNT_TYPE_SECURITY) {
				// a security sub-account matches if its name is the security name
				if (!acct_ix.getAccountName().trim().toUpperCase().equals(security_str)) continue;
				
				// we have a security here
				sec_account = (SecurityAccount) acct_ix;
				break;
			}
		}

		// if it is not there, then we have to create it, along with its
		// currency type if that doesn't exist yet.
		if (sec_account == null) {
			// Security currencies are looked up by "^" plus the name, so an existing one is reused
			// across investment accounts.
			String currency_idstr = new StringBuffer().append("^").append(security_name).toString();
			CurrencyType t = currencyTable.getCurrencyByIDString(currency_idstr);
			if (t == null) {
				t = new CurrencyType(-1, 
						currencyTable.getUniqueCurrId(currency_idstr),
						security_name,
						1.0, // user rate is set below
						4,
						"",
						new StringBuffer().append(security_name).append(" ").append(resources.getString("sec_shares")).toString().trim(),
						"",
						Util.getStrippedDate(),
						1,
						currencyTable);
				
				// A zero rate becomes 0.0001, which gives a user rate of 10,000. Otherwise the
				// user rate is 1/rate, e.g. 25 gives 0.04.
				if (rate == 0) rate = 1.0/10000L;
				t.setUserRate(1.0/rate);
				currencyTable.addCurrencyType(t);
			}

			sec_account =
				new SecurityAccount(security_name, -1, t, null, null, invst_account);
			sec_account.setSecurityType(3);
			
			invst_account.addSubAccount(sec_account);
		}
		
		return sec_account;
	}
	
	/**
	 * Resolves a colon path one level at a time. For example, "Auto:Fuel" finds or creates "Auto"
	 * under currentParent, then "Fuel" under it. Each created level gets account_type and
	 * description. With mutex_type an account matches by name alone; otherwise type and name must
	 * both match. Names compare case-insensitively.
	 */
	private Account addNewAccount(String fullAccountName,
	   									        CurrencyType currency,
	   									        Account currentParent,
	   									        String description,
	   									        int account_type,
	   									        boolean mutex_type,
	   									        int mutex_id) 
	throws Exception {
		// A leading colon is dropped only at the root (type 0), e.g. ":Auto" becomes "Auto".
		if (fullAccountName.indexOf(':') == 0 && currentParent.getAccountType() == 0)
			fullAccountName = fullAccountName.substring(1);
		
		int idx = fullAccountName.indexOf(':');

		String subAccNameStr = null;
		String parentAccNameStr = fullAccountName;
		if (idx >= 0) {
			subAccNameStr = fullAccountName.substring(idx+1);
			parentAccNameStr = fullAccountName.substring(0, idx);
		}
		
		Account childAccount = null;
		
		// OK, go through looking for the correct account type first ...
		for (int i=0; i<currentParent.getSubAccountCount(); i++) {
			Account acctIx = currentParent.getSubAccount(i);

			if (mutex_type) {
				if (acctIx.getAccountName().equalsIgnoreCase(parentAccNameStr)) {
					childAccount = acctIx;
					break;
				}
			} else {
				if (acctIx.getAccountType() == account_type
						&& acctIx.getAccountName().equalsIgnoreCase(parentAccNameStr)) {
					childAccount = acctIx;
					break;
				}
			}
		}

		if (childAccount == null) {
			childAccount = Account.makeAccount(account_type, parentAccNameStr, currency, currentParent);
			if (childAccount instanceof BankAccount) ((BankAccount) childAccount).setBankName(description);
			else if (childAccount instanceof InvestmentAccount) ((InvestmentAccount) childAccount).setAccountDescription(description);
			
			currentParent.addSubAccount(childAccount);
		}

		if (subAccNameStr != null) {
			// recurse down the hierarchy
			return addNewAccount(subAccNameStr, currency, childAccount,
									        description, account_type, mutex_type, mutex_id);
		} else {
				// Only the leaf level gets here. If the resolved account is the register being
				// imported (its number arrives as mutex_id), a sibling with an "X" suffix is
				// created instead, e.g. "Checking" becomes "CheckingX", so the split does not land
				// in the register itself. A bank type at the root gets type 7000 instead.
				if (childAccount.getAccountNum() == mutex_id) {
						// as a hack, if we detect the mutex_id, we will create a new guy and add that
						if (account_type == Account.ACCOUNT_TYPE_BANK
								&& currentParent == rootAccount) {
						  childAccount = Account.makeAccount(Account.ACCOUNT_TYPE_INCOME, parentAccNameStr + "X", currency, currentParent);
						} else {
						  childAccount = Account.makeAccount(account_type, parentAccNameStr + "X", currency, currentParent);
						}

						if (childAccount instanceof BankAccount) ((BankAccount) childAccount).setBankName(description);
						
						currentParent.addSubAccount(childAccount);
				}
				return childAccount;
		}
	}
	
	private String getValueForKey(String key, Vector lines) {
		StringBuffer b = new StringBuffer();
		for (int i=0; i<lines.size(); i++) {
			String str = (String) lines.elementAt(i);
			if (str.startsWith(key)) {
				b.append("\n"); // to make sure we keep the tag
				b.append(str);
			}
		}
		
		return b.toString();
	}
	
	/**
	 * Returns the first line that starts a section, or null at end of file. The line is not
	 * trimmed, so an indented marker is skipped.
	 */
	private String readUpToSectionStart(BufferedReader reader)
		throws Exception
	{
		String line = "";
		while (line != null) {
			line = reader.readLine();
			if (line == null) break;
			
			if (line.startsWith("!") || line.toUpperCase().startsWith("TYPE:") || line.toUpperCase().startsWith("ACCOUNT") || line.toUpperCase().startsWith("OPTION:") || line.toUpperCase().startsWith("AUTOSWITCH") || line.toUpperCase().startsWith("CLEAR:")) break;
		}
		
		return line;
	}
	
	/**
	 * reads one bank transaction up to the "^" separator, starting with the
	 * given line. returns null if the line starts a new section or record.
	 */
	BankTxnEntry readBankTxn(BufferedReader reader, String line)
		throws Exception
	{
		// The "^" and "!" checks look at the untrimmed line, so these markers must start in the
		// first column. A null line returns null too, so a "^" right after a record's "^" also
		// ends the register.
		if (line != null && (line.startsWith("^") || line.startsWith("!"))) return null;
		
		BankTxnEntry txn = null;
		// The closing "^" line is consumed but not returned, so callers read the next line
		// themselves. A file that ends without "^" still returns the partial record.
		while (line != null && !line.startsWith("^")) {
			if (txn == null && line.trim().length() > 0) txn = new BankTxnEntry();
			if (txn != null) txn.takeLine(line);
			line = reader.readLine();
		}
		
		return txn;
	}
	
	/**
	 * reads one transaction up to the "^" separator, starting with the
	 * given line. returns null if the line starts a new section or record.
	 */
	TxnEntry readBasicTxn(BufferedReader reader, String line)
		throws Exception
	{
		if (line != null && (line.startsWith("^") || line.startsWith("!"))) return null;
		
		TxnEntry txn = null;
		while (line != null && !line.startsWith("^")) {
			if (txn == null && line.trim().length() > 0) txn = new TxnEntry();
			if (txn != null) txn.takeLine(line);
			line = reader.readLine();
		}
		
		return txn;
	}
	
	/**
	 * One QIF record, keyed by the uppercased first character of each line. Each value keeps any
	 * space that follows the key.
	 */
	class TxnEntry
	{
		// will have several formats...
		private Hashtable records = new Hashtable();
		
		void setRecord(String key, String value)
		{
			if (!records.containsKey(key)) records.put(key, value);
		}
		
		String getRecord(String key)
		{
			String val = (String) records.get(key);
			// Absent keys read as "", so callers can call startsWith or trim on the result.
			return val == null ? "" : val;
		}
		
		/**
		 * returns the value in field indicated by "key"
		 * but takes any trailing "/memo" off the end.
		 */
		String getAccount(String key)
		{
			String str = getRecord(key);
			// Cuts at the first "/", e.g. "Groceries/weekly" gives "Groceries".
			int i = str.indexOf('/');
			if (i >= 0) str = str.substring(0, i);
			return str;
		}

		long getAmount(String key, CurrencyType currency)
		{
			String str = getRecord(key);
			return currency.parse(str, StringUtils.guessDecimalType(str));
		}
		
		double getRate(String key)
		{
			String str = getRecord(key);
			return StringUtils.parseRate(str, StringUtils.guessDecimalType(str));
			
		}

		byte getStatus(String key)
		{
			String str = getRecord(key).trim();
			// x or X gives 20, * gives 30, and anything else, including a missing C line, gives
			// 40.
			if (str.startsWith("x") || str.startsWith("X")) {
				return AbstractTxn.STATUS_CLEARED;
			} else if (str.startsWith("*")) {
				return AbstractTxn.STATUS_RECONCILING;
			}

			return AbstractTxn.STATUS_UNRECONCILED;
		}
		
		long getDate(String key)
		{
			return parseQuickenDate(getRecord(key), dateFormat);
		}

		void takeLine(String line)
		{
			if (line == null) return;
			
			line = line.trim();

			if (line.length() <= 0) return;

			String key = line.toUpperCase().substring(0, 1);

			// other records also have other keys, like "L" for transfers/account
			setRecord(key, line.substring(1));
		}
		
		public String toString()
		{
			StringBuffer b = new StringBuffer();
			Enumeration e = records.keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				b.append(k).append(" = ").append(records.get(k)).append("; ");
			}

			return b.toString();
		}
	}
	
	class BankTxnEntry extends TxnEntry
	{
		private Vector splits = new Vector();
		
		int getNumSplits()
		{
			return splits.size();
		}
		
		TxnEntry getSplit(int idx)
		{
			return (TxnEntry) splits.elementAt(idx);
		}
		
		void takeLine(String line)
		{
			char c = ((char) 63);
			if ((line = line.trim()).length() <= 0) return;

			c = line.toUpperCase().charAt(0);

			// "S" starts a split, "E" and "$" belong to the last split
			switch (c) {
			case 'S':
				TxnEntry split = new TxnEntry();
				splits.addElement(split);
				
				// account name is set here ...
				split.setRecord("S", line.substring(1).trim());
				break;

			case 'E':
				// An E or $ line before any S line is logged and dropped.
				if (splits.size() > 0)
					((TxnEntry) splits.elementAt(splits.size()-1)).setRecord("E", line.substring(1).trim());
				else
					System.err.println("QIF Import Error: record out of context: \"" + line + "\"");
				
				break;
				
			case '$':
				if (splits.size() > 0)
					((TxnEntry) splits.elementAt(splits.size()-1)).setRecord("$", line.substring(1).trim());
				else
					System.err.println("QIF Import Error: record out of context: \"" + line + "\"");

				break;
				
			default:
				// Other lines are keyed by their uppercased first character, as in TxnEntry.
				setRecord(String.valueOf(c), line.substring(1));
			}
		}
	}

    /**
     * given a date string and the date format that it is in (1: mm/dd/yyyy,
     * 2: dd/mm/yyyy, 3: yyyy/mm/dd, otherwise guessed from the separator),
     * return a long value representing this date at noon.
     */
    	public static long parseQuickenDate(String datestr, byte dateFile) {
		// remove the cruft from the date string
		datestr = datestr.trim();
		
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		
		final int I_MONTH = 0;
		final int I_DAY   = 1;
		final int I_YEAR  = 2;
		
		// first we will find any separators specified in the date string
		String d[] = {"", "", ""};
		int val[] = new int[3];
		int seps[] = new int[2];
		int c = 0;
		int i_day = 1;
		int i_month = 0;
		int i_year = 2;

		if (Main.DEBUG) {
			System.err.println("parsing: " + datestr);
		}
		
		// skip everything up to the first digit
		while (datestr.length() > 0) {
			char _c = datestr.charAt(0);
			if (_c >= '0' && _c <= '9') {
				break;
			}
			
			datestr = datestr.substring(1);
		}
		
		// split the string into fields at every character that is
		// neither a digit nor a space

		for (int x=0; c < d.length && x < datestr.length(); x++) {
			// Spaces stay inside a field and are trimmed when it is parsed; any other non-digit
			// ends the field. For example, "1/ 5'98" gives "1", " 5" and "98". c counts
			// separators, and filling stops after the third field.
			char _c = datestr.charAt(x);
			if (_c == ' ' || (_c >= '0' && _c <= '9')) {
				d[c] += String.valueOf(_c);
			} else {
				if (c < seps.length) {
					// Only the first two separators are kept; seps[0] decides the default order
					// below.
					seps[c] = _c;
				}
				c++;
			}
		}
		
		// figure out what order this is taking place in

		switch (dateFile) {
			case 1: // mm_dd_yyyy
				i_day = I_DAY; i_month = I_MONTH; i_year = I_YEAR;
				break;
			case 2: // dd_mm_yyyy
				// The indices are positions in the string, so for dd/mm/yyyy the day is field 0,
				// e.g. "25/12/2003".
				i_day = I_MONTH; i_month = I_DAY; i_year = I_YEAR;
				break;
			case 3: // yyyy_mm_dd
				// Field 0 is the year, e.g. "2003/12/25".
				i_day = I_YEAR; i_month = I_DAY; i_year = I_MONTH;
				break;
			default:
				// fix up for some errant quicken dates
				if (seps[0] == '.') {
					i_day = I_MONTH; i_month = I_DAY; i_year = I_YEAR;
				} else {
					i_day = I_DAY; i_month = I_MONTH; i_year = I_YEAR;
				}
		}		
		
		// With fewer than two separators the digits are split by width. A string under 8
		// characters splits two/two/rest, e.g. "122503" gives 12, 25, 03. A longer one splits
		// four/two/rest when the year comes first ("20031225"), else two/two/rest ("12252003").
		if (c < 2) {
			// try to parse what we have
			String d_tmp = d[0].trim();
			if (d_tmp.length() < 8) {
				try {
					d[0] = d_tmp.substring(0,2);
					d[1] = d_tmp.substring(2,4);
					d[2] = d_tmp.substring(4);
				} catch (Exception err) {
					if (Main.DEBUG) System.err.println("Invalid QIF date: " + d_tmp);
					if (Main.DEBUG) err.printStackTrace(System.err);
				}
			} else {
				try {
					if (i_year == 0) {
						d[0] = d_tmp.substring(0, 4);
						d[1] = d_tmp.substring(4, 6);
						d[2] = d_tmp.substring(6);
						
					} else {
						if (i_year == 1) {
							d[0] = d_tmp.substring(0,2);
							d[1] = d_tmp.substring(2, 6);
							d[2] = d_tmp.substring(6);
						} else {
							d[0] = d_tmp.substring(0,2);
							d[1] = d_tmp.substring(2, 4);
							d[2] = d_tmp.substring(4);
						}
					}
				} catch (Exception err) {
					if (Main.DEBUG) System.err.println("Error parsing QIF date: " + d_tmp);
					if (Main.DEBUG) err.printStackTrace(System.err);
				}
			}
		}
		
		// parse each field as a number
		for (int x=0; x<d.length; x++) {
			try
			{
				if (Main.DEBUG) System.err.println("    field[" + x + "] of " + datestr + ": " + d[x]);
				// A field that fails to parse stays 0.
				val[x] = Integer.parseInt(d[x].trim());
			} catch (Exception err) {
				if (Main.DEBUG && Main.DEBUG) {
					System.err.println("Warning: had trouble parsing field " + x + " (" + d[x] + ") in QIF date: " + datestr);
					err.printStackTrace(System.err);
				}
			}
		}
		
		int day_i = val[i_day];
		
		// remember, months are indexed from 0
		int month_i = val[i_month];
		int year_i = val[i_year];
		
		day.set(Calendar.MONTH, month_i - 1);
		day.set(Calendar.DAY_OF_MONTH, day_i);
		
		// expand two-digit years
		if (year_i <= 1800) {
			// For example, 98 becomes 1998 and 05 becomes 2005; years above 1800 are left
			// unchanged.
			if (year_i < 70) year_i += 2000;
			else year_i += 1900;
		}
		day.set(Calendar.YEAR, year_i);
		
		return day.getTime().getTime();
	}
}
