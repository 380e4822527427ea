/*
 * Converts DSA keys to and from StreamTable records, and encrypts data with keys made from hashes
 * of a passphrase. encodeKey writes the algorithm id, the key type and the key numbers as decimal
 * strings. The decode methods read these back into DSAPublicKeyImpl or DSAPrivateKeyImpl. A
 * private x may instead be stored as a nested table made by encryptBytes and later unlocked
 * through a SecretKeyCallback. Encrypted streams start with a plain header naming the key and
 * cipher algorithms, which the decryption side reads to rebuild the same cipher. The crypto
 * provider and the two message digests are created lazily and shared by all callers under locks.
 */
package com.pelnovia.security;

import au.net.aba.crypto.provider.ABAProvider;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Pelnovia Key Utilities
 */

public abstract class KeyUtil {
  // *** Here are keys used in key-encoding StreamTables. ***

  public static final String KEY_KEY_TYPE = "keytype";
  /**
   * Entry names in key tables and in the nested tables made by encryptBytes. Decoders look values
   * up by these exact strings, so renaming one makes tables written earlier unreadable.
   */
  public static final String KEY_ALG_ID = "alg";
  public static final String KEY_CIPHERTEXT = "ciphertext";
  public static final String KEY_PASSPHRASE_HASH = "passwdhashalg";

  /**
   * Values of the keytype entry. decodePublicKey accepts only the public one, and decodePrivateKey
   * only the private one.
   */
  public static final String KEYTYPE_PRIVATE = "private";
  public static final String KEYTYPE_PUBLIC = "public";

  /**
   * Values of the alg entry and of the passphrase hash entry. sha and md5 choose which digest
   * turns a passphrase into a cipher key.
   */
  public static final String ALG_ID_DSA = "dsa";
  public static final String ALG_ID_SHA = "sha";
  public static final String ALG_ID_MD5 = "md5";
  public static final String ALG_ID_DES = "des";

  private static final String CIPHER_KEY_ALG = "DES";
  private static final String CIPHER_VERSION = "0";
  private static final String CIPHER_ALG = "DES/ECB/PKCS5Padding";
  /**
   * Fallbacks that getDecryptionStream uses for each header entry that is absent. A header holding
   * none of them decodes as single DES in ECB mode with PKCS5 padding.
   */
  private static final String CIPHER_DEFAULT_KEY_ALG = "DES";
  private static final String CIPHER_DEFAULT_VERSION = "0";
  private static final String CIPHER_DEFAULT_ALG = "DES/ECB/PKCS5Padding";
  // the stronger ciphers a data file can be written with (encryption levels "3des" and "aes128")
  private static final String CIPHER_3DES_KEY_ALG = "DESede";
  private static final String CIPHER_3DES_ALG = "DESede/ECB/PKCS5Padding";
  /**
   * getSecretKey compares key_alg against this exact string to cut the SHA-1 hash down to a 16
   * byte AES key.
   */
  private static final String CIPHER_AES128_KEY_ALG = "AES";
  private static final String CIPHER_AES128_ALG = "AES/ECB/PKCS5Padding";

  
  /**
   * Shared digest instances, created together by initDigests. They are used only inside blocks
   * synchronized on themselves, because one MessageDigest cannot serve two callers at once.
   */
  private static MessageDigest md5 = null;
  private static MessageDigest sha1 = null;

  
  /**
   * Set once the provider has been registered; it is read and written only inside the synchronized
   * initProvider.
   */
  private static boolean providerInitialized = false;

  

  /**
   * Each number is stored as a decimal string, so a key with y = 255 gets the entry y = "255",
   * which decodePublicKey parses back with new BigInteger. Only DSA keys are handled; any other
   * key reaches the exception below.
   */
  public static StreamTable encodeKey(PublicKey pubkey) throws Exception {
    if (pubkey instanceof DSAPublicKey) {
      DSAPublicKey dpk = (DSAPublicKey)pubkey;
      DSAParams params = dpk.getParams();
      StreamTable st = new StreamTable();
      st.put(KEY_ALG_ID, ALG_ID_DSA);
      st.put(KEY_KEY_TYPE, KEYTYPE_PUBLIC);
      st.put("y", dpk.getY().toString());
      st.put("p", params.getP().toString());
      st.put("q", params.getQ().toString());
      st.put("g", params.getG().toString());
      return st;
    }

    throw new Exception("Unknown key type: \""+pubkey+"\"");
  }

  public static StreamTable encodeKey(PrivateKey privkey,
                                      SecretKeyCallback ptcb)
         throws Exception {
    // Stores the same entries as the public encoding, plus x. When a callback is given, x is first
    // turned into its decimal text and encrypted, and the nested table from encryptBytes is stored
    // under encrypted_x instead.
    if (privkey instanceof DSAPrivateKey) {
      DSAPrivateKey dpk = (DSAPrivateKey)privkey;
      DSAParams params = dpk.getParams();
      StreamTable st = new StreamTable();
      st.put(KEY_ALG_ID, ALG_ID_DSA);
      st.put(KEY_KEY_TYPE, KEYTYPE_PRIVATE);
      // A null callback is the only path that stores x in readable form. The callback is asked
      // with a null description.
      if (ptcb == null) {
        System.err.println("Warning: private key being encoded unencrypted!");
        st.put("x", dpk.getX().toString());
      } else {
        // get the passphrase
        st.put("encrypted_x",
               encryptString(dpk.getX().toString(),
                             ptcb.getPassphrase(null)));
      }
      st.put("p", params.getP().toString());
      st.put("q", params.getQ().toString());
      st.put("g", params.getG().toString());
      return st;
    }

    throw new Exception("Unknown key type: \""+privkey+"\"");
  }

  public static PublicKey decodePublicKey(StreamTable keytab)
         throws Exception {
    // The cast means a non-string alg entry fails with ClassCastException rather than with the
    // messages below.
    String algid = (String)keytab.get(KEY_ALG_ID);
    if (algid == null) throw new Exception("Invalid key: no algorithm ID attribute");

    if (algid.equals(ALG_ID_DSA)) {
      // A missing or non-numeric p, q or g makes the BigInteger constructor throw, so a malformed
      // table fails here before its key type is checked.
      BigInteger p = new BigInteger(String.valueOf(keytab.get("p")));
      BigInteger q = new BigInteger(String.valueOf(keytab.get("q")));
      BigInteger g = new BigInteger(String.valueOf(keytab.get("g")));
      String type = (String)keytab.get(KEY_KEY_TYPE);
      if (type == null) {
        throw new Exception("Invalid key: no key type attribute");
      }
      // Only the public type is accepted, so passing a private key table here throws instead of
      // returning its public half.
      if (type.equals(KEYTYPE_PUBLIC)) {
        BigInteger y = new BigInteger(String.valueOf((keytab.get("y"))));
        return new DSAPublicKeyImpl(y, new DSAParamsImpl(p, q, g));
      } else {
        throw new Exception("Invalid key type: "+type);
      }
    }

    throw new Exception("Unknown key algorithm: "+algid);
  }

  public static PrivateKey decodePrivateKey(StreamTable keytab,
                                            SecretKeyCallback ptcb)
         throws Exception {
    String algid = (String)keytab.get(KEY_ALG_ID);
    if (algid == null) throw new Exception("Invalid key: no algorithm ID attribute");

    if (algid.equals(ALG_ID_DSA)) {
      BigInteger p = new BigInteger(String.valueOf(keytab.get("p")));
      BigInteger q = new BigInteger(String.valueOf(keytab.get("q")));
      BigInteger g = new BigInteger(String.valueOf(keytab.get("g")));
      String type = (String)keytab.get(KEY_KEY_TYPE);
      if (type == null) {
        throw new Exception("Invalid key: no key type attribute");
      }
      if (type.equals(KEYTYPE_PRIVATE)) {
        BigInteger x;
        // A plain x takes precedence over encrypted_x, and in that case no passphrase is
        // requested.
        if (keytab.containsKey("x")) {
          x = new BigInteger(String.valueOf((keytab.get("x"))));
        } else if (keytab.containsKey("encrypted_x")) {
          // encrypted_x must hold the nested StreamTable written by encryptBytes. The optional
          // hint entry is handed to the callback as its description, and the callback must be
          // non-null on this path.
          StreamTable encrypted_x =(StreamTable)(keytab.get("encrypted_x"));
          String xstr = decryptString(encrypted_x,
                                      ptcb.getPassphrase(keytab.getStr("hint", null)));
          x = new BigInteger(xstr);
        } else {
          throw new Exception("Incomplete key encoding");
        }
        return new DSAPrivateKeyImpl(x, new DSAParamsImpl(p, q, g));
      } else {
        throw new Exception("Invalid private key type: "+type);
      }
    }

    throw new Exception("Unknown key algorithm: "+algid);
  }

  public static final String decryptString(StreamTable encryption_keytab,
                                           byte[] passphrase)
         throws Exception {
    // Reverses encryptString: the decrypted bytes are read as UTF-8, the same encoding
    // encryptString used, and the platform charset is used only if UTF-8 is unavailable.
    byte[] decrypted_bytes = decryptBytes(encryption_keytab, passphrase);
    try {
      return new String(decrypted_bytes, "UTF8");
    } catch (Exception e) {
      // no utf8 for some reason; un-escape into the default locale encoding
      System.err.println("Warning:  error decoding utf8 string: "+e);
      return new String(decrypted_bytes);
    }
  }
  
  public static final byte[] decryptBytes(StreamTable encryption_keytab,
                                          byte[] passphrase)
         throws Exception {
    // Reads a table made by encryptBytes. alg names the cipher, ciphertext holds hex text, and
    // passwdhashalg names the digest applied to the passphrase to get the key.
    String algid = (String)encryption_keytab.get(KEY_ALG_ID);
    if (algid == null) throw new Exception("Invalid encryption key: no algorithm ID attribute");
    String inhex = (String)encryption_keytab.get(KEY_CIPHERTEXT);
    if (inhex == null) throw new Exception("No ciphertext to decrypt");
    byte[] inbytes = StringUtils.decodeHex(inhex);

    // find and calculate the key for the encryption algorithm
    String pwd_hash_alg = (String)encryption_keytab.get(KEY_PASSPHRASE_HASH);
    if (pwd_hash_alg == null) throw new Exception("No passphrase hash type specifier found");
    byte[] key = null;
    // MD5 yields 16 bytes and SHA-1 yields 20. DESKeySpec reads only the first 8 bytes of either,
    // so both give a DES key.
    if (pwd_hash_alg.equals(ALG_ID_MD5)) {
      key = hashMD5(passphrase);
    } else if (pwd_hash_alg.equals(KeyUtil.ALG_ID_SHA)) {
      key = hashSHA1(passphrase);
    } else {
      throw new Exception("Unknown passphrase hash specifier: "+pwd_hash_alg);
    }

    // des is the only cipher accepted, which matches what encryptBytes writes.
    if (algid.equals(ALG_ID_DES)) {
      return decrypt_DES_ECB_PKCS5(inbytes, 0, inbytes.length, key);
    } else {
      throw new Exception("Unknown encryption algorithm: "+algid);
    }
  }

  public static final StreamTable encryptString(String s, byte[] passphrase)
         throws Exception {
    byte[] plaintext_bytes = null;
    try {
      plaintext_bytes = s.getBytes("UTF8");
    } catch (Exception e) {
      // no utf8 for some reason; un-escape into the default locale encoding
      System.err.println("Warning:  error decoding utf8 string: "+e);
      plaintext_bytes = s.getBytes();
    }
    // The text was encoded as UTF-8, so decryptString, which decodes UTF-8, gets back the same
    // characters.
    return encryptBytes(plaintext_bytes, passphrase);
  }

  /**
   * Returns a new OutputStream that encrypts whatever is written to it.
   * Right now it uses DES with a hash of the passphrase.
   * The header consists of a StreamTable written with writeUTF.
   * The header is unencrypted and contains the following:
   *    cipher_version:  the version this stream was written with
   *    key_alg:  the key algorithm used
   *    cipher_alg:  the cipher algorithm used
   */
  public static final OutputStream
         getEncryptionStream(byte[] passphrase, DataOutputStream dos)
         throws Exception {
    return getEncryptionStream(passphrase, dos, CIPHER_DEFAULT_KEY_ALG, CIPHER_DEFAULT_ALG);
  }

  /**
   * As getEncryptionStream, with triple DES (a 24 byte key made of the SHA-1 and MD5 hashes of
   * the passphrase).
   */
  public static final OutputStream
         getHarderEncryptionStream(byte[] passphrase, DataOutputStream dos)
         throws Exception {
    return getEncryptionStream(passphrase, dos, CIPHER_3DES_KEY_ALG, CIPHER_3DES_ALG);
  }

  /**
   * As getEncryptionStream, with AES and a 128 bit key (the first 16 bytes of the SHA-1 hash of
   * the passphrase).
   */
  public static final OutputStream
         getAES128EncryptionStream(byte[] passphrase, DataOutputStream dos)
         throws Exception {
    return getEncryptionStream(passphrase, dos, CIPHER_AES128_KEY_ALG, CIPHER_AES128_ALG);
  }

  private static final OutputStream
         getEncryptionStream(byte[] passphrase, DataOutputStream dos,
                             String key_alg, String cipher_alg)
         throws Exception {
    String cipher_version = "0";
    
    // first write out the header
    StreamTable header = new StreamTable();
    header.put("cipher_version", cipher_version);
    header.put("key_alg", key_alg);
    header.put("cipher_alg", cipher_alg);
    String headerStr = header.writeToString();
    // The header goes out through writeUTF before any cipher bytes, so it stays readable.
    // getDecryptionStream must call readUTF at this same position before it decrypts the rest.
    dos.writeUTF(headerStr);

    // get the secret key
    KeyUtil.initProvider();
    // initProvider has already run above, so the key factory and the cipher lookups can find
    // algorithms that the ABA provider supplies.
    SecretKey secret_key = getSecretKey(key_alg, passphrase);

    // get the cipher
    Cipher cipher = Cipher.getInstance(cipher_alg);
    // ECB mode takes no IV, so the key alone is enough for the decryption side to rebuild this
    // cipher from the header. The caller must close the returned stream, because the last padded
    // block is written only when the CipherOutputStream finishes.
    cipher.init(Cipher.ENCRYPT_MODE, secret_key);

    // build the stream
    return new CipherOutputStream(dos, cipher);

  }

  public static final InputStream
         getDecryptionStream(byte[] passphrase, DataInputStream dis)
         throws Exception {
    // Consumes the plain header that getEncryptionStream wrote, so the stream must be positioned
    // at its start.
    String headerStr = dis.readUTF();
    StreamTable header = new StreamTable();
    header.readFrom(headerStr);
    // Each entry falls back to the single DES default, so a header written without key_alg or
    // cipher_alg still opens.
    String cipher_version = header.getStr("cipher_version",
                                          CIPHER_DEFAULT_VERSION);
    String key_alg = header.getStr("key_alg", CIPHER_DEFAULT_KEY_ALG);
    String cipher_alg = header.getStr("cipher_alg", CIPHER_DEFAULT_ALG);
    
    // get the secret key
    KeyUtil.initProvider();
    SecretKey secret_key = getSecretKey(key_alg, passphrase);

    // get the cipher
    Cipher cipher = Cipher.getInstance(cipher_alg);
    // Decryption happens lazily as the returned stream is read. This call checks only that the key
    // and the cipher names are usable.
    cipher.init(Cipher.DECRYPT_MODE, secret_key);

    // build the stream
    return new CipherInputStream(dis, cipher);
  }

  /**
   * The key for the stream cipher named in a stream header, made from hashes of the passphrase:
   * DES takes the SHA-1 hash (its first 8 bytes), DESede the SHA-1 and MD5 hashes (24 bytes),
   * AES the first 16 bytes of the SHA-1 hash.
   */
  private static final SecretKey getSecretKey(String key_alg, byte[] passphrase)
         throws Exception {
    byte[] passphrase_key = hashSHA1(passphrase);
    if (key_alg.equals(CIPHER_AES128_KEY_ALG)) {
      // An AES key goes straight into a SecretKeySpec without a key factory; bytes 16 to 19 of the
      // SHA-1 hash are dropped.
      byte[] aes_key = new byte[16];
      System.arraycopy(passphrase_key, 0, aes_key, 0, aes_key.length);
      return new SecretKeySpec(aes_key, key_alg);
    }
    KeySpec keySpec1;
    if (key_alg.equals(CIPHER_3DES_KEY_ALG)) {
      byte[] md5_key = hashMD5(passphrase);
      byte[] des3_key = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
      System.arraycopy(passphrase_key, 0, des3_key, 0, passphrase_key.length);
      // Fills the 24 byte key: the 20 SHA-1 bytes come first, then 24 - 20 = 4 bytes taken from
      // the start of the MD5 hash.
      System.arraycopy(md5_key, 0, des3_key, passphrase_key.length, des3_key.length - passphrase_key.length);
      keySpec1 = new DESedeKeySpec(des3_key);
    } else {
      // Every other key_alg gets a DES key spec built from the first 8 bytes of the SHA-1 hash.
      keySpec1 = new DESKeySpec(passphrase_key);
    }
    SecretKeyFactory skf = SecretKeyFactory.getInstance(key_alg);
    return skf.generateSecret(keySpec1);
  }

  public static final StreamTable encryptBytes(byte[] plaintext_bytes,
                                               byte[] passphrase)
         throws Exception {
    StreamTable st = new StreamTable();
    // Writes des and sha, the pair decryptBytes needs to rebuild the key. For example, 10
    // plaintext bytes pad to 16 ciphertext bytes, stored as 32 hex digits; empty input still gives
    // 8 bytes, or 16 digits.
    st.put(KEY_ALG_ID, ALG_ID_DES);
    st.put(KEY_PASSPHRASE_HASH, "sha");
    byte[] ciphertext = encrypt_DES_ECB_PKCS5(plaintext_bytes, 0,
                                              plaintext_bytes.length,
                                              hashSHA1(passphrase));
    st.put(KEY_CIPHERTEXT, StringUtils.encodeHex(ciphertext, false));

    return st;
  }

  public static final PublicKey getPublicKey(String name) throws Exception {
    StreamTable keytab = new StreamTable();
    // A name without a leading slash is looked up relative to this class's package on the class
    // path.
    InputStream is = KeyUtil.class.getResourceAsStream(name);
    keytab.readFrom(is);
    return KeyUtil.decodePublicKey(keytab);
  }

  /**
   * Returns the typed line as raw bytes with no charset decoding, so non-ASCII input may differ
   * from what getPassphraseFromString gives for the same text.
   */
  public static final byte[] getPassphrase(String prompt) {
    int len = 0;
    byte[] buf = new byte[3000];
    try {
      // get rid of any kibbitzing stuff
      while (System.in.available() > 0) {
        // Discards bytes already waiting, including a '\n' left behind by an earlier read that
        // stopped at '\r'.
        System.in.read();
      }
    } catch (Exception e) {
    }
    System.out.println(prompt);
    System.out.println("Note: Your passphrase will be displayed as it is entered");
    System.out.flush();
    int c;
    try {
      // Stops at end of input (-1), at a zero byte, or at either line-break character. The break
      // itself is consumed but not stored.
      while ((c = System.in.read()) > 0
             && c != '\n' && c != '\r') {
        buf[len++] = (byte)c;
      }
    } catch (Exception e) {
      System.err.println("Error reading from stdin: "+e);
    }
    // Copies exactly len bytes out, then zeroes the 3000 byte buffer so this scratch copy no
    // longer holds the passphrase.
    byte[] ret = new byte[len];
    System.arraycopy(buf, 0, ret, 0, len);
    // clear out temporary values
    for (int i=0; i < buf.length; i++) {
      buf[i] = 0;
    }

    return ret;
  }


  
  

  

  // ****
  // *** Here begins private stuff
  // ****

  private static final synchronized void initProvider() throws Exception {
    // Registers the ABA provider once per class load. The method is synchronized so two threads
    // cannot both see false and add it twice.
    if (!providerInitialized) {
      Security.addProvider(new ABAProvider());
      providerInitialized = true;
    }
  }

  private static final synchronized void initDigests() throws Exception {
    // Creates both digests whenever either one is missing; "SHA" is the JCA name for SHA-1.
    if (md5 == null || sha1 == null) {
      sha1 = MessageDigest.getInstance("SHA");
      md5 = MessageDigest.getInstance("MD5");
    }
  }

  private static final byte[] encrypt_DES_ECB_PKCS5(byte[] bytes,
                                                    int off, int len,
                                                    byte[] des_key)
         throws Exception {
    // initialize the provider
    initProvider();

    // get the key
    KeySpec keySpec1 = new DESKeySpec(des_key);
    SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
    SecretKey key = skf.generateSecret(keySpec1);

    // get the cipher
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);

    // process the bytes
    return cipher.doFinal(bytes, off, len);
  }

  private static final byte[] decrypt_DES_ECB_PKCS5(byte[] bytes,
                                                    int off, int len,
                                                    byte[] des_key)
         throws Exception {
    // initialize the provider
    initProvider();
    
    // get the key
    KeySpec keySpec1 = new DESKeySpec(des_key);
    SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
    SecretKey key = skf.generateSecret(keySpec1);

    // get the cipher
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);

    // process the bytes
    return cipher.doFinal(bytes, off, len);
  }

  private static final byte[] hashSHA1(byte[] bytes) throws Exception {
    return hashSHA1(bytes, 0, bytes.length);
  }
  
  private static final byte[] hashSHA1(byte[] bytes, int off, int len)
         throws Exception {
    initDigests();
    // Locking the shared instance keeps concurrent callers from mixing their input. The reset
    // before update clears anything left by an earlier failure, and the one after leaves the
    // digest empty.
    synchronized (sha1) {
      sha1.reset();
      sha1.update(bytes, off, len);
      byte[] ret = sha1.digest();
      sha1.reset();
      return ret;
    }
  }

  /**
   * Returns the UTF8 encoding of a string into bytes.
   * If you call this, it will be on each incoming String that you
   * have taken in from a gui or something.  Make sure you call it
   * before storing any values as bytes, or you'll have compatibility issues
   * down the road.
   */
  public static final byte[] getPassphraseFromString(String s) {
    try {
      return s.getBytes("UTF8");
    } catch (Exception e) {
      // no utf8 for some reason; un-escape into the default locale encoding
      System.err.println("Warning:  error decoding utf8 string: "+e);
      return s.getBytes();
    }
  }

  /**
   * Returns the string decoded from the UTF8 bytes of a passphrase.
   */
  public static final String getStringFromPassphrase(byte[] passphrase) {
    try {
      // This is the inverse of getPassphraseFromString for valid UTF-8 input; invalid byte
      // sequences decode to replacement characters.
      return new String(passphrase, "UTF8");
    } catch (Exception e) {
      // no utf8 for some reason; un-escape into the default locale encoding
      System.err.println("Warning:  error decoding utf8 string: "+e);
      return new String(passphrase);
    }
  }

  private static final byte[] hashMD5(byte[] bytes) throws Exception {
    return hashMD5(bytes, 0, bytes.length);
  }

  private static final byte[] hashMD5(byte[] bytes, int off, int len)
         throws Exception {
    initDigests();
    // Uses the same locking and reset pattern as hashSHA1 and gives a 16 byte result.
    synchronized (md5) {
      md5.reset();
      md5.update(bytes, off, len);
      byte[] ret = md5.digest();
      md5.reset();
      return ret;
    }
  }

  public static void main(String[] args) throws Exception {
    // args[0] selects encrypt or decrypt. Any other word does nothing, and running with no
    // argument throws ArrayIndexOutOfBoundsException.
    String cmd = args[0];
    String in;
    byte[] passphrase;

    if (cmd.equals("encrypt")) {
      System.out.println("Enter a line to encrypt: ");
      System.out.flush();
      DataInputStream dis = new DataInputStream(System.in);
      in = dis.readLine();
      System.out.println("Thanks. Now enter a passphrase: ");
      System.out.flush();
      // The passphrase is trimmed but the line to encrypt is not, so spaces around the text
      // survive the round trip.
      passphrase = getPassphraseFromString(dis.readLine().trim());
      StreamTable out = encryptString(in, passphrase);
      // Written to encrypted.dict in the working directory, the same file the decrypt command
      // reads.
      out.writeToFile(new File("encrypted.dict"));
      System.out.print("The encrypted table was saved to encrypted.dict");
      System.out.flush();

    } else if (cmd.equals("decrypt")) {
      System.out.println("Please enter a passphrase: ");
      System.out.flush();
      DataInputStream dis = new DataInputStream(System.in);
      in = dis.readLine().trim();
      passphrase = getPassphraseFromString(in);
      StreamTable ciphertab = new StreamTable();
      ciphertab.readFromFile(new File("encrypted.dict"));
      in = decryptString(ciphertab, passphrase);
      System.out.println("The encrypted text was: "+in);
      System.out.flush();
    }
  }

}
