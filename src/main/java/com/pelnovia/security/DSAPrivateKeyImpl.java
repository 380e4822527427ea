package com.pelnovia.security;

import com.pelnovia.util.StreamTable;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * The only reason this is exposed is because it needs to be passed into
 * KeyUtil.encodeKey() for the key to be written out to a file.
 *
 */
public class DSAPrivateKeyImpl implements DSAPrivateKey {
  private BigInteger x;
  private DSAParams params;

  
  public BigInteger getX() { return x; }

  public DSAParams getParams() { return params; }

  public String getAlgorithm() { return "DSA"; }

  public String getFormat() { return "MD_DSA_PRIV"; }

  

  public byte[] getEncoded() {
    try {
      StreamTable keyTable = KeyUtil.encodeKey(this, null);
      String keyString = keyTable.writeToString();
      try {
        return keyString.getBytes("UTF8");
      } catch (Exception e) {
        // this shouldn't happen since UTF8 is a standard thing
        return keyString.getBytes();
      }
    } catch (Exception e) {
      System.err.println("Error encoding DSAPublicKeyImpl: "+e);
      return null;
    }
    
  }

  public DSAPrivateKeyImpl(BigInteger x, DSAParams params)
         throws NumberFormatException {
    this.x = x;
    this.params = params;
  }

}
