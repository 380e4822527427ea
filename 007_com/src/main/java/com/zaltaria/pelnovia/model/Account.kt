/*
 * Models one node in a book's account tree: a bank, card, loan, asset or security account, an
 * income or expense category, or the single root, with its settings held in the synced info map
 * and read through typed getters and setters. itemWasUpdated rereads the cached type, legacy
 * number, start balance, adjustment and ID from that map, and getCurrencyType and getParentAccount
 * cache lazily on first use. Each account finds its parent through the "pid"/"parentid" parameter,
 * falling back to the book's root, while ensureHasSubAccount and removeSubAccount keep the
 * parents' copy-on-write child lists in step. Running balances are not computed here: saveBalances
 * swaps in a Balances object built elsewhere, and the getters read from it, flipping the sign for
 * income accounts.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.withLock

/*************************************************************************\
* This is one of the more important classes in the Pelnovia framework.
* It represents an account that can contain transaction splits. Accounts
* can be for banks, credit cards, asset accounts, loans, etc. Because 
* a transaction split can be either credited or debited to an account, 
* account objects can also represent categories of debited transactions
* (i.e. expense accounts) or credited transactions (i.e. income accounts).
* All accounts are subordinate to one special Root account, which
* itself cannot contain transaction splits.
*/
class Account(book: AccountBook) : PelnoviaSyncableItem(book) {

  /**
   * The string constants below are key names in the account's info map, so renaming a value would
   * stop existing stored accounts from being read back.
   */
  companion object {
    const val SYNCABLE_TYPE_VALUE: String = "acct"

    // keys in the account parameters map
    private const val BALANCE_ADJUSTMENT: String = "baladj"
    private const val PAYEES_LIST_ID_KEY: String = "ol_payees_list_id"
    private const val PAYMENTS_LIST_ID_KEY: String = "ol_payments_list_id"
    private const val TXNS_LIST_ID_KEY: String = "ol_txns_list_id"
    /**
     * Appended to the account's "id" to form the ID of its default downloaded-transactions list,
     * as getDownloadedTxns does.
     */
    private const val TXNS_LIST_ID_EXTENSION: String = ".oltxns"
    private const val CHECKNUM_LIST_SETTINGS_KEY: String = "checknum_settings"
    /**
     * getNextCheckNumberLong looks at no more than this many of the newest numbered checks when
     * picking the next number.
     */
    private const val NEXT_CHECK_NUM_LAST_N_CHECKS: Int = 5
    const val MONEYBOT_ID_KEY: String = "moneybot_id"

    const val SPLIT_ACCOUNT_ID: Int = -1

    // keys in the account info map
    const val ACCT_KEY_OLD_ID: String = "old_id"
    /**
     * Older key for the currency reference; getCurrencyType and setCurrencyType pass it together
     * with ACCT_KEY_CURRENCY_ID to the currency parameter helpers.
     */
    private const val ACCT_KEY_OLD_CURRID: String = "curr"
    private const val ACCT_KEY_CURRENCY_ID: String = "currid"
    /**
     * Holds the one-character code from AccountType.syncID(), such as "b" for BANK.
     */
    const val ACCT_KEY_TYPE: String = "type"


    // keys in the parameters table
    const val PARAM_VAT_PCT: String = "vat_pct" // value added tax percentage
    const val PARAM_VAT_ACCT: String = "vat_acct" // name of VAT account
    const val PARAM_VAT_ACCTID: String = "vat_acct_id" // VAT account ID number
    const val PARAM_VAT_APPLIES: String = "vat_applies" // whether account is subject to VAT
    const val PARAM_TAX_RELATED: String = "tax_related" // whether this category is tax related
    const val PARAM_QIF_TXNID: String = "qif.txn.lastid" // stores last QIF txn import ID used
    /**
     * Read through getIncludeInNetWorth, where an unset value counts as included.
     */
    const val PARAM_INCLUDE_IN_NET_WORTH: String = "applies_to_net_worth"

    /**
     * Builds an account whose info holds only its type code, so every other field takes the
     * defaults that itemWasUpdated and the getters apply; a null parent leaves it under the book's
     * root through getParentAccount's fallback.
     */
    @JvmStatic
    fun makeAccount(accountBook: AccountBook, accountType: AccountType, parent: Account?): Account {
      // create an account filling in the necessary template fields
      val acctInfo = SyncRecord()
      // Only the type is set; the account gets no name, start balance or ID of its own here.
      acctInfo[ACCT_KEY_TYPE] = accountType.syncID()

      val acct = Account(accountBook)
      // The account is put in editing mode before its fields are filled in; notifyAccountModified
      // returns at once while isInEditingMode is true.
      acct.setEditingMode()

      // Loads the record through the base item's update path, which this class overrides to reread
      // the cached type, balances and ID.
      acct.itemWasUpdated(acctInfo)

      // With no parent given, no "parentid" is stored, and getParentAccount then computes the root
      // each time.
      if (parent != null) {
        acct.setParentAccount(parent)
      }
      return acct
    }
  }

  /**
   * Set when the start balance or balance adjustment changes, either by a setter or by a sync
   * update; this class only ever sets it to true, and ORs the update check into its old value so a
   * pending change is not lost.
   */
  var balanceHasChanged: Boolean = false
  // cached balance values, calculated as we apply all the transactions
  private var balances = Balances()

  /**
   * Cache of the parent, cleared on each update and refilled from the "pid"/"parentid" parameter
   * by getParentAccount.
   */
  private var parentAccount: Account? = null
  /**
   * A copy-on-write list, so the loops over children below can run while another thread adds or
   * removes a child without a concurrent-modification error.
   */
  private val subAccounts = CopyOnWriteArrayList<Account>()

  /**
   * Taken from "id", else "netsync.guid", else the item's uuid, in itemWasUpdated.
   */
  private var accountID: String? = null
  // account information
  private var accountType: AccountType? = null
  /**
   * Null means not yet resolved; getCurrencyType fills it, and itemWasUpdated clears it so a
   * changed currency is picked up.
   */
  private var storedCurrencyType: CurrencyType? = null

  /**
   * The stored "sbal" value; getStartBalance adds internalBalanceAdjustment to it.
   */
  private var unadjustedStartBalance = 0L
  private var internalBalanceAdjustment = 0L
  /**
   * -1 means no legacy number yet; itemWillSync assigns a random unused one before syncing.
   */
  internal var acctNum = -1 // legacy account ID number

  /**
   * Local dirty flag, separate from the base item's; isDirty reports true if it, the base flag or
   * any descendant is dirty.
   */
  private var dirty = false

  private val setParamsLock = Any()

  private val syncItemType = SYNCABLE_TYPE_VALUE
  /**
   * Sets the "ts" entry to 0 and clears the dirty flags of this account and all its descendants
   * without syncing.
   */
  fun markAsGhostAccount() {
    info["ts"] = 0
    resetDirtyFlags()
  }

  override fun getSyncItemType() = syncItemType
  /**
   * Securities take their name from their currency and the root from the book, so "name" in the
   * info map is only read for other types, and a missing name gives "".
   */
  fun getAccountName(): String {
    return when (getAccountType()) {
      AccountType.SECURITY -> getCurrencyType().name
      AccountType.ROOT -> getBook().name
      else -> (info["name"] as String?) ?: ""
    }
  }

  /**
   * Writes "name" even for securities and the root, whose getAccountName ignores it.
   */
  fun setAccountName(value: String) {
    setParameter("name", value)
  }

  fun getUnadjustedStartBalance(): Long {
    return unadjustedStartBalance
  }

  fun getRootAccount(): Account {
    return getBook().getRootAccount()
  }

  /**
   * Called when the info map has changed; each cached field is rebuilt from the map, so code that
   * writes straight into info must still let this run before reading the cached values.
   */
  override fun itemWasUpdated() {
    storedCurrencyType = null

    // discard cached information that we want to re-read from the info table
    accountType = AccountType.typeForSyncID(
      info.getString(
        ACCT_KEY_TYPE,
        AccountType.BANK.syncID()
      )
    )
    // Missing legacy number reads as -1, which makes itemWillSync pick a new one.
    acctNum = info.getInt(ACCT_KEY_OLD_ID, -1)
    parentAccount = null
    // The old values are kept so a change can be detected after the stored ones are reread; only
    // the sum matters, so start 100 with adjustment 0 becoming start 80 with adjustment 20 does
    // not set the flag.
    val oldStartBalance = unadjustedStartBalance
    val oldBalanceAdjustment = internalBalanceAdjustment
    // "sbal" and the adjustment key are stored as raw currency strings, and a missing entry reads
    // as "0".
    unadjustedStartBalance = CurrencyType.parseRaw(info.getString("sbal", "0")!!)
    internalBalanceAdjustment = CurrencyType.parseRaw(info.getString(BALANCE_ADJUSTMENT, "0")!!)
    balanceHasChanged =
      balanceHasChanged || oldStartBalance + oldBalanceAdjustment != unadjustedStartBalance + internalBalanceAdjustment
    // An explicit "id" wins, then a "netsync.guid" value, and the item's uuid is the last resort,
    // so accountID is never left null here.
    accountID = info.getString("id", null)
    if (accountID == null) {
      accountID = info.getString("netsync.guid", null)
      if (accountID == null) {
        accountID = uuid
      }
    }
  }

  /**
   * Gives the account a legacy number before its first sync.
   */
  override fun itemWillSync() {
    // generate a random account number
    if (acctNum < 0) {
      var newAcctNum: Int
      do {
        // nextFloat() is in [0, 1), so after rounding the number lies from 0 to 10,000,000; the
        // loop repeats until the book has no account with that number.
        newAcctNum = Math.round(Random().nextFloat() * 10000000)
      } while (getBook().getAccountByNum(newAcctNum) != null)
      val info = super.getInfo()
      acctNum = newAcctNum
      // Writes the number into the base item's info map directly, so no setParameter side effects
      // run.
      info.put(ACCT_KEY_OLD_ID, newAcctNum)
    }
    super.itemWillSync()
  }

  /**
   * True when this account has no children in its own list, whatever its type.
   */
  val isLeafNode: Boolean
    // Accounts can have sub-accounts. Leaf accounts are accounts that
    // don't have any children
    get() = subAccounts.isEmpty()

  /**
   * Root, income and expense accounts are never included; for the rest only an explicit false
   * excludes them, so an unset parameter (null) counts as included.
   */
  fun getIncludeInNetWorth(): Boolean {
    return isAccountNetWorthEligible && getBooleanParameter(PARAM_INCLUDE_IN_NET_WORTH) != false
  }

  fun setIncludeInNetWorth(newValue: Boolean) {
    setParameter(PARAM_INCLUDE_IN_NET_WORTH, newValue)
  }

  /**
   * Null means the setting was never made on this account, which shouldApplyVAT treats as "use the
   * root's value".
   */
  fun getUsesVAT(): Boolean? {
    return getBooleanParameter("use_vat")
  }

  fun setUsesVAT(newValue: Boolean?) {
    setParameter("use_vat", newValue)
  }

  // the root account uses its own setting; other accounts fall back on the root account's setting
  fun shouldApplyVAT(): Boolean? {
    // Reads the cached accountType field, not getAccountType(), so it relies on itemWasUpdated or
    // setAccountType having filled it.
    return if (accountType === AccountType.ROOT) {
      getUsesVAT()
    } else {
      var usesVAT = getUsesVAT()
      if (usesVAT == null) {
        val account = getBook().rootAccount
        usesVAT = account?.getUsesVAT()
      }
      usesVAT
    }
  }

  /**
   * The same type test as isRegisterAccount: root, income and expense are excluded, every other
   * type is eligible.
   */
  val isAccountNetWorthEligible: Boolean
    get() = when (getAccountType()) {
      AccountType.ROOT, AccountType.EXPENSE, AccountType.INCOME -> false
      else -> true
    }


  /**
   * Reads the "checknum_tags" parameter, which holds one encoded string of tab-separated,
   * individually encoded tags; a missing parameter with a null default gives an empty array.
   */
  @Deprecated("this is no longer used when populating check numbers popups")
  fun getCheckNumTags(deflt: String?): Array<String?> {
    val parameter = this.getParameter("checknum_tags", deflt) ?: return arrayOfNulls(0)

    var checkNumTags = parameter
    // The first decode undoes the encoding of the whole joined string; each field is decoded again
    // below because setCheckNumTags encodes twice.
    checkNumTags = StringUtils.decode(checkNumTags)

    val tagArray: Array<String?>
    val fields = StringUtils.countFields(checkNumTags, '\t')
    tagArray = arrayOfNulls(fields)

    for (i in 0..<fields) {
      tagArray[i] = StringUtils.decode(StringUtils.fieldIndex(checkNumTags, '\t', i))
    }
    return tagArray
  }

  /**
   * A null array removes the parameter; otherwise each tag is encoded, joined with tabs and the
   * result encoded again, the reverse of getCheckNumTags.
   */
  @Deprecated("this is no longer used when populating check numbers popups")
  fun setCheckNumTags(checkTags: Array<String?>?) {
    if (checkTags == null) {
      this.removeParameter("checknum_tags")
      return
    }
    val sb = StringBuffer()
    run {
      var i = 0
      val length = checkTags.size
      while (i < length) {
        if (i != 0) {
          sb.append('\t')
        }
        // A null entry in the array would throw here, so callers must pass only non-null tags.
        val s = checkTags[i]!!
        sb.append(StringUtils.encode(s))
        ++i
      }
    }

    val s = sb.toString()
    this.setParameter("checknum_tags", StringUtils.encode(s))
  }

  /**
   * The getter falls back to the root's settings; assigning null stores a null map under the
   * settings key.
   */
  var checkNumSettings: CheckNumSettings?
    get() = this.getCheckNumSettings(true)
    set(checkSettings) {
      if (checkSettings == null) {
        this.setParameter(CHECKNUM_LIST_SETTINGS_KEY, null as Map<String?, Any?>?)
      } else {
        this.setParameter(CHECKNUM_LIST_SETTINGS_KEY, checkSettings.getInfo())
      }
    }

  /**
   * Reads the settings submap of this account; if it is empty and returnDefaultIfNone is true, the
   * root's submap is used instead, and an empty result either way gives null.
   */
  fun getCheckNumSettings(returnDefaultIfNone: Boolean): CheckNumSettings? {
    var checkSettings = info.getSubset(CHECKNUM_LIST_SETTINGS_KEY)
    if (checkSettings.size <= 0 && returnDefaultIfNone) {
      // return the settings used at the root level account
      val root = this.getRootAccount()
      checkSettings = root.getInfo().getSubset(CHECKNUM_LIST_SETTINGS_KEY)
    }
    return if (checkSettings.size <= 0) {
      // no check number settings
      null
    } else {
      CheckNumSettings(checkSettings)
    }
  }

  /**
   * Converts the int date from getCreationDateInt to milliseconds; an account with no creation
   * date gives whatever convertIntDateToLong makes of 0.
   */
  @Deprecated("deprecated as of build 1915.  Please use getCreationDateInt() which has been around since 2014")
  fun getCreationDate(): Long {
    return DateUtil.convertIntDateToLong(getCreationDateInt()).time
  }

  @Deprecated("deprecated as of build 1915.  Please consider using setCreationDateInt()")
  fun setCreationDate(d: Long) {
    val date = DateUtil.convertLongDateToInt(d)
    setCreationDateInt(date)
  }

  /**
   * Prefers the int "date_created" value when it is positive, then the older millisecond
   * "creation_date", and returns 0 when neither is set.
   */
  fun getCreationDateInt(): Int {
    val date = this.getIntParameter("date_created", -1)
    if (date > 0) {
      return date
    }
    val longDate = this.getLongParameter("creation_date", 0)
    return if (longDate == 0L) {
      0
    } else {
      DateUtil.convertLongDateToInt(longDate)
    }
  }

  /**
   * Both keys are written so readers of either format see the same date.
   */
  fun setCreationDateInt(date: Int) {
    this.setParameter("date_created", date)
    // also store the date in the older long format
    this.setParameter("creation_date", DateUtil.convertIntDateToLong(date).time)
  }


  /**
   * Credit cards keep their number in the card-number parameter, so this returns that instead of
   * "ofx_account_number".
   */
  fun getOFXAccountNumber(): String {
    return if (this.getAccountType() === AccountType.CREDIT_CARD)
      this.getCardNumber()
    else
      this.getParameter("ofx_account_number", "")!!
  }

  /**
   * Routes to the same two places getOFXAccountNumber reads, so the two stay paired for credit
   * cards.
   */
  @Deprecated("please use setOnlineIDForServiceID()")
  fun setOFXAccountNumber(str: String) {
    if (this.getAccountType() === AccountType.CREDIT_CARD) {
      this.setCardNumber(str)
    } else {
      this.setParameter("ofx_account_number", str)
    }
  }

  fun getOFXAccountKey(): String? {
    return this.getParameter("ofx_account_key", "")
  }

  fun setOFXAccountKey(str: String?) {
    this.setParameter("ofx_account_key", str)
  }

  fun getOFXAccountType(): String? {
    return this.getParameter("ofx_account_type", "")
  }

  fun setOFXAccountType(str: String?) {
    this.setParameter("ofx_account_type", str)
  }

  /**
   * A stored value below 0 counts as unset and the default is picked by account type; the codes
   * themselves are passed on as they are.
   */
  fun getOFXAccountMsgType(): Int {
    val msgType = this.getIntParameter("ofx_acct_msg_type", -1)
    if (msgType >= 0)
      return msgType
    // default message type depends on the account type
    return when (this.getAccountType()) {
      AccountType.CREDIT_CARD -> 5
      AccountType.INVESTMENT -> 6
      AccountType.BANK -> 4
      else -> 4
    }
  }

  fun setOFXAccountMsgType(msgType: Int) {
    this.setParameter("ofx_acct_msg_type", msgType)
  }

  /**
   * Each bill-pay getter falls back to the matching non-bill-pay value when its own key is
   * missing, so bill pay uses the banking details until set apart.
   */
  fun getOFXBillPayBankID(): String? {
    return this.getParameter("ofx_bpbank_id", getOFXBankID())
  }

  fun setOFXBillPayBankID(str: String?) {
    this.setParameter("ofx_bpbank_id", str)
  }

  fun getOFXBillPayAccountNumber(): String? {
    return this.getParameter("ofx_bpaccount_number", getOFXAccountNumber())
  }

  fun setOFXBillPayAccountNumber(str: String?) {
    this.setParameter("ofx_bpaccount_number", str)
  }

  fun getOFXBillPayAccountType(): String? {
    return this.getParameter("ofx_bpaccount_type", this.getOFXAccountType())
  }

  fun setOFXBillPayAccountType(str: String?) {
    this.setParameter("ofx_bpaccount_type", str)
  }

  /**
   * A missing bank ID gives "" rather than null.
   */
  fun getOFXBankID(): String? {
    return this.getParameter("ofx_bank_id") ?: ""
  }

  fun setOFXBankID(bankId: String?) {
    this.setParameter("ofx_bank_id", bankId)
  }

  fun getOFXBranchID(): String? {
    return this.getParameter("ofx_branch_id", "")
  }

  fun setOFXBranchID(branchId: String?) {
    this.setParameter("ofx_branch_id", branchId)
  }

  fun getOFXBrokerID(): String? {
    return this.getParameter("ofx_broker_id", "")
  }

  fun setOFXBrokerID(str: String?) {
    this.setParameter("ofx_broker_id", str)
  }


  /**
   * A bank account with no online banking links of any source is a candidate.
   */
  val isOnlineBankingCandidate: Boolean
    get() = accountType == AccountType.BANK && getBankingServices().isEmpty()

  fun isOnlineBillpayCandidate(): Boolean {
    return accountType == AccountType.BANK && getBillPayFI() == null
  }

  val isOnlineEnabled: Boolean
    get() = canDownloadTxns() || getBillPayFI() != null

  /**
   * True when any linked service with a resolved service object reports that it can download
   * transactions for this account; links whose service is null are skipped.
   */
  fun canDownloadTxns(): Boolean {
    for (link in getBankingServices()) {
      val service = link.service ?: continue
      if (service.canDownloadTransactionsForAccount(this)) {
        return true
      }
    }
    return false
  }


  /**
   * Builds the account's online banking links from three sources, in this order: a legacy "olbfi"
   * service ID paired with the OFX account number, mappings that online service accounts hold for
   * this account, and "olblink.<serviceID>" parameters.
   */
  fun getBankingServices(): List<OnlineServiceLink> {
    val links: ArrayList<OnlineServiceLink> = ArrayList()

    // look for a backup preference from a previous version of Pelnovia
    val backupServiceID = this.getParameter("olbfi", null)
    // A blank legacy ID, which setBankingFI writes when cleared, is treated as no service.
    if (backupServiceID != null && !StringUtils.isBlank(backupServiceID)) {
      // look for the account number
      val acctNum = this.getOFXAccountNumber()
      // The legacy link needs an account number; without one it is not created.
      if (!StringUtils.isBlank(acctNum)) {
        // create a link from the backup service ID
        val link = OnlineServiceLink(backupServiceID, acctNum, this)
        link.addIfUniqueAndFound(links)
      }
    }

    // search for mappings from online service accounts to this account
    val aServices = OnlineAccountMapping.findServiceReferencesToAccount(this)
    if (aServices != null) {
      for (link in aServices) {
        link.addIfUniqueAndFound(links)
      }
    }

    // now check account parameters
    val paramPrefix = "olblink."
    for (keyObj in this.info.keys) {
      val paramKey = keyObj as String
      // For a key "olblink.abc" the service ID is "abc" and the parameter's value is the online
      // account ID.
      if (paramKey.startsWith(paramPrefix)) {
        val svcID = paramKey.substring(paramPrefix.length)
        val acctID = this.getParameter(paramKey, "")!!
        val link: OnlineServiceLink = OnlineServiceLink(svcID, acctID, this)
        link.addIfUniqueAndFound(links)
      }
    }

    // Links whose service could not be resolved sort to the end; for two resolved services the
    // arguments are swapped, so the order compareToX gives is reversed.
    links.sortWith { o1, o2 ->
      val s1 = o1.service
      val s2 = o2.service
      // Identical service objects, including two null ones, compare equal and keep their relative
      // order because the sort is stable.
      if (s1 === s2) {
        0
      } else if (s1 == null) {
        1
      } else if (s2 == null) {
        -1
      } else {
        s2.protocol.compareToX(s1.protocol)
      }
    }
    // finally, return our sorted, unique list of services
    return links
  }


  /**
   * For the "md:plaid" service the ID comes from that service's link, or null if none; every other
   * service ID gets the OFX account number, whatever the ID.
   */
  fun getOnlineIDForServiceID(serviceID: String): String? {
    if ("md:plaid" == serviceID) {
      // the "plaid" service gets its account ID from the currently bound account ID
      for (link in getBankingServices()) {
        if (link.onlineServiceID == serviceID) {
          return link.accountID
        }
      }
      return null
    } else {
      // all other IDs are the OFX account number
      return this.getOFXAccountNumber()
    }
  }

  /**
   * Writes the per-service link parameter that getBankingServices reads back; a null accountID is
   * passed through to setParameter.
   */
  fun setOnlineIDForServiceID(
    serviceID: String,
    accountID: String?
  ) {
    this.setParameter("olblink.$serviceID", accountID)
  }

  /**
   * Returns the first linked service, in getBankingServices' sorted order, that can download
   * transactions for this account.
   */
  fun getBankingFI(): OnlineService? {
    for (link in getBankingServices()) {
      val svc = link.service
      if (svc != null && svc.canDownloadTransactionsForAccount(this)) return svc
    }
    return null
  }

  @Deprecated("please use set setOnlineAccountNumber(onlineService, accountNumber) \n" +
          "    ")
  /**
   * Clearing writes "" rather than removing the key; getBankingServices treats a blank value as no
   * legacy service.
   */
  fun setBankingFI(service: OnlineService?) {
    if (service != null) {
      this.setParameter("olbfi", service.serviceId)
    } else {
      this.setParameter("olbfi", "")
    }
  }

  /**
   * Looks up the "bpfi" service ID among all services the book's online info knows; no stored ID
   * or no match gives null.
   */
  fun getBillPayFI(): OnlineService? {
    // get the billpay information
    val fiServiceID = this.getParameter("bpfi", null)
    if (fiServiceID == null) {
      return null
    }
    // The book must have online info here, or this throws.
    val onlineInfo = book.getOnlineInfo()!!
    for (svc in onlineInfo.getAllServices()) {
      if (svc.serviceId == fiServiceID) {
        return svc
      }
    }
    return null
  }

  fun setBillPayFI(service: OnlineService?) {
    if (service != null) {
      this.setParameter("bpfi", service.serviceId)
    } else {
      this.setParameter("bpfi", "")
    }
  }

  /**
   * The newer "hide" key wins; without it the older "hide_on_hp" key is read, and without either,
   * securities are hidden and other types shown.
   */
  fun getHideOnHomePage(): Boolean {
    return this.getBooleanParameter(
      "hide",
      this.getBooleanParameter("hide_on_hp", this.getAccountType() === AccountType.SECURITY)
    )
  }

  fun setHideOnHomePage(hide: Boolean) {
    this.setParameter("hide", if (hide) "yes" else "no")
  }

  /**
   * The newer "is_inactive" key wins, falling back to the older "inact" key, then to false.
   */
  fun getAccountIsInactive(): Boolean {
    return this.getBooleanParameter(
      "is_inactive",
      this.getBooleanParameter("inact", false)
    )
  }

  fun setAccountIsInactive(isInactive: Boolean) {
    this.setParameter("is_inactive", isInactive)
  }

  /**
   * Walks from this account up through at most 20 accounts; reaching the root returns false, so
   * the root's own flag is never consulted.
   */
  val accountOrParentIsInactive: Boolean
    get() {
      // check ourselves, then our ancestors
      var hierarchyLimit = 20
      var p: Account? = this
      while (hierarchyLimit-- > 0) {
        if (p == null) {
          break
        }
        if (p.getAccountType() === AccountType.ROOT) {
          return false
        }
        if (p.getAccountIsInactive()) {
          return true
        }
        p = p.getParentAccount()
        // Stops on a missing parent or a chain that loops back to this account, either of which
        // gives false.
        if (p == null || p === this || p == this) {
          break
        }
      }
      return false
    }


  /**
   * Moves transactions stored in the old "dl_txn_info" parameter into a new OnlineTxnList and
   * returns it, or returns null when there is nothing to move.
   */
  @Synchronized
  fun migrateFromOldDownloadedTxns(): OnlineTxnList? {
    System.err.println("updating txns list for account " + getFullAccountName())
    val txns: OnlineTxnList?
    // try to read the existing transaction information
    val txnListStr = this.getParameter("dl_txn_info", null)
    if (txnListStr != null) {
      val txnListInfo = StreamTable()
      // A decode error is logged with the raw text, and the list is still built from whatever the
      // table holds after the failed read.
      try {
        txnListInfo.readFrom(txnListStr)
      } catch (e: Exception) {
        System.err.println("Warning: error decoding transaction list: $e")
        e.printStackTrace(System.err)
        System.err.println("-------txn list encoding-------")
        System.err.print(txnListStr)
        System.err.println("-------------------------------")
      }
      txns = OnlineTxnList(this.getBook(), txnListInfo)
      // Carries over the last OFX update time and the online available and ledger balances from
      // the account's own parameters, with 0 for any that is missing.
      txns.setOFXLastTxnUpdate(
        this.getLongParameter("ofx_last_txn_update", 0),
        "ofx"
      )
      txns.setOnlineAvailBalance(
        this.getLongParameter("ol.availbal", 0),
        this.getLongParameter("ol.availbalasof", 0)
      )
      txns.setOnlineLedgerBalance(
        this.getLongParameter("ol.ledgerbal", 0),
        this.getLongParameter("ol.ledgerbalasof", 0)
      )
      // Removing the old parameter makes a second call return null, so the data is moved only
      // once; the carried-over balance and update keys are left in place.
      this.removeParameter("dl_txn_info")
    } else {
      txns = null
    }
    return txns
  }


  /**
   * Finds the account's downloaded-transactions list in three steps and creates one only when the
   * account has a non-blank "id".
   */
  @Synchronized
  fun getDownloadedTxns(): OnlineTxnList? {
    // first see if we can pick up the original transaction list
    val myID = info.getString("id", null)
    // For an "id" of "abc" the default list ID is "abc.oltxns"; it is only looked up when the "id"
    // is not blank.
    val defaultTxnsListID = myID + TXNS_LIST_ID_EXTENSION
    if (!StringUtils.isBlank(myID)) {
      val defaultTxnList: SyncableItem? = this.getBook().getItemForID(defaultTxnsListID)
      if (defaultTxnList != null && defaultTxnList is OnlineTxnList) {
        return defaultTxnList
      }
    }

    // otherwise, we try the old location
    var txnsListID = info.getString(TXNS_LIST_ID_KEY, null)
    // When the older key holds no list ID, the default ID is tried again as the stored one.
    if (StringUtils.isBlank(txnsListID) && !StringUtils.isBlank(myID)) {
      txnsListID = defaultTxnsListID
    }
    // An item found under the ID but of another class is ignored, and the search moves on.
    if (!StringUtils.isBlank(txnsListID)) {
      val txnsObj: SyncableItem? = this.getBook().getItemForID(txnsListID)
      if (txnsObj != null && txnsObj is OnlineTxnList) {
        return txnsObj
      }
    }

    if (!StringUtils.isBlank(myID)) {
      // we don't have a list of transactions yet, so create one linked to this account
      val txns: OnlineTxnList = OnlineTxnList(getBook())
      // The new list gets the default ID, so the first lookup finds it on later calls without
      // storing anything on the account.
      txns.setParameter("id", defaultTxnsListID)
      txns.syncItem()
      return txns
    }

    return null
  }

  /**
   * Tells the book this account changed after its downloaded transactions were updated.
   */
  fun downloadedTxnsUpdated() {
    this.getBook().notifyAccountModified(this)
  }

  /**
   * Returns without notifying while the account is in editing mode.
   */
  fun notifyAccountModified() {
    if (this.isInEditingMode)
      return
    // The parent's children are re-sorted first, since a changed name or type can change where
    // this account belongs among its siblings.
    if (parentAccount != null) {
      parentAccount!!.sortSubAccounts()
    }
    this.getBook().notifyAccountModified(this)
  }


  /**
   * Returns the payee list whose ID is stored on the account, or creates, syncs and links a new
   * one when none is found.
   */
  @Synchronized
  fun getOnlinePayees(): OnlinePayeeList {
    // see if we can pick up an existing payee list
    val payeesListID = info.getString(PAYEES_LIST_ID_KEY, null)
    if (payeesListID != null) {
      val payeesObj: SyncableItem? = this.getBook().getItemForID(payeesListID)
      if (payeesObj != null && payeesObj is OnlinePayeeList) {
        return payeesObj
      }
    }

    // if we're here, it means we didn't find a payees list. create a new one
    val payees: OnlinePayeeList = OnlinePayeeList(getBook())
    // The new list is synced before its uuid is stored, so the stored ID points at a saved item.
    payees.syncItem()
    setOnlinePayees(payees)
    return payees
  }

  fun setOnlinePayees(payees: OnlinePayeeList) {
    setParameter(PAYEES_LIST_ID_KEY, payees.uuid)
  }


  /**
   * Same lookup-or-create pattern as getOnlinePayees, for the payments list.
   */
  @Synchronized
  fun getOnlinePayments(): OnlinePaymentList {
    // see if we can pick up an existing payments list
    val paymentsListID = info.getString(PAYMENTS_LIST_ID_KEY, null)
    if (paymentsListID != null) {
      val itemForID = getBook().getItemForID(paymentsListID)
      val list = if (itemForID is OnlinePaymentList) itemForID else null
      if (list != null) {
        return list
      }
    }

    // if we're here, it means we didn't find a payments list. create a new one
    val payments: OnlinePaymentList = OnlinePaymentList(getBook())
    // Synced before its uuid is recorded under the payments key.
    payments.syncItem()
    setParameter(PAYMENTS_LIST_ID_KEY, payments.uuid)
    return payments
  }

  fun setOnlinePayments(payments: OnlinePaymentList) {
    setParameter(PAYMENTS_LIST_ID_KEY, payments.uuid)
  }


  fun getComment(): String? {
    return this.getParameter("comment", "")
  }

  fun setComment(comment: String?) {
    this.setParameter("comment", comment)
  }

  /**
   * Gets an array of Strings for the account's full name. Each element of the
   * array represents a different part of the account name. Useful for
   * representing a account in a tree-like form
   *
   * @return an array of Strings, one account name per element
   */
  fun getAllAccountNames(): Array<String?> {
    // the parts of the account name, split by ":"
    var acctNameParts = arrayOfNulls<String>(
      this.depth
    )

    // Fills the array from the end, leaf first, moving to the parent each step; depth counts this
    // account's ancestors without the root, so for "Assets:Bank" the array is ["Assets", "Bank"].
    var acct: Account? = this
    var i = acctNameParts.size - 1
    while (0 <= i) {
      acctNameParts[i] = acct!!.getAccountName()
      acct = acct.getParentAccount()
      --i
    }
    return acctNameParts
  }

  /**
   * Builds the fully-qualified name of the account and returns it
   */
  fun getFullAccountName(): String {
    // Prepends each ancestor's name and a colon until the root, a missing parent, a loop back to
    // this account or 20 levels, giving e.g. "Assets:Bank:Checking".
    val sb = StringBuilder(getAccountName())
    var hierarchyLimit = 20
    var p = getParentAccount()
    while (hierarchyLimit-- > 0) {
      if (p == null || p === this || p == this) {
        break
      }
      // The root's name is the book name and is left out of the full name.
      if (p.getAccountType() === AccountType.ROOT) {
        break
      }
      sb.insert(0, ':')
      sb.insert(0, p.getAccountName())
      p = p.getParentAccount()
    }
    return sb.toString()
  }

  /**
   * Adjusts the baseline balance for the account.
   */
  fun adjustStartBalance(adjustAmount: Long) {
    // Subtracts from the stored start balance without writing "sbal" or setting balanceHasChanged,
    // so the change lives only in memory until the next setStartBalance.
    unadjustedStartBalance -= adjustAmount
  }

  /**
   * Only income accounts are shown with flipped sign; the "User" balance getters multiply by -1
   * for them, so a stored -500 is shown as 500.
   */
  fun balanceIsNegated(): Boolean {
    return this.getAccountType() === AccountType.INCOME
  }

  fun getUserStartBalance(): Long {
    return this.getStartBalance() * if (balanceIsNegated()) -1 else 1
  }

  fun getUserUnadjustedStartBalance(): Long {
    return unadjustedStartBalance * (if (balanceIsNegated()) -1 else 1)
  }

  /**
   * Returns -1 for income accounts and 1 for all others, shared by the User balance getters below.
   */
  private fun negatedBalanceMultiplier(): Int {
    return if (balanceIsNegated()) -1 else 1
  }

  fun getUserCurrentBalance(): Long {
    return balances.getCurrentBalance() * negatedBalanceMultiplier()
  }

  fun getUserClearedBalance(): Long {
    return balances.getClearedBalance() * negatedBalanceMultiplier()
  }

  fun getUserReconcilingBalance(): Long {
    return balances.getReconcilingBalance() * negatedBalanceMultiplier()
  }

  fun getUserBalance(): Long {
    return balances.getBalance() * negatedBalanceMultiplier()
  }

  fun getUserConfirmedBalance(): Long {
    return balances.getConfirmedBalance() * negatedBalanceMultiplier()
  }

  /**
   * Returns the "baseline" balance for the account as recorded when the user
   * establishes an account register.
   */
  fun getStartBalance(): Long {
    // The start balance the user entered plus the internal adjustment, e.g. 1000 + 25 gives 1025.
    return unadjustedStartBalance + internalBalanceAdjustment
  }

  /**
   * The setter writes the new adjustment to the info map every time, but marks balanceHasChanged
   * only when the value differs.
   */
  var balanceAdjustment: Long
    get() = internalBalanceAdjustment
    set(newBalanceAdjustment) {
      val oldBalanceAdjustment = internalBalanceAdjustment
      internalBalanceAdjustment = newBalanceAdjustment
      setParameter(BALANCE_ADJUSTMENT, newBalanceAdjustment)
      if (oldBalanceAdjustment != internalBalanceAdjustment) {
        balanceHasChanged = true
      }
    }

  /**
   * Adds each sub-account's recursive start balance after converting it from that child's currency
   * to this account's, so the total is in this account's currency.
   */
  fun getRecursiveStartBalance(): Long {
    var bal: Long = 0
    bal = this.getStartBalance()

    // Walks the children by index from the last to the first; the order does not change the sum.
    var i = this.getSubAccountCount() - 1
    while (i >= 0) {
      val subAccount = this.getSubAccount(i)
      if (subAccount != null) {
        val acct = subAccount
        bal += CurrencyUtil.convertValue(
          acct.getRecursiveStartBalance(),
          acct.getCurrencyType(),
          this.getCurrencyType()
        )
      }
      --i
    }

    return bal
  }

  /**
   * The sign flip applies to the whole converted total, using this account's type only.
   */
  fun getRecursiveUserStartBalance(): Long {
    return this.getRecursiveStartBalance() * if (balanceIsNegated()) -1 else 1
  }

  fun getCurrentBalance(): Long {
    return balances.getCurrentBalance()
  }

  /**
   * Same recursive, currency-converted sum as the other Recursive getters, over the current
   * balance.
   */
  fun getRecursiveCurrentBalance(): Long {
    var bal = balances.getCurrentBalance()
    for (subacct in subAccounts) {
      bal += CurrencyUtil.convertValue(
        subacct.getRecursiveCurrentBalance(),
        subacct.getCurrencyType(),
        this.getCurrencyType()
      )
    }
    return bal
  }

  fun getRecursiveUserCurrentBalance(): Long {
    return this.getRecursiveCurrentBalance() * if (balanceIsNegated()) -1 else 1
  }

  fun getClearedBalance(): Long {
    return balances.getClearedBalance()
  }

  fun getConfirmedBalance(): Long {
    return balances.getConfirmedBalance()
  }

  fun getRecursiveClearedBalance(): Long {
    var bal: Long = 0
    bal = balances.getClearedBalance()

    var i = this.getSubAccountCount() - 1
    while (i >= 0) {
      val subAccount = this.getSubAccount(i)
      if (subAccount != null) {
        val acct = subAccount
        bal += CurrencyUtil.convertValue(
          acct.getRecursiveClearedBalance(),
          acct.getCurrencyType(),
          this.getCurrencyType()
        )
      }
      --i
    }

    return bal
  }

  fun getRecursiveUserClearedBalance(): Long {
    return this.getRecursiveClearedBalance() * if (balanceIsNegated()) -1 else 1
  }

  fun getReconcilingBalance(): Long {
    return balances.getReconcilingBalance()
  }

  fun getRecursiveReconcilingBalance(): Long {
    var bal: Long = 0
    bal = balances.getReconcilingBalance()

    var i = this.getSubAccountCount() - 1
    while (i >= 0) {
      val subAccount = this.getSubAccount(i)
      if (subAccount != null) {
        val acct = subAccount
        bal += CurrencyUtil.convertValue(
          acct.getRecursiveReconcilingBalance(),
          acct.getCurrencyType(),
          this.getCurrencyType()
        )
      }
      --i
    }

    return bal
  }

  fun getRecursiveUserReconcilingBalance(): Long {
    return this.getRecursiveReconcilingBalance() * if (balanceIsNegated()) -1 else 1
  }

  /**
   * Picks one of the cached balances by type; UNCONFIRMED is the normal balance minus the
   * confirmed one, e.g. 1200 - 1000 = 200, and a null type gives the normal balance.
   */
  fun getBalance(balanceType: BalanceType?): Long {
    val balance: Long

    when (balanceType) {
      BalanceType.NORMAL -> {
        balance = this.getBalance()
      }

      BalanceType.CURRENT -> {
        balance = this.getCurrentBalance()
      }

      BalanceType.CLEARED -> {
        balance = this.getClearedBalance()
      }

      BalanceType.CONFIRMED -> {
        balance = this.getConfirmedBalance()
      }

      BalanceType.UNCONFIRMED -> {
        balance = this.getBalance() - this.getConfirmedBalance()
      }

      else -> {
        balance = this.getBalance()
      }
    }

    return balance
  }

  fun getBalance(): Long {
    return balances.getBalance()
  }

  fun getRecursiveBalance(): Long {
    var bal: Long = 0
    bal = balances.getBalance()

    var i = this.getSubAccountCount() - 1
    while (i >= 0) {
      val subAccount = this.getSubAccount(i)
      if (subAccount != null) {
        val acct = subAccount
        bal += CurrencyUtil.convertValue(acct.getRecursiveBalance(), acct.getCurrencyType(), this.getCurrencyType())
      }
      --i
    }

    return bal
  }

  fun getRecursiveUserBalance(): Long {
    return this.getRecursiveBalance() * if (balanceIsNegated()) -1 else 1
  }

  fun getUnconfirmedTxnCount(): Int {
    return balances.getNewTxnCount()
  }

  fun getTxnCount(): Long {
    return balances.getTxnCount()
  }

  /**
   * Puts a new Balances for this account and every descendant into the map, keyed by account, so a
   * recalculation has an entry for each account in the subtree.
   */
  internal fun recordStartingBalances(zeroedBalances: MutableMap<Account, Balances>) {
    zeroedBalances.put(this, Balances(this))
    for (subacct in subAccounts) {
      subacct.recordStartingBalances(zeroedBalances)
    }
  }

  /**
   * Installs the newly computed balances and reports whether any value differs from the ones they
   * replace.
   */
  internal fun saveBalances(newBalances: Balances): Boolean {
    val oldBalances = balances
    balances = newBalances
    val balanceChanged = !newBalances.hasEqualBalances(oldBalances)
    return balanceChanged
  }

  /**
   * Sets the start balance of the account to a new value.
   */
  fun setStartBalance(newStartBalance: Long) {
    // Writes "sbal" each time, but sets balanceHasChanged only when the value actually changes.
    val oldStartBalance = unadjustedStartBalance
    unadjustedStartBalance = newStartBalance
    setParameter("sbal", newStartBalance)
    if (oldStartBalance != unadjustedStartBalance) {
      balanceHasChanged = true
    }
  }

  /**
   * Returns the currency object that dictates how balances
   * in this account are represented to the user.
   *
   * @return the currency type used by the account.
   */
  fun getCurrencyType(): CurrencyType {
    // Checked once without the lock and again inside it, so the common cached case takes no lock
    // and only one thread resolves the type.
    val storedCurrencyType = storedCurrencyType
    if (storedCurrencyType != null) return storedCurrencyType

    synchronized(this) {
      val storedCurrencyType = storedCurrencyType
      if (storedCurrencyType != null) return storedCurrencyType

      // The root account simply uses the base currency type
      if (this.getAccountType() === AccountType.ROOT) {
        // The root always uses the book's base currency and caches it.
        val baseType = book.currencies.baseType
        this.storedCurrencyType = baseType
        return baseType
      }

      // Resolves the currency from the old or new key; a missing or unknown reference gives null.
      val accountCurr = this.getCurrencyParameter(
        ACCT_KEY_OLD_CURRID,
        ACCT_KEY_CURRENCY_ID,
        null
      )
      // The fallback currency is returned without caching, so a later call resolves the stored
      // reference again.
      return if (accountCurr != null) {
        this.storedCurrencyType = accountCurr
        accountCurr
      } else
      // if the CurrencyType cannot be found based upon the UUID stored
      // in the account's info map, fall back on the book's fallback
      // currency object
        book.currencies.fallbackCurrency
    }
  }

  /**
   * Assigns a new CurrencyType object to be the one used by this
   * account.
   *
   * @param newCurrencyType the new currency type on which this
   *                        account should be based
   */
  fun setCurrencyType(newCurrencyType: CurrencyType) {
    // make sure we are only setting new values
    if (newCurrencyType === storedCurrencyType)
      // Returns early when the same object is already cached, so no parameter is written.
      return

    storedCurrencyType = newCurrencyType
    // Writes through the helper that takes both the old and the new currency keys.
    setCurrencyParameter(
      ACCT_KEY_OLD_CURRID,
      ACCT_KEY_CURRENCY_ID,
      newCurrencyType
    )
  }

  /**
   * Returns the type of this account. The types can be found
   * in the AccountType class.
   */
  fun getAccountType(): AccountType {
    // Lazily parsed from the type parameter, defaulting to BANK when it is missing; itemWasUpdated
    // refreshes the cached value.
    var accountType = this.accountType
    if (accountType == null) {
      val type = AccountType.typeForSyncID(
        getParameter(
          ACCT_KEY_TYPE,
          AccountType.BANK.syncID()
        )
      )
      this.accountType = type
      accountType = type
    }
    return accountType
  }

  /**
   * Sets the account type to the value passed in.
   */
  fun setAccountType(newAccountType: AccountType?) {
    // Null is rejected with an exception because the type code is required for storage.
    if (newAccountType == null) throw NullPointerException("tried to set account type to null")

    accountType = newAccountType
    setParameter(ACCT_KEY_TYPE, newAccountType.syncID())
  }

  /**
   * The sort and line display choices are read as parameters but written through setPreference.
   */
  fun getPreferredTwoLines(defaultVal: Boolean): Boolean {
    return getBooleanParameter("ui_two_lines", defaultVal)
  }

  fun getPreferredSortOrder(defaultOrder: Int): Int {
    return this.getIntParameter("ui_sort_order", defaultOrder)
  }

  fun getPreferredSortAscending(defaultVal: Boolean): Boolean {
    return this.getBooleanParameter("ui_sort_ascending", defaultVal)
  }

  fun setPreferredSortOrder(newSortOrder: Int) {
    this.setPreference("ui_sort_order", newSortOrder)
  }

  fun setPreferredSortAscending(ascending: Boolean) {
    this.setPreference("ui_sort_ascending", ascending)
  }

  fun setPreferredTwoLines(twoLines: Boolean) {
    this.setPreference("ui_two_lines", twoLines)
  }

  /**
   * Returns the ancestor at the given depth, where depth 0 is the root and this account's own
   * depth gives itself; a negative or larger depth gives null.
   */
  fun getParentAtDepth(i: Int): Account? {
    if (i < 0) {
      return null
    }
    var depth = this.depth
    if (i > depth) {
      return null
    }
    var acct: Account? = this
    // Walks up one parent per step, lowering depth until it equals i; for depth 2 and i 0 it
    // returns the root.
    while (acct != null) {
      if (i == depth) break

      acct = acct.getParentAccount()
      --depth
    }
    return acct
  }

  /**
   * The number of ancestors up to and including the root, so a top-level account has depth 1 and
   * the root has 0; at most 20 levels are counted, and a loop back to this account stops the
   * count.
   */
  val depth: Int
    get() {
      if (this.getAccountType() === AccountType.ROOT) {
        // defined to be zero
        return 0
      }
      var depth = 0
      var hierarchyLimit = 20
      var p = getParentAccount()
      while (hierarchyLimit-- > 0) {
        if (p == null || p === this || p == this) {
          break
        }
        // The root is counted before the loop ends, which is why a direct child of the root gets
        // 1.
        depth++
        if (p.getAccountType() === AccountType.ROOT) {
          break
        }
        p = p.getParentAccount()
      }

      return depth
    }

  /**
   * Returns a list of accounts from the root down
   *
   * @return the list of accounts, from below the root account down to this account
   */
  val path: List<Account>
    get() {
      // Builds the list by inserting each account at the front, so it runs from the top-level
      // ancestor down to this account, with the root left out.
      val path = ArrayList<Account>()
      var acct: Account? = this
      while (acct != null) {
        // accountType==AccountType.ROOT signifies and end to the recursion
        if (acct.getAccountType() === AccountType.ROOT)
          break
        path.add(0, acct)
        acct = acct.getParentAccount()
      }
      return path
    }

  fun getSubAccountCount(): Int {
    return subAccounts.size
  }

  /**
   * Gets all of the sub-accounts for this account, recursing down through the
   * tree of accounts, and returns the ones matching the given filter.
   *
   * @return A list of the matching sub-accounts of this account
   */
  fun getSubAccounts(search: AcctFilter): List<Account> {
    // Walks the accounts given by AccountUtil's iterator for this account and keeps those the
    // filter accepts.
    val accounts = ArrayList<Account>()
    val it = AccountUtil.getAccountIterator(this)
    while (it.hasNext()) {
      val subacct = it.next() as Account
      if (search.matches(subacct)) {
        accounts.add(subacct)
      }
    }
    return accounts
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside the list rather than returning null.
   */
  fun getSubAccount(i: Int): Account? {
    return subAccounts[i]
  }

  fun indexOf(acct: Account): Int {
    return subAccounts.indexOf(acct)
  }

  /**
   * A read-only view over the live child list, so later changes to the children show through it.
   */
  fun getSubAccounts(): List<Account> {
    return Collections.unmodifiableList(subAccounts)
  }

  /**
   * Logs when no legacy number has been assigned yet and returns -1 in that case.
   */
  @Deprecated("Please don't use this to identify accounts. It is old and stupid. ")
  fun getAccountNum(): Int {
    if (acctNum < 0) {
      AppDebug.ALL.log("getAccountNum() called on an account with no legacy ID number. Should use getUUID()")
    }
    return acctNum
  }

  /**
   * The search is case-insensitive: both the target and each account name are uppercased with the
   * root locale.
   */
  fun getAccountByName(name: String): Account? {
    var name = name
    name = name.uppercase(Locale.ROOT)
    return _getAccountByName(name)
  }


  /**
   * Expects an already uppercased name; the root passes the whole name to each child, while other
   * accounts must match it as a prefix.
   */
  protected fun _getAccountByName(name: String): Account? {
    var acct: Account?
    val subAcctName: String

    if (this.getAccountType() === AccountType.ROOT) {
      acct = null

      for (subacct in subAccounts) {
        acct = subacct._getAccountByName(name)

        if (acct != null) break
      }

      return acct
    }

    val accountNameUpper = this.getAccountName().uppercase(Locale.ROOT)

    val acctNameLen = accountNameUpper.length

    val matchAcctNameLen = name.length

    // A target shorter than this account's name can't match it or any child path below it.
    if (matchAcctNameLen < acctNameLen) return null

    // An exact match is this account; a longer match must be followed by ':' before the rest is
    // passed to the children, so "ASSETS:BANK" reaches "Assets" and then looks for "BANK" among
    // its children.
    if (name.startsWith(accountNameUpper)) {
      if (matchAcctNameLen == acctNameLen) {
        return this
      }

      // A prefix not followed by a colon, such as "ASSETSX" against "Assets", gives null.
      if (name[acctNameLen] == ':') {
        acct = null
        subAcctName = name.substring(acctNameLen + 1)

        for (subacct in subAccounts) {
          acct = subacct._getAccountByName(subAcctName)

          if (acct != null) break
        }

        return acct
      }
    }

    return null
  }

  /**
   * Finds a sub-account of the receiver based on the name of the sub-account, and the account type
   *
   * @param name
   *
   * @param acctType
   */
  fun getAccountByName(
    name: String,
    acctType: AccountType
  ): Account? {
    // Uppercases the name so the recursive search can compare it directly with uppercased account
    // names.
    var name = name
    name = name.uppercase(Locale.ROOT)
    return _getAccountByName(name, acctType)
  }

  /**
   * Matches a colon-separated path and also requires the account type to equal acctType at the
   * account that finally matches.
   */
  protected fun _getAccountByName(
    name: String?,
    acctType: AccountType
  ): Account? {
    val subAcctName: String
    val accountNameUpper = this.getAccountName().uppercase(Locale.ROOT)
    val thisName: String
    val myAccountType = this.getAccountType()

    // A whole-name match of a non-root account with the right type returns at once, before any
    // colon splitting.
    if ((name == accountNameUpper) && (myAccountType !== AccountType.ROOT) && (acctType === myAccountType)) {
      return this
    }

    // The root has no name part of its own; a leading ':' is dropped and the whole rest is passed
    // to its children.
    if (myAccountType === AccountType.ROOT) {
      thisName = ""

      subAcctName = if (name!!.startsWith(":")) {
        name.substring(1)
      } else {
        name
      }
    } else {
      // Splits at the first colon, so "BANK:CHECKING" gives "BANK" for this level and "CHECKING"
      // for the children.
      val i = name!!.indexOf(':')

      if (i >= 0) {
        thisName = name.substring(0, i)
        subAcctName = name.substring(i + 1)
      } else {
        subAcctName = ""
        thisName = name
      }
    }

    // With nothing left after the split, this account matches only if its name and type match, or
    // if it is the root, the name part is empty and ROOT was asked for.
    if (subAcctName.length <= 0) {
      if ((accountNameUpper == thisName) && (myAccountType === acctType) || (myAccountType === AccountType.ROOT) && (thisName.length == 0) && (acctType === AccountType.ROOT)) {
        return this
      }
    } else {
      for (ac in this.subAccounts) {
        val theAccount = ac._getAccountByName(subAcctName, acctType)

        if (theAccount != null) return theAccount
      }
    }

    return null
  }

  /**
   * A parent that points at this account and the root's parent both give null.
   */
  fun getParentAccount(): Account? {
    val parent = parentAccount

    if (parent === this)
      return null
    if (getAccountType() === AccountType.ROOT)
      return null
    if (parent != null) {
      return parent
    }

    // look in the parameters table
    val accountParameter = this.getAccountParameter("pid", "parentid", null)
    // The parent found from the stored ID is cached until the next itemWasUpdated.
    if (accountParameter != null) {
      parentAccount = accountParameter
      return accountParameter
    }

    // default to the root node; this is computed, not stored!
    return getBook().rootAccount
  }

  /**
   * Changes only the cached parent and the stored "parentid"; the child lists are brought into
   * line by ensureHasSubAccount.
   */
  fun setParentAccount(newParentAccount: Account) {
    var newParentAccount = newParentAccount
    val p = parentAccount
    if (p === newParentAccount) {
      return
    }

    // isDescendantOf is also true for this account itself, so making an account its own parent, or
    // a child of its own descendant, puts it under the root instead.
    if (newParentAccount.isDescendantOf(this)) {
      System.err.println(
        "attempted to set descendent ($newParentAccount) as a parent of $this! Re-assigning to the root account"
      )
      newParentAccount = getBook().getRootAccount()
    }

    this.parentAccount = newParentAccount
    // Stored only under the "parentid" key, with no older key written.
    this.setAccountParameter(null, "parentid", newParentAccount)
  }

  /**
   * Each account-valued setting is stored as a reference through the two-key account parameter
   * helpers; a null first key means only the newer key is used.
   */
  fun getDefaultCategory(): Account? {
    return this.getAccountParameter(
      "default_category",
      "defcat",
      null
    )
  }

  fun setDefaultCategory(acct: Account?) {
    this.setAccountParameter("default_category", "defcat", acct)
  }

  fun getDefaultFeeCategory(): Account? {
    return this.getAccountParameter(null, "feecat", null)
  }

  fun setDefaultFeeCategory(acct: Account?) {
    this.setAccountParameter(null, "feecat", acct)
  }

  /**
   * gets the default transfer account
   */
  fun getDefaultTransferAccount(): Account? {
    return this.getAccountParameter(null, "default_xfr_acct", null)
  }

  /**
   * sets the default transfer account
   */
  fun setDefaultTransferAccount(acct: Account?) {
    this.setAccountParameter(null, "default_xfr_acct", acct)
  }

  /**
   * Truncates the long result to Int, so a check number above Int.MAX_VALUE wraps.
   */
  fun getNextCheckNumber(): Int {
    return this.getNextCheckNumberLong().toInt()
  }

  /**
   * Suggests the next check number for this account from the numbered checks in the book's
   * transaction set.
   */
  fun getNextCheckNumberLong(): Long {
    //look at the last N transactions added to this account, to see if there is a pattern
    val tset = getBook().getTransactionSet()!!

    val txnList = TxnSet()
    // Only transactions newer than this many days count as the recent series.
    var txnCutoffDays = 180
    // test property to change this
    try {
      // The "pelnovia.checknum_series_threshold" system property can change the window. A
      // non-numeric value leaves it at 180.
      val property = System.getProperty("pelnovia.checknum_series_threshold", "180")
      txnCutoffDays = Integer.parseInt(property)
    } catch (e: Exception) {
    }
    // The cutoff is today's date moved back by txnCutoffDays; only transactions dated after it are
    // kept.
    val cutoffDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -txnCutoffDays)
    // The transaction set is locked while it is scanned, so both passes see the same transactions.
    synchronized(tset) {
      for (t in tset.iterableTxns()) {
        if (t.getAccount() === this) {
          val chn = t.checkNumber.trim()
          if (StringUtils.isInteger(chn)) {
            if (t.dateInt > cutoffDate) {
              txnList.addTxn(t)
            }
          }
        }
      }
      // if there are no numbers in a reasonable sliding window, just start from the
      // last max check number
      if (txnList.size <= 0) {
        // With no recent numbered checks, the highest check number ever used in this account plus
        // one is returned, or 1 when there are none.
        var maxCheckNumber: Long = 0
        for (t in tset.iterableTxns()) {
          if (t.getAccount() === this) {
            val chn = t.checkNumber.trim()
            if (StringUtils.isInteger(chn)) {
              val thisCheckNum = t.checkNumAsLong
              if (thisCheckNum > maxCheckNumber) {
                maxCheckNumber = thisCheckNum
              }
            }
          }
        }
        return maxCheckNumber + 1
      }
    }
    // sort the list of transactions, so we look at the most recent txns.
    // sort by date first, then by check number
    AccountUtil.sortTransactions(txnList, 8)
    // Copies at most the last NEXT_CHECK_NUM_LAST_N_CHECKS transactions from the sorted list,
    // newest end first.
    val txnList2 = TxnSet()
    var txnCount = 0
    for (i in txnList.size - 1 downTo 0) {
      txnList2.addTxn(txnList.getTxnAt(i))
      txnCount++
      if (txnCount >= NEXT_CHECK_NUM_LAST_N_CHECKS) {
        break
      }
    }
    // The short list is sorted again with a different mode before the numbers are read from its
    // end.
    AccountUtil.sortTransactions(txnList2, 9)

    // walk back from the highest check number and use the first one that parses as a number
    run {
      var i = txnList2.size - 1
      while (-1 < i) {
        try {
          val chn = txnList2.getTxnAt(i).checkNumber.trim()
          // Checks 101, 102 and 103 give 104; a value that isInteger accepted but toLong cannot
          // parse, such as one too long for a Long, is skipped and the next one tried.
          return chn.toLong() + 1
        } catch (e: Exception) {
        }
        --i
      }
    }

    // none of the recent check numbers could be parsed
    return 1
  }


  var taxCategory: String?
    get() {
      return this.getParameter("tax_category", null)
    }
    set(taxCategory) {
      this.setParameter("tax_category", taxCategory)
    }

  /**
   * Three spaces per level below the top, so a top-level account gets none and an account at depth
   * 3 gets six.
   */
  val indentedName: String
    get() {
      val depth = this.depth
      val sb = StringBuffer()
      var i = 1
      while (i < depth) {
        sb.append("   ")
        ++i
      }
      sb.append(getAccountName())
      return sb.toString()
    }

  override fun toString(): String {
    return getFullAccountName()
  }

  /**
   * False for root, income and expense; every other type counts as a register account.
   */
  val isRegisterAccount: Boolean
    get() {
      return when (this.getAccountType()) {
        AccountType.ROOT, AccountType.EXPENSE, AccountType.INCOME -> false
        else -> true
      }
    }

  /**
   * Clears only the local flag, on this account and all descendants; the base item's dirty state
   * is left alone.
   */
  internal fun resetDirtyFlags() {
    this.dirty = false
    for (acct in this.getSubAccounts()) {
      acct.resetDirtyFlags()
    }
  }

  /**
   * Sets the dirty flag on this object.
   */
  fun setDirtyFlag() {
    this.dirty = true
  }

  /**
   * An account counts as dirty if it or any descendant is, so saving the root finds changes
   * anywhere in the tree.
   */
  override fun isDirty(): Boolean {
    if (dirty || super.isDirty()) return true
    for (subacct in this.subAccounts) {
      if (subacct.isDirty()) return true
    }
    return false
  }

  /**
   * Changes only the base flag; the local dirty flag and the children are unaffected.
   */
  override fun setDirty(value: Boolean) {
    super.setDirty(value)
  }

  /*************************************************************************\
      Methods to facilitate the removal and insertion of sub-accounts
  \*************************************************************************/
  @Synchronized
  fun removeSubAccount(acct: Account?, recursive: Boolean) {
    // Finds the child by equality; a null or unknown account leaves the list unchanged and sends
    // no notice.
    var removed = false
    for (subacct in subAccounts) {
      if (subacct != acct) continue

      // yep, we've found the account to remove
      if (recursive) {
        subacct.removeAllSubAccounts()
      }

      this.subAccounts.remove(subacct)
      removed = true
      break
    }
    if (removed) {
      this.getBook().notifyAccountModified(this)
    }
  }

  /**
   * Repeatedly removes the first child together with its subtree until the list is empty.
   */
  fun removeAllSubAccounts() {
    while (!this.subAccounts.isEmpty()) {
      this.removeSubAccount(this.subAccounts.get(0), true)
    }
  }

  /**
   * Does nothing if the account is already a child; otherwise it only sets the parent link,
   * notifies the book and marks this account dirty, without adding to the child list here.
   */
  @Synchronized
  fun addSubAccount(acct: Account) {
    if (this.indexOf(acct) >= 0) {
      return
    }
    // set the new parent
    acct.setParentAccount(this)
    // The book is told of the new child right after the link is set.
    this.getBook().notifyAccountAdded(this, acct)
    this.dirty = true
  }

  /**
   * Asks the parent, which may be the computed root, to list this account as a child.
   */
  fun ensureAccountStructure() {
    // make sure this account's parent knows about us
    getParentAccount()?.ensureHasSubAccount(this)
  }

  // makes sure that the specified account is listed as a child of this account
  fun ensureHasSubAccount(acct: Account) {
    // An account is never added as its own child, and one already listed is not added again.
    if (acct == this) return

    if (subAccounts.firstOrNull { it == acct } != null) return

    // While the book has no root account yet, nothing is changed.
    if (getBook().rootAccountNullable == null) {
      // too early in the game
      return
    }

    // The check is repeated under the book's hierarchy lock, so two threads can't both add the
    // same child.
    book.accountHierarchyLock.withLock {
      if (subAccounts.firstOrNull { it == acct } != null) return

      // Any other account that still lists this child drops it, so a child sits in only one
      // parent's list after a move.
      val items = this.getBook().getItemsWithType(SYNCABLE_TYPE_VALUE)
      for (otherItem in items) {
        if (otherItem != this && otherItem is Account && otherItem.subAccounts.contains(acct)) {
          AppDebug.DEBUG.log { "removing $acct from old parent: $otherItem" }
          otherItem.removeSubAccount(acct, false)
        }
      }

      subAccounts.add(acct)
      // The list is re-sorted after each addition, so it stays in type and name order.
      sortSubAccounts()

    }
    // Listeners hear of the addition only after the book's first load, not during it.
    if (getBook().isFinishedInitialLoad) {
      this.getBook().notifyAccountAdded(this, acct)
    }
  }

  /**
   * Sorts the children with the type-then-name case-insensitive comparator, then each child's own
   * children, down the whole tree.
   */
  fun sortSubAccounts() {
    Collections.sort(
      this.subAccounts,
      AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR
    )
    // sort the sub-accounts
    for (subacct in this.subAccounts) {
      // skip circular references
      if (subacct.isDescendantOf(this)) {
        // A child that is both a descendant and an ancestor of this account is part of a loop and
        // is not recursed into, so the sort can't recurse forever.
        if (this.isDescendantOf(subacct)) {
          continue
        }
      }
      subacct.sortSubAccounts()
    }
  }

  fun sortAccounts() {
    this.sortAccounts(true)
  }

  /**
   * Sorts the whole subtree and, when asked, notifies through notifyAccountModified, which does
   * nothing in editing mode.
   */
  @Synchronized
  fun sortAccounts(sendNotification: Boolean) {
    this.sortSubAccounts()
    if (sendNotification) {
      this.notifyAccountModified()
    }
  }


  /*************************************************************************\
       Utility methods to walk the sub-account tree
 */
  fun isAncestorOf(acct: Account?): Boolean {
    // An account counts as its own ancestor, matching isDescendantOf's rule for itself.
    if (acct == null) return false
    if (acct === this) return true
    return acct.isDescendantOf(this)
  }

  /**
   * A lazy sequence from the parent upward that ends after yielding the root, and after 40 steps
   * logs a hierarchy error and stops.
   */
  val ancestors: Sequence<Account>
    get() = sequence {
      var currentParent: Account? = this@Account.getParentAccount()
      var hierarchyLimit = 40

      while (currentParent != null) {
        // make sure we haven't hit our hierarchy limit
        if (hierarchyLimit-- <= 0) {
          AppDebug.ALL.log(
            "Account hierarchy error for account" + this@Account.getAccountName() + "; parent: " + this@Account.getParentAccount()
          )
          break
        }

        // now actually yield onto the sequence
        yield(currentParent)

        // ensure that we don't continue past the root node
        if (currentParent.getAccountType() == AccountType.ROOT) {
          break
        }

        // update the current parent account
        currentParent = currentParent.getParentAccount()
      }
    }

  /**
   * True for the account itself or when acct is found among at most 40 ancestors; a missing parent
   * or a loop back to this account gives false.
   */
  fun isDescendantOf(acct: Account): Boolean {
    if (acct == this) return true

    var p = getParentAccount()
    var hierarchyLimit = 40
    while (hierarchyLimit-- > 0) {
      if (p == null) {
        return false
      }
      if (p === this || p == this) {
        return false
      }
      if (p === acct || p == acct) {
        return true
      }
      p = p.getParentAccount()
    }
    if (hierarchyLimit < 0) {
      System.err.println(
        "Account hierarchy error for account" + this.getAccountName()
          .toString() + "; parent: " + this.getParentAccount()
      )
    }
    return false
  }

  fun dumpAccounts() {
    System.err.println("\"" + this.getFullAccountName() + "\" (" + this.getAccountType() + ")")
    for (subacct in this.subAccounts) {
      subacct.dumpAccounts()
    }
  }

  /**
   * Looks up the account whose UUID is stored under "default_acct_<accountIDKey>", accepting it
   * only if it passes the filter and is not this account.
   */
  fun getDefaultAccount(filter: AcctFilter, accountIDKey: String): Account? {
    // see if we can open an existing account referred to by a key
    val defaultCatID = this.getParameter("default_acct_$accountIDKey", null)
    val thisAccount = this
    val root = getRootAccount()
    var cat: Account?
    if (defaultCatID != null) {
      // The search starts at the root, so the stored account can be anywhere in the book.
      cat = AccountUtil.firstMatchForSearch(
        getRootAccount(),
        object : AcctFilter {
          override fun matches(acct: Account?): Boolean {
            return acct != null && acct !== thisAccount && filter.matches(acct) && acct.getUUID() == defaultCatID
          }

          override fun format(acct: Account): String {
            return acct.getFullAccountName()
          }
        })
      if (cat != null) {
        return cat
      }
    }

    // otherwise, return the first account we find
    cat = AccountUtil.firstMatchForSearch(root, filter)
    // Without a usable stored default, the first account under the root that passes the filter is
    // returned; that search does not exclude this account.
    return cat
  }

  fun setDefaultAccount(
    accountIDKey: String,
    acct: Account?
  ) {
    // A null account is ignored, so an existing default can't be cleared through this method.
    if (acct == null) return
    // set the account UUID
    this.setParameter("default_acct_$accountIDKey", acct.getUUID())
  }

  fun getBankName(): String? {
    return this.getParameter("bank_name", "")
  }

  fun setBankName(str: String) {
    this.setParameter("bank_name", str)
  }

  fun getBankAccountNumber(): String? {
    return this.getParameter("bank_account_number", "")
  }

  fun setBankAccountNumber(str: String) {
    this.setParameter("bank_account_number", str)
  }

  /**
   * An explicit "bank_code" wins; without it the OFX bank ID is used, and "" when both are
   * missing.
   */
  fun getBankCode(): String {
    var parameter = this.getParameter("bank_code")
    if (parameter == null) {
      parameter = this.getParameter("ofx_bank_id") ?: ""
    }
    return parameter
  }

  fun setBankCode(value: String) {
    this.setParameter("bank_code", value)
  }

  val isDeductible: Boolean
    get() {
      return this.getBooleanParameter("deductible", false)
    }

  fun setDeductible(deductible: Boolean) {
    this.setParameter("deductible", deductible)
  }

  /**
   * Only the exact string "y" counts as taxable, and a missing value reads as "n".
   */
  fun isTaxable(): Boolean {
    return "y" == this.getParameter("taxable", "n")
  }

  fun setTaxable(taxable: Boolean) {
    this.setParameter("taxable", if (taxable) "y" else "n")
  }

  fun isTaxRelated(): Boolean {
    return this.getBooleanParameter("tax_related", false)
  }

  fun setTaxRelated(taxRelated: Boolean) {
    this.setParameter("tax_related", taxRelated)
  }

  fun getInstitutionName(): String? {
    return this.getParameter("inst_name", "")
  }

  fun setInstitutionName(str: String) {
    this.setParameter("inst_name", str)
  }

  fun getInvestAccountNumber(): String? {
    return this.getParameter("invst_account_number", "")
  }

  fun setInvestAccountNumber(str: String) {
    this.setParameter("invst_account_number", str)
  }

  fun getAccountDescription(): String? {
    return this.getParameter("acct_desc", "")
  }

  fun setAccountDescription(description: String) {
    this.setParameter("acct_desc", description)
  }

  /**
   * Shares "bank_account_number" with getBankAccountNumber, so a credit card's number and its bank
   * account number are the same value.
   */
  fun getCardNumber(): String {
    return this.getParameter("bank_account_number", "")!!
  }

  fun setCardNumber(str: String) {
    this.setParameter("bank_account_number", str)
  }

  fun getCardExpirationMonth(): Int {
    return this.getIntParameter("exp_month", 1)
  }

  fun setCardExpirationMonth(expMonth: Int) {
    this.setParameter("exp_month", expMonth)
  }

  fun getCardExpirationYear(): Int {
    return this.getIntParameter("exp_year", 2000)
  }

  fun setCardExpirationYear(expYear: Int) {
    this.setParameter("exp_year", expYear)
  }

  /**
   * The APR is stored as a rate string with '.' as the decimal mark; getAPR and setAPR use the
   * same "apr" key through the double parameter helpers.
   */
  fun getAPRPercent(): Double {
    return StringUtils.parseRate(this.getParameter("apr", "0.0")!!, '.')
  }

  fun setAPRPercent(apr: Double) {
    this.setParameter(
      "apr",
      StringUtils.formatRate(apr, '.')
    )
  }

  /**
   * Money fields like this one are stored as strings formatted by this account's currency with '.'
   * as the decimal mark and parsed back the same way.
   */
  fun getAnnualFee(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("ann_fee", "0")!!,
      '.'
    )
  }

  fun setAnnualFee(annualFee: Long) {
    this.setParameter(
      "ann_fee",
      this.getCurrencyType().format(
        annualFee,
        '.'
      )
    )
  }

  fun getCreditLimit(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("credit_limit", "0")!!,
      '.'
    )
  }

  fun setCreditLimit(limit: Long) {
    this.setParameter(
      "credit_limit",
      this.getCurrencyType().format(
        limit,
        '.'
      )
    )
  }

  fun getPoints(): Double {
    return this.getDoubleParameter("points", 0.0)
  }

  fun setPoints(points: Double) {
    this.setParameter("points", points)
  }

  /**
   * A stored "init_principal" is returned as is; without one the principal is derived from the
   * initial transfer, the start balance and the points rate.
   */
  fun getInitialPrincipal(): Long {
    val v = this.getParameter("init_principal", null)
    val ip: Long
    if (v != null) {
      ip = this.getLongParameter("init_principal", 0)
    } else {
      // if we don't have the INIT_PRINCIPAL field, then create this object out of the old credit card fields,
      // making sure that the amount due lines up with the starting balances & rewards percentages
      val initXfr = this.getInitialTransfer()
      // No initial transfer counts as an amount of 0.
      val initXfrAmt = initXfr?.getValue() ?: 0L
      // The total is negated, so a liability stored as -10200 gives 10200.
      val totalAmt = -(initXfrAmt + this.getStartBalance())
      // Points are a percentage, so 2.0 gives a rate of 0.02.
      var ptsRate = (this.getPoints() / 100.0f).toDouble()
      // A rate of exactly -1 would make the divisor below 0, so it is nudged to avoid dividing by
      // zero.
      if (ptsRate == -1.0) {
        ptsRate = -1.000001
      }
      // With 10200 and a rate of 0.02, 10200 / 1.02 rounds to 10000, so ptsAmt is 200 and the
      // principal is 10000.
      val ptsAmt = totalAmt - Math.round(totalAmt / (1.0 + ptsRate))
      ip = totalAmt - ptsAmt
    }
    return ip
  }

  fun setInitialPrincipal(principalAmt: Long) {
    this.setParameter("init_principal", principalAmt)
  }

  fun getInterestRate(): Double {
    return this.getDoubleParameter("int_rate", 0.0)
  }

  fun setInterestRate(rate: Double) {
    this.setParameter("int_rate", StringUtils.formatRate(rate, '.'))
  }

  fun getPaymentsPerYear(): Int {
    return this.getIntParameter("pmts_per_year", 12)
  }

  fun setPaymentsPerYear(pmtsPerYear: Int) {
    this.setParameter("pmts_per_year", pmtsPerYear)
  }

  /**
   * Defaults to the stored number of years times 12, using 15 years when that is also missing, so
   * a bare account gives 180; getNumYears itself defaults to 0.
   */
  fun getNumPayments(): Int {
    return this.getIntParameter("num_payments", this.getIntParameter("num_years", 15) * 12)
  }

  fun setNumPayments(numPayments: Int) {
    this.setParameter("num_payments", numPayments)
  }

  fun getReminder(): Boolean {
    return this.getBooleanParameter("reminder", false)
  }

  fun setReminder(reminder: Boolean) {
    this.setParameter("reminder", reminder)
  }

  fun checkedInitialTransfer(): Boolean {
    return this.getBooleanParameter("initial_trn", false)
  }

  fun setCheckedInitialTransfer() {
    this.setParameter("initial_trn", true)
  }

  /**
   * Returns the first transaction for this account that carries the initial-transfer mark, or
   * null.
   */
  fun getInitialTransfer(): AbstractTxn? {
    val txnSet = getBook().getTransactionSet()!!
    for (txn in txnSet.getTransactionsForAccount(this)) {
      if (txn.getParameter("loan.is_initial_xfr") != null) {
        return txn
      }
    }
    return null
  }

  /**
   * An account can have one initial transfer; setting a different one throws, and setting the same
   * one again only re-marks it.
   */
  fun setInitialTransfer(txn: AbstractTxn?) {
    val existingTxn = this.getInitialTransfer()
    if (existingTxn != null && existingTxn != txn) {
      throw RuntimeException("An initial transfer already exists for this account.")
    }
    // Null is ignored, so an initial transfer once set can't be cleared here.
    if (txn == null) {
      // here, we don't set a txn - once you have set the initial transfer, you can't toggle it off and
      // try to redefine it. it's kind of permanent
      return
    }
    if (txn.getAccount() != this) throw RuntimeException("Account for initial transfer transaction is not connected to this account")
    // set the parameter on the split
    txn.setParameter("loan.is_initial_xfr", "y")
    // The mark is set on the split, and the parent transaction is synced so it is saved.
    txn.getParentTxn().syncItem()
  }

  fun getEscrow(): Boolean {
    return this.getBooleanParameter("escrow_check", false)
  }

  fun setEscrow(check: Boolean) {
    this.setParameter("escrow_check", check)
  }

  fun getEscrowPayment(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("escrow_payment", "0")!!,
      '.'
    )
  }

  fun setEscrowPayment(escrowPmt: Long) {
    this.setParameter(
      "escrow_payment",
      this.getCurrencyType().format(
        escrowPmt,
        '.'
      )
    )
  }

  fun getCalcPmt(): Boolean {
    return this.getBooleanParameter("calc_pmt", true)
  }

  fun setCalcPmt(calc: Boolean) {
    this.setParameter("calc_pmt", calc)
  }

  fun getPaymentSchedule(): PaymentSchedule {
    return PaymentSchedule(this)
  }

  fun getInterestAccount(): Account? {
    return this.getAccountParameter(
      "interest_account",
      "interest_account_id",
      null
    )
  }

  fun setInterestAccount(acct: Account?) {
    this.setAccountParameter("interest_account", "interest_account_id", acct)
  }

  val escrowAccount: Account?
    get() {
      return this.getAccountParameter("escrow_account", "escrow_account_id", null)
    }

  fun setEscrowAccount(acct: Account?) {
    this.setAccountParameter("escrow_account", "escrow_account_id", acct)
  }

  fun getFixedMonthlyPaymentAmount(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("monthly_pmt", "0")!!,
      '.'
    )
  }

  fun setFixedMonthlyPaymentAmount(mthPmt: Long) {
    this.setParameter(
      "monthly_pmt",
      this.getCurrencyType().format(
        mthPmt,
        '.'
      )
    )
  }

  fun getInvstCommissionAcct(): Account? {
    return this.getAccountParameter(
      null,
      "commision_acct_id",
      null
    )
  }


  /**
   * Parses "sec_type" as an ordinal number; a value that can't be parsed or mapped is logged and
   * gives SecurityType.DEFAULT.
   */
  fun getSecurityType(): SecurityType {
    val type: SecurityType
    type = try {
      val paramValue = this.getParameter("sec_type", SecurityType.DEFAULT.ordinal.toString())!!
      SecurityType.fromInt(
        paramValue.toInt()
      )
    } catch (e: Exception) {
      System.err.println("Invalid security type: " + this.getParameter("sec_type", ""))
      SecurityType.DEFAULT
    }
    return type
  }

  fun setSecurityType(newSecType: SecurityType) {
    this.setParameter("sec_type", newSecType.ordinal.toString())
  }

  fun getSecuritySubType(): String? {
    return this.getParameter("sec_subtype", "")
  }

  fun setSecuritySubType(subType: String?) {
    this.setParameter("sec_subtype", subType)
  }

  fun getCurrencyChoice(): String? {
    return this.getParameter("currency_choice", "")
  }

  fun setCurrencyChoice(curr: String?) {
    this.setParameter("currency_choice", curr)
  }

  fun getDividend(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("sec_dividend", "0")!!,
      '.'
    )
  }

  fun setDividend(dividend: Long) {
    this.setParameter(
      "sec_dividend",
      this.getCurrencyType().format(
        dividend,
        '.'
      )
    )
  }

  fun getExchange(): String? {
    return this.getParameter("sec_exchange", "")
  }

  fun setExchange(exchange: String?) {
    this.setParameter("sec_exchange", exchange)
  }

  /**
   * True when unset; reads and writes the "cost_basis" key.
   */
  var usesAverageCost: Boolean
    get() {
      return this.getBooleanParameter("cost_basis", true)
    }
    set(method) {
      this.setParameter("cost_basis", method)
    }

  fun getBroker(): String? {
    return this.getParameter("broker", "")
  }

  fun setBroker(str: String) {
    this.setParameter("broker", str)
  }

  fun getBrokerPhone(): String? {
    return this.getParameter("broker_ph", "")
  }

  fun setBrokerPhone(brokerPhone: String?) {
    this.setParameter("broker_ph", brokerPhone)
  }

  fun getAPR(): Double {
    return this.getDoubleParameter("apr", 0.0)
  }

  fun setAPR(rate: Double) {
    this.setParameter("apr", rate)
  }

  fun hasExpiringRate(): Boolean {
    return this.getBooleanParameter("apr_expires", false)
  }

  fun setHasExpiringRate(rateExpires: Boolean) {
    this.setParameter("apr_expires", rateExpires)
  }


  fun getRateChangeDate(): Int {
    return this.getIntParameter("apr_change_dt", 0)
  }

  fun setRateChangeDate(newDateInt: Int) {
    this.setParameter("apr_change_dt", newDateInt)
  }


  fun getPermanentAPR(): Double {
    return this.getDoubleParameter("apr_perm_rt", 0.0)
  }

  fun setPermanentAPR(newPermanentRate: Double) {
    this.setParameter("apr_perm_rt", newPermanentRate)
  }


  fun getDebtPaymentProportion(): Double {
    return this.getDoubleParameter("pmt_amt_pct", 0.0)
  }

  fun setDebtPaymentProportion(newValue: Double) {
    this.setParameter("pmt_amt_pct", newValue)
  }


  fun getDebtPaymentAmount(): Long {
    return this.getLongParameter("pmt_amt", 0)
  }

  fun setDebtPaymentAmount(newValue: Long) {
    this.setParameter("pmt_amt", newValue)
  }


  /**
   * An unknown or missing spec ID reads as FIXED through valueForString.
   */
  var debtPaymentSpec: DebtPaymentSpec
    get() {
      return DebtPaymentSpec.valueForString(this.getParameter("pmt_spec", null))
    }
    set(newSpec) {
      this.setParameter("pmt_spec", newSpec.getIDString())
    }


  fun getNumYears(): Int {
    return this.getIntParameter("num_years", 0)
  }

  fun setNumYears(yrs: Int) {
    this.setParameter("num_years", yrs)
  }

  /**
   * Stored as the enum ordinal in text form and read back as an int, defaulting to the ordinal of
   * CompoundingType.DEFAULT.
   */
  fun getCompounding(): CompoundingType {
    return CompoundingType.fromInt(
      this.getIntParameter(
        "compounding",
        CompoundingType.DEFAULT.ordinal
      )
    )
  }

  fun setCompounding(cmp: CompoundingType) {
    this.setParameter("compounding", cmp.ordinal.toString())
  }

  fun getFaceValue(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("face_value", "0")!!,
      '.'
    )
  }

  fun setFaceValue(value: Long) {
    this.setParameter(
      "face_value",
      this.getCurrencyType().format(
        value,
        '.'
      )
    )
  }

  fun getMaturity(): Long {
    return this.getLongParameter("maturity", 0)
  }

  fun setMaturity(date: Long) {
    this.setParameter("maturity", date)
  }

  fun getBondType(): Int {
    return this.getIntParameter("bond_type", 0)
  }

  fun setBondType(type: Int) {
    this.setParameter("bond_type", type)
  }

  /**
   * Defaults to true when the "option" key is missing.
   */
  fun getPut(): Boolean {
    return this.getBooleanParameter("option", true)
  }

  fun setPut(put: Boolean) {
    this.setParameter("option", put)
  }

  fun getOptionPrice(): Double {
    return this.getDoubleParameter("option_price", 0.0)
  }

  fun setOptionPrice(price: Double) {
    this.setParameter("option_price", price)
  }

  fun getStrikePrice(): Long {
    return this.getCurrencyType().parse(
      this.getParameter("strike", "0.0")!!,
      '.'
    )
  }

  fun setStrikePrice(strike: Long) {
    this.setParameter(
      "strike",
      this.getCurrencyType().format(
        strike,
        '.'
      )
    )
  }

  fun getMonth(): Int {
    return this.getIntParameter("month", 0)
  }

  fun setMonth(month: Int) {
    this.setParameter("month", month)
  }

  /****************************************************************************\
       Methods that support sorting of accounts
  \****************************************************************************/
  fun compareFullPathToAccount(account: Account): Int {
    // Orders accounts by their full paths, comparing one level at a time with compareToAccount.
    if (account === this)
      return 0
    val myPath = this.path
    val otherPath = account.path
    // Only the shared length is compared level by level; the first differing level decides.
    val minPathLen = Math.min(myPath.size, otherPath.size)
    for (i in 0..<minPathLen) {
      val cmp = myPath[i].compareToAccount(otherPath[i])
      if (cmp != 0)
        return cmp
    }
    // the accounts' ancestors before this point are the same, so the shorter path comes first;
    // at the same depth, determine the order of the accounts the normal way
    var cmp = myPath.size - otherPath.size
    // With an equal prefix the shorter path comes first, so "Assets" sorts before "Assets:Bank".
    return if (cmp != 0) cmp else compareToAccount(account)
  }

  /**
   * A null account sorts after this one; otherwise the order is type code, then name ignoring
   * case, then uuid, then hash code.
   */
  fun compareToAccount(acct: Account?): Int {
    if (acct == null)
      return -1
    if (acct === this)
      return 0

    // Type codes are spread far apart, so e.g. BANK (1000) always comes before CREDIT_CARD (2000)
    // whatever the names.
    var cmp = (this.getAccountType().code() - acct.getAccountType().code())
    if (cmp != 0) {
      return cmp
    }

    val tName = this.getAccountName()
    cmp = tName.compareTo(acct.getAccountName(), ignoreCase = true)
    if (cmp != 0) {
      return cmp
    }

    // if we get down here, then we *really* want to compare the guys
    cmp = uuid.compareTo(acct.uuid)
    // The hash code difference only breaks ties between distinct objects that share a uuid.
    return if (cmp != 0) cmp else hashCode() - acct.hashCode()
  }


  /**
   * A class that describes the type of account.
   */
  enum class AccountType(// sync IDs are stored with the account, so they must never change
    private val accountTypeCode: Int, private val accountTypeChar: Char
  ) {
    /**
     * Each type has a numeric code used for ordering and a one-letter sync ID stored in the
     * account's type parameter.
     */
    ROOT(0, 'r'),
    BANK(1000, 'b'),
    CREDIT_CARD(2000, 'c'),
    INVESTMENT(3000, 'v'),
    SECURITY(4000, 's'),
    ASSET(4300, 'a'),
    LIABILITY(4600, 'l'),
    LOAN(5000, 'o'),
    EXPENSE(6000, 'e'),
    INCOME(7000, 'i');


    // A simple filter for testing for account types
    private val filter: AcctFilter = object : AcctFilter {
      // Matches only non-null accounts of exactly this type; each constant has its own filter
      // instance.
      override fun matches(acct: Account?): Boolean {
        return (acct != null) && (acct.getAccountType() === this@AccountType)
      }

      override fun format(acct: Account): String {
        return acct.getFullAccountName()
      }
    }

    fun syncID(): String {
      return accountTypeChar.toString()
    }

    fun code(): Int {
      return accountTypeCode
    }

    fun filter(): AcctFilter {
      return filter
    }

    /**
     * A negative result means this type sorts before the other, as in compareToAccount.
     */
    fun compareCodeTo(otherType: AccountType): Int {
      return accountTypeCode - otherType.code()
    }

    /**
     * Only income and expense accounts are categories.
     */
    val isCategory: Boolean
      get() = this == INCOME || this == EXPENSE

    companion object {
      /**
       * Returns null for a code that no type uses.
       */
      @JvmStatic
      fun typeForCode(typeCode: Int): AccountType? {
        for (type in AccountType.values()) {
          if (type.code() == typeCode) {
            return type
          }
        }
        return null
      }

      /**
       * Maps a stored one-letter code back to its type, ignoring case and surrounding spaces; null
       * or an unknown code gives BANK, and an unknown code is also logged.
       */
      @JvmStatic
      fun typeForSyncID(syncID: String?): AccountType {
        if (syncID == null) return BANK
        val syncID = syncID.lowercase(Locale.ROOT).trim()

        if (syncID == "b") return BANK
        if (syncID == "c") return CREDIT_CARD
        if (syncID == "a") return ASSET
        if (syncID == "l") return LIABILITY
        if (syncID == "i") return INCOME
        if (syncID == "e") return EXPENSE
        if (syncID == "v") return INVESTMENT
        if (syncID == "s") return SECURITY
        if (syncID == "o") return LOAN
        if (syncID == "r") return ROOT

        System.err.println("unrecognised account type ID: $syncID")
        return BANK
      }
    }
  }

  /**
   * The balance kinds that getBalance(BalanceType) can return.
   */
  enum class BalanceType {
    NORMAL,
    CURRENT,
    CLEARED,
    CONFIRMED,
    UNCONFIRMED
  }

  /**
   * Each spec has a fixed ID string that is stored in the "pmt_spec" parameter.
   */
  enum class DebtPaymentSpec(private val idString: String) {
    FIXED("fixed"),
    CLEARED_BALANCE("cleared_bal"),
    CURRENT_BALANCE("current_bal"),
    BALANCE("bal"),
    PERCENTAGE_OF_CLEARED_BALANCE("cleared_pct"),
    PERCENTAGE_OF_CURRENT_BALANCE("current_pct"),
    PERCENTAGE_OF_BALANCE("pct");

    fun getIDString(): String {
      return idString
    }

    companion object {
      /**
       * Returns the spec whose ID string equals the given one exactly, or FIXED for null or an
       * unknown ID.
       */
      fun valueForString(specID: String?): DebtPaymentSpec {
        if (specID != null) {
          for (spec in DebtPaymentSpec.values()) {
            if (specID == spec.getIDString()) return spec
          }
        }
        return DebtPaymentSpec.FIXED
      }
    }
  }
}
