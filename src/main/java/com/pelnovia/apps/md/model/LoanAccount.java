package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class LoanAccount
	extends Account
{

	public LoanAccount(String name, int accountNumber, CurrencyType currencyType,
			Hashtable parameters, Vector optionalChildren,
			Account optionalParent, long startBalance)
	{
		// Passes 5000 as the type code; startBalance is forwarded unchanged.
		super(name, accountNumber, ACCOUNT_TYPE_LOAN, currencyType, parameters,
				optionalChildren, optionalParent, startBalance);
	}
	
	
	public long getPoints()
	{
		// Parsed in the currency's smallest units, so with 2 places a stored "1.5" returns 150.
		return getCurrencyType().parse(getParameter("points", "0"), '.');
	}
	
	public void setPoints(double pointsRatio)
	{
		// Written with formatRate, not with the currency's format.
		setParameter("points", StringUtils.formatRate(pointsRatio, '.'));
	}
	
	
	public void setInterestRate(double newRate)
	{
		setParameter("int_rate", StringUtils.formatRate(newRate, '.'));		
	}
	
	
	/**
	 * Returns the interest rate stored for the loan.
	 * @return the stored interest rate, or 0 if it cannot be parsed
	 */
	public double getInterestRate()
	{
		try {
			// An unparsable value is reported on standard error and read as 0.
			return StringUtils.parseDoubleWithException(getParameter("int_rate", "0"), '.');
		}
		catch (Exception e) {
			System.err.println("Invalid interest rate: " + getParameter("int_rate", ""));
			return 0;
		}
	}

	
	public void setPaymentsPerYear(int newPmtsPerYr)
	{
		// Written through the currency's format, so with 2 places, 12 is stored as "0.12";
		// getPaymentsPerYear parses it back to 12.
		setParameter("pmts_per_year", getCurrencyType().format(newPmtsPerYr, '.'));
	}
	
	
	public long getPaymentsPerYear()
	{
		return getCurrencyType().parse(getParameter("pmts_per_year", "0"), '.');
	}

	
	public void setNumYears(int newYears)
	{
		// Stored the same way as payments per year: with 2 places, 30 is stored as "0.30".
		setParameter("num_years",  getCurrencyType().format(newYears, '.'));
	}
	
	public long getNumYears()
	{
		return getCurrencyType().parse(getParameter("num_years", "0"), '.');
	}
	
	
	public void setEscrowPayment(long escrowPayment)
	{
		// With 2 places, 12345 is stored as "123.45" and read back as 12345.
		setParameter("Escrow Payment", getCurrencyType().format(escrowPayment, '.'));
	}
	
	public long getEscrowPayment()
	{
		return getCurrencyType().parse(getParameter("Escrow Payment", "0"), '.');
	}


	/**
	 * The principal borrowed. Without a stored "init_principal" it is derived from the start
	 * balance and the initial transfer, less the points share.
	 */
	public long getInitialPrincipal()
	{
		if (getParameter("init_principal") != null) {
			return getLongParameter("init_principal", 0);
		}
		AbstractTxn initXfr = getInitialTransfer();
		long initXfrAmt = initXfr == null ? 0 : initXfr.getValue();
		long totalAmt = -(initXfrAmt + getStartBalance());
		double ptsRate = getCurrencyType().getDoubleValue(getPoints()) / 100.0;
		// A rate of -100% would divide by zero.
		if (ptsRate == -1.0) ptsRate = -1.000001;
		long ptsAmt = totalAmt - Math.round(totalAmt / (1.0 + ptsRate));
		return totalAmt - ptsAmt;
	}

	public void setInitialPrincipal(long principalAmt)
	{
		setParameter("init_principal", principalAmt);
	}

	/** The number of payments; without "num_payments" the number of years (15 if unset) times 12. */
	public int getNumPayments()
	{
		long years = getNumYears();
		return getIntParameter("num_payments", (int)(years > 0 ? years : 15) * 12);
	}

	public void setNumPayments(int numPayments)
	{
		setParameter("num_payments", numPayments);
	}

	/** True if a payment reminder is kept for this loan. */
	public boolean getReminder()
	{
		return getBooleanParameter("reminder", false);
	}

	public void setReminder(boolean reminder)
	{
		setParameter("reminder", reminder);
	}

	/**
	 * The transaction of this account that carries the "loan.is_initial_xfr" tag (the transfer
	 * of the borrowed amount), or null.
	 */
	public AbstractTxn getInitialTransfer()
	{
		TxnSet txns = getRootAccount().getTransactionSet().getTransactionsForAccount(this);
		for (int i = 0; i < txns.getSize(); i++) {
			AbstractTxn txn = txns.getTxnAt(i);
			if (txn.getTag("loan.is_initial_xfr") != null) {
				return txn;
			}
		}
		return null;
	}

	/**
	 * Marks a transaction of this account as the initial transfer. Once set it cannot be replaced
	 * (another transaction throws); null does nothing.
	 */
	public void setInitialTransfer(AbstractTxn txn)
	{
		AbstractTxn existingTxn = getInitialTransfer();
		if (existingTxn != null && existingTxn != txn) {
			throw new RuntimeException("An initial transfer already exists for this account.");
		}
		if (txn == null) {
			return;
		}
		if (txn.getAccount() != this) {
			throw new RuntimeException("Account for initial transfer transaction is not connected to this account");
		}
		txn.setTag("loan.is_initial_xfr", "y");
		txn.setDirty();
		// A new transfer (from TransferWindow) is not in the file yet; getInitialTransfer finds it
		// only once it is.
		if (txn.getParentTxn().getTxnId() < 0) {
			getRootAccount().getTransactionSet().addNewTxn(txn.getParentTxn());
		}
	}

	/** True if the payments include escrow. */
	public boolean getEscrow()
	{
		return getBooleanParameter("escrow_check", false);
	}

	public void setEscrow(boolean escrow)
	{
		setParameter("escrow_check", escrow);
	}

	/** True if the payment is calculated from the loan terms rather than given. */
	public boolean getCalcPmt()
	{
		return getBooleanParameter("calc_pmt", true);
	}

	public void setCalcPmt(boolean calc)
	{
		setParameter("calc_pmt", calc);
	}

	/** The payment amount (principal and interest) per period. */
	public long getMonthlyPayment()
	{
		return getCurrencyType().parse(getParameter("monthly_pmt", "0"), '.');
	}

	public void setMonthlyPayment(long payment)
	{
		setParameter("monthly_pmt", getCurrencyType().format(payment, '.'));
	}

	public Account getInterestAccount()
	{
		return getAccountParameter("interest_account_id");
	}

	public void setInterestAccount(Account acct)
	{
		setParameter("interest_account_id", acct == null ? -1 : acct.getAccountNum());
	}

	public Account getEscrowAccount()
	{
		return getAccountParameter("escrow_account_id");
	}

	public void setEscrowAccount(Account acct)
	{
		setParameter("escrow_account_id", acct == null ? -1 : acct.getAccountNum());
	}

	private Account getAccountParameter(String key)
	{
		int acctNum = getIntParameter(key, -1);
		return acctNum < 0 ? null : getRootAccount().getAccountById(acctNum);
	}

	/** The rate from the base currency to this loan's currency (for the principal split). */
	public double getLoanPmtRate()
	{
		return rateFromBase(this);
	}

	/** The rate from the base currency to the interest account's currency. */
	public double getIntPmtRate()
	{
		return rateFromBase(getInterestAccount());
	}

	/** The rate from the base currency to the escrow account's currency. */
	public double getEscrowPmtRate()
	{
		return rateFromBase(getEscrowAccount());
	}

	private double rateFromBase(Account acct)
	{
		if (acct == null) return 1.0;
		CurrencyType base = getRootAccount().getCurrencyTable().getBaseType();
		return CurrencyUtil.getRawRate(base, acct.getCurrencyType(), com.pelnovia.apps.md.controller.Util.getStrippedDateInt());
	}

	/* the payment schedule, from the outstanding balance */

	private double getPeriodRate()
	{
		long pmtsPerYear = getPaymentsPerYear();
		if (pmtsPerYear <= 0) pmtsPerYear = 12;
		return getInterestRate() / 100.0 / pmtsPerYear;
	}

	/** The principal still owed. */
	private long getOutstanding()
	{
		return Math.max(0, -getBalance());
	}

	/** The interest part of the next payment. */
	public long getNxtInterest()
	{
		return Math.round(getOutstanding() * getPeriodRate());
	}

	/** The principal part of the next payment. */
	public long getNxtPrincipal()
	{
		long outstanding = getOutstanding();
		return Math.max(0, Math.min(outstanding, getMonthlyPayment() - getNxtInterest()));
	}

	/** The number of payments left to pay off the outstanding principal at the current payment. */
	public int getNumPmtsRemaining()
	{
		return (int)walkSchedule()[0];
	}

	/** The interest of the payments left. */
	public long getInterestRemaining()
	{
		return walkSchedule()[1];
	}

	/**
	 * Pays the outstanding principal off with the payment: the number of payments and the total
	 * interest. Stops after the loan's number of payments when the payment does not cover the
	 * interest.
	 */
	private long[] walkSchedule()
	{
		double rate = getPeriodRate();
		long payment = getMonthlyPayment();
		long balance = getOutstanding();
		long count = 0;
		long interestTotal = 0;
		int maxPayments = Math.max(getNumPayments(), 1) * 2;
		while (balance > 0 && count < maxPayments) {
			long interest = Math.round(balance * rate);
			long principal = Math.min(balance, payment - interest);
			if (principal <= 0) {
				// the payment does not even cover the interest
				break;
			}
			interestTotal += interest;
			balance -= principal;
			count++;
		}
		return new long[] { count, interestTotal };
	}

}
