/*
 * Wraps one key-value SyncRecord that describes an account as an online service reports it, and
 * gives each stored field a typed getter and setter that read or write one fixed key. An absent
 * key is never an error: each getter supplies its own default, and the defaults differ by field
 * (empty string, null, false, -1, 0 or true). getMappingKey and getDisplayName combine several
 * fields with fallbacks. createBillPaymentAccount builds a new wrapper from a copy of the record.
 * Equality and hashing go entirely to the record, so two wrappers are equal exactly when their
 * records are.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;

public class OnlineAccountInfo {
	/**
	 * Backing record for every field. The constructor keeps the very object it is passed, so
	 * setter writes show up for anyone else holding that record. It is never null once
	 * construction finishes.
	 */
	SyncRecord info;

	/**
	 * A null argument is replaced by a fresh empty record, so no accessor needs a null check on
	 * info.
	 */
	OnlineAccountInfo(SyncRecord baseInfo) {
		this.info = baseInfo;
		if(this.info == null) {
			this.info = new SyncRecord();
		}
	}

	public OnlineAccountInfo() {
		this.info = new SyncRecord();
	}

	/**
	 * Prefers the account number, then the description, and returns null when both are blank.
	 * Example: with no account number and a description of "Checking", the result is "Checking".
	 */
	public String getMappingKey() {
		String accountNumber = getAccountNumber();
		if(!StringUtils.isBlank(accountNumber)) {
			return accountNumber;
		}
		String accountName = getDescription();
		if(!StringUtils.isBlank(accountName)) {
			return getDescription();
		}
		return null;
	}

	/**
	 * Falls back from description to official name to account number. String.valueOf turns a null
	 * that is still left at the end into the text "null", so the result is never a null reference.
	 */
	public String getDisplayName() {
		String name = getDescription();
		if(StringUtils.isBlank(name)) {
			name = getOfficialName();
		}
		if(StringUtils.isBlank(name)) {
			name = getAccountNumber();
		}
		return String.valueOf(name);
	}

	public boolean equals(Object that) {
		if(that==null) return false;
		if(that==this) return true;
		// Compares getClass rather than using instanceof, so a subclass instance never equals a
		// plain OnlineAccountInfo, even when the records match.
		if(that.getClass()!=this.getClass()) return false;
		return info.equals(((OnlineAccountInfo)that).info);
	}

	public int hashCode() {
		return info.hashCode();
	}

	public void setDescription(String desc) {
		info.put("desc",desc);
	}

	/**
	 * Description and phone default to "", while the other string fields default to null.
	 * getMappingKey and getDisplayName test with isBlank, so they treat both defaults alike.
	 */
	public String getDescription() {
		return info.getString("desc","");
	}

	public void setPhone(String phone) {
		info.put("phone",phone);
	}

	public String getPhone() {
		return info.getString("phone","");
	}

	public boolean isBankAccount() {
		return info.getBoolean("is_bank_acct",false);
	}

	public void setIsBankAccount(boolean isBankAcct) {
		info.put("is_bank_acct",isBankAcct);
	}

	public boolean isCCAccount() {
		return info.getBoolean("is_cc_acct",false);
	}

	public void setIsCCAccount(boolean isCCAcct) {
		info.put("is_cc_acct",isCCAcct);
	}

	public boolean isBillpayAccount() {
		return info.getBoolean("is_bp_acct",false);
	}

	public void setIsBillpayAccount(boolean isBPAcct) {
		info.put("is_bp_acct",isBPAcct);
	}

	public boolean isInvestmentAccount() {
		return info.getBoolean("is_inv_acct",false);
	}

	public void setIsInvestmentAccount(boolean isInvAcct) {
		info.put("is_inv_acct",isInvAcct);
	}

	public void setRoutingNumber(String bankID) {
		info.put("routing_num",bankID);
	}

	public String getRoutingNumber() {
		return info.getString("routing_num",null);
	}

	public void setBranchID(String branchID) {
		info.put("branch_id",branchID);
	}

	public String getBranchID() {
		return info.getString("branch_id",null);
	}

	public void setAccountNumber(String acctNum) {
		info.put("account_num",acctNum);
	}

	public String getAccountNumber() {
		return info.getString("account_num",null);
	}

	public void setAccountType(String newType) {
		info.put("account_type",newType);
	}

	public String getAccountType() {
		return info.getString("account_type",null);
	}

	public void setAccountSubtype(String subtype) {
		info.put("account_subtype",subtype);
	}

	public String getAccountSubtype() {
		return info.getString("account_subtype",null);
	}

	public void setAccountMessageType(int msgType) {
		info.put("msg_type",msgType);
	}

	/**
	 * -1 is returned when no message type has been stored.
	 */
	public int getAccountMessageType() {
		return info.getInt("msg_type",-1);
	}

	public void setAccountKey(String acctKey) {
		info.put("account_key",acctKey);
	}

	public String getAccountKey() {
		return info.getString("account_key",null);
	}

	public boolean getHasTxnDownload() {
		return info.getBoolean("has_txn_dl",false);
	}

	public void setHasTxnDownload(boolean newVal) {
		info.put("has_txn_dl",newVal);
	}

	public boolean getCanXfrFrom() {
		return info.getBoolean("has_xfr_from",false);
	}

	public void setCanXfrFrom(boolean newVal) {
		info.put("has_xfr_from",newVal);
	}

	public boolean getCanXfrTo() {
		return info.getBoolean("has_xfr_to",false);
	}

	public void setCanXfrTo(boolean newVal) {
		info.put("has_xfr_to",newVal);
	}

	public boolean isActive() {
		return info.getBoolean("is_active",false);
	}

	public void setIsActive(boolean newVal) {
		info.put("is_active",newVal);
	}

	public boolean isPending() {
		return info.getBoolean("is_pending",false);
	}

	public void setIsPending(boolean newVal) {
		info.put("is_pending",newVal);
	}

	public boolean isAvailable() {
		return info.getBoolean("is_avail",false);
	}

	public void setIsAvailable(boolean newVal) {
		info.put("is_avail",newVal);
	}

	public void setInvestmentProductType(String prodType) {
		info.put("invst_type",prodType);
	}

	public String getInvestmentProductType() {
		return info.getString("invst_type",null);
	}

	public void setInvestmentWithChecking(boolean newVal) {
		info.put("invst_chkng",newVal);
	}

	public boolean getInvestmentWithChecking() {
		return info.getBoolean("invst_chkng",false);
	}

	public void setInvestmentAccountType(String acctType) {
		info.put("invst_atype",acctType);
	}

	public String getInvestmentAccountType() {
		return info.getString("invst_atype",null);
	}

	public void setInvestmentOptionLevel(String optLvl) {
		info.put("invst_optlvl",optLvl);
	}

	public String getInvestmentOptionLevel() {
		return info.getString("invst_optlvl",null);
	}

	public void setInvestmentBrokerID(String bkrID) {
		info.put("invst_bkrid",bkrID);
	}

	public String getInvestmentBrokerID() {
		return info.getString("invst_bkrid",null);
	}

	/**
	 * Stored under "current_balance", a different key from the "balance.current" that
	 * setBalanceCurrent uses, so neither setter changes the other value.
	 */
	public void setBalance(long currentBalance) {
		info.put("current_balance",currentBalance);
	}

	public long getBalance() {
		return info.getLong("current_balance", 0);
	}

	/**
	 * Copies every entry into a new record and drops "id" and "ts", so the copy does not carry the
	 * source's values for those keys. It then flags the copy as a bill-pay account. The source
	 * record is not modified.
	 */
	public OnlineAccountInfo createBillPaymentAccount() {
		SyncRecord bpInfo=new SyncRecord();
		bpInfo.putAll(info);
		bpInfo.remove("id");
		bpInfo.remove("ts");
		OnlineAccountInfo newAcctInfo=new OnlineAccountInfo(bpInfo);
		newAcctInfo.setIsBillpayAccount(true);
		return newAcctInfo;
	}

	/**
	 * Example: description "Savings" and account number "1234" give "Savings 1234". The trim
	 * removes the separating space when the description is empty.
	 */
	public String toString() {
		return (getDescription()+" "+getAccountNumber()).trim();
	}

	/**
	 * An ISO-4217 currency string, like "USD"
	 */
	public void setCurrency(String currencyCode) {
		info.put("currency",currencyCode);
	}

	public String getCurrency() {
		// currency is intended to be an ISO-4217 string, like "USD"
		return info.getStr("currency",null);
	}

	public void setBalanceCurrent(long currentBalance) {
		info.put("balance.current",currentBalance);
	}

	public long getBalanceCurrent() {
		return info.getLong("balance.current",0);
	}

	public void setBalanceLimit(long balanceLimit) {
		info.put("balance.limit",balanceLimit);
	}

	public long getBalanceLimit() {
		return info.getLong("balance.limit",0);
	}

	public void setBalanceAvailable(long availableBalance) {
		info.put("balance.available",availableBalance);
	}

	public long getBalanceAvailable() {
		return info.getLong("balance.available",0);
	}

	public void setBalanceDate(long balanceTime) {
		info.put("balance.time",balanceTime);
	}

	public long getBalanceDate() {
		return info.getLong("balance.time",0);
	}

	/** The Plaid item ID that contains this account */
	public void setPlaidItemID(String itemID) {
		info.put("plaid.itemid",itemID);
	}

	public String getPlaidItemID() {
		return info.getString("plaid.itemid",null);
	}

	/** Whether our ISO-4217 currency string is "official" */
	public void setCurrencyIsOfficial(boolean currencyIsOfficial) {
		info.put("currency.isofficial",currencyIsOfficial);
	}

	/**
	 * Unlike every other boolean accessor here, an absent key reads as true.
	 */
	public boolean getCurrencyIsOfficial() {
		return info.getBoolean("currency.isofficial",true); // default to "true"
	}

	/** The "official" account name (as opposed to the user's "custom" name) */
	public void setOfficialName(String officialName) {
		info.put("official_name",officialName);
	}

	public String getOfficialName() {
		return info.getString("official_name",null);
	}

	public void setVerificationStatus(String verificationStatus) {
		info.put("verification_status",verificationStatus);
	}

	public String getVerificationStatus() {
		return info.getString("verification_status",null);
	}

}
