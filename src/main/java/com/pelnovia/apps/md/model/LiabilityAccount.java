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
	 * @param inheritedGroups  the Vector of groups which will contain this account as a member.
	 * @param parentGroup  the parent account group.
	 * @param timestamp the time of the creation of the account
	 */
	public LiabilityAccount(String name, int accountNum, CurrencyType currencyType,
			    Hashtable parameters, Vector inheritedGroups, Account parentGroup, long timestamp)
	{
		// Passes 4600 as the type code; the timestamp is forwarded unchanged.
		super(name, accountNum, 4600, currencyType, parameters, inheritedGroups,
				parentGroup, timestamp);
	}

}
