/*
 * Round-trips a small sample through each data file writer and back through
 * FileUtils.readAccountsFromStream, comparing a sorted text summary taken before and after. The
 * plain test covers MDV8, XML, MDV7 and MDV6. The encrypted test reuses one root with a key and
 * hint and cycles the cipher level. For each case it checks that a wrong passphrase fails with
 * code 1004, a missing one returns null, and the right one restores the data, key and hint.
 */
package com.pelnovia.apps.md.controller.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.security.SecretKeyCallback;

/**
 * The data file formats: what each writer writes, FileUtils.readAccountsFromStream picks the
 * right reader for and reads back whole (MDV8, XML, and the MDV7/MDV6 streams of the "md2008"
 * export); encrypted files of each cipher read back only with their passphrase.
 */
public class DataFormatsTest {
  /**
   * Progress sink for the writers; both methods discard what they are given.
   */
  private static final StatusMonitor QUIET = new StatusMonitor() {
    public void setPercentComplete(float f) {}
    public void setStatus(String s) {}
  };

  @Test
  public void eachFormatReadsBackTheSameAccountsAndTransactions() throws Exception {
    RootAccount root = sample();
    String expected = describe(root);
    // 8 and 0 go through FileUtils.writeAccountsToStream as native and XML, and 7 and 6 through
    // their own writers; no callback is passed because nothing is encrypted.
    for (int format : new int[]{8, 0 /* XML */, 7, 6}) {
      RootAccount read = FileUtils.readAccountsFromStream(new ByteArrayInputStream(write(root, format)), null);
      assertEquals("format " + format, expected, describe(read));
    }
  }

  @Test
  public void encryptedFilesOpenOnlyWithTheirPassphrase() throws Exception {
    RootAccount root = sample();
    root.setEncryptionKey("open sesame".getBytes("UTF8"));
    root.setEncryptionHint("a door");
    String expected = describe(root);
    // the MDV8 writer with each cipher level, and the encrypted header of the older writers
    String[][] cases = {{"aes128", "8"}, {"3des", "8"}, {"des", "8"}, {"aes128", "7"}, {"aes128", "6"}};
    for (String[] c : cases) {
      // Only the cipher level changes between cases; the key and hint set above stay on the root.
      // Each pair holds a level and the writer number handed to write.
      root.setParameter("md.crypto_level", c[0]);
      assertTrue(FileUtils.checkEncryptionOK(root));
      byte[] data = write(root, Integer.parseInt(c[1]));
      String name = c[0] + "/v" + c[1];
      try {
        // The wrong passphrase must make the read throw rather than return data.
        FileUtils.readAccountsFromStream("f", new ByteArrayInputStream(data), passphrase("open says me"));
        fail(name + ": a wrong passphrase opened the file");
      } catch (MDException e) {
        assertEquals(name, 1004, e.getCode());
      }
      // A callback that yields no passphrase makes the read return null.
      assertNull(name, FileUtils.readAccountsFromStream("f", new ByteArrayInputStream(data), passphrase(null)));
      RootAccount read = FileUtils.readAccountsFromStream("f", new ByteArrayInputStream(data), passphrase("open sesame"));
      assertEquals(name, expected, describe(read));
      assertArrayEquals(name, "open sesame".getBytes("UTF8"), read.getEncryptionKey());
      assertEquals(name, "a door", read.getEncryptionHint());
    }
  }

  /**
   * Serializes root to bytes: 7 and 6 pick MDV7DataWriter and MDV6DataWriter, 8 the native format,
   * and any other value XML.
   */
  private static byte[] write(RootAccount root, int format) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (format == 7) new MDV7DataWriter(out).writeAccounts(root, QUIET);
    else if (format == 6) new MDV6DataWriter(out).writeAccounts(root, QUIET);
    else FileUtils.writeAccountsToStream(root, out, format == 8 ? FileUtils.FORMAT_MDNATIVE : FileUtils.FORMAT_XML, null);
    return out.toByteArray();
  }

  /**
   * Starts from the bundled default account set with USD as base. It adds a cleared Groceries and
   * an unreconciled Salary transaction from Checking, so status is compared too.
   */
  private static RootAccount sample() {
    RootAccount root = new RootAccount(CurrencyTable.createDefaultTable("USD"),
      "/com/pelnovia/apps/md/view/resources/default_home.accts");
    Account chk = find(root, "Checking");
    txn(root, chk, find(root, "Groceries"), 20240115, "Grocer", 1234, AbstractTxn.STATUS_CLEARED);
    txn(root, chk, find(root, "Salary"), 20240201, "Employer", -50000, AbstractTxn.STATUS_UNRECONCILED);
    return root;
  }

  private static void txn(RootAccount root, Account acct, Account cat, int date, String payee, long value, byte status) {
    ParentTxn p = new ParentTxn(date, date, 0L, "101", acct, payee, "memo " + payee, -1L, status);
    // A single split to the category carries the negated value in both amounts at rate 1.0; for
    // 1234 both are -1234.
    p.addSplit(new SplitTxn(p, -value, -value, 1.0, cat, payee, -1L, status));
    root.getTransactionSet().addNewTxn(p);
  }

  private static Account find(Account parent, String name) {
    for (int i = 0; i < parent.getSubAccountCount(); i++) {
      if (name.equals(parent.getSubAccount(i).getAccountName())) return parent.getSubAccount(i);
    }
    fail("no account " + name);
    return null;
  }

  /** The accounts (type, name, balance) and the transactions, sorted. */
  private static String describe(RootAccount root) {
    // Only top-level accounts are listed, with balance and currency, so a lost or doubled
    // transaction shows up in the balances.
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < root.getSubAccountCount(); i++) {
      Account a = root.getSubAccount(i);
      lines.add(a.getAccountType() + " " + a.getAccountName() + " " + a.getBalance() + " " + a.getCurrencyType().getIDString());
    }
    // Parents and splits are listed alike; only a parent adds its memo.
    for (Object o : root.getTransactionSet().getTxnsForAllAccounts()) {
      AbstractTxn t = (AbstractTxn) o;
      lines.add(t.getDateInt() + " " + t.getAccount().getAccountName() + " " + t.getDescription() + " "
        + t.getValue() + " " + t.getStatus() + " " + t.getCheckNumber()
        + (t instanceof ParentTxn ? " " + ((ParentTxn) t).getMemo() : ""));
    }
    // Sorting removes any dependence on the order in which a reader rebuilds things.
    Collections.sort(lines);
    return String.join("\n", lines);
  }

  /**
   * Both overloads return the bytes of p, or null for null, ignoring the hint and file name.
   */
  private static SecretKeyCallback passphrase(String p) {
    return new SecretKeyCallback() {
      public byte[] getPassphrase(String hint) { return p == null ? null : p.getBytes(); }
      public byte[] getPassphrase(String file, String hint) { return getPassphrase(hint); }
    };
  }
}
