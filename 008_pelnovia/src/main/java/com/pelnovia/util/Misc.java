package com.pelnovia.util;

/**
 * This abstract class declares no members and cannot be instantiated.
 */
public abstract class Misc {
}
