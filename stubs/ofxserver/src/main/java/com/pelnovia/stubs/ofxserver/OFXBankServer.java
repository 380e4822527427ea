/*
 * Stand-in for a bank's OFX server (not part of the program). Pelnovia's online banking talks to
 * the bank's OFX server, which can't be had here; this small server answers on localhost what
 * OFXConnection sends (OFX 1.0.2 SGML over HTTP POST) from its own data file (bank-data.txt):
 * sign-on with user and password checked, FI profile, account list, bank / credit card /
 * investment statements for the dates asked, payee and payment lists, new payees and payments
 * (recorded by appending them to the data file), mail, PIN change. For GET requests it serves the
 * institution list (synch/app/fi2004.dict and fi2004.sig) that lists this bank at its own address;
 * the program reaches it through its proxy setting (Preferences: net.use_proxy, net.proxy_host,
 * net.proxy_port), as requests for updates.example are then sent here.
 *
 *   java -cp pelnovia.jar com.pelnovia.stubs.ofxserver.OFXBankServer PORT DATAFILE
 */
package com.pelnovia.stubs.ofxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OFXBankServer {
  private static final Charset CP1252 = Charset.forName("Cp1252");
  private final File dataFile;
  private HttpServer http;
  private int port;

  public OFXBankServer(File dataFile) {
    this.dataFile = dataFile;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: OFXBankServer PORT DATAFILE");
      System.exit(2);
    }
    OFXBankServer server = new OFXBankServer(new File(args[1]));
    server.start(Integer.parseInt(args[0]));
    System.out.println("OFX bank stand-in on " + server.getOFXURL() + " (data " + args[1] + ")");
  }

  /** Starts on localhost; port 0 takes a free port. */
  public synchronized void start(int aPort) throws IOException {
    // Serves plain HTTP on the loopback address only, where a bank's OFX server is reached over
    // HTTPS.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
    http.createContext("/", this::handle);
    http.start();
    port = http.getAddress().getPort();
  }

  public synchronized void stop() {
    if (http != null) http.stop(0);
  }

  public int getPort() { return port; }

  public String getOFXURL() { return "http://127.0.0.1:" + port + "/ofx"; }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange ex) throws IOException {
    byte[] out;
    int code = 200;
    String type = "application/x-ofx";
    try {
      String path = ex.getRequestURI().getPath();
      if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
        String body = new String(readAll(ex.getRequestBody()), CP1252);
        out = answer(body).getBytes(CP1252);
      } else if (path.endsWith("/fi2004.dict")) {
        out = fiList().getBytes(StandardCharsets.UTF_8);
        type = "text/plain";
      } else if (path.endsWith("/fi2004.sig")) {
        out = fiListSig().getBytes(StandardCharsets.UTF_8);
        type = "text/plain";
      } else {
        code = 404;
        out = ("no such file: " + path + "\n").getBytes(StandardCharsets.UTF_8);
        type = "text/plain";
      }
    } catch (Exception e) {
      e.printStackTrace();
      code = 500;
      out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
      type = "text/plain";
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int r;
    while ((r = in.read(buf)) >= 0) b.write(buf, 0, r);
    return b.toByteArray();
  }

  // ---------------------------------------------------------------- the bank's data

  /** The data file's records, split by '|'. */
  private synchronized List<String[]> records() throws IOException {
    List<String[]> recs = new ArrayList<>();
    for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
      if (line.trim().isEmpty() || line.startsWith("#")) continue;
      recs.add(line.split("\\|", -1));
    }
    return recs;
  }

  private List<String[]> records(String kind) throws IOException {
    List<String[]> out = new ArrayList<>();
    for (String[] r : records()) if (r[0].equals(kind)) out.add(r);
    return out;
  }

  private String[] fi() throws IOException {
    List<String[]> f = records("fi");
    return f.isEmpty() ? new String[] {"fi", "Bank", "BANK", "1", ""} : f.get(0);
  }

  private synchronized void append(String... fields) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) sb.append('|');
      sb.append(fields[i] == null ? "" : fields[i].replace('|', '/').replace('\n', ' '));
    }
    sb.append('\n');
    Files.write(dataFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
  }

  /** The current password: the last user or pin record for the user id wins. */
  private String password(String userId) throws IOException {
    String pass = null;
    for (String[] r : records()) {
      if ((r[0].equals("user") || r[0].equals("pin")) && r[1].equals(userId)) pass = r[2];
    }
    return pass;
  }

  private String[] account(String userId, String acctId) throws IOException {
    for (String[] r : records("acct")) {
      if (r[1].equals(userId) && r[4].equals(acctId)) return r;
    }
    return null;
  }

  /** The records of a kind keyed by an id (field idField); a later record with the same id replaces it, "deleted" in lastField removes it. */
  private List<String[]> latest(String kind, int userField, String userId, int idField) throws IOException {
    List<String[]> out = new ArrayList<>();
    for (String[] r : records(kind)) {
      if (!r[userField].equals(userId)) continue;
      out.removeIf(o -> o[idField].equals(r[idField]));
      if (!r[r.length - 1].equals("deleted")) out.add(r);
    }
    return out;
  }

  // ---------------------------------------------------------------- OFX requests

  String answer(String body) throws Exception {
    int start = body.indexOf('<');
    Node ofx = Node.parse(start < 0 ? "" : body.substring(start));
    StringBuilder sb = new StringBuilder();
    sb.append("OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\nCHARSET:1252\n")
      .append("COMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX>\n");

    Node sonrq = ofx.find("SONRQ");
    String userId = sonrq == null ? "" : sonrq.str("USERID");
    String pass = sonrq == null ? "" : sonrq.str("USERPASS");
    boolean anonymous = userId.startsWith("anonymous");
    boolean onlyProfile = ofx.find("PROFRQ") != null && ofx.find("ACCTINFORQ") == null;
    String known = password(userId);
    boolean signedOn = (anonymous && onlyProfile) || (known != null && known.equals(pass));

    sb.append("<SIGNONMSGSRSV1><SONRS>");
    if (signedOn) sb.append(status(0, null));
    else sb.append(status(15500, "Invalid user ID or password"));
    sb.append("<DTSERVER>").append(fmt(new Date())).append("<LANGUAGE>ENG");
    sb.append("</SONRS>");
    if (!signedOn) {
      sb.append("</SIGNONMSGSRSV1>\n</OFX>\n");
      return sb.toString();
    }
    for (Node rq : ofx.findAll("PINCHTRNRQ")) sb.append(pinChange(rq, userId));
    sb.append("</SIGNONMSGSRSV1>\n");

    for (Node rq : ofx.findAll("ACCTINFOTRNRQ")) sb.append("<SIGNUPMSGSRSV1>").append(accountList(rq, userId)).append("</SIGNUPMSGSRSV1>\n");
    for (Node rq : ofx.findAll("PROFTRNRQ")) sb.append("<PROFMSGSRSV1>").append(profile(rq)).append("</PROFMSGSRSV1>\n");
    for (Node rq : ofx.findAll("STMTTRNRQ")) sb.append("<BANKMSGSRSV1>").append(statement(rq, userId, "STMT", "BANKACCTFROM")).append("</BANKMSGSRSV1>\n");
    for (Node rq : ofx.findAll("CCSTMTTRNRQ")) sb.append("<CREDITCARDMSGSRSV1>").append(statement(rq, userId, "CCSTMT", "CCACCTFROM")).append("</CREDITCARDMSGSRSV1>\n");
    for (Node rq : ofx.findAll("INVSTMTTRNRQ")) sb.append("<INVSTMTMSGSRSV1>").append(statement(rq, userId, "INVSTMT", "INVACCTFROM")).append("</INVSTMTMSGSRSV1>\n");

    StringBuilder bp = new StringBuilder();
    for (Node rq : ofx.findAll("PAYEESYNCRQ")) bp.append(payeeSync(userId));
    for (Node rq : ofx.findAll("PAYEETRNRQ")) bp.append(payeeChange(rq, userId));
    for (Node rq : ofx.findAll("PMTSYNCRQ")) bp.append(paymentSync(rq, userId));
    for (Node rq : ofx.findAll("PMTTRNRQ")) bp.append(paymentChange(rq, userId));
    if (bp.length() > 0) sb.append("<BILLPAYMSGSRSV1>").append(bp).append("</BILLPAYMSGSRSV1>\n");

    StringBuilder mail = new StringBuilder();
    for (Node rq : ofx.findAll("MAILSYNCRQ")) mail.append(mailSync(userId));
    for (Node rq : ofx.findAll("MAILTRNRQ")) mail.append(newMail(rq, userId));
    if (mail.length() > 0) sb.append("<EMAILMSGSRSV1>").append(mail).append("</EMAILMSGSRSV1>\n");

    sb.append("</OFX>\n");
    return sb.toString();
  }

  private static String status(int code, String message) {
    StringBuilder sb = new StringBuilder("<STATUS><CODE>").append(code).append("<SEVERITY>").append(code == 0 ? "INFO" : "ERROR");
    if (message != null) sb.append("<MESSAGE>").append(esc(message));
    return sb.append("</STATUS>").toString();
  }

  private static String trn(Node rq, String name, int code, String message, String body) {
    StringBuilder sb = new StringBuilder("<").append(name).append("TRNRS><TRNUID>").append(esc(rq.str("TRNUID")));
    sb.append(status(code, message));
    if (body != null) sb.append(body);
    return sb.append("</").append(name).append("TRNRS>").toString();
  }

  private String pinChange(Node rq, String userId) throws IOException {
    Node pin = rq.child("PINCHRQ");
    String newPass = pin == null ? "" : pin.str("NEWUSERPASS");
    // Only the minimum length of four is checked here; the MAX 32 and ALPHAORNUMERIC rules that
    // this stub's own profile advertises are not enforced.
    if (newPass.length() < 4) return trn(rq, "PINCH", 15503, "The new password is too short", null);
    append("pin", userId, newPass);
    return trn(rq, "PINCH", 0, null, "<PINCHRS><USERID>" + esc(userId) + "</PINCHRS>");
  }

  private String profile(Node rq) throws IOException {
    String[] fi = fi();
    String core = "<MSGSETCORE><VER>1<URL>" + getOFXURL() + "<OFXSEC>NONE<TRANSPSEC>N<SIGNONREALM>DEFAULT"
                  + "<LANGUAGE>ENG<SYNCMODE>LITE<RESPFILEER>N</MSGSETCORE>";
    // The address, city, state, postal code and DTPROFUP are fixed values, the same for any fi
    // record, where a bank's profile gives its own details and the time the profile last changed.
    String body = "<PROFRS><MSGSETLIST>"
      + "<SIGNONMSGSET><SIGNONMSGSETV1>" + core + "</SIGNONMSGSETV1></SIGNONMSGSET>"
      + "<SIGNUPMSGSET><SIGNUPMSGSETV1>" + core + "<OTHERENROLL><MESSAGE>Call the bank</OTHERENROLL>"
      + "<CHGUSERINFO>N<AVAILACCTS>Y<CLIENTACTREQ>N</SIGNUPMSGSETV1></SIGNUPMSGSET>"
      + "<BANKMSGSET><BANKMSGSETV1>" + core + "<CLOSINGAVAIL>N<XFERPROF><PROCENDTM>170000<CANSCHED>Y<CANRECUR>N"
      + "<CANMODXFERS>N<CANMODMDLS>N<MODELWND>0<DAYSWITH>1<DFLTDAYSTOPAY>1</XFERPROF>"
      + "<EMAILPROF><CANEMAIL>Y<CANNOTIFY>N</EMAILPROF></BANKMSGSETV1></BANKMSGSET>"
      + "<CREDITCARDMSGSET><CREDITCARDMSGSETV1>" + core + "<CLOSINGAVAIL>N</CREDITCARDMSGSETV1></CREDITCARDMSGSET>"
      + "<INVSTMTMSGSET><INVSTMTMSGSETV1>" + core + "<TRANDNLD>Y<OODNLD>N<POSDNLD>Y<BALDNLD>Y<CANEMAIL>N</INVSTMTMSGSETV1></INVSTMTMSGSET>"
      + "<BILLPAYMSGSET><BILLPAYMSGSETV1>" + core + "<DAYSWITH>2<DFLTDAYSTOPAY>3<XFERDAYSWITH>1<XFERDFLTDAYSTOPAY>1"
      + "<PROCDAYSOFF>SATURDAY<PROCDAYSOFF>SUNDAY<PROCENDTM>170000<MODELWND>0<POSTPROCWND>0<STSVIAMODS>N"
      + "<PMTBYADDR>Y<PMTBYXFER>N<PMTBYPAYEEID>N<CANADDPAYEE>Y<HASEXTDPMT>N<CANMODPMTS>Y<CANMODMDLS>N"
      + "<DIFFFIRSTPMT>N<DIFFLASTPMT>N</BILLPAYMSGSETV1></BILLPAYMSGSET>"
      + "<EMAILMSGSET><EMAILMSGSETV1>" + core + "<MAILSUP>Y<GETMIMESUP>N</EMAILMSGSETV1></EMAILMSGSET>"
      + "</MSGSETLIST><SIGNONINFOLIST><SIGNONINFO><SIGNONREALM>DEFAULT<MIN>4<MAX>32<CHARTYPE>ALPHAORNUMERIC"
      + "<CASESEN>Y<SPECIAL>N<SPACES>N<PINCH>Y<CHGPINFIRST>N</SIGNONINFO></SIGNONINFOLIST>"
      + "<DTPROFUP>20261101<FINAME>" + esc(fi[1]) + "<ADDR1>1 Bank St<CITY>Springfield<STATE>CA<POSTALCODE>90001"
      + "<COUNTRY>USA" + (fi.length > 4 && fi[4].length() > 0 ? "<URL>" + esc(fi[4]) : "") + "</PROFRS>";
    return trn(rq, "PROF", 0, null, body);
  }

  private String accountList(Node rq, String userId) throws IOException {
    // DTACCTUP is always the current time and the client's DTACCTUP is not read, so every request
    // gets the full account list. An OFX server may instead answer with no accounts when nothing
    // changed since the client's date.
    StringBuilder sb = new StringBuilder("<ACCTINFORS><DTACCTUP>").append(fmt(new Date()));
    for (String[] a : records("acct")) {
      if (!a[1].equals(userId)) continue;
      sb.append("<ACCTINFO><DESC>").append(esc(a[6]));
      if (a[2].equals("BANK")) {
        String from = "<BANKACCTFROM><BANKID>" + esc(a[3]) + "<ACCTID>" + esc(a[4]) + "<ACCTTYPE>" + esc(a[5]) + "</BANKACCTFROM>";
        sb.append("<BANKACCTINFO>").append(from).append("<SUPTXDL>Y<XFERSRC>Y<XFERDEST>Y<SVCSTATUS>ACTIVE</BANKACCTINFO>");
        if ("Y".equals(a[8])) sb.append("<BPACCTINFO>").append(from).append("<SVCSTATUS>ACTIVE</BPACCTINFO>");
      } else if (a[2].equals("CC")) {
        sb.append("<CCACCTINFO><CCACCTFROM><ACCTID>").append(esc(a[4])).append("</CCACCTFROM>")
          .append("<SUPTXDL>Y<XFERSRC>N<XFERDEST>Y<SVCSTATUS>ACTIVE</CCACCTINFO>");
      } else if (a[2].equals("INV")) {
        sb.append("<INVACCTINFO><INVACCTFROM><BROKERID>").append(esc(a[3])).append("<ACCTID>").append(esc(a[4]))
          .append("</INVACCTFROM><USPRODUCTTYPE>NORMAL<CHECKING>N<SVCSTATUS>ACTIVE<INVACCTTYPE>INDIVIDUAL</INVACCTINFO>");
      }
      sb.append("</ACCTINFO>");
    }
    sb.append("</ACCTINFORS>");
    return trn(rq, "ACCTINFO", 0, null, sb.toString());
  }

  private String statement(Node rq, String userId, String name, String fromTag) throws Exception {
    Node stmtRq = rq.child(name + "RQ");
    Node from = stmtRq == null ? null : stmtRq.child(fromTag);
    String acctId = from == null ? "" : from.str("ACCTID");
    String[] acct = account(userId, acctId);
    if (acct == null) return trn(rq, name, 2003, "Account not found: " + acctId, null);

    Date now = new Date();
    Node incTran = stmtRq.child("INCTRAN");
    Date dtStart = null;
    Date dtEnd = now;
    if (incTran != null && incTran.str("DTSTART").length() > 0) dtStart = parseDate(incTran.str("DTSTART"));
    if (incTran != null && incTran.str("DTEND").length() > 0) dtEnd = parseDate(incTran.str("DTEND"));
    boolean include = incTran == null || !incTran.str("INCLUDE").startsWith("N");

    StringBuilder list = new StringBuilder();
    BigDecimal balance = new BigDecimal(acct[7].isEmpty() ? "0" : acct[7]);
    Date first = dtEnd;
    boolean inv = name.equals("INVSTMT");
    for (String[] t : records(inv ? "inv" : "txn")) {
      if (!t[1].equals(acctId)) continue;
      Date posted = parseDate(t[3]);
      if (posted.after(dtEnd)) continue;   // not yet posted
      balance = balance.add(new BigDecimal(inv ? t[9] : t[4]));
      if (dtStart != null && posted.before(dtStart)) continue;
      if (posted.before(first)) first = posted;
      if (include) list.append(inv ? invTxn(t) : bankTxn(t));
    }
    String start = fmt(dtStart != null ? dtStart : first);
    String tranList = "<DTSTART>" + start + "<DTEND>" + fmt(dtEnd) + list;

    StringBuilder sb = new StringBuilder("<").append(name).append("RS>");
    if (inv) {
      sb.append("<DTASOF>").append(fmt(dtEnd)).append("<CURDEF>USD<INVACCTFROM><BROKERID>").append(esc(acct[3]))
        .append("<ACCTID>").append(esc(acct[4])).append("</INVACCTFROM>");
      sb.append("<INVTRANLIST>").append(tranList).append("</INVTRANLIST>");
      sb.append("<INVBAL><AVAILCASH>").append(balance).append("<MARGINBALANCE>0<SHORTBALANCE>0</INVBAL>");
    } else {
      sb.append("<CURDEF>USD");
      if (fromTag.equals("CCACCTFROM")) {
        sb.append("<CCACCTFROM><ACCTID>").append(esc(acct[4])).append("</CCACCTFROM>");
      } else {
        sb.append("<BANKACCTFROM><BANKID>").append(esc(acct[3])).append("<ACCTID>").append(esc(acct[4]))
          .append("<ACCTTYPE>").append(esc(acct[5])).append("</BANKACCTFROM>");
      }
      sb.append("<BANKTRANLIST>").append(tranList).append("</BANKTRANLIST>");
      sb.append("<LEDGERBAL><BALAMT>").append(balance).append("<DTASOF>").append(fmt(dtEnd)).append("</LEDGERBAL>");
      sb.append("<AVAILBAL><BALAMT>").append(balance).append("<DTASOF>").append(fmt(dtEnd)).append("</AVAILBAL>");
    }
    sb.append("</").append(name).append("RS>");
    return trn(rq, name, 0, null, sb.toString());
  }

  private static String bankTxn(String[] t) {
    StringBuilder sb = new StringBuilder("<STMTTRN><TRNTYPE>").append(esc(t[5])).append("<DTPOSTED>").append(t[3])
      .append("<TRNAMT>").append(t[4]).append("<FITID>").append(esc(t[2]));
    if (t[5].equals("CHECK")) sb.append("<CHECKNUM>").append(t[2].replaceAll("\\D", ""));
    sb.append("<NAME>").append(esc(t[6]));
    if (t.length > 7 && t[7].length() > 0) sb.append("<MEMO>").append(esc(t[7]));
    return sb.append("</STMTTRN>").toString();
  }

  private static String invTxn(String[] t) {
    String invTran = "<INVTRAN><FITID>" + esc(t[2]) + "<DTTRADE>" + t[3] + "<MEMO>" + esc(t[10]) + "</INVTRAN>";
    String secId = "<SECID><UNIQUEID>" + esc(t[5]) + "<UNIQUEIDTYPE>CUSIP</SECID>";
    switch (t[4]) {
      case "BUY":
      case "SELL": {
        String k = t[4].equals("BUY") ? "BUY" : "SELL";
        return "<" + k + "STOCK><INV" + k + ">" + invTran + secId + "<UNITS>" + t[6] + "<UNITPRICE>" + t[7]
               + "<COMMISSION>" + t[8] + "<TOTAL>" + t[9] + "<SUBACCTSEC>CASH<SUBACCTFUND>CASH</INV" + k + "><" + k
               + "TYPE>" + k + "</" + k + "STOCK>";
      }
      case "DIV":
        return "<INCOME>" + invTran + secId + "<INCOMETYPE>DIV<TOTAL>" + t[9] + "<SUBACCTSEC>CASH<SUBACCTFUND>CASH</INCOME>";
      default:
        return "<INVBANKTRAN><STMTTRN><TRNTYPE>" + (t[9].startsWith("-") ? "DEBIT" : "CREDIT") + "<DTPOSTED>" + t[3]
               + "<TRNAMT>" + t[9] + "<FITID>" + esc(t[2]) + "<NAME>" + esc(t[10]) + "</STMTTRN><SUBACCTFUND>CASH</INVBANKTRAN>";
    }
  }

  // payee|userid|PAYEELSTID|name|address|city|state|postal|phone|payacct[|deleted]
  private static String payeeRs(String[] p) {
    return "<PAYEERS><PAYEELSTID>" + esc(p[2]) + "<PAYEE><NAME>" + esc(p[3]) + "<ADDR1>" + esc(p[4]) + "<CITY>" + esc(p[5])
           + "<STATE>" + esc(p[6]) + "<POSTALCODE>" + esc(p[7]) + "<PHONE>" + esc(p[8]) + "</PAYEE>"
           + (p[9].isEmpty() ? "" : "<PAYACCT>" + esc(p[9])) + "</PAYEERS>";
  }

  private String payeeSync(String userId) throws IOException {
    List<String[]> payees = latest("payee", 1, userId, 2);
    // The request's TOKEN is never read: each sync returns every current payee with LOSTSYNC N,
    // and the new token is just the count of payee records. An OFX server returns only what
    // changed since the client's token.
    StringBuilder sb = new StringBuilder("<PAYEESYNCRS><TOKEN>").append(records("payee").size()).append("<LOSTSYNC>N");
    for (String[] p : payees) {
      sb.append("<PAYEETRNRS><TRNUID>0").append(status(0, null)).append(payeeRs(p)).append("</PAYEETRNRS>");
    }
    return sb.append("</PAYEESYNCRS>").toString();
  }

  private String payeeChange(Node rq, String userId) throws IOException {
    Node add = rq.child("PAYEERQ");
    Node mod = rq.child("PAYEEMODRQ");
    Node del = rq.child("PAYEEDELRQ");
    if (del != null) {
      String id = del.str("PAYEELSTID");
      for (String[] p : latest("payee", 1, userId, 2)) {
        if (p[2].equals(id)) {
          append("payee", userId, id, p[3], p[4], p[5], p[6], p[7], p[8], p[9], "deleted");
          return trn(rq, "PAYEE", 0, null, "<PAYEEDELRS><PAYEELSTID>" + esc(id) + "</PAYEEDELRS>");
        }
      }
      return trn(rq, "PAYEE", 10500, "Unknown payee " + id, null);
    }
    Node src = add != null ? add : mod;
    if (src == null) return trn(rq, "PAYEE", 2000, "Unsupported payee request", null);
    Node payee = src.child("PAYEE");
    if (payee == null || payee.str("NAME").isEmpty()) return trn(rq, "PAYEE", 2000, "The payee has no name", null);
    String id = mod != null ? mod.str("PAYEELSTID") : "P" + (records("payee").size() + 1);
    String payAcct = src.str("PAYACCT");
    String[] p = {"payee", userId, id, payee.str("NAME"), payee.str("ADDR1"), payee.str("CITY"), payee.str("STATE"),
                  payee.str("POSTALCODE"), payee.str("PHONE"), payAcct};
    append(p);
    String rs = payeeRs(p);
    if (mod != null) rs = rs.replace("<PAYEERS>", "<PAYEEMODRS>").replace("</PAYEERS>", "</PAYEEMODRS>");
    return trn(rq, "PAYEE", 0, null, rs);
  }

  // pmt|userid|SRVRTID|account id|PAYEELSTID|amount|date due|payacct|memo[|cancelled]
  private String pmtRs(String[] m, String[] acct) {
    String from = "<BANKACCTFROM><BANKID>" + esc(acct[3]) + "<ACCTID>" + esc(acct[4]) + "<ACCTTYPE>" + esc(acct[5]) + "</BANKACCTFROM>";
    return "<PMTRS><SRVRTID>" + esc(m[2]) + "<PAYEELSTID>" + esc(m[4]) + "<CURDEF>USD<PMTINFO>" + from + "<TRNAMT>" + m[5]
           + "<PAYEELSTID>" + esc(m[4]) + "<PAYACCT>" + esc(m[7]) + "<DTDUE>" + m[6]
           + (m[8].isEmpty() ? "" : "<MEMO>" + esc(m[8])) + "</PMTINFO><PMTPRCSTS><PMTPRCCODE>"
           + (m[m.length - 1].equals("cancelled") ? "CANCELEDON" : "WILLPROCESSON") + "<DTPMTPRC>" + m[6] + "</PMTPRCSTS></PMTRS>";
  }

  private String paymentSync(Node rq, String userId) throws IOException {
    Node from = rq.child("BANKACCTFROM");
    String acctId = from == null ? "" : from.str("ACCTID");
    String[] acct = account(userId, acctId);
    // As with payees, the client's TOKEN is ignored and all current payments of the account come
    // back, cancelled ones included with CANCELEDON, instead of only the changes since that token.
    StringBuilder sb = new StringBuilder("<PMTSYNCRS><TOKEN>").append(records("pmt").size()).append("<LOSTSYNC>N");
    if (from != null) sb.append("<BANKACCTFROM>").append(from.children.isEmpty() ? "" : "<BANKID>" + esc(from.str("BANKID"))
      + "<ACCTID>" + esc(acctId) + "<ACCTTYPE>" + esc(from.str("ACCTTYPE"))).append("</BANKACCTFROM>");
    if (acct != null) {
      List<String[]> pmts = new ArrayList<>();
      for (String[] m : records("pmt")) {
        if (!m[1].equals(userId) || !m[3].equals(acctId)) continue;
        pmts.removeIf(o -> o[2].equals(m[2]));
        pmts.add(m);
      }
      for (String[] m : pmts) {
        sb.append("<PMTTRNRS><TRNUID>0").append(status(0, null)).append(pmtRs(m, acct)).append("</PMTTRNRS>");
      }
    }
    return sb.append("</PMTSYNCRS>").toString();
  }

  private String paymentChange(Node rq, String userId) throws IOException {
    Node add = rq.child("PMTRQ");
    Node mod = rq.child("PMTMODRQ");
    Node canc = rq.child("PMTCANCRQ");
    if (canc != null) {
      String id = canc.str("SRVRTID");
      for (String[] m : records("pmt")) {
        if (m[1].equals(userId) && m[2].equals(id)) {
          append("pmt", userId, id, m[3], m[4], m[5], m[6], m[7], m[8], "cancelled");
          return trn(rq, "PMT", 0, null, "<PMTCANCRS><SRVRTID>" + esc(id) + "</PMTCANCRS>");
        }
      }
      return trn(rq, "PMT", 10500, "Unknown payment " + id, null);
    }
    Node src = add != null ? add : mod;
    Node info = src == null ? null : src.child("PMTINFO");
    if (info == null) return trn(rq, "PMT", 2000, "Unsupported payment request", null);
    Node from = info.child("BANKACCTFROM");
    String acctId = from == null ? "" : from.str("ACCTID");
    String[] acct = account(userId, acctId);
    if (acct == null || !"Y".equals(acct[8])) return trn(rq, "PMT", 2003, "Account not enabled for bill payment: " + acctId, null);
    String amount = info.str("TRNAMT");
    try {
      if (new BigDecimal(amount).signum() <= 0) return trn(rq, "PMT", 2012, "The payment amount must be above zero", null);
    } catch (NumberFormatException e) {
      return trn(rq, "PMT", 2000, "Bad amount: " + amount, null);
    }
    String payeeId = info.str("PAYEELSTID");
    Node payee = info.child("PAYEE");
    if (payeeId.isEmpty() && payee != null) {
      payeeId = "P" + (records("payee").size() + 1);
      append("payee", userId, payeeId, payee.str("NAME"), payee.str("ADDR1"), payee.str("CITY"), payee.str("STATE"),
             payee.str("POSTALCODE"), payee.str("PHONE"), info.str("PAYACCT"));
    }
    String due = info.str("DTDUE");
    due = due.length() >= 8 ? due.substring(0, 8) : fmt(new Date()).substring(0, 8);
    String id = mod != null ? mod.str("SRVRTID") : "S" + (records("pmt").size() + 1001);
    String[] m = {"pmt", userId, id, acctId, payeeId, amount, due, info.str("PAYACCT"), info.str("MEMO")};
    append(m);
    System.out.println("payment recorded: " + String.join("|", m));
    String rs = pmtRs(m, acct);
    if (mod != null) rs = rs.replace("<PMTRS>", "<PMTMODRS>").replace("</PMTRS>", "</PMTMODRS>");
    return trn(rq, "PMT", 0, null, rs);
  }

  // mail|userid|date|from|to|subject|body
  private static String mailRs(String[] m) {
    return "<MAILRS><MAIL><USERID>" + esc(m[1]) + "<DTCREATED>" + m[2] + "<FROM>" + esc(m[3]) + "<TO>" + esc(m[4])
           + "<SUBJECT>" + esc(m[5]) + "<MSGBODY>" + esc(m[6]) + "<INCIMAGES>N<USEHTML>N</MAIL></MAILRS>";
  }

  private String mailSync(String userId) throws IOException {
    // The client's TOKEN is ignored here too, so every sync resends all of the user's mail
    // records.
    StringBuilder sb = new StringBuilder("<MAILSYNCRS><TOKEN>").append(records("mail").size()).append("<LOSTSYNC>N");
    for (String[] m : records("mail")) {
      if (m[1].equals(userId)) sb.append("<MAILTRNRS><TRNUID>0").append(status(0, null)).append(mailRs(m)).append("</MAILTRNRS>");
    }
    return sb.append("</MAILSYNCRS>").toString();
  }

  private String newMail(Node rq, String userId) throws IOException {
    Node mail = rq.find("MAIL");
    if (mail == null) return trn(rq, "MAIL", 2000, "No message", null);
    String[] m = {"mail", userId, fmt(new Date()), mail.str("FROM").isEmpty() ? userId : mail.str("FROM"),
                  mail.str("TO").isEmpty() ? fi()[1] : mail.str("TO"), mail.str("SUBJECT"), mail.str("MSGBODY")};
    append(m);
    return trn(rq, "MAIL", 0, null, mailRs(m));
  }

  // ---------------------------------------------------------------- institution list

  /** The institution list (the program's StreamTable text): this bank at its own address. */
  String fiList() throws IOException {
    String[] fi = fi();
    return "{\n  \"matches\" = (\n    {\n"
           + "      \"fi_name\" = \"" + fi[1] + "\"\n"
           + "      \"fi_org\" = \"" + fi[2] + "\"\n"
           + "      \"fi_id\" = \"" + fi[3] + "\"\n"
           + "      \"access_type\" = \"OFX\"\n"
           + "      \"bootstrap_url\" = \"" + getOFXURL() + "\"\n"
           + "      \"min_version\" = \"0\"\n"
           + "    }\n  )\n}\n";
  }

  /** The list's .sig: its digest. This bank holds no signing key of the program's, so the signature is empty. */
  String fiListSig() throws Exception {
    byte[] d = MessageDigest.getInstance("SHA-1").digest(fiList().getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte b : d) hex.append(String.format("%02x", b & 0xff));
    return "{\n  \"digest_alg\" = \"sha1\"\n  \"digest_bytes\" = \"" + hex + "\"\n  \"key_version\" = \"1\"\n  \"signature\" = \"\"\n}\n";
  }

  // ---------------------------------------------------------------- OFX values

  private static String fmt(Date d) {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(d);
  }

  /** YYYYMMDD[HHMMSS[.XXX]][[+-]hh[.mm][:TZ]]; without a zone the time is UTC. */
  static Date parseDate(String s) {
    s = s.trim();
    int offsetMinutes = 0;
    int br = s.indexOf('[');
    if (br >= 0) {
      String tz = s.substring(br + 1, s.indexOf(']') > br ? s.indexOf(']') : s.length());
      int colon = tz.indexOf(':');
      if (colon >= 0) tz = tz.substring(0, colon);
      double hours = Double.parseDouble(tz);
      offsetMinutes = (int)Math.round(hours * 60);
      s = s.substring(0, br);
    }
    int dot = s.indexOf('.');
    int millis = 0;
    if (dot >= 0) {
      String ms = (s.substring(dot + 1) + "000").substring(0, 3);
      millis = Integer.parseInt(ms);
      s = s.substring(0, dot);
    }
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1, Integer.parseInt(s.substring(6, 8)),
          s.length() >= 10 ? Integer.parseInt(s.substring(8, 10)) : 0,
          s.length() >= 12 ? Integer.parseInt(s.substring(10, 12)) : 0,
          s.length() >= 14 ? Integer.parseInt(s.substring(12, 14)) : 0);
    c.set(Calendar.MILLISECOND, millis);
    c.add(Calendar.MINUTE, -offsetMinutes);
    return c.getTime();
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String unesc(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

  /** One element of an OFX 1.0.2 SGML message: an aggregate with children, or a leaf with a value (its end tag optional). */
  static final class Node {
    final String name;
    String value = "";
    final List<Node> children = new ArrayList<>();

    Node(String name) { this.name = name; }

    static Node parse(String sgml) {
      Node root = new Node("");
      List<Node> stack = new ArrayList<>();
      stack.add(root);
      Node lastLeaf = null;
      int i = 0;
      while (i < sgml.length()) {
        int lt = sgml.indexOf('<', i);
        if (lt < 0) break;
        int gt = sgml.indexOf('>', lt);
        if (gt < 0) break;
        String tag = sgml.substring(lt + 1, gt).trim().toUpperCase();
        int next = sgml.indexOf('<', gt + 1);
        String text = sgml.substring(gt + 1, next < 0 ? sgml.length() : next).trim();
        i = gt + 1;
        if (tag.startsWith("/")) {
          String nm = tag.substring(1);
          if (lastLeaf != null && lastLeaf.name.equals(nm)) { lastLeaf = null; continue; }
          for (int k = stack.size() - 1; k > 0; k--) {
            if (stack.get(k).name.equals(nm)) {
              while (stack.size() > k) stack.remove(stack.size() - 1);
              break;
            }
          }
          lastLeaf = null;
        } else if (tag.endsWith("/")) {
          // an empty element, written <NAME />
          stack.get(stack.size() - 1).children.add(new Node(tag.substring(0, tag.length() - 1).trim()));
          lastLeaf = null;
        } else {
          Node n = new Node(tag);
          stack.get(stack.size() - 1).children.add(n);
          if (text.length() > 0) {
            n.value = unesc(text);
            lastLeaf = n;
          } else {
            stack.add(n);
            lastLeaf = null;
          }
        }
      }
      return root;
    }

    Node child(String nm) {
      for (Node c : children) if (c.name.equals(nm)) return c;
      return null;
    }

    String str(String nm) {
      Node c = child(nm);
      return c == null ? "" : c.value;
    }

    Node find(String nm) {
      for (Node c : children) {
        if (c.name.equals(nm)) return c;
        Node f = c.find(nm);
        if (f != null) return f;
      }
      return null;
    }

    List<Node> findAll(String nm) {
      List<Node> out = new ArrayList<>();
      for (Node c : children) {
        if (c.name.equals(nm)) out.add(c);
        else out.addAll(c.findAll(nm));
      }
      return out;
    }
  }
}
