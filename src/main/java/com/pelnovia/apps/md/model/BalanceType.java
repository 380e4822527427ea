package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.resources.DisplayableObject;

/**
 * The kinds of account balances that can be shown. fromInt maps stored ints by ordinal, so the
 * order of the constants must stay fixed.
 */
public enum BalanceType implements DisplayableObject {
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

	public String getResourceKey() {
		return this._resourceKey;
	}

	public String getConfigKey() {
		return this._configKey;
	}

	/** The type with the given ordinal; an out-of-range value gives DEFAULT. */
	public static BalanceType fromInt(int value) {
		for(BalanceType type : values()) {
			if(type.ordinal() == value) return type;
		}
		return BalanceType.DEFAULT;
	}
}
