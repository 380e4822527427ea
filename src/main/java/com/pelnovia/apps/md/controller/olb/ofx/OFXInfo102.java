/*
 * Tells the OFX parsing code which tag names are aggregates, and how to rate and describe the
 * numeric status codes a server returns. The constructor walks AGGREGATES and registers each name
 * through the inherited initTag, so the tag table is complete as soon as an instance exists.
 * getStatusSeverity and getStatusMessage are separate switches over the same set of codes and
 * share no state. Each maps any unlisted code to an error, the first as a level and the second as
 * "Unknown error". No call order is needed beyond construction, and both status methods can be
 * called any number of times with the same result.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

/**
 * What the parser and the connection need to know about OFX 1.0.2 (the version OFXConnection
 * speaks): which tags are aggregates, i.e. hold other tags and have a closing tag, and the
 * meaning and severity of the status codes. OFXInfo.getInstance("102") loads it by name.
 * Version 2 of each message set is listed too, and the aggregates of OFC files (read by
 * OFCConnection through the same parser).
 */
public class OFXInfo102 extends OFXInfo {

  /**
   * Plain upper-case names. The constructor passes each entry to initTag once per instance, in
   * array order. A tag name missing from this list is not registered as an aggregate by this
   * class, whatever the base class does with it.
   */
  private static final String[] AGGREGATES = {
      "OFX", "SIGNONMSGSRQV1", "SIGNONMSGSRSV1", "SONRQ", "SONRS", "STATUS", "FI", "PINCHTRNRQ",
      "PINCHTRNRS", "PINCHRQ", "PINCHRS", "CHALLENGETRNRQ", "CHALLENGETRNRS", "CHALLENGERQ",
      "CHALLENGERS", "SIGNUPMSGSRQV1", "SIGNUPMSGSRSV1", "ENROLLTRNRQ", "ENROLLTRNRS", "ENROLLRQ",
      "ENROLLRS", "ACCTINFOTRNRQ", "ACCTINFOTRNRS", "ACCTINFORQ", "ACCTINFORS", "ACCTINFO",
      "BANKACCTINFO", "CCACCTINFO", "BPACCTINFO", "INVACCTINFO", "ACCTTRNRQ", "ACCTTRNRS",
      "ACCTRQ", "ACCTRS", "SVCADD", "SVCCHG", "SVCDEL", "ACCTSYNCRQ", "ACCTSYNCRS",
      "CHGUSERINFOTRNRQ", "CHGUSERINFOTRNRS", "CHGUSERINFORQ", "CHGUSERINFORS",
      "CHGUSERINFOSYNCRQ", "CHGUSERINFOSYNCRS", "BANKMSGSRQV1", "BANKMSGSRSV1", "STMTTRNRQ",
      "STMTTRNRS", "STMTRQ", "STMTRS", "INCTRAN", "BANKTRANLIST", "STMTTRN", "BANKACCTFROM",
      "BANKACCTTO", "BANKACCTTO2", "CCACCTFROM", "CCACCTTO", "CCACCTTO2", "EXTBANKACCTTO",
      "LEDGERBAL", "AVAILBAL", "BALLIST", "BAL", "PAYEE", "PAYEE2", "CURRENCY", "ORIGCURRENCY",
      "STMTENDTRNRQ", "STMTENDTRNRS", "STMTENDRQ", "STMTENDRS", "CLOSING", "STPCHKTRNRQ",
      "STPCHKTRNRS", "STPCHKRQ", "STPCHKRS", "CHKRANGE", "CHKDESC", "STPCHKNUM", "STPCHKSYNCRQ",
      "STPCHKSYNCRS", "INTRATRNRQ", "INTRATRNRS", "INTRARQ", "INTRARS", "INTRAMODRQ", "INTRAMODRS",
      "INTRACANRQ", "INTRACANRS", "XFERINFO", "XFERPRCSTS", "INTRASYNCRQ", "INTRASYNCRS",
      "RECINTRATRNRQ", "RECINTRATRNRS", "RECINTRARQ", "RECINTRARS", "RECINTRAMODRQ",
      "RECINTRAMODRS", "RECINTRACANRQ", "RECINTRACANRS", "RECURRINST", "RECINTRASYNCRQ",
      "RECINTRASYNCRS", "BANKMAILTRNRQ", "BANKMAILTRNRS", "BANKMAILRQ", "BANKMAILRS", "CHKMAILRS",
      "DEPMAILRS", "BANKMAILSYNCRQ", "BANKMAILSYNCRS", "CREDITCARDMSGSRQV1", "CREDITCARDMSGSRSV1",
      "CCSTMTTRNRQ", "CCSTMTTRNRS", "CCSTMTRQ", "CCSTMTRS", "CCSTMTENDTRNRQ", "CCSTMTENDTRNRS",
      "CCSTMTENDRQ", "CCSTMTENDRS", "CCCLOSING", "INVSTMTMSGSRQV1", "INVSTMTMSGSRSV1",
      "INVSTMTTRNRQ", "INVSTMTTRNRS", "INVSTMTRQ", "INVSTMTRS", "INVACCTFROM", "INVACCTTO",
      "INCPOS", "INVTRANLIST", "INVBANKTRAN", "INVPOSLIST", "INVBAL", "INVOOLIST", "INV401K",
      "INV401KBAL", "MATCHINFO", "CONTRIBINFO", "CONTRIBSECURITY", "VESTINFO", "LOANINFO",
      "INVMAILTRNRQ", "INVMAILTRNRS", "INVMAILRQ", "INVMAILRS", "INVMAILSYNCRQ", "INVMAILSYNCRS",
      "BUYDEBT", "BUYMF", "BUYOPT", "BUYOTHER", "BUYSTOCK", "CLOSUREOPT", "INCOME", "INVEXPENSE",
      "JRNLFUND", "JRNLSEC", "MARGININTEREST", "REINVEST", "RETOFCAP", "SELLDEBT", "SELLMF",
      "SELLOPT", "SELLOTHER", "SELLSTOCK", "SPLIT", "TRANSFER", "INVBUY", "INVSELL", "INVTRAN",
      "SECID", "POSDEBT", "POSMF", "POSOPT", "POSOTHER", "POSSTOCK", "INVPOS", "OOBUYDEBT",
      "OOBUYMF", "OOBUYOPT", "OOBUYOTHER", "OOBUYSTOCK", "OOSELLDEBT", "OOSELLMF", "OOSELLOPT",
      "OOSELLOTHER", "OOSELLSTOCK", "SWITCHMF", "OO", "SECLISTMSGSRQV1", "SECLISTMSGSRSV1",
      "SECLISTTRNRQ", "SECLISTTRNRS", "SECLISTRQ", "SECLISTRS", "SECRQ", "SECLIST", "SECINFO",
      "DEBTINFO", "MFINFO", "OPTINFO", "OTHERINFO", "STOCKINFO", "MFASSETCLASS", "PORTION",
      "FIMFASSETCLASS", "FIPORTION", "INTERXFERMSGSRQV1", "INTERXFERMSGSRSV1", "INTERTRNRQ",
      "INTERTRNRS", "INTERRQ", "INTERRS", "INTERMODRQ", "INTERMODRS", "INTERCANRQ", "INTERCANRS",
      "INTERSYNCRQ", "INTERSYNCRS", "RECINTERTRNRQ", "RECINTERTRNRS", "RECINTERRQ", "RECINTERRS",
      "RECINTERMODRQ", "RECINTERMODRS", "RECINTERCANRQ", "RECINTERCANRS", "RECINTERSYNCRQ",
      "RECINTERSYNCRS", "WIREXFERMSGSRQV1", "WIREXFERMSGSRSV1", "WIRETRNRQ", "WIRETRNRS", "WIRERQ",
      "WIRERS", "WIRECANRQ", "WIRECANRS", "WIREBENEFICIARY", "WIREDESTBANK", "EXTBANKDESC",
      "WIRESYNCRQ", "WIRESYNCRS", "BILLPAYMSGSRQV1", "BILLPAYMSGSRSV1", "PMTTRNRQ", "PMTTRNRS",
      "PMTRQ", "PMTRS", "PMTINFO", "PMTINFO2", "PMTMODRQ", "PMTMODRS", "PMTCANCRQ", "PMTCANCRS",
      "PMTPRCSTS", "EXTDPMT", "EXTDPMTINV", "INVOICE", "DISCOUNT", "ADJUSTMENT", "LINEITEM",
      "EXTDPAYEE", "PAYEETRNRQ", "PAYEETRNRS", "PAYEERQ", "PAYEERS", "PAYEEMODRQ", "PAYEEMODRS",
      "PAYEEDELRQ", "PAYEEDELRS", "PAYEESYNCRQ", "PAYEESYNCRS", "PMTSYNCRQ", "PMTSYNCRS",
      "RECPMTTRNRQ", "RECPMTTRNRS", "RECPMTRQ", "RECPMTRS", "RECPMTMODRQ", "RECPMTMODRS",
      "RECPMTCANCRQ", "RECPMTCANCRS", "RECPMTSYNCRQ", "RECPMTSYNCRS", "PMTINQTRNRQ", "PMTINQTRNRS",
      "PMTINQRQ", "PMTINQRS", "PMTMAILTRNRQ", "PMTMAILTRNRS", "PMTMAILRQ", "PMTMAILRS",
      "PMTMAILSYNCRQ", "PMTMAILSYNCRS", "EMAILMSGSRQV1", "EMAILMSGSRSV1", "MAILTRNRQ", "MAILTRNRS",
      "MAILRQ", "MAILRS", "MAILSYNCRQ", "MAILSYNCRS", "MAIL", "GETMIMETRNRQ", "GETMIMETRNRS",
      "GETMIMERQ", "GETMIMERS", "PROFMSGSRQV1", "PROFMSGSRSV1", "PROFTRNRQ", "PROFTRNRS", "PROFRQ",
      "PROFRS", "MSGSETLIST", "SIGNONINFOLIST", "SIGNONINFO", "MSGSETCORE", "SIGNONMSGSET",
      "SIGNUPMSGSET", "CLIENTENROLL", "WEBENROLL", "OTHERENROLL", "BANKMSGSET", "XFERPROF",
      "STPCHKPROF", "EMAILPROF", "CREDITCARDMSGSET", "INVSTMTMSGSET", "INTERXFERMSGSET",
      "WIREXFERMSGSET", "BILLPAYMSGSET", "EMAILMSGSET", "SECLISTMSGSET", "PROFMSGSET",
      "SIGNONMSGSETV1", "SIGNUPMSGSETV1", "BANKMSGSETV1", "CREDITCARDMSGSETV1", "INVSTMTMSGSETV1",
      "INTERXFERMSGSETV1", "WIREXFERMSGSETV1", "BILLPAYMSGSETV1", "EMAILMSGSETV1",
      "SECLISTMSGSETV1", "PROFMSGSETV1", "OFC", "ACCTSTMT", "ACCTFROM", "ACCTTO", "SIGNONMSGSRQV2",
      "SIGNONMSGSRSV2", "SIGNUPMSGSRQV2", "SIGNUPMSGSRSV2", "BANKMSGSRQV2", "BANKMSGSRSV2",
      "CREDITCARDMSGSRQV2", "CREDITCARDMSGSRSV2", "INVSTMTMSGSRQV2", "INVSTMTMSGSRSV2",
      "SECLISTMSGSRQV2", "SECLISTMSGSRSV2", "INTERXFERMSGSRQV2", "INTERXFERMSGSRSV2",
      "WIREXFERMSGSRQV2", "WIREXFERMSGSRSV2", "BILLPAYMSGSRQV2", "BILLPAYMSGSRSV2",
      "EMAILMSGSRQV2", "EMAILMSGSRSV2", "PROFMSGSRQV2", "PROFMSGSRSV2", "SIGNONMSGSETV2",
      "SIGNUPMSGSETV2", "BANKMSGSETV2", "CREDITCARDMSGSETV2", "INVSTMTMSGSETV2",
      "INTERXFERMSGSETV2", "WIREXFERMSGSETV2", "BILLPAYMSGSETV2", "EMAILMSGSETV2",
      "SECLISTMSGSETV2", "PROFMSGSETV2"

  };

  /**
   * Registration happens only here, so every new instance registers the whole list again. Nothing
   * is added to the table later.
   */
  public OFXInfo102() {
    for (int i = 0; i < AGGREGATES.length; i++) {
      // Every name gets the same type, the same number 99999999 and a null final argument. Only
      // the name varies from call to call.
      initTag(AGGREGATES[i], TAG_TYPE_AGGREGATE, 99999999, null);
    }
  }

  /**
   * Codes not listed are errors.
   */
  public int getStatusSeverity(int statusCode) {
    // Picks the level from an explicit case for each known code: 0 gives info, 12250 gives warn
    // and 2001 gives error. Going by their messages, the codes come in groups. General and account
    // errors start at 2000, payment and transfer codes at 10000, investment codes at 12250,
    // enrollment at 13000, sign-on at 15000 and mail at 16500.
    switch (statusCode) {
      // Both 0 and 1 are success outcomes: a plain OK and a client that is already up to date.
      case 0: return STATUS_LEVEL_INFO;
      case 1: return STATUS_LEVEL_INFO;
      case 2000: return STATUS_LEVEL_ERROR;
      case 2001: return STATUS_LEVEL_ERROR;
      case 2002: return STATUS_LEVEL_ERROR;
      case 2003: return STATUS_LEVEL_ERROR;
      case 2004: return STATUS_LEVEL_ERROR;
      case 2005: return STATUS_LEVEL_ERROR;
      case 2006: return STATUS_LEVEL_ERROR;
      case 2007: return STATUS_LEVEL_ERROR;
      case 2008: return STATUS_LEVEL_ERROR;
      case 2009: return STATUS_LEVEL_ERROR;
      case 2010: return STATUS_LEVEL_ERROR;
      case 2011: return STATUS_LEVEL_ERROR;
      case 2012: return STATUS_LEVEL_ERROR;
      // 2013 has no case of its own and falls to the default, so it is rated an error like the
      // codes around it.
      case 2014: return STATUS_LEVEL_ERROR;
      case 2015: return STATUS_LEVEL_ERROR;
      case 2016: return STATUS_LEVEL_ERROR;
      case 2017: return STATUS_LEVEL_ERROR;
      case 2018: return STATUS_LEVEL_ERROR;
      case 2019: return STATUS_LEVEL_ERROR;
      case 2020: return STATUS_LEVEL_ERROR;
      case 2021: return STATUS_LEVEL_ERROR;
      case 2022: return STATUS_LEVEL_ERROR;
      case 2023: return STATUS_LEVEL_ERROR;
      case 2024: return STATUS_LEVEL_ERROR;
      case 2025: return STATUS_LEVEL_ERROR;
      case 2026: return STATUS_LEVEL_ERROR;
      // 10000, 13000 and 15000 are rated info although each opens a range of error codes. The
      // first code of a group is not always an error.
      case 10000: return STATUS_LEVEL_INFO;
      case 10500: return STATUS_LEVEL_ERROR;
      case 10501: return STATUS_LEVEL_ERROR;
      case 10502: return STATUS_LEVEL_ERROR;
      case 10503: return STATUS_LEVEL_ERROR;
      case 10504: return STATUS_LEVEL_ERROR;
      case 10505: return STATUS_LEVEL_ERROR;
      case 10506: return STATUS_LEVEL_ERROR;
      case 10507: return STATUS_LEVEL_ERROR;
      case 10508: return STATUS_LEVEL_ERROR;
      case 10509: return STATUS_LEVEL_ERROR;
      case 10510: return STATUS_LEVEL_ERROR;
      case 10511: return STATUS_LEVEL_ERROR;
      case 10512: return STATUS_LEVEL_ERROR;
      case 10513: return STATUS_LEVEL_ERROR;
      case 10514: return STATUS_LEVEL_ERROR;
      case 10515: return STATUS_LEVEL_ERROR;
      case 10516: return STATUS_LEVEL_ERROR;
      case 10517: return STATUS_LEVEL_ERROR;
      case 10518: return STATUS_LEVEL_ERROR;
      case 10519: return STATUS_LEVEL_ERROR;
      case 10520: return STATUS_LEVEL_ERROR;
      case 10600: return STATUS_LEVEL_ERROR;
      // 12250 to 12254 are the only codes rated as warnings. By their messages, each says that
      // some kind of investment download is not supported or not available.
      case 12250: return STATUS_LEVEL_WARN;
      case 12251: return STATUS_LEVEL_WARN;
      case 12252: return STATUS_LEVEL_WARN;
      case 12253: return STATUS_LEVEL_WARN;
      case 12254: return STATUS_LEVEL_WARN;
      case 12500: return STATUS_LEVEL_ERROR;
      // 13000 is info. Its message says the user ID and password are delivered out of band, not
      // that enrollment failed.
      case 13000: return STATUS_LEVEL_INFO;
      case 13500: return STATUS_LEVEL_ERROR;
      case 13501: return STATUS_LEVEL_ERROR;
      case 13502: return STATUS_LEVEL_ERROR;
      case 13503: return STATUS_LEVEL_ERROR;
      // 15000 is info even though its text asks for a USERPASS change. A check on severity alone
      // will therefore not flag it as an error.
      case 15000: return STATUS_LEVEL_INFO;
      case 15500: return STATUS_LEVEL_ERROR;
      case 15501: return STATUS_LEVEL_ERROR;
      case 15502: return STATUS_LEVEL_ERROR;
      case 15503: return STATUS_LEVEL_ERROR;
      case 15504: return STATUS_LEVEL_ERROR;
      case 15505: return STATUS_LEVEL_ERROR;
      // 16500 to 16503 are the highest listed codes. Anything above them reaches the default.
      case 16500: return STATUS_LEVEL_ERROR;
      case 16501: return STATUS_LEVEL_ERROR;
      case 16502: return STATUS_LEVEL_ERROR;
      case 16503: return STATUS_LEVEL_ERROR;
      // Anything unmatched is an error, including negative numbers, codes in gaps such as 2013,
      // and codes above 16503.
      default: return STATUS_LEVEL_ERROR;
    }
  }

  /**
   * The text for a status code. Known texts end with a space, so that the server's own message
   * can follow directly.
   */
  public String getStatusMessage(int statusCode) {
    // Returns text from a switch that lists the same codes as getStatusSeverity, case for case. A
    // code added to one switch but not the other gets out of step. It either gets a proper level
    // with "Unknown error" as its text, or a proper text rated as an error by default.
    switch (statusCode) {
      // Success texts also end with a space, so code 0 reads "OK " before any text that follows
      // it.
      case 0: return "OK ";
      case 1: return "Client is up-to-date ";
      case 2000: return "General error ";
      case 2001: return "Invalid account ";
      case 2002: return "General account error ";
      case 2003: return "Account not found ";
      case 2004: return "Account closed ";
      case 2005: return "Account not authorized ";
      case 2006: return "Source account not found ";
      case 2007: return "Source account closed ";
      case 2008: return "Source account not authorized ";
      case 2009: return "Destination account not found ";
      case 2010: return "Destination account closed ";
      case 2011: return "Destination account not authorized ";
      case 2012: return "Invalid amount ";
      case 2014: return "Date too soon ";
      case 2015: return "Date too far in future ";
      case 2016: return "Already committed ";
      case 2017: return "Already canceled ";
      case 2018: return "Unknown server ID ";
      case 2019: return "Duplicate request ";
      case 2020: return "Invalid date ";
      case 2021: return "Unsupported version ";
      case 2022: return "Invalid TAN ";
      case 2023: return "Unknown FITID ";
      // This text and the one for 15505 end with two spaces rather than one. Anything appended
      // after them is spaced slightly wider.
      case 2024: return "Message set version not supported  ";
      case 2025: return "Branch ID missing ";
      case 2026: return "Bank name doesn't match bank ID ";
      case 10000: return "Stop check in process ";
      case 10500: return "Too many checks to process ";
      case 10501: return "Invalid payee ";
      case 10502: return "Invalid payee address ";
      case 10503: return "Invalid payee account number ";
      case 10504: return "Insufficient funds ";
      case 10505: return "Cannot modify element ";
      case 10506: return "Cannot modify source account ";
      case 10507: return "Cannot modify destination account ";
      case 10508: return "Invalid frequency ";
      case 10509: return "Model already canceled ";
      case 10510: return "Invalid payee ID ";
      case 10511: return "Invalid payee city ";
      case 10512: return "Invalid payee state ";
      case 10513: return "Invalid payee postal code ";
      case 10514: return "Bank payment already processed ";
      case 10515: return "Payee not modifiable by client ";
      case 10516: return "Wire beneficiary invalid ";
      case 10517: return "Invalid payee name ";
      case 10518: return "Unknown model ID ";
      case 10519: return "Invalid payee list ID ";
      case 10520: return "Payment type not supported ";
      case 10600: return "Unknown table type ";
      case 12250: return "Investment transaction download not supported ";
      case 12251: return "Investment position download not supported ";
      case 12252: return "Investment positions for specified date not available ";
      case 12253: return "Investment open order download not supported ";
      case 12254: return "Investment balances download not supported ";
      case 12500: return "One or more securities not found ";
      case 13000: return "User ID & password will be sent out-of-band ";
      case 13500: return "Unable to enroll user ";
      case 13501: return "User already enrolled ";
      case 13502: return "Invalid service ";
      case 13503: return "Cannot change user information ";
      case 15000: return "Must change USERPASS ";
      // The bracketed example is part of the returned text and is not a separate field.
      case 15500: return "Signon (for example, user ID or password) invalid ";
      case 15501: return "Customer account already in use ";
      case 15502: return "USERPASS lockout ";
      case 15503: return "Could not change USERPASS ";
      case 15504: return "Could not provide random data ";
      case 15505: return "Country system not supported  ";
      case 16500: return "HTML not allowed ";
      case 16501: return "Unknown mail To: ";
      case 16502: return "Invalid URL ";
      case 16503: return "Unable to get URL ";
      // The default text has no trailing space, unlike every listed text, so anything appended
      // runs straight on from "error".
      default: return "Unknown error";
    }
  }
}
