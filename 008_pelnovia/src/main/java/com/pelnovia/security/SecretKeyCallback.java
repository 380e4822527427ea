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
  
}
