/*
 * Supplies the OFX 2.01 response tag tree and the status-code tables to the OFXInfo base class.
 * OFXInfo.getInstance("201") builds this class by reflection from the version suffix and caches it
 * per version string. The init block runs after the base constructor has created the tag map. It
 * fills that map through initTag, which stores an OFXTagInfo under the tag name, and
 * addValidChild, which looks up the parent by name and attaches a child with its required flag and
 * count limit. The two overrides are separate lookups keyed by the same status codes.
 */
package com.pelnovia.apps.md.controller.olb.ofx

/**
 * Provides information dependent on the OFX version 201
 */
class OFXInfo201 : OFXInfo() {
    /**
     * Order matters only for parents: addValidChild needs its parent already in the map, or it
     * prints a warning to standard error and drops the child. A child name may be registered
     * later, as SIGNONMSGSRSV1 is added under OFX here but only passed to initTag further down.
     * Because entries are keyed by name, one entry describes a tag wherever it nests.
     */
    init {
        // The root is registered first so the addValidChild calls that follow can find it. Every
        // tag registered in this block is an aggregate with a data length of 99999999 and no list
        // of valid values.
        initTag("OFX", TAG_TYPE_AGGREGATE, 99999999, null)
        // Only the sign-on message set is passed as required here. Each of the other message sets
        // listed under OFX is passed as optional with a maximum of 1.
        addValidChild("OFX", "SIGNONMSGSRSV1", true, 99999999)
        addValidChild("OFX", "SIGNUPMSGSRSV1", false, 1)
        addValidChild("OFX", "BANKMSGSRSV1", false, 1)
        addValidChild("OFX", "CREDITCARDMSGSRSV1", false, 1)
        addValidChild("OFX", "INVSTMTMSGSRSV1", false, 1)
        addValidChild("OFX", "INTERXFERMSGSRSV1", false, 1)
        addValidChild("OFX", "WIREXFERMSGSRSV1", false, 1)
        addValidChild("OFX", "BILLPAYMSGSRSV1", false, 1)
        addValidChild("OFX", "EMAILMSGSRSV1", false, 1)
        addValidChild("OFX", "SECLISTMSGSRSV1", false, 1)
        addValidChild("OFX", "PRESDIRMSGSRSV1", false, 1)
        addValidChild("OFX", "PRESDLVMSGSRSV1", false, 1)
        addValidChild("OFX", "PROFMSGSRSV1", false, 1)
        addValidChild("OFX", "TAX1098MSGSRSV1", false, 1)
        addValidChild("OFX", "TAX1099MSGSRSV1", false, 1)
        addValidChild("OFX", "TAXW2MSGSRSV1", false, 1)
        addValidChild("OFX", ";", true, 99999999)
        // Registered with no children in this block, so the sign-on set's OFXTagInfo holds no
        // child entries from here.
        initTag("SIGNONMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("SIGNUPMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        // Child entries go to the parent's OFXTagInfo in call order. The required flag and the
        // count are passed through unchanged, and how they are applied is decided inside
        // OFXTagInfo.
        addValidChild("SIGNUPMSGSRSV1", "ACCTINFOTRNRS", true, 99999999)
        addValidChild("SIGNUPMSGSRSV1", "CHGUSERINFOTRNRS", true, 99999999)
        addValidChild("SIGNUPMSGSRSV1", "CHGUSERINFOSYNCRS", true, 99999999)
        addValidChild("SIGNUPMSGSRSV1", "ACCTTRNRS", true, 99999999)
        // Several message sets end their child list with a count of 999999 instead of 99999999.
        // The value is forwarded to OFXTagInfo exactly as written.
        addValidChild("SIGNUPMSGSRSV1", "ACCTSYNCRS", true, 999999)
        // initTag stores through HashMap.put, so calling it again for a name would replace that
        // OFXTagInfo and lose every child already added to it. Each name is passed to initTag only
        // once in this block.
        initTag("ACCTINFOTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("CHGUSERINFOTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("CHGUSERINFOSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("ACCTTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("ACCTSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // The bank message set is registered before its nine children are attached, which
        // addValidChild requires.
        initTag("BANKMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("BANKMSGSRSV1", "STMTENDTRNRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "INTRATRNRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "RECINTRATRNRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "STPCHKTRNRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "BANKMAILTRNRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "BANKMAILSYNCRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "STPCHKSYNCRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "INTRASYNCRS", true, 99999999)
        addValidChild("BANKMSGSRSV1", "RECINTRASYNCRS", true, 999999)
        // STMTENDTRNRS gets no children here, so its entry serves only name lookups such as
        // isAggregateTag.
        initTag("STMTENDTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INTRATRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // Transaction wrappers pair a required modify response with an optional cancel response
        // limited to 1. The same pattern repeats for RECINTRATRNRS, RECINTERTRNRS, INTERTRNRS,
        // PMTTRNRS and RECPMTTRNRS.
        addValidChild("INTRATRNRS", "INTRAMODRS", true, 99999999)
        addValidChild("INTRATRNRS", "INTRACANRS", false, 1)
        initTag("INTRAMODRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INTRACANRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECINTRATRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("RECINTRATRNRS", "RECINTRAMODRS", true, 99999999)
        addValidChild("RECINTRATRNRS", "RECINTRACANRS", false, 1)
        initTag("RECINTRAMODRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECINTRACANRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("STPCHKTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("BANKMAILTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // BANKMAILTRNRS is also listed as a child of BANKMAILSYNCRS below. Both parents point by
        // name to this one entry, so its children apply in either place.
        addValidChild("BANKMAILTRNRS", "CHKMAILRS", true, 99999999)
        addValidChild("BANKMAILTRNRS", "DEPMAILRS", false, 1)
        initTag("CHKMAILRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("DEPMAILRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("BANKMAILSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // BANKMAILSYNCRS, INTRASYNCRS, RECINTRASYNCRS, INTERSYNCRS and RECINTERSYNCRS each list
        // CCACCTFROM as required. Each then lists its transaction wrapper as optional with a count
        // of 9999999.
        addValidChild("BANKMAILSYNCRS", "CCACCTFROM", true, 99999999)
        addValidChild("BANKMAILSYNCRS", "BANKMAILTRNRS", false, 9999999)
        // A single CCACCTFROM entry serves all five sync parents. Anything later attached to it
        // here would be seen under each of them.
        initTag("CCACCTFROM", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("STPCHKSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INTRASYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("INTRASYNCRS", "CCACCTFROM", true, 99999999)
        addValidChild("INTRASYNCRS", "INTRATRNRS", false, 9999999)
        initTag("RECINTRASYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("RECINTRASYNCRS", "CCACCTFROM", true, 99999999)
        addValidChild("RECINTRASYNCRS", "RECINTRATRNRS", false, 9999999)
        // The credit card message set has one child, passed as required with a count of 999999.
        initTag("CREDITCARDMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("CREDITCARDMSGSRSV1", "CCSTMTENDTRNRS", true, 999999)
        initTag("CCSTMTENDTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INVSTMTMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("INVSTMTMSGSRSV1", "INVMAILTRNRS", true, 99999999)
        addValidChild("INVSTMTMSGSRSV1", "INVMAILSYNCRS", true, 999999)
        initTag("INVMAILTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INVMAILSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INTERXFERMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        // RECINTERTRNRS is added as a child a few calls before its own initTag. This is accepted
        // because addValidChild only looks up the parent.
        addValidChild("INTERXFERMSGSRSV1", "RECINTERTRNRS", true, 99999999)
        addValidChild("INTERXFERMSGSRSV1", "INTERSYNCRS", true, 99999999)
        addValidChild("INTERXFERMSGSRSV1", "RECINTERSYNCRS", true, 999999)
        initTag("RECINTERTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("RECINTERTRNRS", "RECINTERMODRS", true, 99999999)
        addValidChild("RECINTERTRNRS", "RECINTERCANRS", false, 1)
        initTag("RECINTERMODRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECINTERCANRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // INTERSYNCRS is registered before its children are attached. INTERTRNRS, its second
        // child, is registered only after that.
        initTag("INTERSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("INTERSYNCRS", "CCACCTFROM", true, 99999999)
        addValidChild("INTERSYNCRS", "INTERTRNRS", false, 9999999)
        initTag("INTERTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("INTERTRNRS", "INTERMODRS", true, 99999999)
        addValidChild("INTERTRNRS", "INTERCANRS", false, 1)
        initTag("INTERMODRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("INTERCANRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECINTERSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("RECINTERSYNCRS", "CCACCTFROM", true, 99999999)
        addValidChild("RECINTERSYNCRS", "RECINTERTRNRS", false, 9999999)
        initTag("WIREXFERMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("WIREXFERMSGSRSV1", "WIRESYNCRS", true, 999999)
        initTag("WIRESYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // The bill-pay message set must exist in the map before the eight addValidChild calls that
        // follow.
        initTag("BILLPAYMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        // PAYEESYNCRS and PMTMAILSYNCRS are the only children passed as optional for the bill-pay
        // set. The other six are passed as required.
        addValidChild("BILLPAYMSGSRSV1", "PAYEESYNCRS", false, 999999)
        addValidChild("BILLPAYMSGSRSV1", "PMTTRNRS", true, 99999999)
        addValidChild("BILLPAYMSGSRSV1", "RECPMTTRNRS", true, 99999999)
        addValidChild("BILLPAYMSGSRSV1", "PMTINQTRNRS", true, 99999999)
        addValidChild("BILLPAYMSGSRSV1", "PMTMAILTRNRS", true, 99999999)
        addValidChild("BILLPAYMSGSRSV1", "PMTSYNCRS", true, 99999999)
        addValidChild("BILLPAYMSGSRSV1", "RECPMTSYNCRS", true, 99999999)
        addValidChild("BILLPAYMSGSRSV1", "PMTMAILSYNCRS", false, 999999)
        initTag("PAYEESYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PMTTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("PMTTRNRS", "PMTMODRS", true, 99999999)
        addValidChild("PMTTRNRS", "PMTCANCRS", false, 1)
        initTag("PMTMODRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PMTCANCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECPMTTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        addValidChild("RECPMTTRNRS", "RECPMTMODRS", true, 99999999)
        addValidChild("RECPMTTRNRS", "RECPMTCANCRS", false, 1)
        initTag("RECPMTMODRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECPMTCANCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PMTINQTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PMTMAILTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PMTSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("RECPMTSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PMTMAILSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("EMAILMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        // The email message set takes a required MAILSYNCRS and a required GETMIMETRNRS; both are
        // registered immediately after as childless aggregates.
        addValidChild("EMAILMSGSRSV1", "MAILSYNCRS", true, 99999999)
        addValidChild("EMAILMSGSRSV1", "GETMIMETRNRS", true, 999999)
        initTag("MAILSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("GETMIMETRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("SECLISTMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PRESDIRMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PRESDLVMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        // Seven children are attached to the presentment delivery set, each passed as required.
        // Each is then registered with no children of its own.
        addValidChild("PRESDLVMSGSRSV1", "PRESGRPACCTINFOTRNRS", true, 99999999)
        addValidChild("PRESDLVMSGSRSV1", "PRESDETAILTRNRS", true, 99999999)
        addValidChild("PRESDLVMSGSRSV1", "BILLTBLSTRUCTTRNRS", true, 99999999)
        addValidChild("PRESDLVMSGSRSV1", "PRESNOTIFYTRNRS", true, 99999999)
        addValidChild("PRESDLVMSGSRSV1", "BILLSTATUSMODTRNRS", true, 99999999)
        addValidChild("PRESDLVMSGSRSV1", "PRESMAILSYNCRS", true, 99999999)
        addValidChild("PRESDLVMSGSRSV1", "PRESMAILTRNRS", true, 999999)
        initTag("PRESGRPACCTINFOTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PRESDETAILTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("BILLTBLSTRUCTTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PRESNOTIFYTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("BILLSTATUSMODTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PRESMAILSYNCRS", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("PRESMAILTRNRS", TAG_TYPE_AGGREGATE, 99999999, null)
        // The profile and tax message sets close the block as childless aggregates. A name never
        // passed to initTag makes isAggregateTag return false, because the lookup yields null.
        initTag("PROFMSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("TAX1098MSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("TAX1099MSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
        initTag("TAXW2MSGSRSV1", TAG_TYPE_AGGREGATE, 99999999, null)
    }

    /**
     * Maps each code to a STATUS_LEVEL constant. Codes 0, 1, 10000, 13000 and 15000 are info,
     * 12250 through 12254 are warnings, and every other listed code is an error. Unlisted codes
     * fall to the else branch and are also errors. For example, 2013 falls in the gap between 2012
     * and 2014, so it returns STATUS_LEVEL_ERROR, which is 2.
     */
    override fun getStatusSeverity(statusCode: Int): Int {
        when (statusCode) {
            // Both 0 and 1 return info, so a caller that treats anything above STATUS_LEVEL_INFO
            // as a failure accepts either one.
            0 -> return OFXInfo.Companion.STATUS_LEVEL_INFO
            1 -> return OFXInfo.Companion.STATUS_LEVEL_INFO
            2000 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2001 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2002 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2003 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2004 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2005 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2006 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2007 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2008 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2009 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2010 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2011 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2012 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2014 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2015 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2016 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2017 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2018 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2019 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2020 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2021 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2022 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2023 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2024 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2025 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            2026 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            // 10000 is info although the nearby 10500 range is all errors. Its message reports a
            // stop check in process rather than a failure.
            10000 -> return OFXInfo.Companion.STATUS_LEVEL_INFO
            10500 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10501 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10502 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10503 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10504 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10505 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10506 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10507 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10508 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10509 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10510 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10511 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10512 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10513 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10514 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10515 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10516 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10517 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10518 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10519 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10520 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            10600 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            // The five investment-download codes are the only ones returning STATUS_LEVEL_WARN. A
            // caller checking for warnings sees only this range.
            12250 -> return OFXInfo.Companion.STATUS_LEVEL_WARN
            12251 -> return OFXInfo.Companion.STATUS_LEVEL_WARN
            12252 -> return OFXInfo.Companion.STATUS_LEVEL_WARN
            12253 -> return OFXInfo.Companion.STATUS_LEVEL_WARN
            12254 -> return OFXInfo.Companion.STATUS_LEVEL_WARN
            12500 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            // 13000 is info; its message reports that credentials will be sent separately, not
            // that the request failed.
            13000 -> return OFXInfo.Companion.STATUS_LEVEL_INFO
            13500 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            13501 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            13502 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            13503 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            // 15000 returns info, so a required password change is not treated as an error by
            // severity alone. Its companion codes 15500 to 15505 are errors.
            15000 -> return OFXInfo.Companion.STATUS_LEVEL_INFO
            15500 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            15501 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            15502 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            15503 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            15504 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            15505 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            16500 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            16501 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            16502 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            16503 -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
            else -> return OFXInfo.Companion.STATUS_LEVEL_ERROR
        }
    }

    /**
     * Retrieve the human-readable status message for a given code.
     */
    override fun getStatusMessage(statusCode: Int): String {
        // Uses exactly the same code list as getStatusSeverity, so a code has a specific message
        // only when it also has a listed severity. Any other code gets "Unknown error" here and
        // error from getStatusSeverity. The override narrows the base return type from String? to
        // String, since every branch returns text.
        when (statusCode) {
            // Each specific message ends in a trailing space, and 2024 and 15505 end in two.
            // Callers that compare or join these strings must trim them or allow for the spaces.
            0 -> return "OK "
            1 -> return "Client is up-to-date "
            2000 -> return "General error "
            2001 -> return "Invalid account "
            2002 -> return "General account error "
            2003 -> return "Account not found "
            2004 -> return "Account closed "
            2005 -> return "Account not authorized "
            2006 -> return "Source account not found "
            2007 -> return "Source account closed "
            2008 -> return "Source account not authorized "
            2009 -> return "Destination account not found "
            2010 -> return "Destination account closed "
            2011 -> return "Destination account not authorized "
            2012 -> return "Invalid amount "
            2014 -> return "Date too soon "
            2015 -> return "Date too far in future "
            2016 -> return "Already committed "
            2017 -> return "Already canceled "
            2018 -> return "Unknown server ID "
            2019 -> return "Duplicate request "
            2020 -> return "Invalid date "
            2021 -> return "Unsupported version "
            2022 -> return "Invalid TAN "
            2023 -> return "Unknown FITID "
            2024 -> return "Message set version not supported  "
            2025 -> return "Branch ID missing "
            2026 -> return "Bank name doesn't match bank ID "
            // The message for 10000 matches its info severity: it describes work in progress, not
            // a rejected request.
            10000 -> return "Stop check in process "
            10500 -> return "Too many checks to process "
            10501 -> return "Invalid payee "
            10502 -> return "Invalid payee address "
            10503 -> return "Invalid payee account number "
            10504 -> return "Insufficient funds "
            10505 -> return "Cannot modify element "
            10506 -> return "Cannot modify source account "
            10507 -> return "Cannot modify destination account "
            10508 -> return "Invalid frequency "
            10509 -> return "Model already canceled "
            10510 -> return "Invalid payee ID "
            10511 -> return "Invalid payee city "
            10512 -> return "Invalid payee state "
            10513 -> return "Invalid payee postal code "
            10514 -> return "Bank payment already processed "
            10515 -> return "Payee not modifiable by client "
            10516 -> return "Wire beneficiary invalid "
            10517 -> return "Invalid payee name "
            10518 -> return "Unknown model ID "
            10519 -> return "Invalid payee list ID "
            10520 -> return "Payment type not supported "
            10600 -> return "Unknown table type "
            // These five messages pair with the only warning-level codes, each naming a download
            // type the server does not support.
            12250 -> return "Investment transaction download not supported "
            12251 -> return "Investment position download not supported "
            12252 -> return "Investment positions for specified date not available "
            12253 -> return "Investment open order download not supported "
            12254 -> return "Investment balances download not supported "
            12500 -> return "One or more securities not found "
            // This message pairs with the info-level code 13000.
            13000 -> return "User ID & password will be sent out-of-band "
            13500 -> return "Unable to enroll user "
            13501 -> return "User already enrolled "
            13502 -> return "Invalid service "
            13503 -> return "Cannot change user information "
            15000 -> return "Must change USERPASS "
            // 15500 through 15505 are all errors in getStatusSeverity, unlike 15000 just above.
            15500 -> return "Signon (for example, user ID or password) invalid "
            15501 -> return "Customer account already in use "
            15502 -> return "USERPASS lockout "
            15503 -> return "Could not change USERPASS "
            15504 -> return "Could not provide random data "
            15505 -> return "Country system not supported  "
            16500 -> return "HTML not allowed "
            // The text ends after "To:" and a space; no recipient is appended by this method.
            16501 -> return "Unknown mail To: "
            16502 -> return "Invalid URL "
            // Worked example: getStatusMessage(16503) returns this text, and
            // getStatusSeverity(16503) returns STATUS_LEVEL_ERROR, which is 2.
            16503 -> return "Unable to get URL "
            else -> return "Unknown error"
        }
    }
}
