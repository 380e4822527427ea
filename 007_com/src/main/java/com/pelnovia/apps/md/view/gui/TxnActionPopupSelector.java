/*
 * Lets the user pick any number of investment transaction types. A read-only, unfocusable text
 * field shows the chosen types' short descriptions joined by commas, or a placeholder when nothing
 * is chosen. Clicking the field or button, or pressing up or down in it, opens a Popover listing
 * every type in sorted order. Hovering moves the list selection, a click or space toggles that
 * type in or out of savedSelectedActionTypes, and Enter or the done action closes the popover. The
 * renderer reads the same saved list to mark the chosen types.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * Panel for choosing a set of investment transaction actions from a popup list.
 */
public class TxnActionPopupSelector extends JPanel implements ActionListener {
	private final PelnoviaGUI mdGUI;
	private Popover popup = null;
	private final JButton selectorButton;
	private final JTextField textField;
	private JList<InvestTxnType> popupList = null; 
	/**
	 * Replaced, never mutated, whenever the selection changes; getSelectedActions hands out this
	 * list directly.
	 */
	private List<InvestTxnType> savedSelectedActionTypes = new ArrayList<>();
	private final MDAction doneAction;
	/**
	 * Rebuilt from InvestTxnType.getEntries each time the popover opens.
	 */
	private final List<InvestTxnType> actionCache = new ArrayList<>();
	private boolean needsCacheRefresh = true;
	private String nullEntryLabel;
	
	private final ActionPopupRenderer renderer;	
	
	public TxnActionPopupSelector(PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		
		this.mdGUI = mdGUI;
		nullEntryLabel = mdGUI.strings().click_to_select;
		
		// Draws nullEntryLabel in the tertiary colour at the left inset, on the text baseline,
		// only when the field is blank and unfocused and a label exists.
		textField = new JTextField("") {
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (nullEntryLabel == null) {return;}
                if (hasFocus()) {return;}
                if (StringUtils.isBlank(this.getText())) {
                    Insets insets = this.getInsets();
                    Dimension sz = this.getSize();
                    g.setColor(mdGUI.getColors().tertiaryTextFG);
                    g.drawString(nullEntryLabel, insets.left, this.getBaseline(sz.width, sz.height));
                }
            }
		};
		textField.setEditable(false);
		textField.setFocusable(false);
		updateActionCache();

        selectorButton = new JButton() {
	        public void updateUI() {
	            super.updateUI();
	            MDImages images = MDImages.getSingletonImages();
	            MDColors colors = MDColors.getSingleton();
	            this.setIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.registerTextFG));
	            this.setPressedIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));
	            PelnoviaLAF.applyRegisterUI(this);
	            this.setFocusable(false);
	        }		
		};
		
		doneAction = new MDAction(mdGUI, "done", "done", this);

		renderer = new ActionPopupRenderer();
		
        this.add(selectorButton, GridC.getc(0,0).fillboth());
        this.add(textField, GridC.getc(1,0).wxy(1.0f,1.0f).fillboth());

		textField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				if(!isEnabled()) {return;}
				int keyCode = evt.getKeyCode();
				if (keyCode == KeyEvent.VK_UP && evt.getModifiersEx() == 0) {
					evt.consume();
					selectorButtonPressed();
					// selectorButtonPressed assigns popupList before this line, so focus goes to
					// the newly built list.
					popupList.requestFocus();
				} else if (keyCode == KeyEvent.VK_DOWN && evt.getModifiersEx() == 0) {
					evt.consume();
					selectorButtonPressed();
					popupList.requestFocus();
				}				
			}
		});

		textField.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				if(!isEnabled()) {return;}
				// Any mouse release on the enabled field opens the popover, the same as the
				// button.
				selectorButtonPressed();
			}
		});
		
		selectorButton.addActionListener(this);
	}
	
	public void updateUI() {
		super.updateUI();
	}
	
	private void updateActionCache() {
		actionCache.clear();
		actionCache.addAll(InvestTxnType.getEntries());
		// Sorted by InvestTxnType's natural ordering, so the popover lists types in the same order
		// each time.
		Collections.sort(actionCache);
		needsCacheRefresh = false;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		// The done command is checked first, and it only closes a popover that is open.
		if(doneAction.matchesCommand(evt)) {
			if(popup!=null) {
				popup.goAway();
			}
		} else if (evt.getSource() == selectorButton) {
			selectorButtonPressed();
		}
	}
	
	public synchronized void setSelectedActions(InvestTxnType[] actionTypes) {
		setSelectedActions(Arrays.stream(actionTypes).toList());
	}
	
	
	public synchronized void setSelectedActions(List<InvestTxnType> actionTypes) {
		// Stores a copy, so later changes to the caller's list, or an unmodifiable list from the
		// array overload, do not affect the stored selection.
		savedSelectedActionTypes = new ArrayList<>(actionTypes);
		StringBuilder sb = new StringBuilder();
		for(InvestTxnType actionType : actionTypes) {
			// The separator goes before every entry but the first, so two types give "A, B"; an
			// empty list gives empty text and the placeholder shows.
			if(!sb.isEmpty()) {
				sb.append(", ");
			}
			sb.append(actionType.getShortDescription());
		}
		textField.setText(sb.toString());
		textField.repaint();
		if(needsCacheRefresh) {
			updateActionCache();			
		}
	}

	public synchronized List<InvestTxnType> getSelectedActions() {
		return savedSelectedActionTypes;
	}
	
	public synchronized void selectorButtonPressed() {
		// Each press refreshes the cache and builds a new list and popover.
		updateActionCache(); 

		popupList = new JList<>(actionCache.toArray(InvestTxnType[]::new));
		popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		popupList.setCellRenderer(renderer);
		popupList.setBorder(null);
		popupList.setOpaque(false);
		popupList.setBackground(null);
		JScrollPane actionScroll = new JScrollPane(popupList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		actionScroll.setBorder(null);
		actionScroll.setOpaque(false);
		actionScroll.setBackground(null);
		// The scroll pane takes the list's full preferred size, so the popover initially shows
		// every entry.
		actionScroll.setPreferredSize(popupList.getPreferredSize());
		popupList.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				e.consume();
				toggleSelectedAction();
			}
		});
		popupList.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// locationToIndex returns -1 when no cell is under the point, and the selection is
				// then left as it is.
				int idx = popupList.locationToIndex(e.getPoint());
				if (idx >= 0) {
					popupList.setSelectedIndex(idx);
				}
			}
		});
		popupList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					// Enter closes the popover only if one exists; otherwise the key passes on
					// unconsumed.
					if(popup != null) {
						popup.goAway();
						e.consume();
					}
					break;
				case KeyEvent.VK_SPACE:
					e.consume();
					toggleSelectedAction();
					break;
				}
			}
		});

		// Anchored to the text field's window and shown from this panel.
		popup = new Popover(mdGUI, AwtUtil.getWindow(textField), actionScroll);
		popup.setAllowFocusing(true);
		popup.setContentPane(actionScroll);
		popup.showFromComponent(Popover.Type.WINDOW, this, null);
		
		popupList.requestFocus();
	}
	
	void selectNone() {
		// Goes through setSelectedActions so the stored list and the text are cleared together.
		setSelectedActions(new InvestTxnType[0]);
		repaint();
	}
	
	private void toggleSelectedAction() {
		// Does nothing until a popover has been opened, or while no row is selected.
		if(popupList == null) {
			return;
		}
		InvestTxnType selectedVal = popupList.getSelectedValue();
		if (selectedVal==null) {
			return;
		}
		List<InvestTxnType> updatedActionTypes = new ArrayList<>(savedSelectedActionTypes);
		// With [A] saved, toggling B gives [A, B], and toggling A again then gives [B].
		if(updatedActionTypes.contains(selectedVal)) {
			updatedActionTypes.remove(selectedVal);
		} else {
			updatedActionTypes.add(selectedVal);	
		}
		// Passes the updated list, so it is copied and the text is rebuilt.
		setSelectedActions(updatedActionTypes);
		// Repaints so the renderer picks up the new selected glyphs.
		popupList.repaint();				
	}	

	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		// textField is still null while the JPanel constructor installs its defaults, which can
		// call setForeground.
		if(textField!=null) {
			textField.setForeground(c);			
		}
	}	
	
	public void requestFocus() {
		textField.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return textField.requestFocusInWindow();
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// The child components follow the panel's enabled state; the key and mouse handlers also
		// check isEnabled.
		textField.setEnabled(enable);
		selectorButton.setEnabled(enable);
	}

	// Custom renderer
	private class ActionPopupRenderer extends JLabel implements ListCellRenderer<Object> {
		
		/**
		 * 2 pixels of matte plus 4 and 10 of padding equal the unselected border's 6 and 12, so
		 * the text does not shift when a row is selected.
		 */
		private final Border selectedBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(2, 2, 2, 2, mdGUI.getColors().registerSelectedBG),
				BorderFactory.createEmptyBorder(4, 10, 4, 10));
		private final Border unselectedBorder = BorderFactory.createEmptyBorder(6, 12, 6, 12);
		
		public ActionPopupRenderer() {
			setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png"));
		}
		
		@Override
		public Component getListCellRendererComponent(final JList list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {
			InvestTxnType actionType = (InvestTxnType) value;
			setText(actionType.getShortDescription());
			// The glyph shows membership in the saved selection, while the border shows the list
			// selection, which follows the mouse.
			boolean isUsed = savedSelectedActionTypes.contains((InvestTxnType) value);
			setIcon(mdGUI.getImages().getIcon(isUsed ? "/com/pelnovia/apps/md/view/gui/glyphs/glyph_selected.png" : "/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png")); 
			if (isSelected) {setBorder(selectedBorder);} else {setBorder(unselectedBorder);}
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			return this;
		}
	}
		
}
