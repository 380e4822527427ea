/*
 * Draws a check followed by two voucher stubs for one transaction, and lets the user adjust where
 * each field lands. Each check slot is split into thirds: the top third holds the check itself,
 * and the middle and bottom thirds each hold a voucher copy with payee, date, category, amounts,
 * account and memo. Field positions are plain integers. They are read from per-check-type
 * preferences in refreshProperties, edited through sliders built in initConfigComponent, routed
 * back into fields by valueUpdated, and written out in saveSettings under the same keys. The print
 * methods turn those integers into page coordinates at draw time, so no extra layout state is
 * kept.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

public class VoucherCheckRenderer extends CheckRenderer {

    // --- Instance Variables -------------------------------------------------

    private int checksPerPage;
    /**
     * Controls whether memo lines are drawn on the check and on both voucher stubs; read from
     * "print.show_memo" with true as its default.
     */
    private boolean printMemo;
    /**
     * Controls whether the payee address is drawn in the middle voucher stub; default false, and
     * the address is found only through the transaction's "addressID" tag.
     */
    private boolean printAddress;

    /**
     * Check-section positions: X is in units of 1/200 of the page width and Y in units of 1/100 of
     * the slot height, both measured from the slot's top-left corner.
     */
    private int dateLocX, dateLocY;
    private int payeeLocX, payeeLocY;
    private int memoLocX, memoLocY;
    private int amountNumLocX, amountNumLocY;
    private int amountTextLocX, amountTextLocY;
    
    /**
     * Voucher positions use the same units, but their Y is measured from the top of a stub (one or
     * two thirds down the slot), so one set of values places both stubs alike.
     */
    private int voucherPayeeLocX, voucherPayeeLocY;
    private int voucherPayeeAddressLocX, voucherPayeeAddressLocY;
    private int voucherDateLocX, voucherDateLocY;
    private int voucherCategoryX, voucherCategoryY;
    private int voucherAmount1NumX, voucherAmount1NumY;
    private int voucherAccountX, voucherAccountY;
    private int voucherMemoX, voucherMemoY;
    private int voucherAmount2NumX, voucherAmount2NumY;

    /**
     * Sliders created in initConfigComponent; valueUpdated picks the field to change by comparing
     * the event source with these references, so each must hold the exact component that was
     * added.
     */
    private JSlider dateLocXSlider, dateLocYSlider;
    private JSlider payeeLocXSlider, payeeLocYSlider;
    private JSlider memoLocXSlider, memoLocYSlider;
    private JSlider amountNumLocXSlider, amountNumLocYSlider;
    private JSlider amountTextLocXSlider, amountTextLocYSlider;
    
    private JSlider voucherPayeeLocXSlider,         voucherPayeeLocYSlider;
    private JSlider voucherPayeeAddressLocXSlider,  voucherPayeeAddressLocYSlider;
    private JSlider voucherDateLocXSlider,          voucherDateLocYSlider;
    private JSlider voucherCategoryXSlider,         voucherCategoryYSlider;
    private JSlider voucherAmount1NumXSlider,       voucherAmount1NumYSlider;
    private JSlider voucherAccountXSlider,          voucherAccountYSlider;
    private JSlider voucherMemoXSlider,             voucherMemoYSlider;
    private JSlider voucherAmount2NumXSlider,       voucherAmount2NumYSlider;

    /**
     * Get the number of checks that this renderer can fit on a page.
     */
    public int getMaxChecksPerPage() {
        // Comes from "print.checks_per_page"; printCheckOnPage divides the page height by it to
        // get one slot's height.
        return checksPerPage;
    }

    /**
     * Reload the properties specific to our check type.
     */
    protected void refreshProperties() {
        // Every key read here is written back under the same name by saveSettings, so the two
        // lists must stay in step or an adjusted position will not survive a reload.
        super.refreshProperties();

        dateLocX = prefs.getCheckIntSetting(checkType,
                "print.dateloc.x", 165);
        dateLocY = prefs.getCheckIntSetting(checkType,
                "print.dateloc.y", 7);

        payeeLocX = prefs.getCheckIntSetting(checkType,
                "print.payeeloc.x", 25);
        payeeLocY = prefs.getCheckIntSetting(checkType,
                "print.payeeloc.y", 12);

        memoLocX = prefs.getCheckIntSetting(checkType,
                "print.memoloc.x", 16);
        memoLocY = prefs.getCheckIntSetting(checkType,
                "print.memoloc.y", 26);

        amountNumLocX = prefs.getCheckIntSetting(checkType,
                "print.amountnumloc.x", 162);
        amountNumLocY = prefs.getCheckIntSetting(checkType,
                "print.amountnumloc.y", 12);
        amountTextLocX = prefs.getCheckIntSetting(checkType,
                "print.amounttextloc.x", 10);
        amountTextLocY = prefs.getCheckIntSetting(checkType,
                "print.amounttextloc.y", 15);
        
        // Voucher defaults, e.g. payee X 13 and Y 4, place the payee 13/200 of the width across
        // and 4% of a slot height below the top of each stub.
        voucherPayeeLocX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_payee_loc.x", 13);
        voucherPayeeLocY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_payee_loc.y", 4);
        voucherPayeeAddressLocX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_payee_address_loc.x", 90);
        voucherPayeeAddressLocY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_payee_address_loc.y", 25);
        voucherDateLocX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_date_loc.x", 116);
        voucherDateLocY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_date_loc.y", 4);
        voucherCategoryX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_category.x", 8);
        voucherCategoryY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_category.y", 6);
        voucherAmount1NumX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_amount1_num.x", 160);
        voucherAmount1NumY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_amount1_num.y", 6);
        voucherAccountX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_account.x", 5);
        voucherAccountY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_account.y", 30);
        voucherMemoX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_memo.x", 65);
        voucherMemoY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_memo.y", 30);
        voucherAmount2NumX =  prefs.getCheckIntSetting(checkType,
                "print.voucher_amount2_num.x", 160);
        voucherAmount2NumY =  prefs.getCheckIntSetting(checkType,
                "print.voucher_amount2_num.y", 30);
        
        printMemo = prefs.getCheckBoolSetting(checkType,
                "print.show_memo", true);
        printAddress = prefs.getCheckBoolSetting(checkType,
                "print.show_address", false);

        // Must be at least 1, because printCheckOnPage divides the page height by it.
        checksPerPage = prefs.getCheckIntSetting(checkType,
                "print.checks_per_page", 1);
    }

    /**
     * Update the preferences for this check type with any new values.
     */
    public void saveSettings() {
        // Write order does not matter; what matters is that each key matches the one read in
        // refreshProperties.
        super.saveSettings();
        prefs.setCheckSetting(checkType, "print.dateloc.x", dateLocX);
        prefs.setCheckSetting(checkType, "print.dateloc.y", dateLocY);

        prefs.setCheckSetting(checkType, "print.memoloc.x", memoLocX);
        prefs.setCheckSetting(checkType, "print.memoloc.y", memoLocY);

        prefs.setCheckSetting(checkType, "print.payeeloc.x", payeeLocX);
        prefs.setCheckSetting(checkType, "print.payeeloc.y", payeeLocY);

        prefs.setCheckSetting(checkType, "print.amountnumloc.x", amountNumLocX);
        prefs.setCheckSetting(checkType, "print.amountnumloc.y", amountNumLocY);
        prefs.setCheckSetting(checkType, "print.amounttextloc.x", amountTextLocX);
        prefs.setCheckSetting(checkType, "print.amounttextloc.y", amountTextLocY);

        prefs.setCheckSetting(checkType, "print.show_memo", printMemo);
        prefs.setCheckSetting(checkType, "print.show_address", printAddress);

        prefs.setCheckSetting(checkType, "print.checks_per_page", checksPerPage);
        
        prefs.setCheckSetting(checkType, "print.voucher_payee_loc.x", voucherPayeeLocX);
        prefs.setCheckSetting(checkType, "print.voucher_payee_loc.y", voucherPayeeLocY);
        prefs.setCheckSetting(checkType, "print.voucher_payee_address_loc.x", voucherPayeeAddressLocX);
        prefs.setCheckSetting(checkType, "print.voucher_payee_address_loc.y", voucherPayeeAddressLocY);
        prefs.setCheckSetting(checkType, "print.voucher_date_loc.x", voucherDateLocX);
        prefs.setCheckSetting(checkType, "print.voucher_date_loc.y", voucherDateLocY);
        prefs.setCheckSetting(checkType, "print.voucher_category.x", voucherCategoryX);
        prefs.setCheckSetting(checkType, "print.voucher_category.y", voucherCategoryY);
        prefs.setCheckSetting(checkType, "print.voucher_amount1_num.x", voucherAmount1NumX);
        prefs.setCheckSetting(checkType, "print.voucher_amount1_num.y", voucherAmount1NumY);
        prefs.setCheckSetting(checkType, "print.voucher_account.x", voucherAccountX);
        prefs.setCheckSetting(checkType, "print.voucher_account.y", voucherAccountY);
        prefs.setCheckSetting(checkType, "print.voucher_memo.x", voucherMemoX);
        prefs.setCheckSetting(checkType, "print.voucher_memo.y", voucherMemoY);
        prefs.setCheckSetting(checkType, "print.voucher_amount2_num.x", voucherAmount2NumX);
        prefs.setCheckSetting(checkType, "print.voucher_amount2_num.y", voucherAmount2NumY);

    }

    /**
     * Draws the check of the given transaction: the check is its parent transaction, drawn on the
     * transaction's account.
     */
    public void printCheckOnPage(Graphics g, FontMetrics fm, AbstractTxn txnToPrint,
                                 Rectangle page, int checkSlot, boolean drawGrid, boolean previewMode) {
      // Prints the parent of the given transaction, drawn on the given transaction's own account;
      // drawGrid becomes printGrid and previewMode becomes fillBackground.
      printCheckOnPage(g, fm, txnToPrint.getParentTxn(), txnToPrint.getAccount(), page, checkSlot,
                       drawGrid, previewMode);
    }

    /**
     * Slot geometry: cH is page height / checksPerPage and the slot for checkIndex starts cH *
     * checkIndex below the page top. For a page 600 wide and 720 high with 2 checks per page, cH
     * is 360 and checkIndex 1 starts at y + 360. Each field then adds a scaled setting to cX and
     * cY. For example, payeeLocX 25 gives 600 * 25 / 200 = 75 across, and payeeLocY 12 gives 360 *
     * 12 / 100 = 43 down.
     */
    public void printCheckOnPage(Graphics g, FontMetrics fm, ParentTxn txn, Account acct, Rectangle pageLimits, int checkIndex, boolean printGrid, boolean fillBackground) {

        // calculate the extents of the check
        int cH = pageLimits.height / checksPerPage;
        int cW = pageLimits.width;
        int cX = pageLimits.x;
        // The clip set next confines all drawing, including text whose setting pushes it past an
        // edge, to this slot, so it cannot spill into a neighbouring check.
        int cY = pageLimits.y + cH * checkIndex;

        // set the clipping region
        g.setClip(pageLimits.x, cY, cW, cH);

        // fill the background
        if (fillBackground) {
            // Preview fill: the check third is cyan and the two voucher thirds white, with black
            // lines at one and two thirds of the slot height marking the stub borders.
            g.setColor(Color.cyan);
            g.fillRect(cX, cY, cW, cH/3);
            g.setColor(Color.white);
            g.fillRect(cX, cY+cH/3, cW, cH*2/3);
            g.setColor(Color.black);
            g.drawLine(cX, cY+cH/3, cX+cW, cY+cH/3);
            g.drawLine(cX, cY+cH*2/3, cX+cW, cY+cH*2/3);
        }

        if (printGrid) {
            g.setColor(Color.lightGray);
            // The steps put grid lines every 10 units of the position scale, giving 20 columns
            // across the 200-unit width and 10 rows down the 100-unit height. Math.max(1, ...)
            // keeps each step positive on a tiny slot so the loops always advance.
            int colInc = Math.max(1, cW * 10 / 200);
            int rowInc = Math.max(1, cH * 10 / 100);
            // The i > 0 test skips the line on the slot's own edge; drawRect outlines the border
            // afterwards instead.
            for (int i = 0; i < cW; i += colInc)
                if (i > 0)
                    g.drawLine(cX + i, cY, cX + i, cY + cH);
            for (int i = 0; i < cH; i += rowInc)
                if (i > 0)
                    g.drawLine(cX, cY + i, cX + cW, cY + i);
            g.setColor(Color.black);
            g.drawRect(cX, cY, cW, cH);
        }

        // --- Print the data onto the page --------------------------
        g.setColor(Color.black);
        // The payee is the transaction description; String.valueOf prints "null" rather than
        // throwing if it is missing.
        g.drawString(
            String.valueOf(txn.getDescription()),
            cX + (int) (pageLimits.width * payeeLocX / 200d),
            cY + (int) (cH * payeeLocY / 100d)
        );

        g.drawString(
            prefs.getShortDateFormatter().format(
                new Date(txn.getDate())
            ),
            cX + (int) (pageLimits.width * dateLocX / 200d),
            cY + (int) (cH * dateLocY / 100d)
        );

        // Amounts use the absolute value, so a negative transaction still prints as a positive
        // sum, both in words here and in figures below.
        g.drawString(
            mdGUI.getResources().convertNumberToText(
                Math.abs(txn.getValue()),
                currency
            ),
            cX + (int) (pageLimits.width * amountTextLocX / 200d),
            cY + (int) (cH * amountTextLocY / 100d)
        );

        // The figure carries a "**" prefix and uses the renderer's currency and dec formatting,
        // while the same value in words sits at the amountText position.
        g.drawString(
            "**" + currency.format(Math.abs(txn.getValue()), dec),
            cX + (int) (pageLimits.width * amountNumLocX / 200d),
            cY + (int) (cH * amountNumLocY / 100d)
        );

        // The memo position marks its last line: lines are peeled off from the end and drawn
        // upward. For "Rent\nJune" the last '\n' is at index 4, so "June" is drawn at mLY and
        // "Rent" one lineHeight above it.
        if (printMemo) {
            String memo = txn.getMemo().trim();
            int mLY = cY + (int) (cH * memoLocY / 100d);
            int mLX = cX + (int) (pageLimits.width * memoLocX / 200d);
            // The line step is the font's maximum ascent plus maximum descent, so stacked lines
            // never overlap for any glyph; no leading is added.
            int lineHeight = fm.getMaxAscent() + fm.getMaxDescent();

            // The do-while always runs at least once, so an empty memo draws one empty string. It
            // stops when nothing is left before the last break.
            do {
                int carrIdx = memo.lastIndexOf('\n');
                int retIdx = memo.lastIndexOf('\r');
                String end;

                if ((carrIdx < 0) && (retIdx < 0)) {
                    end = memo;
                    memo = "";
                } else {
                    int index;
                    // With "\r\n" endings the '\n' has the larger index, so the split falls on it
                    // and trim removes the leftover '\r'; a lone '\r' also counts as a break.
                    if ((carrIdx >= 0) && (retIdx >= 0)) {
                        index = Math.max(carrIdx, retIdx);
                    } else if (carrIdx >= 0) {
                        index = carrIdx;
                    } else {
                        index = retIdx;
                    }

                    // The substring keeps the break character and trim removes it. Trimming the
                    // remainder too makes blank lines vanish: "a\n\nb" draws only "b" and then
                    // "a".
                    end = memo.substring(index).trim();
                    memo = memo.substring(0, index).trim();
                }

                g.drawString(end, mLX, mLY);
                mLY -= lineHeight;
            } while (memo.length() > 0);
        }

        
        // -------------------------------------------------------------
        // ---- Print the voucher sections -----------------------------
        // -------------------------------------------------------------
        String category = "";
        // Category is set only when the parent has exactly one other side: that side's full
        // account name, or "Misc" if it has no account. Zero or several other sides leave it
        // blank.
        switch (txn.getOtherTxnCount()) {
            case 1:
                Account cat = txn.getOtherTxn(0).getAccount();
                category = (cat == null ? "Misc" : cat.getFullAccountName());
                break;
            default:
                category = "";
        }; 
        // Placeholder shown when no account is passed in.
        String acctName = "Account Name";
        if ( acct != null) { acctName = acct.getFullAccountName(); }
         
        String addr="";
        // The address comes from the address-book entry whose numeric id is stored in the
        // "addressID" tag; a missing tag is treated like an empty one.
        String addr_id =  txn.getTag("addressID");
        if (addr_id == null) {
            addr_id = "";
        }
        AddressBook.AddressEntry entry;
        // Any exception while resolving the entry is caught and treated as no entry, so the
        // address prints empty. Causes include a tag that is not an integer, a null acct, or a
        // null anywhere along the lookup chain.
        try {
            if (!addr_id.equals("")) {
                entry = acct.getRootAccount().getAddressBook().getEntryWithID(Integer.parseInt(addr_id));
            }else{
                entry = null;
            }
        } catch (Exception e) {
            entry = null;
        }
        if (entry != null) {
            addr = entry.getAddress();
        }
        
        //  Print the first half of the voucher
        
        g.drawString(
            String.valueOf(txn.getDescription()),
            cX + (int) (pageLimits.width * voucherPayeeLocX / 200d),
            cY  + cH/3 +  (int) (cH * voucherPayeeLocY / 100d)
        );
        
        // The address appears only in the middle stub. Its position marks the last line, and lines
        // stack upward with the same splitting as the memo; cW equals the page width used for the
        // other fields.
        if ( printAddress ) {
                String address = addr.trim();
                int vPAX = cX + (int) (cW * voucherPayeeAddressLocX / 200d);
                int vPAY = cY + cH/3 + (int) (cH * voucherPayeeAddressLocY / 100d);
                int lineHeight = fm.getMaxAscent() + fm.getMaxDescent();
                do {
                    int carrIdx = address.lastIndexOf('\n');
                    int retIdx = address.lastIndexOf('\r');
                    String end;
                    if ((carrIdx < 0) && (retIdx < 0)) {
                        end = address;
                        address = "";
                    } else {
                        int index;
                        if ((carrIdx >= 0) && (retIdx >= 0)) {
                            index = Math.max(carrIdx, retIdx);
                        } else if (carrIdx >= 0) {
                            index = carrIdx;
                        } else {
                            index = retIdx;
                        }
                        end = address.substring(index).trim();
                        address = address.substring(0, index).trim();
                    }
                    g.drawString(end, vPAX, vPAY);
                    vPAY -= lineHeight;
                } while (address.length() > 0);
            }
        
        // Middle-stub fields add cH/3 so their Y settings count from the stub top. For example,
        // voucherDateLocY 4 with cH 360 puts the date at cY + 120 + 14.
        g.drawString(
            prefs.getShortDateFormatter().format(new Date(txn.getDate())),
            cX + (int) (pageLimits.width * voucherDateLocX / 200d),
            cY + cH/3 + (int) (cH * voucherDateLocY / 100d)
        );
        
       
        
        g.drawString(
            category ,
            cX + (int) (pageLimits.width * voucherCategoryX / 200d),
            cY + cH/3 + (int) (cH * voucherCategoryY / 100d)
        );
        
        // Both voucher amounts show the same absolute value without the "**" prefix, at two
        // separately adjustable spots.
        g.drawString(
           currency.format(Math.abs(txn.getValue()), dec),
            cX + (int) (pageLimits.width * voucherAmount1NumX / 200d),
            cY + cH/3 + (int) (cH * voucherAmount1NumY / 100d)
        );
        
        g.drawString(
           acctName , 
            cX + (int) (pageLimits.width * voucherAccountX / 200d),
            cY + cH/3 + (int) (cH * voucherAccountY / 100d)
        );
        
        g.drawString(
            currency.format(Math.abs(txn.getValue()), dec),
            cX + (int) (pageLimits.width * voucherAmount2NumX / 200d),
            cY + cH/3 + (int) (cH * voucherAmount2NumY / 100d)
        );

        
        
        // Print the second half of the voucher
        
        g.drawString(
            String.valueOf(txn.getDescription()),
            cX + (int) (pageLimits.width * voucherPayeeLocX / 200d),
            cY  + 2 * cH/3 +  (int) (cH * voucherPayeeLocY / 100d)
        );
        
        
        
        
        // The lower stub repeats payee, date, category, both amounts and account at the same
        // offsets measured from 2 * cH / 3, but without the address.
        g.drawString(
            prefs.getShortDateFormatter().format(new Date(txn.getDate())),
            cX + (int) (pageLimits.width * voucherDateLocX / 200d),
            cY + 2 * cH/3 + (int) (cH * voucherDateLocY / 100d)
        );
        
        g.drawString(
            category ,
            cX + (int) (pageLimits.width * voucherCategoryX / 200d),
            cY + 2 * cH/3 + (int) (cH * voucherCategoryY / 100d)
        );
        
        g.drawString(
           currency.format(Math.abs(txn.getValue()), dec),
            cX + (int) (pageLimits.width * voucherAmount1NumX / 200d),
            cY + 2 * cH/3 + (int) (cH * voucherAmount1NumY / 100d)
        );
        
        g.drawString(
           acctName , 
            cX + (int) (pageLimits.width * voucherAccountX / 200d),
            cY + 2 * cH/3 + (int) (cH * voucherAccountY / 100d)
        );
        
        g.drawString(
            currency.format(Math.abs(txn.getValue()), dec),
            cX + (int) (pageLimits.width * voucherAmount2NumX / 200d),
            cY + 2 * cH/3 + (int) (cH * voucherAmount2NumY / 100d)
        );
        
        // Voucher memo: each split line is drawn in both stubs in the same pass, the lower copy
        // exactly cH/3 below the upper. Both stacks grow upward from the last line, and mLX and
        // m2LX are the same value.
        if (printMemo) {
            String memo = txn.getMemo().trim();
            int mLX  = cX + (int) (cW * voucherMemoX / 200d);
            int m1LY = cY + cH/3 + (int) (cH * voucherMemoY / 100d);
            int m2LX = cX + (int) (cW * voucherMemoX / 200d);
            int m2LY = cY + 2*cH/3 + (int) (cH * voucherMemoY / 100d);
            int lineHeight = fm.getMaxAscent() + fm.getMaxDescent();
            do {
                int carrIdx = memo.lastIndexOf('\n');
                int retIdx = memo.lastIndexOf('\r');
                String end;
                if ((carrIdx < 0) && (retIdx < 0)) {
                    end = memo;
                    memo = "";
                } else {
                    int index;
                    if ((carrIdx >= 0) && (retIdx >= 0)) {
                        index = Math.max(carrIdx, retIdx);
                    } else if (carrIdx >= 0) {
                        index = carrIdx;
                    } else {
                        index = retIdx;
                    }
                    end = memo.substring(index).trim();
                    memo = memo.substring(0, index).trim();
                }

                g.drawString(end, mLX, m1LY);
                g.drawString(end, m2LX, m2LY);
                m1LY -= lineHeight;
                m2LY -= lineHeight;
            } while (memo.length() > 0);
        }
    }

    /**
     * Initialize the configuration screen elements.
     */
    public void initConfigComponent() {
        // Base controls are added first. Each slider starts at the current field value and runs 0
        // to 200 on both axes, so Y values above 100 land below the slot and are cut off by the
        // clip.
        super.initConfigComponent();
        dateLocXSlider = addSlider(0, 200, 10, "printadj_datelocX", dateLocX);
        dateLocYSlider = addSlider(0, 200, 10, "printadj_datelocY", dateLocY);
        payeeLocXSlider = addSlider(0, 200, 10, "printadj_payeelocX", payeeLocX);
        payeeLocYSlider = addSlider(0, 200, 10, "printadj_payeelocY", payeeLocY);
        memoLocXSlider = addSlider(0, 200, 10, "printadj_memolocX", memoLocX);
        memoLocYSlider = addSlider(0, 200, 10, "printadj_memolocY", memoLocY);

        amountNumLocXSlider = addSlider(0, 200, 10, "printadj_amtnumlocX", amountNumLocX);
        amountNumLocYSlider = addSlider(0, 200, 10, "printadj_amtnumlocY", amountNumLocY);
        amountTextLocXSlider = addSlider(0, 200, 10, "printadj_amttextlocX", amountTextLocX);
        amountTextLocYSlider = addSlider(0, 200, 10, "printadj_amttextlocY", amountTextLocY);
        
        voucherPayeeLocXSlider = addSlider(0, 200, 10, "printadj_v_payeelocX", voucherPayeeLocX);
        voucherPayeeLocYSlider = addSlider(0, 200, 10, "printadj_v_payeelocY", voucherPayeeLocY);
        voucherPayeeAddressLocXSlider = addSlider(0, 200, 10, "printadj_v_p_a_X", voucherPayeeAddressLocX);
        voucherPayeeAddressLocYSlider = addSlider(0, 200, 10, "printadj_v_p_a_Y", voucherPayeeAddressLocY);
        voucherDateLocXSlider = addSlider(0, 200, 10, "printadj_v_datelocX", voucherDateLocX);
        voucherDateLocYSlider = addSlider(0, 200, 10, "printadj_v_datelocY", voucherDateLocY);
        voucherCategoryXSlider = addSlider(0, 200, 10, "printadj_categoryX", voucherCategoryX);
        voucherCategoryYSlider = addSlider(0, 200, 10, "printadj_categoryY", voucherCategoryY);
        voucherAmount1NumXSlider = addSlider(0, 200, 10, "printadj_amount1numX", voucherAmount1NumX);
        voucherAmount1NumYSlider = addSlider(0, 200, 10, "printadj_amount1numY", voucherAmount1NumY);
        voucherAccountXSlider = addSlider(0, 200, 10, "printadj_accountX", voucherAccountX);
        voucherAccountYSlider = addSlider(0, 200, 10, "printadj_accountY", voucherAccountY);
        voucherMemoXSlider = addSlider(0, 200, 10, "printadj_memoX", voucherMemoX);
        voucherMemoYSlider = addSlider(0, 200, 10, "printadj_memoY", voucherMemoY);
        voucherAmount2NumXSlider = addSlider(0, 200, 10, "printadj_amount2numX", voucherAmount2NumX);
        voucherAmount2NumYSlider = addSlider(0, 200, 10, "printadj_amount2numY", voucherAmount2NumY);
      
        // The label sits in column 1 of the current row. The memo check box goes beside it in
        // column 2 before currentY advances, and the address box takes the next row.
        configComponent.add(
                new JLabel(mdGUI.getStr("printadj_num_checks") + " ",
                    JLabel.RIGHT),
                AwtUtil.getConstraints(
                    1,
                    currentY,
                    0,
                    0,
                    1,
                    1,
                    true,
                    true
                )
        );

        JCheckBox showMemo =
            new JCheckBox(mdGUI.getStr("printadj_showmemo"), printMemo);
        
        
        JCheckBox showAddress =
            new JCheckBox(mdGUI.getStr("printadj_showaddress"), printAddress);

        configComponent.add(
                showMemo,
                AwtUtil.getConstraints(
                    2,
                    currentY++,
                    1,
                    0,
                    2,
                    1,
                    true,
                    true
                )
        );

        configComponent.add(
                showAddress,
                AwtUtil.getConstraints(
                    2,
                    currentY++,
                    1,
                    0,
                    2,
                    1,
                    true,
                    true
                )
        );
        
        // Each box writes its flag straight into the field and then calls the inherited
        // no-argument valueUpdated(); the flag reaches preferences only when saveSettings runs.
        showAddress.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        printAddress = ( (JCheckBox) e.getSource() ).isSelected();
                        valueUpdated();
                    }
                }
        );
        
        showMemo.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    printMemo = ( (JCheckBox) e.getSource() ).isSelected();
                    valueUpdated();
                }
            }
        );
        

    }

    /**
     * Routes a slider's new value to its field by reference identity. A source matching none of
     * this class's sliders, such as a control added by the superclass, is passed on to the
     * superclass version.
     */
    protected void valueUpdated(JComponent source, int newValue) {
        if (source == dateLocXSlider)
            dateLocX = newValue;
        else if (source == dateLocYSlider)
            dateLocY = newValue;
        else if (source == payeeLocXSlider)
            payeeLocX = newValue;
        else if (source == payeeLocYSlider)
            payeeLocY = newValue;
        else if (source == memoLocXSlider)
            memoLocX = newValue;
        else if (source == memoLocYSlider)
            memoLocY = newValue;
        else if (source == amountNumLocXSlider)
            amountNumLocX = newValue;
        else if (source == amountNumLocYSlider)
            amountNumLocY = newValue;
        else if (source == amountTextLocXSlider)
            amountTextLocX = newValue;
        else if (source == amountTextLocYSlider)
            amountTextLocY = newValue;
        
        else if (source == voucherPayeeLocXSlider)
            voucherPayeeLocX = newValue;
        else if (source == voucherPayeeLocYSlider)
            voucherPayeeLocY = newValue;
        else if (source == voucherPayeeAddressLocXSlider)
            voucherPayeeAddressLocX = newValue;
        else if (source == voucherPayeeAddressLocYSlider)
            voucherPayeeAddressLocY = newValue;
        else if (source == voucherDateLocXSlider)
            voucherDateLocX = newValue;
        else if (source == voucherDateLocYSlider)
            voucherDateLocY = newValue;
        else if (source == voucherCategoryXSlider)
            voucherCategoryX = newValue;
        else if (source == voucherCategoryYSlider)
            voucherCategoryY = newValue;
        else if (source == voucherAmount1NumXSlider)
            voucherAmount1NumX = newValue;
        else if (source == voucherAmount1NumYSlider)
            voucherAmount1NumY = newValue;
        else if (source == voucherAccountXSlider)
            voucherAccountX = newValue;
        else if (source == voucherAccountYSlider)
            voucherAccountY = newValue;
        else if (source == voucherMemoXSlider)
            voucherMemoX = newValue;
        else if (source == voucherMemoYSlider)
            voucherMemoY = newValue;
        else if (source == voucherAmount2NumXSlider)
            voucherAmount2NumX = newValue;
        else if (source == voucherAmount2NumYSlider)
            voucherAmount2NumY = newValue;

        else
            super.valueUpdated(source, newValue);
    }
    
    /**
     * Passes its arguments to the superclass constructor; no position field or flag is set
     * directly here.
     */
    public VoucherCheckRenderer(
        PelnoviaGUI mdGUI,
        CurrencyType currency,
        int checkType) {
        super(mdGUI, currency, checkType);
    }


}
