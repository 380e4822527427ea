/*
 * Lays out a horizontal row of plain labels and action buttons with a shared height. Callers add
 * items in order and then call layoutUI, which rebuilds the panel from the list. Enabling or
 * disabling the panel is passed on to every item's control.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClickLabelListPanel extends JPanel {

	private final List<LabelListItem> _labels;
	
	public ClickLabelListPanel() {
		_labels = new ArrayList<LabelListItem>();
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	}
	
	/**
	 * Returns the created control so the caller can anchor popups to it or style it. The control
	 * only appears after the next layoutUI.
	 */
	public JComponent addLabel(MDAction action) {
		LabelListItem li = new LabelListItem(action);
		_labels.add(li);
		return li.control;
	}
	
	public JComponent addLabel(String label) {
		LabelListItem li = new LabelListItem(label);
		_labels.add(li);
		return li.control;
	}
	
	public void layoutUI() {
		// The panel is cleared first, so calling layoutUI again rebuilds the row instead of adding
		// duplicates.
		this.removeAll();
		if (_labels.isEmpty()) {
			return;
		}
		this.setLayout(new GridBagLayout());
		Dimension firstItemSize = null;
		int index = 0;
		for (LabelListItem li : _labels) {
			if (firstItemSize == null) {
				firstItemSize = li.control.getPreferredSize();
				firstItemSize.width = (int)(firstItemSize.width * 1.2);
			}
			// Every control keeps its own preferred width but takes the first item's preferred
			// height. For example, if the first label is 18 px high, a taller button is set to 18
			// px too.
			li.control.setPreferredSize(new Dimension(li.control.getPreferredSize().width, firstItemSize.height));
			// Each item goes in the next column of row 0, anchored west with equal horizontal
			// weight.
			this.add(li.control, GridC.getc(index++,0).wxy(1f,0f).west().insets(3,2,2,3));
		}
		this.validate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (LabelListItem item : _labels) {
			item.control.setEnabled(enabled);
		}
	}

	////////////////////////////////////////////
	// PRIVATE INNER CLASS
	////////////////////////////////////////////
	
	private class LabelListItem {
		private final JComponent control;
		
		LabelListItem(String label) {
			control = new JLabel(label);
		}
		
		LabelListItem(MDAction action) {
			// The button takes its text, icon and click handling from the action.
			control = new JButton(action);
                        PelnoviaGUI mdGUI = action.getPelnoviaGUI();
                        // Buttons get the filter-bar styling from the action's PelnoviaGUI.
                        mdGUI.applyFilterBarProperties((JButton)control);
		}
	}
}
