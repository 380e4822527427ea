package com.pelnovia.util;

/**
 * An object that can make a copy of itself and of everything it holds (StreamTable,
 * StreamVector): changing the copy, at any depth, leaves the original as it was.
 */
public interface DeepClone
{
  /** Returns a deep copy of this object */
  public Object deepClone();
}
