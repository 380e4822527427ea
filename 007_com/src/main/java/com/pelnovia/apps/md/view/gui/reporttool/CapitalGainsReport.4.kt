/*
 * Builds one header row of a capital gains report, either for an investment account or for a
 * security held under one, and fills only the named cells the row actually has. Each filled cell
 * gets its text and a reference to the related account, security currency or currency. Data export
 * mode drops the basis type from the action text and skips bold, alignment and status styling.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType

class CapitalGainsReport : ReportGenerator {

    // Writes the header row for an investment account or, for a security, its name, ticker and basis type
    private fun addAccountOrSecurityHeaderRow(rpt: Report2, acct: Account, investAcctCurr: CurrencyType, targetCurrency: CurrencyType, generalNWFilter: AcctFilter) {
        // Returning here means no header row is added at all, not just an empty one.
        if (shouldSkipTotalsWhenDataExport()) {
            return;
        }
        val acctCurr = acct.currencyType;
        // True when the account normally counts toward net worth but the general filter rejects
        // it; it is used only for the status styling further down.
        val usuallyExcludeNW = acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct);
        val isInactive = acct.getAccountOrParentIsInactive();
        val isSecurity = acct.accountType == Account.AccountType.SECURITY;
        // Example: a USD account in a USD report leaves the account currency cell empty, but in
        // export mode the cell still shows USD.
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode();
        val row = rpt.addRow();
        var actionCell = row.getCell("account_action");
        if (actionCell != null) {
            // A security's text is its name, then its currency suffix, then " - " and the basis
            // type when not exporting; an account shows only its name.
            actionCell = actionCell.text(acct.getAccountName()
                + (if (isSecurity) this.getCurrencySuffix(acctCurr, null, true) else "")
                + (if (!isDataExportMode() && isSecurity) " - " + acct.getBasisType() else ""));
        }

        val acctCell = row.getCell("account");
        if (acctCell != null) {
            // A security shows and references its parent account. If the security has no parent,
            // the name is null.
            val name = if (isSecurity) acct.parentAccount?.getAccountName()
            else acct.getAccountName();
            val c = acctCell.text(name);
            if (c != null) {
                c.reference(if (isSecurity) acct.getParentAccount() else acct);
            }
        }

        if (isSecurity) {
            var nameCell = row.getCell("security");
            if (nameCell != null) {
                nameCell = nameCell.text(acctCurr.getName());
                if (nameCell != null) {
                    nameCell.reference(acct);
                }
            }

            var tidCell = row.getCell("ticker");
            if (tidCell != null) {
                tidCell = tidCell.text(acctCurr.getCurrencyIDStr());
                if (tidCell != null) {
                    tidCell.reference(acctCurr);
                }
            }
        }

        var basisTypeCell = row.getCell("basis_type");
        if (basisTypeCell != null) {
            // Non-security rows get null text and a null reference here.
            basisTypeCell = basisTypeCell.text(if (isSecurity) acct.getBasisType() else null);
            if (basisTypeCell != null) {
                basisTypeCell.reference(if (isSecurity) acct else null);
            }
        }

        var acctCurrCell = row.getCell("acct_currency");
        if (acctCurrCell != null) {
            acctCurrCell = acctCurrCell.text(if (localIsTarget) null else investAcctCurr.getIdString());
            if (acctCurrCell != null) {
                acctCurrCell.reference(investAcctCurr);
            }
        }

        var rptCurrCell = row.getCell("rpt_currency");
        if (rptCurrCell != null) {
            rptCurrCell = rptCurrCell.text(targetCurrency.getIdString());
            if (rptCurrCell != null) {
                rptCurrCell.reference(targetCurrency);
            }
        }

        // SH is the tail key for security rows and AH the key for account rows.
        row.addReportRowTail(if (isSecurity) RecordKey.SH else RecordKey.AH, acct, generalNWFilter, strings);
        if (!isDataExportMode()) {
            if (actionCell != null) {
                // Securities are aligned right and accounts left, and both are made bold.
                actionCell.alignment(if (isSecurity) CellStyle.Alignment.RIGHT else CellStyle.Alignment.LEFT)?.styleBold();
            }
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, actionCell, null, null);
        }
        row.setDefaultReference(acct);
    }
}
