/*
 * Holds the immutable outcome of a capital gain calculation: total, short-term and long-term
 * basis, remaining and available share counts for each term, a validity flag and an error message
 * key. Both public constructors delegate to the private one, and only the one taking just a key
 * yields an invalid result.
 */
package com.pelnovia.apps.md.model;

/**
 * <p>The result of a capital gain calculation, or an error key if it failed.</p>
 *
 */
public class CapitalGainResult {

  private final long _basis;
  private final long _shortTermBasis;
  private final long _longTermBasis;
  private final long _shortTermShares;
  private final long _longTermShares;
  private final long _shortTermAvailableShares;
  private final long _longTermAvailableShares;
  private final boolean _valid;
  private final String _errorKey;

  /**
   * Every amount and share count is zero, isValid returns false, and the key is kept for
   * getErrorMessageKey.
   */
  public CapitalGainResult (String errorMessageKey) {
    this(0, 0, 0, 0, 0, 0, 0, false, errorMessageKey);
  }
                        
  /**
   * Marks the result valid whatever errorMessageKey holds; the key is still stored and returned by
   * getErrorMessageKey, null included.
   */
  public CapitalGainResult (long basisAmount, 
                            long shortTermBasis, 
                            long longTermBasis, 
                            long shortTermSharesRemaining,
                            long longTermSharesRemaining, 
                            long shortTermTotalAmount, 
                            long longTermTotalAmount, 
                            String errorMessageKey) {
    this(basisAmount, 
          shortTermBasis, 
          longTermBasis, 
          shortTermSharesRemaining,
          longTermSharesRemaining, 
          shortTermTotalAmount, 
          longTermTotalAmount, true, errorMessageKey);
  }

  private CapitalGainResult (long basisAmount, 
                            long shortTermBasis, 
                            long longTermBasis, 
                            long shortTermSharesRemaining,
                            long longTermSharesRemaining, 
                            long shortTermTotalAmount, 
                            long longTermTotalAmount, 
                            boolean isValid,
                            String errorKey) {
    _basis                      = basisAmount; 
    _shortTermBasis             = shortTermBasis; 
    _longTermBasis              = longTermBasis; 
    _shortTermShares            = shortTermSharesRemaining;
    _longTermShares             = longTermSharesRemaining; 
    // The total amounts passed in are kept as the available share counts returned by
    // getShortTermAvailableShares and getLongTermAvailableShares.
    _shortTermAvailableShares   = shortTermTotalAmount;
    _longTermAvailableShares    = longTermTotalAmount;
    _valid                      = isValid; 
    _errorKey                   = errorKey;
  }

  public long getBasis() {
    return _basis;
  }  

  public long getShortTermBasis() {
    return _shortTermBasis;
  }

  public long getLongTermBasis() {
    return _longTermBasis;
  }

  public long getShortTermShares() {
    return _shortTermShares;
  }

  public long getLongTermShares() {
    return _longTermShares;
  }

  public long getShortTermAvailableShares() {
    return _shortTermAvailableShares;
  }
  
  public long getLongTermAvailableShares() {
    return _longTermAvailableShares;
  }
  
  /**
   * False only for results built from an error key alone, and for those every amount and share
   * count reads zero.
   */
  public boolean isValid() {
    return _valid;
  }

  public String getErrorMessageKey() {
    return _errorKey;  
  }

}
