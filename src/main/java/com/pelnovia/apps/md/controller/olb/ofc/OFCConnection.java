/*
 * Reads an OFC (SGML) statement download, skips header lines, parses the body into an OFXTag tree
 * and records each account statement found there. readResponse finds where the body starts and
 * hands the rest of the stream to OFXParser. processDownloadedOFC then walks the top-level
 * ACCTSTMT entries and resolves each account through locateAccount. processStatementResponse sets
 * the ledger balance, adds the STMTTRN transactions and then notifies the UI proxy. Account
 * lookups are cached per instance, so one connection object should serve a whole download.
 */
package com.pelnovia.apps.md.controller.olb.ofc;

import com.pelnovia.apps.md.controller.olb.ofx.OFXDateFormatter;
import com.pelnovia.apps.md.controller.olb.ofx.OFXParser;
import com.pelnovia.apps.md.controller.olb.ofx.OFXTag;
import com.pelnovia.apps.md.controller.olb.ofx.OFXUIProxy;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.text.DateFormat;
import java.util.Hashtable;

/**
 *  This code handles OFC (SGML) response variants
 */

public class OFCConnection {

  /**
   * Charset used to decode the raw bytes before any header or tag parsing.
   */
  private static final String ENCODING = "Cp1252";

  private OFXUIProxy ui;
  private OFXDateFormatter dtFmt = null;
  private java.text.DateFormat dfmt;

  /**
   * Maps trimmed, lower-cased ACCTID to the account the UI chose. Only non-null choices are
   * stored, so an account the user declined is asked for again at its next statement.
   */
  private Hashtable bankAccountCache = new Hashtable();
  private Hashtable ccAccountCache = new Hashtable();
  private Hashtable investAccountCache = new Hashtable();

  public OFCConnection(OFXUIProxy ui) throws Exception {
    this.ui = ui;
    dtFmt = new OFXDateFormatter();
  }

  public void processDownloadedOFC(InputStream ofcIn) throws Exception {
    processDownloadedOFC(readResponse(ofcIn));
  }

  /**
   * Other top-level tags are ignored. An ACCTSTMT with no ACCTFROM, no STMTRS or no resolvable
   * account is skipped without any message.
   */
  private void processDownloadedOFC(OFXTag response) throws Exception {
    for (int i=0; i<response.getSubTagCount(); i++) {
      OFXTag subtag = response.getSubTag(i);
      if (subtag.hasName("ACCTSTMT")) {
        OFXTag acctFromTag = subtag.getSubTag("ACCTFROM");
        if (acctFromTag==null) { continue; }
        OFXTag stmtTag = subtag.getSubTag("STMTRS");
        if (stmtTag==null) { continue; }
        OnlineAccountProxy acct = locateAccount(acctFromTag);
        if (acct==null) { continue; }
        processStatementResponse(stmtTag, acct);
      }
    }
  }

  private void processStatementResponse(OFXTag stmtRS, OnlineAccountProxy account) {
    if (account==null) return;
    CurrencyType curr = account.getCurrency();
    OFXTag ledger = stmtRS.getSubTag("LEDGER");
    try {
      // Amount comes from LEDGER (0 when absent) and the date from DTEND. A failure in either is
      // printed and the transactions below are still processed.
      account.setOnlineLedgerBalance(stmtRS.getAmountSubTag("LEDGER", 0, curr),
                                     dtFmt.parseDate(stmtRS.getStrSubTag("DTEND", "").trim()).getTime());
    } catch (Exception e) {
      System.err.println("Error parsing ledger balance: "+e);
      e.printStackTrace(System.err);
    }

    processTransactionList(stmtRS, account);
    // Called only after the transactions are added, so the UI sees the complete downloaded list.
    ui.receivedStatement(account);
  }


  private void processTransactionList(OFXTag trnList, OnlineAccountProxy account) {
    int dateEnd = dtFmt.parseDateInt(trnList.getStrSubTag("DTEND", ""), 0);

    OnlineTxnList txnList = account.getDownloadedTxns();

    long lastPostDate = -1L;
    // Only direct children of STMTRS named STMTTRN are read as transactions.
    for (int i=0; i<trnList.getSubTagCount(); i++) {
      OFXTag stmtTrn = trnList.getSubTag(i);
      if (stmtTrn.hasName("STMTTRN")) {
        OnlineTxn otxn = extractBankTxn(txnList, stmtTrn, account.getCurrency());
        if (otxn != null) {
          txnList.addNewTxn(otxn);
        }
      }
    }
  }

  /**
   * Builds a transaction from the list's factory. Each field is set only when its subtag exists,
   * and MEMO becomes the name. The caller adds the result with addNewTxn.
   */
  private OnlineTxn extractBankTxn(OnlineTxnList txnList, OFXTag stmtTrn, CurrencyType curr) {
    if (stmtTrn == null) {
      return null;
    }

    OnlineTxn otxn = txnList.newTxn();

    if (stmtTrn.hasSubTag("FITID")) {
      otxn.setFITxnId(stmtTrn.getStrSubTag("FITID", "").trim());
    }
    if (stmtTrn.hasSubTag("DTPOSTED")) {
      try {
        otxn.setDatePosted(dtFmt.parseDate(stmtTrn.getStrSubTag("DTPOSTED", "").trim()).getTime());
      } catch (Exception e) {
        // A bad DTPOSTED is only printed, and the transaction is kept without a posted date.
        System.err.println("Invalid date tag: "+stmtTrn.getStrSubTag("DTPOSTED",""));
      }
    }

    if (stmtTrn.hasSubTag("TRNAMT")) {
      otxn.setAmount(stmtTrn.getAmountSubTag("TRNAMT", 0, curr));
    }

    if (stmtTrn.hasSubTag("CHKNUM")) {
      otxn.setCheckNum(stmtTrn.getStrSubTag("CHKNUM", "").trim());
    }

    if (stmtTrn.hasSubTag("MEMO")) {
      otxn.setName(stmtTrn.getStrSubTag("MEMO", "").trim());
    }

    return otxn;
  }

  private OFXTag readResponse(InputStream responseStream) throws Exception {
    BufferedReader brd = new BufferedReader(new InputStreamReader(responseStream, ENCODING));

    String hdrLine;
    Hashtable msgHdrs = new Hashtable();

    // -----
    // read headers
    brd.mark(1024);
    // The mark is moved past each non-empty non-OFC line, so reset returns to the start of the
    // "<OFC" line. The loop ends at that line or at the first blank line. After a blank line the
    // parser starts just past it.
    while (true) {
      hdrLine = brd.readLine();
      if (hdrLine == null) {   // no data
        // The stream ended before either a blank line or an "<OFC" line was found.
        throw new IOException("Unexpected end of message while reading headers");
      }
      hdrLine = hdrLine.trim();
      if (hdrLine.length()>0) {
        if (!hdrLine.startsWith("<OFC")) {
          brd.mark(1024);
          continue;
        }
        try {
          brd.reset();
        } catch (IOException e) {
          //  the mark was lost, so put the line back in front of the rest
          //  (sometimes the BufferedReader is unable to properly reset to the
          //   specified mark when it is a large buffer)
          PushbackReader pbr = new PushbackReader(brd, hdrLine.length() + 1);
          // The buffer holds exactly the trimmed line plus a newline, which restores the "<OFC"
          // line for the parser.
          pbr.unread((hdrLine + "\n").toCharArray());
          brd = new BufferedReader(pbr);
        }
      }
      break;
    }

    OFXParser parser = new OFXParser();
    return parser.parse(brd, false);
  }

  /**
   * Accepts ACCTFROM or ACCTTO in any case. The cache key is trimmed and lower-cased, so " 12AB "
   * and "12ab" hit the same entry. The UI receives the untrimmed ACCTID.
   */
  private OnlineAccountProxy locateAccount(OFXTag acctTag) {
    if (acctTag==null) return null;
    String name = acctTag.getName().toUpperCase();
    if (!name.equals("ACCTFROM") && !name.equals("ACCTTO")) {
      System.err.println("Unrecognized account ID tag: "+acctTag);
      return null;
    }
    String acctKey = acctTag.getStrSubTag("ACCTID","").trim().toLowerCase();
    OnlineAccountProxy acct = (OnlineAccountProxy)bankAccountCache.get(acctKey);
    if (acct != null) {
      return acct;
    }
    acct = ui.selectBankAccount(
            null, acctTag.getStrSubTag("ACCTID",""));
    if (acct != null) {
      bankAccountCache.put(acctKey, acct);
    }
    return acct;
  }

}
