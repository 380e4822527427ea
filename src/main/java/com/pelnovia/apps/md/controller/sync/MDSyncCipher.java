package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.util.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a simple encryption routine for encrypting to, and decrypting from, caller-supplied input and
 * output streams.
 */


public class MDSyncCipher {

  private static final String WHITESPACE_PADDING = "                                            ";

  // The cipher algorithm we use, and the key algorithm that accompanies it

  public static final String CIPHER_ALG = "DESede/CBC/NoPadding";
  public static final String KEY_ALG = "DESede";

  private boolean useEncryption = true;
  private SecretKey secretKey = null;
  private String keyString;

  // salt value to use with password-based encryption method (placeholder)
  static final private byte[] pbe_salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private static final byte[] aes_iv = new byte[]{0x4D, (byte) 0xea, (byte) 0xdb, (byte) 0xef,
      (byte) 0x81, 0x20, 0x18, (byte) 0x9f, (byte) 0x81, (byte) 0xC5, 0x4D, 0x0b, 0x37, 0x66, (byte) 0xE4, (byte) 0x8B};


  private Cipher encryptCipher = null;
  private Cipher decryptCipher = null;

  private boolean pbeAndAES = false;

  /**
   * Set up the encryption/decryption engines with the key string.
   *
   * @param keyString the key as a hex string
   */
  MDSyncCipher(String keyString, boolean usePBEAndAES) throws Exception {
    this.pbeAndAES = usePBEAndAES;
    if (usePBEAndAES) {
      this.keyString = keyString;
      PBEKeySpec pbeKeySpec = new PBEKeySpec(keyString.toCharArray());
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      SecretKey tmp = factory.generateSecret(new PBEKeySpec(
          keyString.toCharArray(), pbe_salt, 1024, 128));
      secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
      byte[] encoded = tmp.getEncoded();
    } else {
      // first we convert to lower case and replace characters that might be
      // confused by the persnickety user, like lowercase l's which can look like
      // ones and lowercase o's which can look like zeroes
      keyString = keyString.toLowerCase();
      keyString = keyString.replace('l', '1');
      keyString = keyString.replace('o', '0');
      keyString = keyString.replace('i', '1');

      // also we should strip blanks and tabs and anything else we think
      // shouldn't be in the string...
      keyString = keyString.replaceAll(" ", "");
      keyString = keyString.replaceAll("\t", "");

      this.keyString = keyString;

      byte[] secretKeyBytes = StringUtils.decodeHex(keyString);

      SecretKeyFactory kf = SecretKeyFactory.getInstance(KEY_ALG);
      secretKey = kf.generateSecret(new DESedeKeySpec(secretKeyBytes));
    }
  }

  /**
   * Intended to set whether we use encryption or not; currently has no effect.
   */
  void setUseEncryption(boolean useIt) {
  }


  /**
   * Access the key, mainly for letting user see/copy/print it
   */
  String getAccessKey() {
    return keyString;
  }

  /**
   * Encryption using the DESede "triple DES" block cipher; in order to make sure
   * the cipher is happy, we need to insure that the data block size is a multiple
   * of 8 (64-bit block size) so we just pad the input buffer with blanks
   */

  synchronized byte[] encryptBytes(byte[] buf) throws Exception {
    if (!useEncryption) {
      return buf;
    }
    Cipher enc = getEncryptCipher();
    // update returns the blocks it has encrypted so far; doFinal returns the rest.
    byte[] head = enc.update(buf);
    int padLen = pbeAndAES ? 0 : (8 - buf.length % 8) % 8;
    byte[] tail = enc.doFinal(WHITESPACE_PADDING.substring(0, padLen).getBytes("UTF8"));
    if (head == null || head.length == 0) {
      return tail;
    }
    byte[] out = new byte[head.length + tail.length];
    System.arraycopy(head, 0, out, 0, head.length);
    System.arraycopy(tail, 0, out, head.length, tail.length);
    return out;
  }

  synchronized byte[] encryptBytesNoPadding(byte[] buf) throws Exception {
    if (!useEncryption) {
      return buf;
    }
    Cipher enc = getEncryptCipher();
    return enc.doFinal(buf);
  }

  synchronized byte[] decryptBytes(byte[] buf) throws Exception {
    if (!useEncryption) {
      return buf;
    }
    Cipher enc = getDecryptCipher();
    return enc.doFinal(buf);
  }

  synchronized OutputStream getEncryptStream(OutputStream wrappedStream) throws Exception {
    if (!useEncryption) {
      return wrappedStream;
    }
    return new CipherOutputStream(wrappedStream, getEncryptCipher());
  }

  synchronized InputStream getDecryptStream(InputStream wrappedStream) throws Exception {
    return new CipherInputStream(wrappedStream, getDecryptCipher());
  }

  synchronized Cipher getEncryptCipher() throws Exception {
    if (encryptCipher != null) {
      return encryptCipher;
    }

    resetEncryptCipher();

    return encryptCipher;
  }

  synchronized void resetEncryptCipher() throws Exception {
    if (pbeAndAES) {
      // Cipher instances are obtained through getInstance rather than a constructor.
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aes_iv));
      encryptCipher = c;
    } else {
      Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
      byte[] iv = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
      c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
      encryptCipher = c;
    }
  }

  synchronized Cipher getDecryptCipher() throws Exception {
    resetDecryptCipher();
    return decryptCipher;
  }

  synchronized void resetDecryptCipher() throws Exception {
    if (pbeAndAES) {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aes_iv));
      decryptCipher = c;
    } else {
      Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
      byte[] iv = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
      c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
      decryptCipher = c;
    }
  }


}
