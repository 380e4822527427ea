package com.pelnovia.awt;

import java.awt.Component;
import java.awt.Container;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class SwingUtil {
    /**
     * Puts the localized text for key label, followed by ": ", right-aligned in column col, and
     * comp in col+1 of the same row. A null label leaves col empty. Only comp takes extra
     * horizontal space.
     */
    public static final void addField (int col, int row, ResourceBundle rbRes,
                                       Container c, String label, Component comp) {
        if(label!=null)
            c.add(new JLabel(rbRes.getString(label)+": ", SwingConstants.RIGHT),
                  AwtUtil.getConstraints(col, row, 0F, 0F, 1, 1, true, true));

        c.add(comp, AwtUtil.getConstraints(col+1, row, 1F, 0F, 1, 1, true, true));
    }
}
