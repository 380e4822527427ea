/*
 * A Swing two-list picker moves items between a left "Available" and a right "Selected"
 * SortedObservableList using buttons, double-clicks and arrow keys. Each backing list is wrapped
 * in a ShuttleListModel for its JList. The model also registers listeners on the backing list, so
 * data events from it reach ListListener, which recomputes which buttons are enabled. Selection
 * listeners keep a selection in at most one list at a time. Every move removes items from the
 * source model first, adds them to the target, and then reselects near the old position in the
 * source. Callers embed the panel returned by getDisplayableComponent.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * LIST_ITEM is the item type shared by both backing lists; the JList fields are raw, so cell
 * renderers receive plain Objects.
 */
public class ShuttleList<LIST_ITEM>
{
	private final ShuttleListModel<LIST_ITEM> leftListModel;
	private final JList leftJList;
	private final ShuttleListModel<LIST_ITEM> rightListModel;
	private final JList rightJList;
	/**
	 * The buttons are fields so updateSelectionButtons can toggle them; the two all-except buttons
	 * exist even when no text is supplied for them, but they are then never added to the panel.
	 */
	private final JButton allLeftToRightBtn = new JButton();
	private final JButton selectedLeftToRightBtn = new JButton();
	private final JButton selectedRightToLeftBtn = new JButton();
	private final JButton allRightToLeftBtn = new JButton();
	private final JButton allExceptRightToLeftBtn = new JButton();
	private final JButton allExceptLeftToRightBtn = new JButton();
	private final JPanel mainPanel = new JPanel(new GridBagLayout());

	/**
	 * Uses arrow-style labels, no all-except buttons and the default cell renderer.
	 */
	public ShuttleList(SortedObservableList<LIST_ITEM> leftList, SortedObservableList<LIST_ITEM> rightList)
	{
		this(">", Optional.empty(), ">>", "<", Optional.empty(), "<<", Optional.<ListCellRenderer> empty(), leftList, rightList);
	}

	/**
	 * An empty Optional text omits that all-except button from the panel; an empty renderer keeps
	 * the JList default.
	 */
	public ShuttleList(String leftToRightText, Optional<String> allExceptLeftToRightText, String allLeftToRightText, String rightToLeftText, Optional<String> allExceptRightToLeftText, String allRightToLeftText,
			Optional<ListCellRenderer> listCellRenderer, SortedObservableList<LIST_ITEM> leftList, SortedObservableList<LIST_ITEM> rightList)
	{
		leftListModel = new ShuttleListModel<LIST_ITEM>(leftList);
		rightListModel = new ShuttleListModel<LIST_ITEM>(rightList);
		// Each model gets its own ListListener, so data changes on either side refresh the button
		// states.
		leftListModel.addListDataListener(new ListListener());
		rightListModel.addListDataListener(new ListListener());
		
		// Must run after the models are assigned, since initLeftList and initRightList read the
		// model fields.
		leftJList = initLeftList(listCellRenderer);
		rightJList = initRightList(listCellRenderer);

		JScrollPane leftScrollPane = new JScrollPane(leftJList);
		JScrollPane rightScrollPane = new JScrollPane(rightJList);
		// Both scroll panes get the same 200x200 preferred size, so the two lists start out
		// equally large.
		final Dimension dimension = new Dimension(200, 200);
		leftScrollPane.setPreferredSize(dimension);
		rightScrollPane.setPreferredSize(dimension);

		// These two Action instances serve both as button actions and as arrow-key bindings, so a
		// key press and a button click run the same code.
		Action selectedLeftToRightAction = new SelectedLeftToRightAction(leftToRightText);
		Action selectedRightToLeftAction = new SelectedRightToLeftAction(rightToLeftText);
		initKeyBindings(selectedLeftToRightAction, selectedRightToLeftAction);

		initSelectionListeners();

		JPanel selectionButtonPanel = createSelectionButtonPanel(
			selectedLeftToRightAction,
			selectedRightToLeftAction,
			new AllLeftToRightAction(allLeftToRightText),
			new AllRightToLeftAction(allRightToLeftText),
			allExceptLeftToRightText.map(text -> new AllExceptLeftToRightAction(text)),
			allExceptRightToLeftText.map(text -> new AllExceptRightToLeftAction(text)));
		// Sets the initial enablement; for example, an empty left list starts with every
		// left-to-right button disabled.
		updateSelectionButtons();

		// The grid uses row 1 for the two labels and row 2 for the lists in columns 1 and 3, with
		// the buttons between them in column 2; the constraints object is reused, so each add
		// resets fill and weights.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 1;
		gbc.gridy = 1;
		mainPanel.add(new JLabel("Available"), gbc);

		gbc.gridx = 3;
		mainPanel.add(new JLabel("Selected"), gbc);

		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		mainPanel.add(leftScrollPane, gbc);

		gbc.gridx = 2;
		gbc.gridy = 2;
		// The button column gets no weight, so extra width and height go only to the two lists,
		// split evenly by their equal weights.
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		mainPanel.add(selectionButtonPanel, gbc);

		gbc.gridx = 3;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		mainPanel.add(rightScrollPane, gbc);
	}

	private JList initLeftList(Optional<ListCellRenderer> listCellRenderer)
	{
		JList<LIST_ITEM> jList = new JList<LIST_ITEM>(leftListModel);
		jList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				// Only a count of exactly 2 moves items, so a third rapid click (count 3) does not
				// move the next item as well.
				if (evt.getClickCount() == 2)
				{
					onSelectedLeftToRightActionPerformed();
				}
			}
		});
		listCellRenderer.ifPresent(jList::setCellRenderer);
		return jList;
	}

	private JList initRightList(Optional<ListCellRenderer> listCellRenderer)
	{
		JList<LIST_ITEM> jList = new JList<LIST_ITEM>(rightListModel);
		jList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					onSelectedRightToLeftActionPerformed();
				}
			}
		});
		listCellRenderer.ifPresent(jList::setCellRenderer);
		return jList;
	}

	private void initKeyBindings(Action selectedLeftToRightAction, Action selectedRightToLeftAction)
	{
		// WHEN_FOCUSED means RIGHT moves items only while the left list has focus; ctrl RIGHT and
		// ctrl LEFT only jump focus between the lists.
		setKeyBinding(leftJList, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke("RIGHT"), "leftToRightAction", selectedLeftToRightAction);
		setKeyBinding(rightJList, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke("LEFT"), "rightToLeftAction", selectedRightToLeftAction);
		setKeyBinding(leftJList, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke("ctrl RIGHT"), "switchFocusRightAction", new SwitchFocusRightAction());
		setKeyBinding(rightJList, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke("ctrl LEFT"), "switchFocusleftAction", new SwitchFocusLeftAction());
	}

	/**
	 * Selecting index 0 in the right list also clears the left selection through the selection
	 * listener; on an empty list JList ignores the index and nothing is selected.
	 */
	private void onSwitchFocusRightActionPerformed()
	{
		rightJList.requestFocus();
		rightJList.setSelectedIndex(0);
	}

	private void onSwitchFocusLeftActionPerformed()
	{
		leftJList.requestFocus();
		leftJList.setSelectedIndex(0);
	}

	public final JComponent getDisplayableComponent()
	{
		return mainPanel;
	}

	protected void onAllLeftToRightActionPerformed()
	{
		List<LIST_ITEM> leftItems = removeAllLeftItems();
		rightListModel.addAll(leftItems);
	}

	/**
	 * The first selected index is read before removal so the cursor can stay in place. Example:
	 * left [a,b,c] with b selected (index 1) becomes [a,c], and index 1 now selects c. With c
	 * selected (index 2) the list becomes [a,b], and the index is clamped to 1, selecting b.
	 */
	protected void onSelectedLeftToRightActionPerformed()
	{
		final int selectedIndex = leftJList.getSelectedIndex();
		// With no selection there is nothing to move and no index to restore.
		if (selectedIndex == -1)
		{
			return;
		}
		List<LIST_ITEM> selectedLeftItems = removeSelectedLeftItems();
		rightListModel.addAll(selectedLeftItems);
		setSelectedIndexOrLast(leftJList, selectedIndex);
	}

	protected void onAllRightToLeftActionPerformed()
	{
		List<LIST_ITEM> leftItems = removeAllRightItems();
		leftListModel.addAll(leftItems);
	}

	protected void onSelectedRightToLeftActionPerformed()
	{
		final int selectedIndex = rightJList.getSelectedIndex();
		if (selectedIndex == -1)
		{
			return;
		}
		List<LIST_ITEM> selectedRightItems = removeSelectedRightItems();
		leftListModel.addAll(selectedRightItems);
		setSelectedIndexOrLast(rightJList, selectedIndex);
	}

	/**
	 * Keeps the selected items on the left and moves every unselected item to the right; a
	 * selection is required so the "except" set is defined.
	 */
	protected void onAllExceptLeftToRightActionPerformed()
	{
		int selectedIndex = leftJList.getSelectedIndex();
		if (selectedIndex == -1)
		{
			return;
		}
		// The items returned by removeExceptIndices are the ones added to the right list.
		List<LIST_ITEM> unselectedItems = removeUnselectedLeftItems();
		rightListModel.addAll(unselectedItems);
		setSelectedIndexOrLast(leftJList, selectedIndex);

	}

	/**
	 * Mirror of the left-side version: the selected right items stay, and all the others go to the
	 * left.
	 */
	protected void onAllExceptRightToLeftActionPerformed()
	{
		int selectedIndex = rightJList.getSelectedIndex();
		if (selectedIndex == -1)
		{
			return;
		}
		List<LIST_ITEM> unselectedRightItems = removeUnselectedRightItems();
		leftListModel.addAll(unselectedRightItems);
		setSelectedIndexOrLast(rightJList, selectedIndex);
	}

	protected final int getLeftSelectedIndex()
	{
		return leftJList.getSelectedIndex();
	}

	protected final int getRightSelectedIndex()
	{
		return rightJList.getSelectedIndex();
	}

	protected final int[] getLeftSelectedIndices()
	{
		return leftJList.getSelectedIndices();
	}

	protected final int[] getRightSelectedIndices()
	{
		return rightJList.getSelectedIndices();
	}

	/**
	 * getSelectedIndices is ascending, and each removal shifts later items down by one, so the
	 * index is reduced by the count already removed. Example: selected [1,3,4] removes at 1, then
	 * 2, then 2.
	 */
	protected final List<LIST_ITEM> removeSelectedLeftItems()
	{
		final int[] selectedIndices = leftJList.getSelectedIndices();
		final List<LIST_ITEM> selectedItems = new ArrayList<LIST_ITEM>(selectedIndices.length);
		// offset always equals i; it counts how many items have been removed so far.
		for (int i = 0, offset = 0; i < selectedIndices.length; i++, offset++)
		{
			selectedItems.add(leftListModel.remove(selectedIndices[i] - offset));
		}
		return selectedItems;
	}

	/**
	 * Returns the items that were in the left list before it was cleared.
	 */
	protected final List<LIST_ITEM> removeAllLeftItems()
	{
		return leftListModel.removeAll();
	}

	protected final List<LIST_ITEM> removeAllRightItems()
	{
		return rightListModel.removeAll();
	}

	protected final List<LIST_ITEM> removeSelectedRightItems()
	{
		final int[] selectedIndices = rightJList.getSelectedIndices();
		final List<LIST_ITEM> selectedItems = new ArrayList<LIST_ITEM>(selectedIndices.length);
		for (int i = 0, offset = 0; i < selectedIndices.length; i++, offset++)
		{
			selectedItems.add(rightListModel.remove(selectedIndices[i] - offset));
		}
		return selectedItems;
	}

	protected final List<LIST_ITEM> removeUnselectedLeftItems()
	{
		int[] selectedIndices = leftJList.getSelectedIndices();
		return leftListModel.removeExceptIndices(selectedIndices);

	}

	protected final List<LIST_ITEM> removeUnselectedRightItems()
	{
		int[] selectedIndices = rightJList.getSelectedIndices();
		return rightListModel.removeExceptIndices(selectedIndices);
	}

	/**
	 * Ensures only one list holds a selection, so the single-item actions and the focus helpers
	 * act on one side only.
	 */
	private void initSelectionListeners()
	{
		leftJList.addListSelectionListener(new ListSelectionListener()
		{
			// Guards against re-entering this listener while its own handling is still running.
			private boolean inside = false;

			public void valueChanged(ListSelectionEvent e)
			{
				// Events fired while the user is still dragging are skipped, so the buttons update
				// once, when the selection settles.
				if (e.getValueIsAdjusting())
				{
					return;
				}
				if (inside)
				{
					return;
				}
				inside = true;
				try
				{
					// Only a real selection clears the other list; the event caused by clearing
					// fires the other listener, which sees -1 and leaves this side alone.
					if (leftJList.getSelectedIndex() != -1)
					{
						rightJList.clearSelection();
					}
					updateSelectionButtons();
				}
				finally
				{
					inside = false;
				}
			}
		});
		rightJList.addListSelectionListener(new ListSelectionListener()
		{
			private boolean inside = false;

			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				if (inside)
				{
					return;
				}
				inside = true;
				try
				{
					if (rightJList.getSelectedIndex() != -1)
					{
						leftJList.clearSelection();
					}
					updateSelectionButtons();
				}
				finally
				{
					inside = false;
				}
			}
		});
	}

	/**
	 * Stacks the buttons in one column: selected, all-except and all for left-to-right, then the
	 * same three for right-to-left.
	 */
	private JPanel createSelectionButtonPanel(Action selectedLeftToRightAction, Action selectedRightToLeftAction, Action allLeftToRightAction, Action allRightToLeftAction,
			Optional<Action> allExceptLeftToRightAction, Optional<Action> allExceptRightToLeftAction)
	{
		allLeftToRightBtn.setAction(allLeftToRightAction);
		selectedLeftToRightBtn.setAction(selectedLeftToRightAction);
		selectedRightToLeftBtn.setAction(selectedRightToLeftAction);
		allRightToLeftBtn.setAction(allRightToLeftAction);
		// One grid row per button. Example: with both all-except texts present there are 6 rows,
		// with 5px vertical gaps between them.
		int actionCount = 4;
		if (allExceptLeftToRightAction.isPresent())
		{
			++actionCount;
			allExceptLeftToRightBtn.setAction(allExceptLeftToRightAction.get());
		}
		if (allExceptRightToLeftAction.isPresent())
		{
			++actionCount;
			allExceptRightToLeftBtn.setAction(allExceptRightToLeftAction.get());
		}
		JPanel selectionButtonPanel = new JPanel(new GridLayout(actionCount, 1, 0, 5));
		selectionButtonPanel.add(selectedLeftToRightBtn);
		if (allExceptLeftToRightAction.isPresent())
		{
			selectionButtonPanel.add(allExceptLeftToRightBtn);
		}
		selectionButtonPanel.add(allLeftToRightBtn);
		selectionButtonPanel.add(selectedRightToLeftBtn);
		if (allExceptRightToLeftAction.isPresent())
		{
			selectionButtonPanel.add(allExceptRightToLeftBtn);
		}
		selectionButtonPanel.add(allRightToLeftBtn);
		selectionButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return selectionButtonPanel;
	}

	/**
	 * The selected and all-except buttons need a selection in their source list; the all button
	 * needs only a non-empty source list; an empty source list disables all three.
	 */
	private void updateSelectionButtons()
	{
		boolean leftListHasAtLeastOneSelection = hasAtLeastOneSelectedItem(leftJList);
		selectedLeftToRightBtn.setEnabled(leftListHasAtLeastOneSelection);
		allExceptLeftToRightBtn.setEnabled(leftListHasAtLeastOneSelection);
		if (leftListModel.isEmpty())
		{
			allLeftToRightBtn.setEnabled(false);
			selectedLeftToRightBtn.setEnabled(false);
			allExceptLeftToRightBtn.setEnabled(false);
		}
		else
		{
			allLeftToRightBtn.setEnabled(true);
		}

		boolean rightListHasAtLeastOneSelection = hasAtLeastOneSelectedItem(rightJList);
		selectedRightToLeftBtn.setEnabled(rightListHasAtLeastOneSelection);
		allExceptRightToLeftBtn.setEnabled(rightListHasAtLeastOneSelection);
		if (rightListModel.isEmpty())
		{
			allRightToLeftBtn.setEnabled(false);
			selectedRightToLeftBtn.setEnabled(false);
			allExceptRightToLeftBtn.setEnabled(false);
		}
		else
		{
			allRightToLeftBtn.setEnabled(true);
		}
	}

	/**
	 * Any insert, removal or content change in either backing list recomputes the button states.
	 */
	private class ListListener implements ListDataListener
	{
		@Override
		public void intervalAdded(ListDataEvent e)
		{
			updateSelectionButtons();
		}

		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			updateSelectionButtons();
		}

		@Override
		public void contentsChanged(ListDataEvent e)
		{
			updateSelectionButtons();
		}
	}

	private class SelectedLeftToRightAction extends AbstractAction
	{
		public SelectedLeftToRightAction(String leftToRightText)
		{
			super(leftToRightText);
		}

		/**
		 * Refreshes the buttons after the move, because the selection and the list sizes have
		 * changed.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			onSelectedLeftToRightActionPerformed();
			updateSelectionButtons();
		}
	}

	private class SelectedRightToLeftAction extends AbstractAction
	{
		private SelectedRightToLeftAction(String rightToLeftText)
		{
			super(rightToLeftText);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			onSelectedRightToLeftActionPerformed();
			updateSelectionButtons();
		}
	}

	private class AllLeftToRightAction extends AbstractAction
	{
		private AllLeftToRightAction(String allLeftToRightText)
		{
			super(allLeftToRightText);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			onAllLeftToRightActionPerformed();
			updateSelectionButtons();
		}
	}

	private class AllRightToLeftAction extends AbstractAction
	{
		private AllRightToLeftAction(String allRightToLeftText)
		{
			super(allRightToLeftText);
		}

		public void actionPerformed(ActionEvent e)
		{
			onAllRightToLeftActionPerformed();
			updateSelectionButtons();
		}
	}

	private class AllExceptLeftToRightAction extends AbstractAction
	{
		private AllExceptLeftToRightAction(String text)
		{
			super(text);
		}

		/**
		 * Unlike the other move actions, this one does not call updateSelectionButtons itself.
		 */
		public void actionPerformed(ActionEvent e)
		{
			onAllExceptLeftToRightActionPerformed();
		}
	}

	private class AllExceptRightToLeftAction extends AbstractAction
	{
		private AllExceptRightToLeftAction(String text)
		{
			super(text);
		}

		public void actionPerformed(ActionEvent e)
		{
			onAllExceptRightToLeftActionPerformed();
		}
	}

	/**
	 * Bound only to ctrl RIGHT in the left list; it has no name and no button.
	 */
	private class SwitchFocusRightAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			onSwitchFocusRightActionPerformed();
		}
	}

	private class SwitchFocusLeftAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			onSwitchFocusLeftActionPerformed();
		}
	}

	/**
	 * The input map maps the keystroke to a key, and the action map maps that key to the action;
	 * both entries are needed for the key to fire. A null argument throws through
	 * NullArgumentException before either map is changed.
	 */
	private void setKeyBinding(JComponent component, int condition, KeyStroke keyStroke, String actionMapKey, Action action)
	{
		NullArgumentException.throwIfNull(component, "component");
		NullArgumentException.throwIfNull(keyStroke, "keyStroke");
		NullArgumentException.throwIfNull(actionMapKey, "actionMapKey");
		NullArgumentException.throwIfNull(action, "action");
		component.getInputMap(condition).put(keyStroke, actionMapKey);
		component.getActionMap().put(actionMapKey, action);
	}

	/**
	 * Clamps the index to the new last position. Example: size 3 and index 5 selects 2. An
	 * in-range index is passed through unchanged.
	 */
	private void setSelectedIndexOrLast(JList list, int index)
	{
		int lastIndex = list.getModel().getSize() - 1;
		if (index > lastIndex)
		{
			list.setSelectedIndex(lastIndex);
		}
		else
		{
			list.setSelectedIndex(index);
		}
	}

	/**
	 * getSelectedIndex returns the lowest selected index, or -1 when nothing is selected.
	 */
	private boolean hasAtLeastOneSelectedItem(JList list)
	{
		return list.getSelectedIndex() != -1;
	}

	/**
	 * JList ignores an index past the end of the list, so this call leaves the selection unchanged
	 * in that case.
	 */
	public void setLeftSelectedIndex(int selectedIndex)
	{
		leftJList.setSelectedIndex(selectedIndex);

	}
	public void setRightSelectedIndex(int selectedIndex)
	{
		rightJList.setSelectedIndex(selectedIndex);

	}

	public final void setLeftSelectedIndexOrLast(int index)
	{
		setSelectedIndexOrLast(leftJList, index);
	}

	public final void setRightSelectedIndexOrLast(int index)
	{
		setSelectedIndexOrLast(rightJList, index);
	}

	/**
	 * Returns true whenever neither list had a selection, even if the left list is empty and index
	 * 0 therefore selects nothing.
	 */
	public boolean selectFirstLeftIfNoSelection()
	{
		if (!hasAtLeastOneSelectedItem(leftJList) && !hasAtLeastOneSelectedItem(rightJList))
		{
			leftJList.setSelectedIndex(0);
			return true;
		}
		return false;
	}

	/**
	 * The left list is checked first; when neither list has a selection, focus is not moved.
	 */
	public void requestFocusForSelectedList()
	{
		if (hasAtLeastOneSelectedItem(leftJList))
		{
			leftJList.requestFocus();
		}
		else if (hasAtLeastOneSelectedItem(rightJList))
		{
			rightJList.requestFocus();
		}
	}

	/**
	 * Adapts a SortedObservableList to the JList model interface. Reads go straight to the backing
	 * list, and getElementAt returns Object because the model is raw.
	 */
	private static class ShuttleListModel<LIST_ITEM> extends AbstractListModel
	{
		private final SortedObservableList<LIST_ITEM> dataList;

		ShuttleListModel(SortedObservableList<LIST_ITEM> dataList)
		{
			this.dataList = dataList;
		}

		/**
		 * Registers the listener on this model and on the backing list, so it hears events from
		 * both sources; removeListDataListener undoes both registrations.
		 */
		@Override
		public void addListDataListener(ListDataListener l)
		{
			super.addListDataListener(l);
			dataList.addListDataListener(l);
		}

		@Override
		public void removeListDataListener(ListDataListener l)
		{
			super.removeListDataListener(l);
			dataList.removeListDataListener(l);
		}

		private void addAll(List<LIST_ITEM> items)
		{
			dataList.addAll(items);

		}

		private boolean isEmpty()
		{
			return dataList.isEmpty();
		}

		private LIST_ITEM remove(int i)
		{
			return dataList.remove(i);
		}

		private List<LIST_ITEM> removeAll()
		{
			// The copy is taken before clear so the returned items outlive the clear.
			List<LIST_ITEM> returnList = new ArrayList<LIST_ITEM>(dataList);
			dataList.clear();
			return returnList;
		}

		@Override
		public Object getElementAt(int index)
		{
			return dataList.get(index);
		}

		@Override
		public int getSize()
		{
			return dataList.size();
		}

		/**
		 * Delegates the keep-selected, return-the-rest behaviour to the backing list, which
		 * performs the removal.
		 */
		public List<LIST_ITEM> removeExceptIndices(int[] selectedIndices)
		{
			return dataList.removeExceptIndices(selectedIndices);
		}

	}
}
