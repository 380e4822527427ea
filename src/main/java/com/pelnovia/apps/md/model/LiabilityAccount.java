package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a liability account.
 */
public class LiabilityAccount
	extends Account
{

	/**
	 * Creates a liability account with the specified account name, account number,
	 * currency, etc.
	 *
	 * @param name  the name to give the account.
	 * @param accountNum the number of account in the hierarchy.
	 * @param currencyType  currency type of new account
	 * @param parameters  Configuration options for this account
	 * @param subAccounts  the Vector of sub-accounts of this account.
	 * @param parentAccount  the parent account.
	 * @param startBalance the starting balance of the account
	 */
	public LiabilityAccount(String name, int accountNum, CurrencyType currencyType,
			    Hashtable parameters, Vector subAccounts, Account parentAccount, long startBalance)
	{
		// Passes 4600 as the type code; the start balance is forwarded unchanged.
		super(name, accountNum, ACCOUNT_TYPE_LIABILITY, currencyType, parameters, subAccounts,
				parentAccount, startBalance);
	}

}
