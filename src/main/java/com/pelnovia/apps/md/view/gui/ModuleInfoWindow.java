/*
 * Lays out a two-column dialog describing a feature module. Right-aligned labels sit on the left,
 * and the module's name, build, vendor, vendor URL and description sit on the right. Blank spacer
 * rows separate the pairs, and an OK button panel sits at the bottom. The grid row counter y is
 * advanced by hand after each pair, and buttonPressed, the only action, closes the dialog.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.UiUtil;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ModuleInfoWindow extends SecondaryDialog
implements OKButtonListener {
	
	
	public ModuleInfoWindow(PelnoviaGUI mdGUI, Frame parentFrame, FeatureModule module) {
		super(mdGUI, parentFrame, mdGUI.getStr("ext_info"), true);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		JTextPanel descArea = new JTextPanel(module.getDescription());
		// Row trace: title 0, spacer 1, name 2, spacer 3, build 4, spacer 5, vendor 6, spacer 7,
		// URL 8, spacer 9, description 10, skipped 11, spacer 12, buttons 13.
		int y = 0;
		p.add(new JLabel(mdGUI.getStr("ext_info"), SwingConstants.CENTER),
			  AwtUtil.getConstraints(0, y++, 1f, 1f, 2, 1, true, true));
		p.add(new JLabel(" ", SwingConstants.CENTER),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		// Each label in column 0 leaves y unchanged so that its value in column 1 shares the row;
		// only the value's y++ advances it.
		p.add(new JLabel(UiUtil.getLabelText(mdGUI, "name"), SwingConstants.RIGHT),
			  AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(module.getDisplayName(), SwingConstants.LEFT),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(" ", SwingConstants.CENTER),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(UiUtil.getLabelText(mdGUI, "build"), SwingConstants.RIGHT),
			  AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, true));
		// Concatenating with an empty string turns the build into label text.
		p.add(new JLabel(module.getBuild() + "", SwingConstants.LEFT),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(" ", SwingConstants.CENTER),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(UiUtil.getLabelText(mdGUI, "vendor"), SwingConstants.RIGHT),
			  AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(module.getVendor(), SwingConstants.LEFT),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(" ", SwingConstants.CENTER),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(UiUtil.getLabelText(mdGUI, "vendor_url"), SwingConstants.RIGHT),
			  AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(module.getVendorURL(), SwingConstants.LEFT),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(" ", SwingConstants.CENTER),
			  AwtUtil.getConstraints(1, y++, 1f, 0f, 1, 1, true, true));
		p.add(new JLabel(UiUtil.getLabelText(mdGUI, "desc"), SwingConstants.RIGHT),
			  AwtUtil.getConstraints(0, y, 1f, 0f, 1, 1, true, true, GridBagConstraints.NORTH));
		p.add(descArea,
			  AwtUtil.getConstraints(1, y++, 1f, 1f, 1, 2, true, true, GridBagConstraints.NORTH));
		// Moves one extra row past the description, whose constraints carry a 2 in the sixth
		// argument where the other values have 1, so nothing else is placed in row 11.
		y++;
		p.add(new JLabel(" ", SwingConstants.CENTER),
			  AwtUtil.getConstraints(1, y++, 1f, 1f, 1, 1, true, true));
		p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK),
			  AwtUtil.getConstraints(0, y, 1f, 0f, 2, 1, true, true));
		
		getContentPane().add(p);
		
		AwtUtil.setupWindow(this, parentFrame);
	}
	
	
	/**
	 * The button number is ignored; any button closes the dialog.
	 */
	public void buttonPressed(int buttonNum) {
		goAwayNow();
	}
}
