package com.pelnovia.security;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * The DSA domain parameters p, q and g of a key that KeyUtil reads from a key table.
 */
public class DSAParamsImpl implements DSAParams {
  private BigInteger p;
  private BigInteger q;
  private BigInteger g;

  public DSAParamsImpl(BigInteger p, BigInteger q, BigInteger g) {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public BigInteger getP() { return p; }

  public BigInteger getQ() { return q; }

  public BigInteger getG() { return g; }
}
