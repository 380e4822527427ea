package com.pelnovia.util;

/**
 * If there's a problem encoding values as a string.
 */
public class StringEncodingException extends Exception
{
  /** Construct a StringEncodingException */
  public StringEncodingException()
  {
    super();
  }

  /** Construct a StringEncodingException with the supplied message. */
  public StringEncodingException(String errorMessage)
  {
    // Thrown by readString when input ends before the closing quote.
    super(errorMessage);
  }

}
