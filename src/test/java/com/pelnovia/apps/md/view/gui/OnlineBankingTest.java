/*
 * Runs the online banking jobs against a local OFXBankServer that serves a temporary copy of a
 * bank data file. Tests run in name order, because a_ stores the service and the Checking
 * account's online settings that the b_ through e_ tests rely on. Network work goes to one
 * background worker, while the test thread answers the program's password and message windows.
 * Results come back through Future.get with a timeout. The test checks what the bank recorded by
 * reading the data file as text, and adds bank-side records by appending lines to it.
 */
package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.ProgramDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineAccountInfo;
import com.pelnovia.apps.md.model.OnlineMail;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.ofxbills.PayeePanel;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.ofxbills.ShowPayeesWindow;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXChooseOLAcctPanel;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.awt.JDateField;
import com.pelnovia.stubs.ofxserver.OFXBankServer;
import com.pelnovia.util.StreamTable;

/**
 * The online banking jobs, from the program's start, against the stand-in OFX bank (started here
 * on a free localhost port): set up the bank as the sign-up wizard does (advanced setup, profile,
 * account list, with a wrong password first), download into the register twice, pay a bill, send
 * mail, change the PIN, forget passwords. Passwords are typed into the program's own dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineBankingTest {
  /**
   * Started in startBankAndProgram and stopped in stopBank.
   */
  private static OFXBankServer bank;
  private static File data;
  private static PelnoviaGUI gui;
  /**
   * Every online job in these tests is sent through this manager.
   */
  private static OnlineManager om;
  private static RootAccount root;
  private static Account checking;
  /**
   * Created and filled in a_ and reused by the later tests, so they depend on a_ having run first.
   */
  private static OnlineService svc;
  /**
   * One thread, so the background jobs run one at a time in the order they are submitted.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  @BeforeClass
  public static void startBankAndProgram() throws Exception {
    // The server reads and writes this copy, so appends and recorded requests leave the checked-in
    // data file unchanged.
    data = File.createTempFile("bank-data", ".txt");
    Files.copy(new File("stubs/ofxserver/bank-data.txt").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    bank = new OFXBankServer(data);
    // Port 0 lets the system pick a free port; getOFXURL later supplies the resulting address.
    bank.start(0);

    MainFrame frame = start();
    gui = frame.getGUI();
    om = gui.getOnlineManager();
    root = gui.getCurrentAccount();
    // Looks only at the root's direct subaccounts, and the last one named Checking wins.
    for (int i = 0; i < root.getSubAccountCount(); i++) {
      if (root.getSubAccount(i).getAccountName().equals("Checking")) checking = root.getSubAccount(i);
    }
    assertNotNull(checking);
  }

  @AfterClass
  public static void stopBank() {
    if (bank != null) bank.stop();
  }

  /** Set up: the bank typed in by hand (OFXEnterFIWin), its profile, then the account list; a wrong password is refused with the program's message. */
  @Test
  public void a_setUpTheBankAndItsAccounts() throws Exception {
    StreamTable fi = new StreamTable();
    fi.put("bootstrap_url", bank.getOFXURL());
    fi.put("access_type", "OFX");
    fi.put("fi_org", "PTB");
    fi.put("fi_id", "1001");
    fi.put("fi_name", "Pelnovia Test Bank");
    svc = new OnlineService(null, fi);
    // Fetches the profile only when the service reports that it needs an FI profile check.
    background(() -> {                       // OFXChooseFIPanel.RefreshFITask
      om.updateServiceInfo(svc);
      if (svc.needsFIProfileCheck()) om.getConnection(svc).refreshServiceInfo();
      return null;
    }).get(20, TimeUnit.SECONDS);
    assertEquals("Pelnovia Test Bank", svc.getFIName());
    // Registered with the root's online info, so later lookups of the service by the program can
    // find it.
    root.getOnlineInfo().addService(svc);

    // The job blocks on the password window. typePassword and dismissMessage must answer it before
    // get, or get waits out its 20 seconds.
    Future<Boolean> refused = background(() -> om.updateAvailableAccounts(svc));
    typePassword("alice", "wrong-pass");
    String message = dismissMessage();
    assertFalse(refused.get(20, TimeUnit.SECONDS));
    assertTrue(message, message.contains("customer ID or PIN is not valid"));

    Future<Boolean> listed = background(() -> om.updateAvailableAccounts(svc));
    typePassword("alice", "secret1");
    assertTrue(listed.get(20, TimeUnit.SECONDS));
    OnlineAccountInfo bankAcct = null;
    // Keeps the last bank account among the four listed.
    for (OnlineAccountInfo info : svc.getAvailableAccounts()) {
      if (info.isBankAccount()) bankAcct = info;
    }
    assertEquals(4, svc.getAvailableAccounts().length);
    assertEquals("1234567", bankAcct.getAccountNumber());

    // what OFXSignupMessagePanel stores on Finish
    checking.setBankingFI(svc);
    checking.setOFXBankID("111000025");
    checking.setOFXAccountNumber("1234567");
    checking.setOFXAccountType("CHECKING");
    checking.setOFXAccountMsgType(4);
    checking.setBillPayFI(svc);
    checking.setOFXBillPayBankID("111000025");
    checking.setOFXBillPayAccountNumber("1234567");
    checking.setOFXBillPayAccountType("CHECKING");
  }

  /** Download into the register; a second download adds only the bank's new transaction. */
  @Test
  public void b_secondDownloadAddsOnlyTheNewTransaction() throws Exception {
    // as Online > Download Transactions does: the service is the account's, found again by its id,
    // and the password typed at set-up is still known
    background(() -> { om.downloadTransactions(null, checking); return null; }).get(20, TimeUnit.SECONDS);
    // The first download brings five transactions into the register.
    assertEquals(5, registerSize());

    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The timestamp is formatted only to the second, so waiting just over a second puts the new
    // transaction's posted time in a later second than the first download.
    Thread.sleep(1100);
    // A transaction record in the server's pipe-separated format, for the same account number.
    append("txn|1234567|T1006|" + f.format(new Date()) + "|-15.00|POS|Cafe Nova|");
    background(() -> { om.downloadTransactions(null, checking); return null; }).get(20, TimeUnit.SECONDS);
    // One more than five means the second download added only the new transaction and repeated
    // none.
    assertEquals(6, registerSize());
  }

  /** A bill payment (PaymentPane's fields) is recorded by the bank. */
  @Test
  public void c_billPaymentIsRecordedByTheBank() throws Exception {
    OnlineService bp = checking.getBillPayFI();    // as BillPaymentWindow / PaymentPane get it
    MDAccountProxy proxy = new MDAccountProxy(checking);
    // Payments are synced first, so the payee list holds P1 before it is looked up.
    assertTrue(background(() -> om.syncPayments(bp, proxy)).get(20, TimeUnit.SECONDS));
    OnlinePayee payee = bp.getPayees(proxy).getPayeeByListID("P1");
    assertNotNull(payee);
    OnlinePayment payment = bp.getPayments(proxy).newPayment(payee);
    payment.setAmount("42.50");
    payment.setCustomerAcct("EL-4432");
    // The due date is five days from now, in milliseconds.
    payment.setDateDue(System.currentTimeMillis() + 5L * 24 * 3600 * 1000);
    payment.setMemo("December power");
    assertTrue(background(() -> om.submitNewPayment(checking, payment, payee)).get(20, TimeUnit.SECONDS));
    assertTrue(bankData().contains("|1234567|P1|42.50|"));
    // PaymentPane tags the register transaction with this id, and Edit Payment finds it by it
    assertNotNull("the payment carries the bank's id", payment.getPaymentID());

    // Edit Payment (the payment wizard's pane with the payment) shows the payment's account number
    Object acctShown = onEdt(() -> {
      javax.swing.JComponent pane = new com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane(gui, proxy, om, bp, payee, payment).getPanel();
      for (javax.swing.JComboBox<?> c : all(pane, javax.swing.JComboBox.class)) {
        if ("EL-4432".equals(c.getSelectedItem())) return c.getSelectedItem();
      }
      return null;
    });
    assertEquals("EL-4432", acctShown);
    // Expects exactly one payment; c_editedPaymentMovesItsRegisterTransaction sorts after this
    // test, so it has not added its own yet.
    assertEquals(1, checking.getBillPayFI().getPayments(proxy).getPaymentCount());   // the outbox shows it
  }

  /** A new payee (ShowPayeesPanel's add, PayeePanel's fields) reaches the bank and keeps its account number. */
  @Test
  public void c_newPayeeKeepsItsAccountNumber() throws Exception {
    OnlineService bp = checking.getBillPayFI();
    MDAccountProxy proxy = new MDAccountProxy(checking);
    OnlinePayee payee = bp.getPayees(proxy).newPayee();
    payee.setPayeeName("Water Co");
    payee.setAccountNums(new String[] {"WC-77"});
    payee.setAddr1("2 Lake Rd");
    payee.setCity("Springfield");
    payee.setState("CA");
    payee.setPostalCode("90001");
    payee.setCountry("USA");
    payee.setPhone("555-0102");
    // The payee is submitted on the worker thread and must succeed before the bank file and the
    // local list are checked.
    assertTrue(background(() -> om.submitNewPayee(checking, payee)).get(20, TimeUnit.SECONDS));
    assertTrue(bankData().contains("|Water Co|"));
    OnlinePayee listed = null;
    // Scans the local payee list, so the check covers what the program shows and not only what the
    // bank stored.
    for (int i = 0; i < bp.getPayees(proxy).getPayeeCount(); i++) {
      if ("Water Co".equals(bp.getPayees(proxy).getPayee(i).getPayeeName())) listed = bp.getPayees(proxy).getPayee(i);
    }
    assertNotNull("the payee list shows the new payee", listed);
    assertEquals("WC-77", listed.getAccountNumbersAsString());
  }

  /** Edit Payment (PaymentPane with the payment) moves its register transaction to the new due date and memo. */
  @Test
  public void c_editedPaymentMovesItsRegisterTransaction() throws Exception {
    OnlineService bp = checking.getBillPayFI();
    MDAccountProxy proxy = new MDAccountProxy(checking);
    OnlinePayee payee = bp.getPayees(proxy).getPayeeByListID("P1");
    // Panes are built on the event thread. The edit pane receives the first pane's private payment
    // field, as the Edit Payment action does.
    PaymentPane made = onEdt(() -> new PaymentPane(gui, proxy, om, bp, payee));
    ParentTxn txn = onEdt(() -> pay(made, 6, "January power"));
    PaymentPane edit = onEdt(() -> new PaymentPane(gui, proxy, om, bp, payee, field(made, "payment")));
    // assertSame shows that the edit changed the same register transaction and did not add a
    // second one.
    assertSame(txn, onEdt(() -> pay(edit, 9, "February power")));
    // The register memo is the payment memo followed by the payee account number.
    assertEquals("February power EL-4432", txn.getMemo());
    assertEquals((int) onEdt(() -> ((JDateField) field(edit, "dateDueField")).getDateInt()), txn.getDateInt());
  }

  /**
   * Must run on the event thread, since it sets Swing fields; every caller wraps it in onEdt.
   */
  private static ParentTxn pay(PaymentPane pane, int days, String memo) throws Exception {
    ((JTextField) field(pane, "amountField")).setText("30.00");
    ((JDateField) field(pane, "dateDueField")).setDate(System.currentTimeMillis() + days * 24L * 3600 * 1000);
    ((JTextField) field(pane, "memoField")).setText(memo);
    ((JComboBox<?>) field(pane, "payeeAccountNumField")).setSelectedItem("EL-4432");
    // doPayment returns the register transaction that the payment is recorded in.
    return pane.doPayment();
  }

  /** Sign-up (OFXSignupWizard) with a bill-pay account of another type than the banking one keeps the bill-pay type. */
  @Test
  public void c_signupKeepsTheBillPayAccountType() throws Exception {
    // Gives the bank a second account for alice with type SAVINGS, so the bill-pay choice can
    // differ from CHECKING.
    append("acct|alice|BANK|111000025|7654321|SAVINGS|Household Savings|0.00|Y");
    Account house = onEdt(() -> {
      Account a = Account.makeAccount(Account.ACCOUNT_TYPE_BANK, "Household", root.getCurrencyType(), root);
      root.addSubAccount(a);
      return a;
    });
    // The wizard is opened on the event thread; no password is typed in this test.
    later(() -> new OFXSignupWizard(null, gui, root.getOnlineInfo(), house, 0).doIt());
    click(button(Wizard.class, "Next >>"));                  // the bank
    click(button(Wizard.class, "Next >>"));                  // the account, then the bank's account list
    Wizard w = window(Wizard.class);
    // Waits up to 20 seconds for the account panel, which appears only after the bank's account
    // list has arrived.
    for (int i = 0; i < 200 && first(w, OFXChooseOLAcctPanel.class, null) == null; i++) Thread.sleep(100);
    onEdt(() -> {
      // The first combo is banking and the second is bill payment; each is set to the entry whose
      // account type matches.
      String[] types = {"CHECKING", "SAVINGS"};                // banking, bill payment
      java.util.List<JComboBox> boxes = all(first(w, OFXChooseOLAcctPanel.class, null), JComboBox.class);
      for (int b = 0; b < 2; b++) {
        for (int i = 0; i < boxes.get(b).getItemCount(); i++) {
          if (types[b].equals(((OnlineAccountInfo) boxes.get(b).getItemAt(i)).getAccountType())) boxes.get(b).setSelectedIndex(i);
        }
      }
      return null;
    });
    click(button(Wizard.class, "Next >>"));
    click(button(Wizard.class, "Finish"));
    // Waits for the wizard to close, so its Finish step has stored the types before they are read.
    for (int i = 0; i < 100 && w.isShowing(); i++) Thread.sleep(100);
    assertEquals("CHECKING", house.getOFXAccountType());
    assertEquals("SAVINGS", house.getOFXBillPayAccountType());
  }

  /** Online > Payees, Create Payee: an entry the form rejects shows its error and the form again; the corrected payee reaches the bank. */
  @Test
  public void c_rejectedPayeeEntryCanBeCorrected() throws Exception {
    later(() -> om.showPayeesOnline(checking));
    click(button(ShowPayeesWindow.class, "Create Payee"));
    OKButtonWindow form = window(OKButtonWindow.class);
    java.util.List<JTextField> f = onEdt(() -> all(first(form, PayeePanel.class, null), JTextField.class));
    // Eight fields, filled in component order, so index 7 is the phone field set later.
    String[] entry = {"Gas Co", "3 Hill Rd", "", "", "Springfield", "CA", "90001", ""};   // no phone
    onEdt(() -> { for (int i = 0; i < entry.length; i++) f.get(i).setText(entry[i]); return null; });
    click(first(form, AbstractButton.class, "OK"));
    // The form hides while the error is shown and comes back afterwards; both waits allow up to
    // ten seconds.
    for (int i = 0; i < 100 && form.isShowing(); i++) Thread.sleep(100);
    assertTrue(dismissMessage().contains("phone number"));
    for (int i = 0; i < 100 && !form.isShowing(); i++) Thread.sleep(100);
    assertTrue("the form shows again", form.isShowing());
    onEdt(() -> { f.get(7).setText("555-0103"); return null; });
    click(first(form, AbstractButton.class, "OK"));
    // The payee reaches the bank through the program's own background work, so the data file is
    // polled for up to 20 seconds.
    for (int i = 0; i < 200 && !bankData().contains("|Gas Co|3 Hill Rd|"); i++) Thread.sleep(100);
    assertTrue(bankData().contains("|Gas Co|3 Hill Rd|"));
    click(button(ShowPayeesWindow.class, "Done"));
  }

  /** Mail: the bank's message is read, a new one reaches the bank. */
  @Test
  public void d_mailIsReadAndSent() throws Exception {
    // Uses the svc object from a_ directly, together with the Checking account.
    background(() -> { om.refreshMail(svc, checking); return null; }).get(20, TimeUnit.SECONDS);
    assertEquals("Welcome to online banking", svc.getMail().getMail(0).getSubject());
    OnlineMail mail = svc.getMail().newMail();
    mail.setSubject("Card limit");
    mail.setMessage("Please raise my card limit.");
    assertTrue(background(() -> om.submitNewMail(svc, checking, mail)).get(20, TimeUnit.SECONDS));
    assertTrue(bankData().contains("|Card limit|Please raise my card limit."));
  }

  /** PIN change, then forget passwords: the next download asks again and the new PIN is the one that works. */
  @Test
  public void e_changePinThenForgetPasswords() throws Exception {
    // The signon realm of the message set is the key that both the PIN-change check and the cached
    // password use.
    String realm = svc.getMsgSetSignonRealm(2);
    assertTrue(svc.getUserCanChangePIN(realm));
    // The old PIN is given explicitly, so no password window is involved in the change.
    assertTrue(background(() -> om.changePIN(svc, new com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo("alice", "secret1"), "newpin42"))
               .get(20, TimeUnit.SECONDS));
    assertTrue(bankData().contains("pin|alice|newpin42"));

    // Clearing the cache makes the next download ask for a password again, which proves the new
    // PIN works.
    om.clearAuthenticationCache();
    assertNull(svc.getCachedAuth(realm));
    Future<Boolean> download = background(() -> om.downloadTransactions(null, checking, svc));
    typePassword("alice", "newpin42");
    assertTrue(download.get(20, TimeUnit.SECONDS));
  }

  // ---------------------------------------------------------------------------------------------

  private static int registerSize() throws Exception {
    // Gives the download's register updates time to land before the count is read on the event
    // thread.
    Thread.sleep(500);
    // A one-element array holds the count, because the lambda cannot assign a local variable.
    final int[] n = new int[1];
    SwingUtilities.invokeAndWait(() -> n[0] = root.getTransactionSet().getTransactionsForAccount(checking).getSize());
    return n[0];
  }

  private static String bankData() throws Exception {
    return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
  }

  private static void append(String line) throws Exception {
    // Appends one newline-ended line to the existing copy without rewriting the lines already
    // there.
    Files.write(data.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
  }

  private static <T> Future<T> background(Callable<T> job) {
    return worker.submit(job);
  }

  /** Types into the program's password dialog (OLBAuthWin) and presses OK. */
  private static void typePassword(String user, String pass) throws Exception {
    // Waits for the password window, fills it on the event thread, then waits up to ten seconds
    // for it to close.
    Window w = window(OLBAuthWin.class);
    SwingUtilities.invokeAndWait(() -> fill(w, user, pass));
    click(first(w, AbstractButton.class, "OK"));
    for (int i = 0; i < 100 && w.isShowing(); i++) Thread.sleep(100);
  }

  private static void fill(Container c, String user, String pass) {
    for (Component k : c.getComponents()) {
      // JPasswordField is a subclass of JTextField, so it must be tested first or the password
      // would land in the user field.
      if (k instanceof JPasswordField) ((JPasswordField)k).setText(pass);
      else if (k instanceof JTextField && ((JTextField)k).isEditable()) ((JTextField)k).setText(user);
      else if (k instanceof Container) fill((Container)k, user, pass);
    }
  }

  /** An authenticating proxy (File > preferences, network): its password goes to the proxy, never to a server. */
  @Test
  public void f_proxyPasswordGoesOnlyToTheProxy() throws Exception {
    com.pelnovia.apps.md.controller.UserPreferences prefs = gui.getMain().getPreferences();
    java.net.Authenticator.RequestorType server = java.net.Authenticator.RequestorType.SERVER;
    onEdt(() -> {
      // firePreferencesUpdated applies the new settings, so the program's Authenticator answers
      // with them.
      prefs.setSetting("net.use_proxy", true);
      prefs.setSetting("net.auth_proxy", true);
      prefs.setSetting("net.proxy_user", "puser");
      prefs.setSetting("net.proxy_pass", "ppass");
      prefs.firePreferencesUpdated();
      return null;
    });
    try {
      assertEquals("puser", java.net.Authenticator.requestPasswordAuthentication("localhost", null, 80, "http", "",
          "basic", null, java.net.Authenticator.RequestorType.PROXY).getUserName());
      // A server request gets null, so the proxy credentials are not offered to the server.
      assertNull(java.net.Authenticator.requestPasswordAuthentication("bank.example", null, 443, "https", "", "basic", null, server));
    } finally {
      // Turns the proxy off again even if an assert fails, so later tests connect directly.
      onEdt(() -> { prefs.setSetting("net.use_proxy", false); prefs.firePreferencesUpdated(); return null; });
    }
  }

  /** A downloaded margin-interest payment (OnlineTxnMerger's default for it) is an expense, not dividend income. */
  @Test
  public void g_marginInterestIsAnExpense() throws Exception {
    ParentTxn p = onEdt(() -> {
      Account broker = Account.makeAccount(Account.ACCOUNT_TYPE_INVESTMENT, "Margin Brokerage", root.getCurrencyType(), root);
      root.addSubAccount(broker);
      OnlineTxn t = new OnlineTxnList(new StreamTable()).newTxn();
      t.setOFXTxnType("MARGININTEREST");
      // -1250 cents is 12.50 leaving the account.
      t.setTotalAmount(-1250);
      t.setDatePosted(System.currentTimeMillis());
      // Builds the register transaction that a download would create by default for this
      // transaction type.
      return new OnlineTxnMerger(om, broker).createDefaultNewTxn(t);
    });
    assertNotNull("recorded as an expense", TxnUtil.getExpensePart(p));
    assertEquals("the interest is paid out of the account", -1250, p.getValue());
  }

  /** A bank server whose status line has an empty reason phrase ("HTTP/1.1 200 "), read through the program's URL handler. */
  @Test
  public void h_statusLineWithEmptyReasonPhraseIsRead() throws Exception {
    try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      // Runs on the same worker as the other jobs; the server accepts one connection, reads the
      // request headers up to the blank line, then sends the reply.
      Future<Object> server = background(() -> {
        try (java.net.Socket s = ss.accept()) {
          java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
          for (String line = r.readLine(); line != null && !line.isEmpty(); line = r.readLine()) { }
          // "200 " has an empty reason phrase; Content-Length 2 matches the body "ok".
          s.getOutputStream().write("HTTP/1.1 200 \r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
        }
        return null;
      });
      // The connection is opened with the program's own http handler, not the default one.
      java.net.URLStreamHandler http = new com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory(gui.getMain()).createURLStreamHandler("http");
      java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(null, "http://127.0.0.1:" + ss.getLocalPort() + "/", http).openConnection();
      assertEquals(200, c.getResponseCode());
      assertEquals("", c.getResponseMessage());
      java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[64];
      // Reads until read returns -1, so the whole body is collected.
      for (int n; (n = c.getInputStream().read(buf)) >= 0; ) body.write(buf, 0, n);
      assertEquals("ok", body.toString("ISO-8859-1"));
      // get surfaces any exception raised by the server job and makes sure the job has finished.
      server.get(10, TimeUnit.SECONDS);
    }
  }

  /** The text of the message window the program shows, closed with its OK button. */
  private static String dismissMessage() throws Exception {
    // Polls up to 200 times at 100 ms for a showing window with an OK button that is neither the
    // main frame nor the password window.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (!w.isShowing() || w instanceof MainFrame || w instanceof OLBAuthWin) continue;
        AbstractButton ok = first(w, AbstractButton.class, "OK");
        if (ok == null) continue;
        StringBuilder sb = new StringBuilder();
        // The text is collected before the click, while the window's components are still there.
        text(w, sb);
        click(ok);
        return sb.toString();
      }
      Thread.sleep(100);
    }
    fail("no message shown");
    // fail always throws; the return only satisfies the compiler.
    return null;
  }

  private static void text(Container c, StringBuilder sb) {
    for (Component k : c.getComponents()) {
      // Label and text-component texts are added one per line, in component order.
      if (k instanceof JLabel) sb.append(((JLabel)k).getText()).append('\n');
      else if (k instanceof JTextComponent) sb.append(((JTextComponent)k).getText()).append('\n');
      // Recurses into every container, including labels and text components, after taking their
      // own text.
      if (k instanceof Container) text((Container)k, sb);
    }
  }
}
