package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class LoanAccount
	extends Account
{

	public LoanAccount(String name, int accountNumber, CurrencyType currencyType,
			Hashtable parameters, Vector optionalChildren,
			Account optionalParent, long creationDate)
	{
		// Passes 5000 as the type code; creationDate is forwarded unchanged.
		super(name, accountNumber, 5000, currencyType, parameters,
				optionalChildren, optionalParent, creationDate);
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

}
