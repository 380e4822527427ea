// Stand-in for the other device (the phone app) that syncs a data file through Dropbox: it works on
// the data file's Dropbox folder (see DropboxFolder: <Dropbox folder>/.pelnoviasync/<sync id>) with
// the file's encryption password. "list" prints the transactions of the state file the program
// wrote; "add" leaves a transaction log (.txn) that the program applies at its next poll.
// Run: java -cp pelnovia.jar com.pelnovia.apps.md.controller.sync.DropboxDevice <folder> <password> list
//      java -cp pelnovia.jar com.pelnovia.apps.md.controller.sync.DropboxDevice <folder> <password> add <account id> <yyyymmdd> <payee> <category id> <amount>
package com.pelnovia.apps.md.controller.sync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.UUID;

public class DropboxDevice {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: DropboxDevice <folder> <password> list | add <account id> <yyyymmdd> <payee> <category id> <amount>");
      System.exit(2);
    }
    File folder = new File(args[0]);
    MDSyncCipher cipher = new MDSyncCipher(args[1], true);
    if (args[2].equals("list")) {
      File state = new File(folder, DropboxDocumentSyncer.BASE_STATE_FILENAME);
      byte[] text = cipher.decryptBytes(Files.readAllBytes(state.toPath()));
      SyncTxn record = new SyncTxn();
      ByteArrayInputStream in = new ByteArrayInputStream(text);
      while (record.readAttributes(in)) {
        if (record.txnType.equals("txn")) {
          System.out.println(record.getStr("dt", "") + "  " + record.getStr("desc", "") + "  account " + record.getStr("acct", "")
              + "  " + record.getStr("0.pamt", ""));
        } else if (record.txnType.equals("acct")) {
          System.out.println("account " + record.getStr("id", "") + ": " + record.getStr("name", "") + "  balance " + record.getStr("bal", ""));
        }
      }
    } else if (args[2].equals("add") && args.length >= 8) {
      String id = UUID.randomUUID().toString();
      String amount = args[7];
      String negated = amount.startsWith("-") ? amount.substring(1) : "-" + amount;
      String log = "add.txn:id=" + id + "&ts=" + System.currentTimeMillis() + "&acct=" + args[3] + "&dt=" + args[4]
          + "&desc=" + URLEncoder.encode(args[5], "UTF8") + "&0.acct=" + args[6]
          + "&0.pamt=" + negated + "&0.samt=" + amount + "\n";
      File out = new File(folder, id + ".txn");
      try (FileOutputStream fout = new FileOutputStream(out)) {
        fout.write(cipher.encryptBytes(log.getBytes("UTF8")));
      }
      System.out.println("wrote " + out);
    } else {
      throw new IOException("unknown command " + args[2]);
    }
  }
}
