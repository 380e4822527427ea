package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.util.StreamTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class MDV8EncryptedDataReader extends MDV8DataReader {

  private String sourceName;
  private SecretKeyCallback passwordCallback;
  
  private CurrencyTable currencyTable = null;
  private RootAccount rootAccount = null;
  private Exception error = null;

  private static final byte[] HEADER = new byte[]{};
  
  /**
   * Compares the first bytes against the full encrypted-stream signature.
   */
  public static boolean fileStartsWith(byte[] firstBytes, int numBytes) {
    return FileUtils.byteArraysMatch(firstBytes, MDV8DataWriter.ENC_KVSTREAM_ID_SIG, MDV8DataWriter.ENC_KVSTREAM_ID_SIG.length);
  }
  
  
  public MDV8EncryptedDataReader(String sourceName, SecretKeyCallback passwordCallback) {
    this.sourceName = sourceName;
    this.passwordCallback = passwordCallback;
  }
  
  
  /**
   * Reads one byte at a time so nothing past the newline is consumed, since the rest of the stream
   * is encrypted. Returns null only at end of stream with nothing read.
   */
  private static final String readLine(InputStream in, StringBuffer sb) throws IOException {
    sb.setLength(0);
    while (true) {
      int ch = in.read();
      if (ch<0) {
        return (sb.length()<=0) ? null : sb.toString();
      }
      switch (ch) {
        case '\n':
          return sb.toString();
        default:
          sb.append((char)ch);
      }
    }
  }
  

  
  @Override
  public RootAccount readAccounts(InputStream in) throws Exception {
    DataInputStream din = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
    // read the first line and load into a KVSet which contains a stream table.  
    // we just need to pull out a few values.
    String firstLine = readLine(din, new StringBuffer());
    KVSet encInfo = new KVSet();
    encInfo.readSet(new StringReader(firstLine));
    StreamTable metaInfo = new StreamTable();
    // fall back to an empty table when no "info" is present
    metaInfo.readFrom(encInfo.getString("info", "{}"));
    
    if (Main.DEBUG) {
      System.err.println("encryption info: "+encInfo);
      System.err.println("file metadata: "+metaInfo);
    }
    // given the stripped down info, attempt to decrypt the first record and
    // determine if we have the correct key.
    byte[] passPhrase = passwordCallback.getPassphrase(
      sourceName, metaInfo.getStr("hint", null));
    if (passPhrase==null) {
      // no pass phrase given: cancel the entire load attempt
      return null;
    }
    in = com.pelnovia.security.KeyUtil.getDecryptionStream(passPhrase, din);
    
    // the first decrypted line must be the test line, otherwise the pass phrase is wrong
    String testLine = readLine(in, new StringBuffer());
    // Any other first line means the pass phrase did not decrypt the data.
    if (testLine==null || !testLine.startsWith("testline")) {
      throw new MDException(MDException.WRONG_DECRYPTION_PASSWORD);
    }
    // now read the rest of the file as normal and mark encrypted after we're done
    RootAccount root = super.readAccounts(in);
    root.setDataFileFormat(0);
    // Kept so a later save writes the same clear header metadata.
    root.setPublicMetaData(metaInfo);
    // With the key set, MDV8DataWriter writes this data back encrypted.
    root.setEncryptionKey(passPhrase);
    return root;
  }
  
}
