package com.pelnovia.apps.md.model;

/**
 * Marks an object that carries the bank account an OFX payment is drawn from.
 */
public interface OnlineBankAcctFromInterface
{
}
