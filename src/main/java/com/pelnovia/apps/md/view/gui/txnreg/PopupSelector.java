/*
 * A panel that lets the user pick one object from an array, either by typing into a text field
 * with prefix autocompletion or by pressing a button that opens a scrolling list popup. The
 * current choice lives in selectedObject. Both setSelectedItem and the completer's selectObject
 * update it, and when the reference changes they notify the registered ItemListeners with a
 * SELECTED event. Typed inserts go through PopupCompleter, which finds the first case-insensitive
 * prefix match and queues the text and highlight updates onto the Swing event thread. The popup
 * list is built on first open and dropped whenever the item array is replaced, so the next open
 * rebuilds it.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Implements ItemSelectable so callers can listen for selection changes as they would on a combo
 * box.
 */
public class PopupSelector
extends JPanel
implements ItemSelectable, ActionListener
{
	public static Image selectorImg = AccountSelector.selectorImg;
	public static Image miniSelectorImg = AccountSelector.miniSelectorImg;
	
	private PelnoviaGUI mdGUI;
	/**
	 * Raw list of ItemListener objects, notified in the order they were added; null listeners are
	 * never stored.
	 */
	private ArrayList listeners = new ArrayList();
	/**
	 * Never null or empty after the constructor or setSelectableItems: a null or empty input is
	 * replaced by a one-element array holding an empty string.
	 */
	private Object[] selectables;
	private Object selectedObject = null;
	private boolean typeable = true;
	private ListCellRenderer renderer;
	private JTextField textField;
	private JLabel label;
	private JButton selectorButton;
	/**
	 * Set while insertUpdate runs and briefly inside updateEditor, which reads it to decide
	 * whether to set the text directly or hand it to the completer.
	 */
	private boolean editing = false;
	
	private ScrollingPopup popup;
	private PopupCompleter completer;
	
	/**
	 * Created by selectorButtonPressed and reset to null by resetPopup, so the list always shows
	 * the selectables current at the time it was built.
	 */
	JList popupList = null;

	String nullEntryLabel = null;
	
	
	
	public PopupSelector(PelnoviaGUI mdGUI, Object[] selectables) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		this.selectables = (selectables==null || (selectables.length < 1))?new String[] {""}:selectables;
		// This checks the parameter, not the field, so new PopupSelector(gui, null) stores {""}
		// but leaves the selection null.
		selectedObject = ((selectables == null) || (selectables.length <= 0)?null:selectables[0]);

		// setup the text field
		textField = new PopupTextField(this);
		
		// load button
		selectorButton = new JButton(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/selector.png"));
		selectorButton.putClientProperty("JButton.buttonType","toolbar");
		selectorButton.setOpaque(false);
		selectorButton.setBorder(new EmptyBorder(2, 4, 2, 4));
		selectorButton.setBorderPainted(false);
		
		// renderer
		renderer =  new AccountTreeCellRenderer(mdGUI);

		// setup the label
		label = new JLabel(" ", SwingConstants.LEFT);
		label.setOpaque(false);
		
		// setup the combo
		setOpaque(false);
		add(selectorButton, AwtUtil.getConstraints(0,0,0f,0f,1,1,true,true));
		add(textField,AwtUtil.getConstraints(1,0,1f,0f,1,1,true,true));
		
		
		// setup the popup
		popup = new ScrollingPopup();
		
		
		// setup the autocompleter
		textField.getDocument().addDocumentListener(completer = new PopupCompleter());
		textField.addKeyListener(new TextFieldKeyListener(this));

		
		// The label replaces the text field when the control is not typeable, so pressing it opens
		// the popup; it reacts on press rather than on click.
		label.addMouseListener(new MouseListener(){
			public void mousePressed(MouseEvent evt) {
				selectorButtonPressed();
			}

			public void mouseReleased(MouseEvent evt) {
			}

			public void mouseClicked(MouseEvent evt) {
			}

			public void mouseEntered(MouseEvent evt) {
			}

			public void mouseExited(MouseEvent evt) {
			}
		});
		
		// handle button clicks
		selectorButton.addActionListener(this);
	}

	/**
	 * JPanel.setEnabled does not reach child components, so the field and the button are disabled
	 * explicitly.
	 */
	public void setEnabled(boolean v) {
		super.setEnabled(v);
		textField.setEnabled(v);
		selectorButton.setEnabled(v);
	}
	
	public void setRenderer(ListCellRenderer r) {
		renderer = r;
		if(r!=null && popupList!=null) {
			popupList.setCellRenderer(r);
		}
	}
	
	public void setNullEntryLabel(String s) {
		nullEntryLabel = s;
		repaint();
	}
	
	public boolean hasEditFocus() {
		if(textField!=null && textField.hasFocus())
			return true;
		if(selectorButton!=null && selectorButton.hasFocus())
			return true;
		return hasFocus();
	}
	
	/**
	 * The field and the label share grid cell (1,0); removing a component that is not a child does
	 * nothing, so at most one of them occupies the cell.
	 */
	public synchronized void setTypeable(boolean v) {
		typeable = v;
		if(v){
			remove(label);
			add(textField,AwtUtil.getConstraints(1,0,1f,0f,1,1,true,true));
		} else {
			remove(textField);
			add(label,AwtUtil.getConstraints(1,0,1f,0f,1,1,true,true));
		}
	}

	public void setForeground(Color c) {
		super.setForeground(c);
		if(textField!=null) {
			textField.setForeground(c);
		}
		if(label!=null) {
			label.setForeground(c);
		}
	}

	/**
	 * When not typeable the request is ignored and focus stays where it was.
	 */
	public void requestFocus() {
		if(typeable){
			textField.requestFocus();
		}
	}
	
	/**
	 * Moves the button to column 2, to the right of the field, and gives it the small icon and the
	 * field's background; that background is read before applyEditorUI runs.
	 */
	public void setRegisterMode(RegTxnEditor editor) {
		remove(selectorButton);
		add(selectorButton,AwtUtil.getConstraints(2,0,0f,0f,1,1,true,true));
		Color bg = textField.getBackground();
		if(PelnoviaGUI.javaVersion>100400000) {
			selectorButton.setFocusable(false);
		}
		editor.applyEditorUI(textField);
		label.setOpaque(false);
		selectorButton.setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/selector_sm.png"));
		selectorButton.setOpaque(true);
		selectorButton.setBackground(bg);
		selectorButton.setBorder(new EmptyBorder(2,4,2,4));
		setBackground(bg);
	}

	/**
	 * Example: selection "Food", new items {"Rent","Food"}: the loop re-selects "Food". With no
	 * selection, the first item is chosen. If no item equals the selection, the selection is left
	 * as it was.
	 */
	public void setSelectableItems(Object[] v) {
		selectables = (v==null || (v.length < 1))?new String[] {""}:v;
		// keep the current selection if it is still among the new items
		for(int i=0;v !=null && i<v.length; i++){
			if(selectedObject == null || selectedObject.equals(v[i])) {
				setSelectedItem(v[i]);
				break; 
			}
		}
		resetPopup();
	}
	
	private void resetPopup() {
		popupList = null;
	}

	/**
	 * After showing the popup, the current item is highlighted and scrolled into view, and focus
	 * moves to the list so its key listener receives the keys.
	 */
	public void selectorButtonPressed() {
		if(popupList==null){
			popup.removeAll();
			popup.setLayout(new BorderLayout());
			
			popupList = new JList(selectables);
			popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			popupList.setCellRenderer(renderer);
			
			popup.add(popupList, BorderLayout.CENTER);
			
			popupList.addMouseListener(new PopupListMouseListener(this));
			popupList.addMouseMotionListener(new PopupListMouseMotionListener(this));
			popupList.addKeyListener(new PopupListKeyListener(this));
		}
		popup.showPopup(this, 0, 0, getHeight());
		Object selObj = getSelectedItem();
		if(selObj!=null) {
			popupList.setSelectedValue(selObj, true);
		}
		popupList.requestFocus();
	}

	/**
	 * MDAction entries run as commands and leave the selection unchanged; a null list value
	 * reaches setSelectedItem, which beeps and keeps the old choice.
	 */
	final void acceptPopupSelection() {
		if(popupList==null||popup==null)
			return;
		Object selectedObj = popupList.getSelectedValue();
		if(selectedObj instanceof MDAction) {
			MDAction mda = (MDAction)selectedObj;
			mda.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, mda.getCommand()));
		} else {
			setSelectedItem(selectedObj);
		}
		popup.hidePopup();
	}

	//
	// autocompleter
	//
	private class PopupCompleter implements DocumentListener, FocusListener, Runnable {
		/**
		 * newText and caretPos hold the pending edit that run applies later on the event thread;
		 * caretPos is where the highlighted completion begins.
		 */
		private Object newObject;
		private String newText = null;
		private int caretPos = -1;
		private boolean notify;
		
		PopupCompleter() {
			textField.addFocusListener(this);
		}
		/**
		 * Selects all the text on focus, so typing replaces the shown item.
		 */
		public void focusGained(FocusEvent evt) {
			textField.select(0, textField.getText().length());
		}
		/**
		 * Restores the full text of the current selection with nothing highlighted, which discards
		 * any partial typing; the selection is the same, so no event fires.
		 */
		public void focusLost(FocusEvent evt) {
			selectObject(selectedObject, 0);
		}

		/**
		 * setText only when the text differs, because setText fires its own insert event; when the
		 * text does match, that event returns early in insertUpdate. Example: newText "Groceries"
		 * with caretPos 2 highlights "oceries".
		 */
		public void run() {
			// reflect changes set
			synchronized(this) {
				// A negative caretPos, which arises when selChars exceeds the text length, skips
				// the update.
				if((newText==null) || (caretPos < 0)) return;
				boolean isDifferent = !textField.getText().equals(newText);
				if(isDifferent)
					textField.setText(newText);
				// set selection
				textField.select(caretPos, newText.length());
				if(isDifferent)
					textField.repaint();
				newObject = null;
			}
		}

		private void runOnEventThread() {
			SwingUtilities.invokeLater(this);
		}
		
		private synchronized void setNewText(String text, int caretPos){
			newText = text;
			this.caretPos = caretPos;
			runOnEventThread();
		}
		
		/**
		 * Passes the full length as selChars, so caretPos is 0 and the whole text gets
		 * highlighted.
		 */
		private synchronized void selectObject(Object obj) {
			selectObject(obj, String.valueOf(obj).length());
		}
		
		/**
		 * selChars counts the trailing characters to highlight, so caretPos = text length -
		 * selChars. The listeners are notified at once on the calling thread, while the text
		 * change waits for the event thread.
		 */
		@SuppressWarnings("unused")
		private synchronized void selectObject(Object obj, int selChars) {
			newObject = obj;
			boolean wasChanged = newObject != selectedObject;
			selectedObject = newObject;
			// String.valueOf on a null object gives the text "null".
			newText = String.valueOf(newObject); 
			caretPos = newText.length() - selChars;
			runOnEventThread();
			if(wasChanged) {
				itemStateChanged();
			}
		}

		public void changedUpdate(DocumentEvent evt) {
		}

		public void removeUpdate(DocumentEvent evt) {
		}

		/**
		 * Only inserts are analysed; deletions and attribute changes never trigger completion, so
		 * backspacing does not re-complete.
		 */
		public void insertUpdate(DocumentEvent evt) {
			if(textField==null)
				return;
			try {
				editing = true;

				// Analyze insert events for autocompletion.
				Document doc = evt.getDocument();
				int offset = evt.getOffset();
				int len = evt.getLength();

				try {
					Object currentObj = selectedObject;
					
					String currentObjStr = (currentObj==null? null: String.valueOf(currentObj));
					
					// no use re-indexing for a match that is already made.
					if(currentObjStr!=null && currentObjStr.equals(doc.getText(0, doc.getLength()))) {
						return;
					}
					
					// A one-character insert counts as typing; a longer insert, such as a paste or
					// a setText, is matched against the whole document.
					boolean addMode = len == 1;
					String stringToMatch;
					Object currentMatch;
					if(addMode) {
						// match against the text up to and including the typed character
						stringToMatch = doc.getText(0, offset+len);
						currentMatch = findMatch(stringToMatch);

						if(currentMatch!=null) {
							// Example: typing "o" at offset 2 makes "gro"; a match of "Groceries"
							// (9 chars) gives selChars 6, so "ceries" is highlighted.
							selectObject(currentMatch, String.valueOf(currentMatch).length() - (offset+len));
						} else {
							// With no match, the text goes back to the current selection with
							// nothing highlighted, so the stray keystroke is undone; with no
							// selection, the first item is shown fully highlighted.
							if(selectedObject!=null) {
								selectObject(selectedObject, 0);
							}  else {
								if(selectables!=null && selectables.length>0)
									selectObject(selectables[0]);
							}
						}
					} else {
						// Still respond to Cut events (do nothing), or highlight match to whole field 
						// for paste.
						stringToMatch = doc.getText(0, doc.getLength());
						currentMatch = findMatch(stringToMatch);
						if(currentMatch!=null) {
							// A reference compare: if the match is already the selected object,
							// the text is not rewritten.
							if(currentMatch!=selectedObject) {
								selectObject(currentMatch, String.valueOf(currentMatch).length() - stringToMatch.length());
							}
						} else {
							Object lastObj = selectedObject;
							if(lastObj==null){
								if(selectables!=null&&selectables.length>0)
									lastObj = selectables[0];
							}
							if(lastObj!=null) 
								selectObject(lastObj, 0);
							else
								selectObject(selectedObject, 0);
						}
					}
				} catch(Exception ex) {
					// Failures such as a bad document offset are only logged, so the edit the user
					// made stays.
					System.err.println("Exception during autocompletion: "+ex);
					ex.printStackTrace(System.err);
				}
			} finally {
				// Runs on the early return too, so the flag never stays set.
				editing = false;
			}
		}
	} // end PopupCompleter class

	/**
	 * The first item in array order wins; example: items {"Gas","Groceries"} and the text "g" give
	 * "Gas".
	 */
	private Object findMatch(String name) {
		if(selectables==null)
			return null;
		// used both for a single typed character and for pastes/drops; the name is
		// always the whole text in the box, matched as a case-insensitive prefix
		name = name.toLowerCase();
		Object currentMatch = null;
		for(int i=0; i<selectables.length; i++) {
			if(String.valueOf(selectables[i]).toLowerCase().startsWith(name)) {
				currentMatch = selectables[i];
				break;
			}
		}
		return currentMatch;
	}
	/**
	 * Copies the selection into both the field and the label. It saves and restores editing rather
	 * than clearing it, so a call made during insertUpdate leaves that handler's flag intact.
	 */
	private synchronized final void updateEditor() {
		if(textField==null || label==null)
			return;
		Object obj = selectedObject;
		boolean oldEditingFlag = editing;
		editing = true;
		if(obj==null) {
			textField.setText("");
			label.setText("");
		} else {
			String str = String.valueOf(obj);
			// Inside insertUpdate (an item listener choosing another item) the document may not
			// change, so the completer sets the text later.
			if(oldEditingFlag)
				completer.setNewText(str, str.length());
			else
				textField.setText(str);
			label.setText(str);
		}
		editing = oldEditingFlag;
	}

	/**
	 * selectables always has at least one entry, so this selects and returns the first item.
	 */
	public Object selectDefaultItem() {
		if(selectables!=null&&selectables.length>0) {
			setSelectedItem(selectables[0]);
			updateEditor();
			return selectables[0];
		} else {
			return null;
		}
	}

	/**
	 * A null item is refused with a beep. Change is judged by reference, so an equal but distinct
	 * object still fires an event, while re-selecting the same object only refreshes the text.
	 */
	public void setSelectedItem(Object item) {
		if(item==null) {
			mdGUI.beep();
			return;
		}
		boolean wasChanged = item != selectedObject;
		selectedObject = item;
		updateEditor();
		if(wasChanged) {
			itemStateChanged();
		}
	}

	/**
	 * An unmatched name keeps the current selection; the first item is chosen only when nothing is
	 * selected.
	 */
	public void setSelectedItemByName(String itemName) {
		Object item = findMatch(itemName);
		if(item!=null) {
			setSelectedItem(item);
		} else if(selectedObject==null) {
			selectDefaultItem();
		}
	}

	/**
	 * No range check: an index outside selectables throws ArrayIndexOutOfBoundsException.
	 */
	public void setSelectedIndex(int idx) {
		setSelectedItem(selectables[idx]);
	}

	public Object getSelectedItem() {
		return selectedObject;
	}
	
	/**
	 * Uses equals, unlike setSelectedItem's reference check; returns -1 when nothing is selected
	 * or the item is not in selectables.
	 */
	public int getSelectedIndex() {
		Object obj = selectedObject;
		if(obj == null)
			return -1;
		
		for(int i=0; i<selectables.length; i++) {
			if(obj.equals(selectables[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Always a one-element array, which holds null when nothing is selected.
	 */
	public Object[] getSelectedObjects() {
		return new Object[] {selectedObject};
	}

	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource()==selectorButton){
			selectorButtonPressed();
		}
	}

	public void addItemListener(ItemListener l) {
		if(l==null)
			return;
		listeners.add(l);
	}

	public void removeItemListener(ItemListener l) {
		if(l==null)
			return;
		listeners.remove(l);
	}
	

	/**
	 * Listeners run on the calling thread; when called from the completer, this happens before its
	 * queued text update runs.
	 */
	public void itemStateChanged() {
		ItemEvent evt = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedObject, ItemEvent.SELECTED);
		Iterator it = listeners.iterator();
		while(it.hasNext()) {
			((ItemListener)it.next()).itemStateChanged(evt);
		}
	}
	
	public void goneAway() {
	}
}
