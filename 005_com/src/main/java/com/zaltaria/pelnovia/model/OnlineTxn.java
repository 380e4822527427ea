/*
 * Wraps one SyncRecord key-value record as a transaction, with getters and setters that each read
 * or write one named key, so apart from the duplicate-ID flag the record holds all of a
 * transaction's state. Bank, credit-card, payee, investment, location and payment fields share
 * that one record and are kept apart by key names and prefixes such as "invst.", "loc." and
 * "pmt.". Dates are written as ints under a key with a "-int" suffix and read from that key when
 * it exists, otherwise from a long under the bare key. getAmount derives a signed amount from the
 * stored amount, the transaction type, static per-account-type tables and a static flag, all
 * shared by every instance. containsSameFields and isSameAs compare transactions, and
 * toSerializedString exports the whole record.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Represents an online transaction.
 * May be used as is, or may be subclassed as appropriate for different transaction
 * formats that subclasses may of course implement.
 *
 */
public class OnlineTxn implements OnlinePayeeInterface, OnlineBankAcctToInterface, OnlineCCAcctToInterface
{
    /**
     * Type indicating that this transaction instance is an OFX transaction
     */
    public static final int PROTO_TYPE_OFX = 1;

    /**
     * The Type indicating that this transaction instance is a QIF transaction
     */
    public static final int PROTO_TYPE_QIF = 2;

    /**
     * The fiID associated with transactions whose
     * <code>getProtocolType()==PROTO_TYPE_QIF</code>.
     */
    public static final String QIF_FI_ID = "qif";

    /**
     * Values stored under "cxnaction"; getCorrectionAction returns CORRECTION_NONE when that key
     * is absent.
     */
    public static final int CORRECTION_NONE = 0;
    public static final int CORRECTION_REPLACE = 1;
    public static final int CORRECTION_DELETE = 2;

    /**
     * Values stored under "lstat"; getLocalStatus returns STATUS_NEW when that key is absent.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_ACCEPTED = 1;

    public static final String INVEST_TXN_BANK = "bank";
    public static final String INVEST_TXN_TRANSFER = "xfr";
    public static final String INVEST_TXN_SPLIT = "split";

    public static final String INVEST_TXN_SELL = "sell";
    public static final String INVEST_TXN_BUY = "buy";
    public static final String INVEST_TXN_DIVIDEND = "div";

    public static final String INVEST_TXN_NULL = "null";

    public static final String INVEST_TXN_MISCEXP = "miscexp";
    public static final String INVEST_TXN_MISCINC = "miscinc";


    /**
     * List of transactions types which should be multiplied by -1 when associated with that account type.
     */
    private static HashMap<Account.AccountType, List<String>> accountTypesToPositiveTxnTypes = new HashMap<Account.AccountType, List<String>>();
    /**
     * List of transactions types which should be multiplied by -1 when associated with that account type.
     */
    private static HashMap<Account.AccountType, List<String>> accountTypesToNegativeTxnTypes = new HashMap<Account.AccountType, List<String>>();


    static {
        // Every account type first gets "debit" as its only sign-flipping type. Only CREDIT_CARD
        // gets a positive list, so getAmount finds null for every other type's positive entry.
        for (Account.AccountType acctType : Account.AccountType.values()) {
            accountTypesToNegativeTxnTypes.put(acctType, Arrays.asList(new String[]{"debit"}));
        }
        // For credit cards a negative stored amount with type "credit" is turned positive by
        // getAmount, for example -300 becomes 300.
        accountTypesToPositiveTxnTypes.put(Account.AccountType.CREDIT_CARD, Arrays.asList(new String[]{"credit"}));
        // This replaces the generic entry put in the loop above, so it must run after that loop or
        // CREDIT_CARD would be left with only "debit". Arrays.asList gives fixed-size lists, so
        // they cannot be added to later.
        accountTypesToNegativeTxnTypes.put(Account.AccountType.CREDIT_CARD, Arrays.asList(new String[]{"charge","debit"}));
    }


    /**
     * If true, the amount field will be used to determine whether it's a credit or debit, instead of the
     * transaction type.
     */
    public static boolean PREFER_AMT_SIGN_TO_TXN_TYPE = false;

    /**
     * the record holding all of this transaction's fields
     */
    private SyncRecord info;
    
    /**
     * Kept on the object rather than in the record, so toSerializedString, containsSameFields and
     * a copy built from getTable() do not carry it.
     */
    private boolean allowDuplicates = false;

    /**
     * Starts with an empty record, so every getter returns its default until a setter writes the
     * key.
     */
    public OnlineTxn() {
        this(new SyncRecord());
    }

    /**
     * The record is held by reference, not copied, so later changes made through this object show
     * up in the caller's record and the reverse.
     */
    public OnlineTxn(SyncRecord info) {
        this.info = info;
    }

    public OnlineTxn(OnlineTxnList txnList, SyncRecord info) {
        this(info);
    }

    /**
     * The StreamTable is converted by SyncRecord.createFrom, and the result becomes the backing
     * record.
     */
    public OnlineTxn(OnlineTxnList txnList, StreamTable info) {
        this(SyncRecord.createFrom(info));
    }
    
    
    /**
     * Returns true when both records hold the same keys with equal string values, ignoring the
     * original-data, FI transaction ID and correction keys. For example, two transactions with the
     * same name, amount and dates but different FI transaction IDs match. A null argument gives
     * false.
     */
    public boolean containsSameFields(OnlineTxn otherTxn) {
        if(otherTxn==null) {
            return false;
        }
        // Both key lists are copied into new ArrayLists so the removals below change only the
        // copies, not the records' own keys.
        List<String> myKeys = new ArrayList<String>(info.keySet());
        List<String> otherKeys = new ArrayList<String>(otherTxn.info.keySet());
        // These four keys are dropped from both sides so that they do not count in the key-set
        // check or in the value comparison.
        myKeys.remove("orig_data");
        myKeys.remove("fitxnid");
        myKeys.remove("cxnfitxnid");
        myKeys.remove("cxnaction");
        otherKeys.remove("orig_data");
        otherKeys.remove("fitxnid");
        otherKeys.remove("cxnfitxnid");
        otherKeys.remove("cxnaction");
        // The two records may give their keys in different orders, so both lists are sorted before
        // equals compares them element by element.
        Collections.sort(myKeys);
        Collections.sort(otherKeys);
        // Any key present on only one side makes the records differ, even if its value there is
        // empty.
        if(!myKeys.equals(otherKeys)) {
            return false;
        }
        // The key lists are now equal, so walking one list covers every compared key of both
        // records.
        for(String myKey : myKeys) {
            // Values are compared as strings with "" as default, so the stored value types do not
            // matter as long as their string forms match.
            if(!otherTxn.info.getStr(myKey, "").equals(info.getStr(myKey, ""))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Writes only the object-level flag; nothing in the record changes.
     */
    public void setAllowDuplicateIDs(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }
    
    public boolean getAllowDuplicateIDs() {
        return this.allowDuplicates;
    }

    /**
     * Package-private and returns the live record, so callers in this package can read and change
     * the transaction's fields directly.
     */
    SyncRecord getTable() {
        return info;
    }

    /**
     * @return The type of protocol this transaction instance came from (ie. QIF, OFX)
     */
    public int getProtocolType() {
        // A record with no "ptype" key counts as OFX.
        return info.getInt("ptype", PROTO_TYPE_OFX);
    }

    /**
     * Sets the protocol type this transaction instance comes from
     *
     * @param protocolType one of the PROTO_TYPE_* values
     */
    public void setProtocolType(int protocolType) {
        info.put("ptype", protocolType);
    }

    /**
     * @return status
     */
    public int getLocalStatus() {
        return info.getInt("lstat", STATUS_NEW);
    }

    /**
     * ACCEPTED or NEW status
     *
     * @param localStatus one of the status type values
     */
    public void setLocalStatus(int localStatus) {
        info.put("lstat", localStatus);
    }

    public void setName(String name) {
        info.put("name", name);
    }

    /**
     * Falls back to the memo when the stored name is empty or only whitespace, so a transaction
     * with name "  " and memo "Coffee" reports "Coffee". It shares the "name" key with
     * setPayeeName and getPayeeName, which return null rather than the memo when the key is unset.
     */
    public String getName() {
        String nm = info.getString("name", "");
        if (nm.trim().length() <= 0) {
            return getMemo();
        }
        return nm;
    }

    public void setAmount(long amount) {
        info.put("amt", amount);
    }

    /**
     * A null context account is treated as a bank account inside getAmount.
     */
    public long getAmount() {
        return getAmount(null);
    }

    /**
     * Returns the stored "amt" value, with its sign flipped when the transaction type is in the
     * table for the context account's type and the sign disagrees. For example, a bank debit
     * stored as 500 returns -500, while a debit stored as -500 is left as it is.
     */
    public long getAmount(Account contextAccount) {
        long amt = info.getLong("amt", 0);
        // The type is lower-cased and trimmed before the lookup, so " DEBIT " matches the table
        // entry "debit".
        String txnType = getTxnType().toLowerCase().trim();
        // When the static flag is true, the stored amount is returned as it is, with no type-based
        // change. The flag is shared by every instance.
        if (!OnlineTxn.PREFER_AMT_SIGN_TO_TXN_TYPE) {
            // A null context account uses the BANK entry. Only a positive amount can be turned
            // negative here, so an amount of 0 is always returned unchanged.
            if (amt > 0 && accountTypesToNegativeTxnTypes.get(contextAccount == null ? Account.AccountType.BANK : contextAccount.getAccountType()) != null && accountTypesToNegativeTxnTypes.get(contextAccount == null ? Account.AccountType.BANK : contextAccount.getAccountType()).contains(txnType)) {
                amt = -amt;
            } else if (amt < 0 && accountTypesToPositiveTxnTypes.get(contextAccount == null ? Account.AccountType.BANK : contextAccount.getAccountType()) != null && accountTypesToPositiveTxnTypes.get(contextAccount == null ? Account.AccountType.BANK : contextAccount.getAccountType()).contains(txnType)) {
                amt = -amt;
            }
        }
        return amt;
    }

    public void setMemo(String memo) {
        info.put("memo", memo);
    }

    public String getMemo() {
        return info.getString("memo", "");
    }

    public void setCategoryName(String newCategory) {
        info.put("category", newCategory);
    }

    public String getCategoryName() {
        return info.getString("category", "");
    }

    ///////////////DATES////////////////////

    private void setDate(String key, long longVal) {
        // The long date is converted to the int form and stored only under the "-int" key. Any
        // long value under the bare key is left in place, but the getters read the "-int" key
        // first, so the new value wins.
        info.put(key + "-int", DateUtil.convertLongDateToInt(longVal));
    }

    private void setDateInt(String key, int date) {
        info.put(key + "-int", date);
    }

    private long getDate(String key) {
        // The "-int" key takes priority over a long stored under the bare key. With neither key
        // present the result is 0.
        if (info.containsKey(key + "-int")) {
            // The default 19700101 is used only if the "-int" key is present but getInt cannot
            // supply a value; the int is then converted back to a Date and its epoch milliseconds
            // are returned.
            return DateUtil.convertIntDateToLong(info.getInt(key + "-int", 19700101)).getTime();
        } else {
            return info.getLong(key, 0);
        }
    }


    private int getDateInt(String key) {
        if (info.containsKey(key + "-int")) {
            // The same 19700101 default applies as in getDate(String).
            return info.getInt(key + "-int", 19700101);
        } else {
            long longDate = info.getLong(key, 0);
            // A missing or zero long date gives 0 instead of a converted value, so callers such as
            // getSortDateInt see 0 and fall back to the other date.
            return longDate == 0 ? 0 : DateUtil.convertLongDateToInt(longDate);
        }
    }


    /**
     * A substitute for getDatePosted/getDateInitiated that favors getDatePosted,
     * and if datePosted is not available, uses getDateInitiated.
     */
    public int getDate() {
        // Both the "-int" key and the bare key are checked, so a posted date stored either way
        // wins over the initiated date. Unlike getSortDateInt, a posted date is used even if its
        // value is small.
        if (info.containsKey("dtpstd-int") || info.containsKey("dtpstd")) {
            return getDatePostedInt();
        }
        // With no posted date in either form, the initiated date is returned, which is 0 when it
        // is also missing.
        return getDateInitiatedInt();

    }

    public void setDateInitiatedInt(int dateInitiated) {
        setDateInt("dtinit", dateInitiated);
    }

    public void setDateInitiated(long dateInitiated) {
        setDate("dtinit", dateInitiated);
    }

    public long getDateInitiated() {
        return getDate("dtinit");
    }

    public int getDateInitiatedInt() {
        return getDateInt("dtinit");
    }

    public void setDatePostedInt(int datePosted) {
        setDateInt("dtpstd", datePosted);
    }

    public void setDatePosted(long datePosted) {
        setDate("dtpstd", datePosted);
    }

    public long getDatePosted() {
        return getDate("dtpstd");
    }

    public int getDatePostedInt() {
        return getDateInt("dtpstd");
    }

    public int getSortDateInt() {
        // use the posted date unless it is missing or implausibly old, then fall back to the initiated date
        int dt = getDatePostedInt();
        // Only a value strictly above 19710101 is kept. A missing posted date reads as 0 and, like
        // 19700101, falls through, so the initiated date is returned even if it is also 0.
        if (dt > 19710101) {
            return dt;
        } else {
            return getDateInitiatedInt();
        }
    }

    /**
     * Returns the trade (initiated) date in preference to the posted date.
     *
     * @return int
     */
    public int getTradeDateInt() {
        // use the initiated date unless it is missing or implausibly old, then fall back to the posted date
        int dt = getDateInitiatedInt();
        // This mirrors getSortDateInt with the two dates swapped: a missing initiated date (0)
        // gives the posted date.
        if (dt > 19710101) {
            return dt;
        } else {
            return getDatePostedInt();
        }
    }

    public void setDateAvailableInt(int dateAvail) {
        setDateInt("dtavail", dateAvail);
    }

    public void setDateAvailable(long dateAvail) {
        setDate("dtavail", dateAvail);
    }

    public long getDateAvailable() {
        return getDate("dtavail");
    }

    /**
     * The same int as getDateInt("dtavail"), widened to long; it is 0 when no available date is
     * stored.
     */
    public long getDateAvailableInt() {
        return getDateInt("dtavail");
    }

    //////////////////// OFX Fields ////////////////

    public void setTxnType(String txnType) {
        info.put("txntype", txnType);
    }

    /**
     * Returns "" when unset. getAmount relies on this value for its sign rules.
     */
    public String getTxnType() {
        return info.getString("txntype", "");
    }

    public void setFITxnId(String fiTxnId) {
        info.put("fitxnid", fiTxnId);
    }

    /**
     * Returns "" when unset, and isSameAs treats a blank ID as matching nothing.
     */
    public String getFITxnId() {
        return info.getString("fitxnid", "");
    }

    public void setCorrectedFITxnID(String correctsFITxnID) {
        info.put("cxnfitxnid", correctsFITxnID);
    }

    public String getCorrectedFITxnID() {
        // Unlike getFITxnId, this returns null when unset, so callers must check for null before
        // using it.
        return info.getString("cxnfitxnid", null);
    }

    public void setCorrectionAction(int correctionAction) {
        info.put("cxnaction", correctionAction);
    }

    public int getCorrectionAction() {
        // The correction ID and action are excluded, along with the FI ID, from
        // containsSameFields.
        return info.getInt("cxnaction", CORRECTION_NONE);
    }

    public void setServerTxnID(String serverTxnID) {
        info.put("svrtxnid", serverTxnID);
    }

    public String getServerTxnID() {
        return info.getString("svrtxnid", null);
    }

    public void setRefNum(String refNum) {
        info.put("refnum", refNum);
    }

    public String getRefNum() {
        return info.getString("refnum", null);
    }

    public void setSIC(String sic) {
        info.put("sic", sic);
    }

    public String getSIC() {
        return info.getString("sic", null);
    }

    public void setPayeeID(String payeeID) {
        info.put("payeeid", payeeID);
    }

    public String getPayeeID() {
        return info.getString("payeeid", null);
    }

    public void setCheckNum(String checkNum) {
        info.put("chknum", checkNum);
    }

    public String getCheckNum() {
        // Returns "" rather than null when no check number is stored.
        return info.getString("chknum", "");
    }

    /**
     * @return The FID associated with this FI. May be null if this is not associated with an FI
     *         or if the FI has not provided an FID for itself.
     */
    public String getFIID() {
        // May be null here, whereas QIF_FI_ID is a fixed constant for QIF transactions; nothing in
        // this getter applies it automatically.
        return info.getString("fi_id", null);
    }

    /**
     * Sets the FID associated with this FI.
     */
    public void setFIID(String fiID) {
        info.put("fi_id", fiID);
    }


    //////////////////// BankAcctTo Fields ///////////

    @Override
    public void setHasBankAcctTo(boolean hasBankAcctTo) {
        info.put("hastobnkacct", hasBankAcctTo);
    }

    @Override
    public boolean getHasBankAcctTo() {
        return info.getBoolean("hastobnkacct", false);
    }

    @Override
    public void setAcctToAcctID(String toBankAccountID) {
        info.put("tobnkacctid", toBankAccountID);
    }

    @Override
    public String getAcctToAcctID() {
        return info.getString("tobnkacctid", null);
    }

    @Override
    public void setAcctToBankID(String toBankBankID) {
        info.put("tobnkbnkid", toBankBankID);
    }

    @Override
    public String getAcctToBankID() {
        return info.getString("tobnkbnkid", null);
    }

    @Override
    public void setAcctToBranchID(String branchID) {
        info.put("tobnkbrnchid", branchID);
    }

    @Override
    public String getAcctToBranchID() {
        return info.getString("tobnkbrnchid", null);
    }

    @Override
    public void setAcctToType(String acctType) {
        info.put("tobnkaccttype", acctType);
    }

    @Override
    public String getAcctToType() {
        return info.getString("tobnkaccttype", null);
    }

    @Override
    public void setAcctToKey(String acctKey) {
        info.put("tobnkacctkey", acctKey);
    }

    @Override
    public String getAcctToKey() {
        return info.getString("tobnkacctkey", null);
    }

    @Override
    public void setHasExtendedAcctToInfo(boolean hasExtdInfo) {
        info.put("tobnkhasextdinfo", hasExtdInfo);
    }

    @Override
    public boolean getHasExtendedAcctToInfo() {
        return info.getBoolean("tobnkhasextdinfo", false);
    }

    @Override
    public void setAcctToBankName(String bankName) {
        info.put("tobnkname", bankName);
    }

    @Override
    public String getAcctToBankName() {
        return info.getString("tobnkname", null);
    }

    @Override
    public void setAcctToBankBranch(String bankBranch) {
        info.put("tobnkbrnch", bankBranch);
    }

    @Override
    public String getAcctToBankBranch() {
        return info.getString("tobnkbrnch", null);
    }

    @Override
    public void setAcctToBankCity(String bankCity) {
        info.put("tobnkcity", bankCity);
    }

    @Override
    public String getAcctToBankCity() {
        return info.getString("tobnkcity", null);
    }

    @Override
    public void setAcctToBankPostal(String bankPostalCode) {
        info.put("tobnkzip", bankPostalCode);
    }

    @Override
    public String getAcctToBankPostal() {
        return info.getString("tobnkzip", null);
    }

    @Override
    public void setAcctToPTTAcctID(String pttAcctID) {
        info.put("tobnkpttacctid", pttAcctID);
    }

    @Override
    public String getAcctToPTTAcctID() {
        return info.getString("tobnkpttacctid", null);
    }


    //////////////////// CCAcctTo Fields //////////

    @Override
    public void setHasCCAcctTo(boolean hasCCAcctTo) {
        info.put("hastoccacct", hasCCAcctTo);
    }

    @Override
    public boolean getHasCCAcctTo() {
        return info.getBoolean("hastoccacct", false);
    }

    @Override
    public void setToCCAccountNum(String toCCAccountNum) {
        info.put("toccacctnum", toCCAccountNum);
    }

    @Override
    public String getTOCCAccountNum() {
        return info.getString("toccacctnum", null);
    }


    //////////////////// Payee Info Fields /////////

    @Override
    public void setPayeeName(String name) {
        // Writes the same "name" key as setName, so setting either one replaces the other.
        info.put("name", name);
    }

    @Override
    public String getPayeeName() {
        // Returns null when unset, with no memo fallback, unlike getName.
        return info.getString("name", null);
    }

    @Override
    public void setAddr1(String addr1) {
        info.put("addr1", addr1);
    }

    @Override
    public String getAddr1() {
        return info.getString("addr1", null);
    }

    @Override
    public void setAddr2(String addr2) {
        info.put("addr2", addr2);
    }

    @Override
    public String getAddr2() {
        return info.getString("addr2", null);
    }

    @Override
    public void setAddr3(String addr3) {
        info.put("addr3", addr3);
    }

    @Override
    public String getAddr3() {
        return info.getString("addr3", null);
    }

    @Override
    public void setCity(String city) {
        info.put("city", city);
    }

    @Override
    public String getCity() {
        return info.getString("city", null);
    }

    @Override
    public void setState(String state) {
        info.put("state", state);
    }

    @Override
    public String getState() {
        return info.getString("state", null);
    }

    @Override
    public void setPostalCode(String postalcode) {
        info.put("postalcode", postalcode);
    }

    @Override
    public String getPostalCode() {
        return info.getString("postalcode", null);
    }

    @Override
    public void setCountry(String country) {
        info.put("country", country);
    }

    @Override
    public String getCountry() {
        return info.getString("country", null);
    }

    @Override
    public void setPhone(String phone) {
        info.put("phone", phone);
    }

    @Override
    public String getPhone() {
        return info.getString("phone", null);
    }

    @Override
    public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
        info.put("hasxtdinfo", hasExtendedInfo);
    }

    @Override
    public boolean getHasExtendedPayeeInfo() {
        return info.getBoolean("hasxtdinfo", false);
    }

    @Override
    public void setDaysToPay(int daysToPay) {
        info.put("daystopay", daysToPay);
    }

    @Override
    public int getDaysToPay() {
        // Returns -1 when unset, so 0 can be stored and told apart from a missing value.
        return info.getInt("daystopay", -1);
    }

    @Override
    public void setPayeeIDScope(String idScope) {
        info.put("payeeidscope", idScope);
    }

    @Override
    public String getPayeeIDScope() {
        return info.getString("payeeidscope", null);
    }


    ///INVESTMENT TXN FIELDS///////////

    public String getSubAccountFund() {
        // Investment fields are stored under keys prefixed "invst.". Text fields return "" when
        // unset and long fields return 0.
        return info.getString("invst.subaccfund", "");
    }

    public void setSubAccountFund(String newSubAcctFund) {
        info.put("invst.subaccfund", newSubAcctFund);
    }


    public String getOFXTxnType() {
        return info.getString("invst.ofxtxntype", "");
    }

    public void setOFXTxnType(String txnType) {
        info.put("invst.ofxtxntype", txnType);
    }

    public String getSecurityID() {
        return info.getString("invst.securityid", "");
    }

    public void setSecurityID(String securityID) {
        info.put("invst.securityid", securityID);
    }

    public String getSecurityIDType() {
        return info.getString("invst.securityidtype", "");
    }

    public void setSecurityIDType(String securityIDType) {
        info.put("invst.securityidtype", securityIDType);
    }

    public boolean getReinvest() {
        return info.getBoolean("invst.reinvest", false);
    }

    public void setReinvest(boolean reinvest) {
        info.put("invst.reinvest", reinvest);
    }

    public String getInvestTxnType() {
        return info.getString("invst.txntype", "");
    }

    public void setInvestTxnType(String txnTypeID) {
        info.put("invst.txntype", txnTypeID);
    }


    public String getIncomeType() {
        return info.getString("invst.inctype", "");

    }

    public void setIncomeType(String incomeType) {
        info.put("invst.inctype", incomeType);
    }

    public String getSubAccountType() {
        return info.getString("invst.subaccttype", "");
    }

    public void setSubAccountType(String subAcctType) {
        info.put("invst.subaccttype", subAcctType);
    }

    public String getNumShares() {
        return info.getString("invst.numshares", "");
    }

    public void setNumShares(String numShares) {
        info.put("invst.numshares", numShares);
    }

    public String getSharePrice() {
        return info.getString("invst.shareprice", "");
    }

    public void setSharePrice(String price) {
        info.put("invst.shareprice", price);
    }

    /**
     * Money-like investment values are stored as longs, while share counts, prices and split
     * ratios are stored as strings and returned as stored.
     */
    public long getAvgCostBasis() {
        return info.getLong("invst.avgcostbasis", 0);
    }

    public void setAvgCostBasis(long costBasis) {
        info.put("invst.avgcostbasis", costBasis);
    }

    public String getTransferDirection() {
        return info.getString("invst.xferdir", "");
    }

    public void setTransferDirection(String dir) {
        info.put("invst.xferdir", dir);
    }

    public String getPositionType() {
        return info.getString("invst.postype", "");
    }

    public void setPositionType(String positionType) {
        info.put("invst.postype", positionType);
    }

    public int getDatePurchasedInt() {
        // Uses the shared date helpers, so the value is stored under "invst.dtpurchase-int" and
        // reads as 0 when missing.
        return getDateInt("invst.dtpurchase");
    }

    public void setDatePurchasedInt(int dt) {
        setDateInt("invst.dtpurchase", dt);
    }

    public String getStockSplitOldUnits() {
        return info.getString("invst.splitoldunits", "");
    }

    public void setStockSplitOldUnits(String oldUnits) {
        info.put("invst.splitoldunits", oldUnits);
    }

    public String getStockSplitNewUnits() {
        return info.getString("invst.splitnewunits", "");
    }

    public void setStockSplitNewUnits(String newUnits) {
        info.put("invst.splitnewunits", newUnits);
    }

    public String getStockSplitNumerator() {
        return info.getString("invst.splitnumerator", "");
    }

    public void setStockSplitNumerator(String numer) {
        info.put("invst.splitnumerator", numer);
    }

    public String getStockSplitDenominator() {
        return info.getString("invst.splitdenominator", "");
    }

    public void setStockSplitDenominator(String denom) {
        info.put("invst.splitdenominator", denom);
    }

    public String getStockSplitExtraCash() {
        return info.getString("invst.splitextra", "");
    }

    public void setStockSplitExtraCash(String extraCash) {
        info.put("invst.splitextra", extraCash);
    }

    public String getMarkDown() {
        return info.getString("invst.markdown", "");
    }

    public void setMarkDown(String priceMarkDown) {
        info.put("invst.markdown", priceMarkDown);
    }

    public long getCommission() {
        return info.getLong("invst.commission", 0);
    }

    public void setCommission(long commission) {
        info.put("invst.commission", commission);
    }

    public long getTaxes() {
        return info.getLong("invst.taxes", 0);
    }

    public void setTaxes(long taxes) {
        info.put("invst.taxes", taxes);
    }

    public long getFees() {
        return info.getLong("invst.fees", 0);
    }

    public void setFees(long fees) {
        info.put("invst.fees", fees);
    }

    public long getLoad() {
        return info.getLong("invst.load", 0);
    }

    public void setLoad(long load) {
        info.put("invst.load", load);
    }

    public long getWitholding() {
        return info.getLong("invst.withholding", 0);
    }

    public void setWitholding(long withholding) {
        info.put("invst.withholding", withholding);
    }

    public boolean getTaxExempt() {
        return info.getBoolean("invst.taxexempt", false);
    }

    public void setTaxExempt(boolean taxExempt) {
        info.put("invst.taxexempt", taxExempt);
    }

    public long getTotalAmount() {
        return info.getLong("invst.totalamt", 0);
    }

    public void setTotalAmount(long amount) {
        info.put("invst.totalamt", amount);
    }

    public long getGain() {
        return info.getLong("invst.gain", 0);
    }

    public void setGain(long gain) {
        info.put("invst.gain", gain);
    }

    public String getSellType() {
        return info.getString("invst.selltype", "");
    }

    public void setSellType(String sellType) {
        info.put("invst.selltype", sellType);
    }

    public String getSharesPerContract() {
        return info.getString("invst.sharespercontract", "");
    }

    public void setSharesPerContract(String shares) {
        info.put("invst.sharespercontract", shares);
    }

    public String getRelatedTradeID() {
        return info.getString("invst.reltradeid", "");
    }

    public void setRelatedTradeID(String relatedID) {
        info.put("invst.reltradeid", relatedID);
    }

    public String getRelatedTradeType() {
        return info.getString("invst.reltradetype", "");
    }

    public void setRelatedTradeType(String tradeType) {
        info.put("invst.reltradetype", tradeType);
    }

    public String getSecuredOption() {
        return info.getString("invst.securedoption", "");
    }

    public void setSecuredOption(String securedOption) {
        info.put("invst.securedoption", securedOption);
    }

    public String getSellReason() {
        return info.getString("invst.sellreason", "");
    }

    public void setSellReason(String sellReason) {
        info.put("invst.sellreason", sellReason);
    }

    public long getAccruedInterest() {
        return info.getLong("invst.accruedinterest", 0);
    }

    public void setAccruedInterest(long interest) {
        info.put("invst.accruedinterest", interest);
    }

    public String getSubAccountTo() {
        return info.getString("invst.subacctto", "");
    }

    public void setSubAccountTo(String subAcctTo) {
        info.put("invst.subacctto", subAcctTo);
    }

    public String getSubAccountFrom() {
        return info.getString("invst.subacctfrom", "");
    }

    public void setSubAccountFrom(String subAcctFrom) {
        info.put("invst.subacctfrom", subAcctFrom);
    }

    public String getOptionAction() {
        return info.getString("invst.optaction", "");
    }

    public void setOptionAction(String optAction) {
        info.put("invst.optaction", optAction);
    }

    public String getMarkUp() {
        return info.getString("invst.markup", "");
    }

    public void setMarkUp(String markup) {
        info.put("invst.markup", markup);
    }

    public String getBuyType() {
        return info.getString("invst.buytype", "");
    }

    public void setBuyType(String buyType) {
        info.put("invst.buytype", buyType);
    }


    /////////////////miscellaneous//////////////

    public void setOriginalForm(String s) {
        // Stored in the record but ignored by containsSameFields, so two transactions that differ
        // only in their original data still compare as the same.
        info.put("orig_data", s);
    }

    public String getOriginalForm() {
        return info.getString("orig_data", null);
    }
    

    @Override
    public String toString() {
        // Combines the FI transaction ID, posted int date, name (with memo fallback) and the
        // amount signed by the bank-account rules.
        return getFITxnId() + " " + getDatePostedInt() + " " + getName() + " " + getAmount(null);
    }

    public boolean isSameAs(OnlineTxn txn) {
        // The same instance always matches, even when its FI transaction ID is blank.
        if (txn == this) {
            return true;
        }
        String fiTxnID = this.getFITxnId();
        // A blank or null ID on this side never matches another object, so two distinct
        // transactions without IDs are never the same.
        if (fiTxnID == null || fiTxnID.trim().length() <= 0) {
            return false;
        }
        // Only the FI transaction IDs are compared; amount, dates and name play no part.
        return fiTxnID.equals(txn.getFITxnId());
    }

    public String toSerializedString() {
        // All record entries are copied into a new StreamTable, and its text form is returned; the
        // record itself is not changed.
        StreamTable oldInfoStyle = new StreamTable();
        oldInfoStyle.putAll(info);
        return oldInfoStyle.toString();
    }

    
    
    ///////////////// PLAID SYNC API FIELDS ///////////
    
    public void setTransactionCode(String transactionCode) {
        info.put("txn_code", transactionCode);
    }
    
    public String getTransactionCode() {
        // The location and payment fields below use getStr and return "" when unset, while the
        // location coordinates return 0.0.
        return info.getStr("txn_code", "");
    }
    
    public void setMerchantName(String merchantName) {
        info.put("merchant_nm", merchantName);
    }
    
    public String getMerchantName() {
        return info.getStr("merchant_nm", "");
    }
    
    public void setISOCurrencyCode(String isoCurrencyCode) {
        info.put("iso_curr", isoCurrencyCode);
    }
    
    public String getISOCurrencyCode() {
        return info.getStr("iso_curr", "");
    }
    
    public void setUnofficialCurrencyCode(String unofficialCurrencyCode) {
        info.put("unoff_curr", unofficialCurrencyCode);
    }
    
    public String getUnofficialCurrencyCode() {
        return info.getStr("unoff_curr", "");
    }
    
    public void setTransactionType(String transactionType) {
        info.put("txn_type", transactionType);
    }
    
    public String getTransactionType() {
        return info.getStr("txn_type", "");
    }

    public void setOriginalDescription(String originalDescription) {
        info.put("orig_desc", originalDescription);
    }
    
    public String getOriginalDescription() {
        return info.getStr("orig_desc", "");
    }
    
    public void setPlaidCategoryID(String categoryID) {
        info.put("category_id", categoryID);
    }
    
    public String getPlaidCategoryID() {
        return info.getStr("category_id", "");
    }
    
    public void setLocCity(String city) {
        info.put("loc.city", city);
    }
    
    public String getLocCity() {
        return info.getStr("loc.city", ""); 
    }
    
    public void setLocAddress(String address) {
        info.put("loc.addr", address);
    }
    
    public String getLocAddress() {
        return info.getStr("loc.addr", "");
    }
    
    public void setLocCountry(String country) {
        info.put("loc.country", country);
    }
    
    public String getLocCountry() {
        return info.getStr("loc.country", "");
    }
    
    public void setLocLongitude(Double longitude) {
        info.put("loc.lon", longitude);
    }
    
    public double getLocLongitude() {
        // Returns 0.0 when unset, so a missing longitude cannot be told apart from a stored 0.0.
        return info.getDouble("loc.lon", 0.0);
    }
    
    public void setLocLatitude(Double latitude) {
        info.put("loc.lat", latitude);
    }
    
    public double getLocLatitude() {
        return info.getDouble("loc.lat", 0.0);
    }
    
    public void setLocPostCode(String postcode) {
        info.put("loc.postcode", postcode);
    }
    
    public String getLocPostCode() {
        return info.getStr("loc.postcode", "");
    }
    
    public void setLocRegion(String region) {
        info.put("loc.region", region);
    }
    
    public String getLocRegion() {
        return info.getStr("loc.region", "");
    }
    
    public void setLocStoreNumber(String storenum) {
        info.put("loc.storenum", storenum);
    }
    
    public String getLocStoreNumber() {
        
        return info.getStr("loc.storenum", "");
    }


    public void setPmtByOrderOf(String byOrderOf) {
        info.put("pmt.by", byOrderOf);

    }

    public String getPmtByOrderOf() {
        return info.getStr("pmt.by", "");
    }

    public void setPmtPayee(String paymentPayee) {
        info.put("pmt.payee", paymentPayee);
    }

    public String getPmtPayee() {
        return info.getStr("pmt.payee", "");
    }

    public void setPmtPayer(String paymentPayer) {
        info.put("pmt.payer", paymentPayer);
    }

    public String getPmtPayer() {
        return info.getStr("pmt.payer", "");
    }

    public void setPmtMethod(String paymentMethod) {
        info.put("pmt.method", paymentMethod);
    }

    public String getPmtMethod() {
        return info.getStr("pmt.method", "");
    }
    
    public void setPmtProcessor(String paymentProcessor) {
        info.put("pmt.proc", paymentProcessor);
    }

    public String getPmtProcessor() {
        return info.getStr("pmt.proc", "");
    }
    
    public void setPmtPPDID(String paymentPPID) {
        info.put("pmt.ppid", paymentPPID);
    }

    public String getPmtPPDID() {
        return info.getStr("pmt.ppid", "");
    }
    
    public void setPmtReason(String paymentReason) {
        info.put("pmt.reason", paymentReason);
    }

    public String getPmtReason() {
        return info.getStr("pmt.reason", "");
    }
    
    public void setPmtReferenceNumber(String paymentReferenceNumber) {
        info.put("pmt.refnum", paymentReferenceNumber);
    }

    public String getPmtReferenceNumber() {
        return info.getStr("pmt.refnum", "");
    }
    
    public void setPaymentChannel(String paymentChannel) {
        info.put("pmt_channel", paymentChannel);
    }
    
    public String getPaymentChannel() {
        return info.getStr("pmt_channel", "");
    }
    
    public void setPending(boolean pending) {
        info.put("pending", pending);
    }
    
    public boolean isPending() {
        // Returns false when unset, so a transaction counts as not pending unless the flag was
        // written.
        return info.getBoolean("pending", false);
    }
    
    /**
     * Sets an extra parameter, stored under the key "extra." + paramName.
     *
     * @param paramName - param key to set
     * @param value - param value
     */
    public void setExtraParameter(String paramName, String value) {
        // The "extra." prefix keeps these keys apart from the fixed field keys, for example
        // paramName "ref" is stored as "extra.ref". These entries take part in containsSameFields
        // and toSerializedString like any other key.
        info.put("extra." + paramName, value);
    }


}
