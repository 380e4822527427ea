/*
 * Orders transactions by the name of their security's currency type, then by date and check number
 * when the names match or neither has a security. A transaction with no security sorts before one
 * that has a security.
 */
package com.zaltaria.pelnovia.model

import java.util.Comparator

/**
 * A Comparator to compare Txn by security name, then by date and check number
 */
class SecurityComparator(private val useTaxDate: Boolean) : Comparator<Txn> {
    /**
     * Scratch holders refilled on each compare call and shared across calls.
     */
    private val txn1 = InvestFields()
    private val txn2 = InvestFields()

    override fun compare(t1: Txn, t2: Txn): Int {
        this.txn1.setFieldStatus(t1)
        this.txn2.setFieldStatus(t2)

        val s1 = this.txn1.security
        val s2 = this.txn2.security

        if (s1 == null) {
            if (s2 == null) {
                return AccountUtil.compDateCheckNum(t1, t2, this.useTaxDate)
            }
            return -1
        } else if (s2 == null) {
            return 1
        }

        val compName = s1.currencyType.name.compareTo(s2.currencyType.name)
        if (compName == 0) {
            return AccountUtil.compDateCheckNum(t1, t2, this.useTaxDate)
        }
        return compName
    }
}
