/*
 * Rebuilds an account tree, with its transactions and reminders, from a binary stream read through
 * DataInputStream. readAccounts reads the sections in a fixed order: the currency table, then the
 * account tree depth-first from the root, then transactions, then reminders, so each section must
 * follow the previous one in the stream. The root account is kept in a field because transaction
 * reading, reminder reading and the orphan-account lookup all attach to it, so they work only
 * after readAccounts has set it. Balance recalculation is switched off while transactions and
 * reminders are added, then switched back on at the end.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TransactionSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

public class MDV4DataReader implements DataReader
{
	public static final int VERSION = 4;
	/**
	 * Code 0 marks a bank transaction both in the transaction section and in reminder records,
	 * where it also means the reminder carries a full transaction.
	 */
	private static final int BANK_TRANSACTION_TYPE = 0;
	
	private RootAccount rootAccount = null;
	/**
	 * Created on the first transaction or split whose account id is not found, then reused for all
	 * later ones read by this reader instance.
	 */
	private Account orphanParentAccount = null;
	
	public RootAccount readAccounts(InputStream in) throws Exception
	{
		DataInputStream fin =
			in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
		CurrencyTable currencyTable = readCurrencies(fin);
		
		rootAccount = (RootAccount)readAccount(null, fin, currencyTable);
		rootAccount.setRecalcBalances(false);
		readTransactions(fin);
		readReminders(fin);
		rootAccount.setRecalcBalances(true);

		return rootAccount;
	}

	private CurrencyTable readCurrencies(DataInputStream fin) throws Exception 
	{
		long numCurrencies = fin.readLong();
		CurrencyTable currencyTable = new CurrencyTable();
		for (int i=0; i<numCurrencies; i++) 
		{
			String id      = fin.readUTF();
			String name    = fin.readUTF();
			double basis   = fin.readDouble();
			int decimals   = fin.readInt();
			String prefix  = fin.readUTF();
			String postfix = fin.readUTF();
			String ticker  = fin.readUTF();
			// currencies with a ticker symbol are securities (1), others plain currencies (0)
			int type       = ticker.trim().length() > 0 ? 1 : 0;
			
			CurrencyType ct = new CurrencyType( -1, id, name, basis,
												decimals, prefix, postfix, ticker, Util.getStrippedDate(),
												type, currencyTable);

			// the first currency is the base currency
			if (i==0)
				currencyTable.setBaseType( ct );
			else
				currencyTable.addCurrencyType( ct );
		}
		return currencyTable;
	}

	private Account readAccount(Account parentAccount, DataInputStream fin, CurrencyTable currencyTable) throws Exception 
	{
		// Record layout: type char, name, number, currency id string and a parameter count with
		// that many key/value pairs, then a sub-account count followed by that many nested account
		// records.
		char accountType = fin.readChar();
		String accountName = fin.readUTF();
		int accountNum = fin.readInt();
		String currencyID = fin.readUTF();
		int parameterCount = fin.readInt();

		Hashtable<String,String> parameters = new Hashtable<String,String>();
		for (int i=0; i<parameterCount; i++) 
		{
			String key = fin.readUTF();
			String value = fin.readUTF();
			parameters.put(key,value);
		}
		
		Account account = null;
		CurrencyType currency = currencyTable.getCurrencyByIDString( currencyID );
		if (accountType == 'r') 
		{
			account = new RootAccount(accountName, currency, currencyTable, parameters);
		}
		else if (accountType == 'b')
		{
			account = new BankAccount(accountName, accountNum,
				currency, parameters, null, parentAccount, 0L);
		} 
		else if (accountType == 'e') 
		{
			account = new ExpenseAccount(accountName, accountNum, currency,
			parameters, null, parentAccount);
		} 
		else if (accountType == 'i') 
		{
			account = new IncomeAccount(accountName, accountNum, currency,
			parameters, null, parentAccount);
		} 
		else if (accountType == 'v') 
		{
			account = new InvestmentAccount(accountName, accountNum, currency,
			parameters, null, parentAccount, 0L);
		}
		else 
		{
			// An unknown type char ends the whole read, because the following records cannot be
			// located without knowing this one's layout.
			throw new Exception("Invalid account type: " + accountType);
		}
		int subAccountCount = fin.readInt();
		for ( int i=0; i<subAccountCount; i++ ) 
		{
			// The recursion reads children depth-first, so each child's subtree must be complete
			// in the stream before its next sibling begins.
			account.addSubAccount( readAccount(account, fin, currencyTable) );
		}
		
		return account;
	}
	
	private void readReminders(DataInputStream fin) throws Exception 
	{
		long numReminders = 0;
		try 
		{
			// A stream that ends right after the transactions gives zero reminders instead of an
			// error; an EOF later on, inside a reminder, still propagates.
			numReminders = fin.readLong();
		}
		catch (EOFException e) 
		{
			// ignore if there is no reminder data
		}
		
		ReminderSet reminderSet = rootAccount.getReminderSet();
		for ( long i=0; i<numReminders; i++ ) 
		{
			reminderSet.addReminder( readReminder( fin ) );
		}
	}

	private Reminder readReminder(DataInputStream fin) throws Exception 
	{
		int reminderType = fin.readInt();
		long id = fin.readLong();
        String description = fin.readUTF();
        long initialDate = fin.readLong();
        long ackDate = fin.readLong();
        long lastDate = fin.readLong();
        int[] daysOfWeek = readIntArray(fin);
		
        int daysOfWeekModifier = fin.readInt();
        int[] daysOfMonth = readIntArray(fin);
		
        int everyNDays = fin.readInt();
        boolean everyYear = fin.readBoolean();
		
        // Both reminder kinds share the header fields read above. A type 0 reminder is then
        // followed by a full transaction record, and a type 1 reminder by a single string.
        if ( reminderType == BANK_TRANSACTION_TYPE ) 
		{
        	return new TransactionReminder( id, description, initialDate, ackDate, lastDate,
        			daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear,
        			readTransaction(fin) );
        }
		if ( reminderType == 1 ) 
		{
        	return new BasicReminder( id, description, initialDate, ackDate, lastDate,
        			daysOfWeek, daysOfWeekModifier, daysOfMonth,
        			everyNDays, everyYear, fin.readUTF() );
        }
		throw new Exception("Invalid reminder type: " + reminderType);		
	}

	private static int[] readIntArray(DataInputStream fin) throws Exception 
	{
		int count = fin.readInt();
		if ( count < 0 ) 
		{
			throw new Exception("Invalid array length: " + count);
		}
		// Capacity starts at min(count, 64) and doubles as ints are actually read, capped at
		// count, so a large count takes memory only as data arrives; for example, count 100 first
		// allocates 64, then grows to 100 at i=64.
		int[] values = new int[Math.min(count, 64)];
		for ( int i=0; i<count; i++ ) 
		{
			if ( i == values.length ) 
			{
				values = Arrays.copyOf(values, (int)Math.min((long)count, values.length * 2L));
			}
			values[i] = fin.readInt();
		}
		return values;
	}
	
	private void readTransactions(DataInputStream fin) throws Exception 
	{
		long numTransactions = fin.readLong();
		TransactionSet transactionSet = rootAccount.getTransactionSet();
		for ( long i=0; i<numTransactions; i++ ) 
		{
			ParentTxn txn = readTransaction( fin );
			// Type 1 records come back as null and are not added.
			if ( txn != null ) 
			{
				transactionSet.addNewTxn( txn );
			}
		}
	}

	private ParentTxn readTransaction(DataInputStream fin) throws Exception 
	{
		// For type 1 only this int is consumed, so the next record must start right after it.
		int transactionType = fin.readInt();
        if (transactionType == BANK_TRANSACTION_TYPE) 
		{
            return readParentTxn(fin);
        } 
		else if (transactionType == 1 ) 
		{
            // transactions of type 1 are skipped
            return null;
        } 
		throw new Exception("Invalid transaction type: " + transactionType);		
	}

	private final Account findAccount(int acctID) 
	{
		// Unknown ids are sent to one shared placeholder bank account under the root instead of
		// being left null, so every split gets an account.
		Account acct = rootAccount.getAccountById(acctID);
		if(acct == null) 
		{
			if(orphanParentAccount == null) 
			{
				System.err.println("Found orphan transaction, creating container account");
				
				orphanParentAccount = new BankAccount("???", -1, 
					rootAccount.getCurrencyType(), null, null, rootAccount, 0L);
				rootAccount.addSubAccount(orphanParentAccount);
			}
			acct = orphanParentAccount;
		}
		return acct;
	}
	
	private ParentTxn readParentTxn(DataInputStream fin) throws Exception 
	{
		// After the discarded id, the header holds: source and destination account ids,
		// description, two status chars, amount, three dates, check number, memo and rate.
		fin.readLong();								// long txnid
		final int srcAcct     = fin.readInt();
		final int dstAcct     = fin.readInt();
		final String desc     = fin.readUTF();
		final char dstat      = fin.readChar();
		final char sstat      = fin.readChar();
		final long amount     = fin.readLong();
		final long date       = fin.readLong();
		final long dateEntered = fin.readLong();
		final long taxableDate = fin.readLong();
		final String checkNum = fin.readUTF();
		final String memo     = fin.readUTF();
		final double rate     = fin.readDouble();
		// The parent takes the destination account; the source account appears only on splits.
		final ParentTxn txn   = new ParentTxn(date, taxableDate, dateEntered, checkNum,
						findAccount(dstAcct), desc, memo, -1L, MDV6DataReader.statusCharToByte(dstat));
		
		// Negative counts are treated like zero. The header's amount and rate are used only in
		// that case; when splits are present they are read but not used.
		final int numSplits = fin.readInt();
		if (numSplits <= 0) {
			// there was no splits, add a simple single-account split txn for a 2-account transaction
			txn.addSplit( new SplitTxn(txn, amount, rate, findAccount(srcAcct), 
					desc, -1L, MDV6DataReader.statusCharToByte(sstat)) );
		}
		else {
			// normal splits addition
			for (int i=0; i<numSplits; i++)
				readSplit(fin, txn);
		}
		return txn;

	}

	private void readSplit(DataInputStream fin, ParentTxn txn) throws Exception 
	{
		// Split layout: discarded id, account id, rate, description, amount and status char. Each
		// split is attached to the parent as soon as it is read.
		fin.readLong();							// long splitId
		int srcAcct = fin.readInt();
		double rate = fin.readDouble();
		String desc = fin.readUTF();
		long amount = fin.readLong();
		char cleared = fin.readChar();
		// Like the transaction header, split accounts are looked up with the orphan fallback.
		txn.addSplit(new SplitTxn(txn, amount, rate,
			findAccount(srcAcct), desc, -1L,
			MDV6DataReader.statusCharToByte(cleared)));
	}
}
