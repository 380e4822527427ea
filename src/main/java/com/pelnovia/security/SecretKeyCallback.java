package com.pelnovia.security;

/**
 * Supplies passphrases used to encrypt and decrypt secret keys.
 */

public interface SecretKeyCallback {
  /**
   * get a password.
   * @param description    A text description of what the password will
   *                       be used for.  May be null.
   */
  byte[] getPassphrase(String description);

  /**
   * get a password for a particular data file.
   * @param dataName       The name of the file or data set the password unlocks.  May be null.
   * @param description    A text description of what the password will
   *                       be used for.  May be null.
   */
  byte[] getPassphrase(String dataName, String description);
  
}
