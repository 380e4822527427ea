package com.pelnovia.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Stroke;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SwingUtil {
    /** colours and border of the dark "heads-up display" panels (date picker, highlighted register rows) */
    public static final Color hudBGColor = new Color(0x3D3D3D);
    public static final Color hudFGColor = Color.white;
    public static final Color hudBorderColor = new Color(0xECECEC);
    public static final Stroke hudBorderStroke = new BasicStroke(2.0f);

    /** the root pane that holds the component, or null when it is in none */
    public static final JRootPane getRootPane(Component c) {
        return SwingUtilities.getRootPane(c);
    }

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
