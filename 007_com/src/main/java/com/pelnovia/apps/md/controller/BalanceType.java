/*
 * Lists the balance kinds the app offers, each carrying a resource key for its display text and a
 * config key, and converts each kind to and from Account.BalanceType.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.resources.DisplayableObject;

/**
 * A list of all the Balance Types that Pelnovia Supports
 */
public enum BalanceType implements DisplayableObject {
	
	/**
	 * The order of these constants matters: fromInt matches on ordinal, so reordering or inserting
	 * one changes which type a stored number maps to.
	 */
	CURRENT_BALANCE 	("rec_curr_bal", 		"current"),
	BALANCE 			("balance", 			"future"),
	CLEARED_BALANCE 	("cleared_balance", 	"cleared"),
	CONFIRMED_BALANCE 	("confirmed_balance", 	"confirmed"),
	UNCONFIRMED_TOTAL	("unconfirmed_total", 	"unconfirmed");
	
	public static final BalanceType DEFAULT = CURRENT_BALANCE;

	private final String _resourceKey;
	private final String _configKey;
	
	BalanceType(final String resourceKey, final String configKey) {
		this._resourceKey 	= resourceKey;
		this._configKey 	= configKey;
	}
	
	@Override
	public String getResourceKey() {
		return this._resourceKey;
	}

	public String getConfigKey() {
		return this._configKey;
	}
	
	public static BalanceType fromInt(int value) {
		for(BalanceType type : values()) {
			if(type.ordinal() == value) return type;
		}
		// A value out of range, such as -1 or 5, falls back to CURRENT_BALANCE.
		return BalanceType.DEFAULT;
	}

	public Account.BalanceType standardBalanceType() {
		return switch (this) {
			case CURRENT_BALANCE -> Account.BalanceType.CURRENT;
			case CLEARED_BALANCE -> Account.BalanceType.CLEARED;
			case CONFIRMED_BALANCE -> Account.BalanceType.CONFIRMED;
			case UNCONFIRMED_TOTAL -> Account.BalanceType.UNCONFIRMED;
			// Only BALANCE reaches this branch, so it maps to NORMAL.
			default -> Account.BalanceType.NORMAL;
		};
	}

	public static BalanceType fromStandardBalanceType(Account.BalanceType balType) {
		return switch (balType) {
			case CURRENT -> CURRENT_BALANCE;
			case CLEARED -> CLEARED_BALANCE;
			case CONFIRMED -> CONFIRMED_BALANCE;
			case UNCONFIRMED -> UNCONFIRMED_TOTAL;
			// NORMAL and any other unlisted standard type map to BALANCE, so BALANCE round-trips
			// through standardBalanceType.
			default -> BALANCE;
		};
	}
}
