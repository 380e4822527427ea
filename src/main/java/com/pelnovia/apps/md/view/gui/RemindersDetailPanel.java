/*
 * Shows the scheduled items view: a month calendar of reminders beside a list of them sorted by
 * description. Both the calendar and the list model listen to the current account's reminder set,
 * so they follow changes to it. Under the list, the plus button opens a menu for adding a basic or
 * transaction reminder and the minus button deletes the selected reminder. A double-click opens
 * the reminder for editing. The print action prints the calendar in landscape through the
 * MDPrintable methods. Actions are built lazily, and their events come back through
 * actionPerformed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The main panel for viewing reminders.
 */
public class RemindersDetailPanel extends TitledDetailPanel implements MDPrintable {

	/** The calendar for current date */
	private final MonthView _calendar;
	/**
	 * Backed by ReminderListModel, so rows stay in ascending description order.
	 */
	private final JList _reminderList;
	private final JPanel _mainDetailView;
	private JButton _addItemButton;
	
	private MDAction _printAction;
	private MDAction _addBasicReminderAction;
	private MDAction _addTxnReminderAction;

	/**
	 * Creates a new instance of the panel.
	 */
	public RemindersDetailPanel(final PelnoviaGUI mdGui, AccountPanel mainPanel) {
		super(mdGui, mainPanel);
		ReminderSet rs = mdGui.getCurrentAccount().getReminderSet();
		
		// sp1 is the outer left and right margin, sp2 the top and bottom margin, and sp3 is used
		// on each side of the gap, so the calendar and list are 12 apart.
		int sp1 = 10, sp2 = 8, sp3 = 6;
		
		_calendar = new MonthView(mdGui, rs);
		// the calendar redraws when a reminder is recorded or changed, as the other calendars do
		rs.addReminderListener(_calendar);
		new CalendarMouseListener(mdGui, _calendar, mdGui.getCurrentAccount());
		// Any non-null text registers the calendar with Swing's tool tip manager.
		_calendar.setToolTipText("null");
		
		ReminderListModel reminderListModel = new ReminderListModel(rs);
		_reminderList = new JList(reminderListModel);
		
		JScrollPane rlist = new JScrollPane(_reminderList);
		JPanel rlistPanel = new JPanel(new BorderLayout());
		rlistPanel.add(rlist, BorderLayout.CENTER);
		setupButtons(rlistPanel);
		
		_mainDetailView = new JPanel(new GridBagLayout());
		_mainDetailView.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mdGui.getColors().mainPanelBorderColor));
				
		_mainDetailView.add(_calendar, 
				GridC.getc(0, 0).wxy(1, 1).fillboth().insets(sp2, sp1, sp2, sp3));
		
		// Zero horizontal weight gives all extra width to the calendar.
		_mainDetailView.add(rlistPanel, 
				GridC.getc(1, 0).wxy(0, 1).fillboth().insets(sp2, sp3, sp2, sp1));
		
		_title.setText(mdGui.getStr("scheduled_items"));
		setupReminderList(mdGui);
	}

	@Override
	public String getName() {
		// Returns null while _title is unset.
		return _title == null ? null : _title.getText();
	}

	@Override
	public String getURI() {
		return URLUtil.getPelnoviaURL("remindershome");
	}
	
	private void setupButtons(final JPanel hostPanel) {
		//* the add item "+" button
		Icon plusIcon = _mdGui.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_add.png");
		MDAction addAction = MDAction.makeIconAction(_mdGui, plusIcon, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showAddMenu();
			}
		});
		
		_addItemButton = new PlainButton(plusIcon, addAction);
		
		//* the del item "-" button
		Icon minusIcon = _mdGui.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_remove.png");
		MDAction delAction = MDAction.makeIconAction(_mdGui, minusIcon, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				delSelectedItem();
			}
		});
		
		JButton delItemButton = new PlainButton(minusIcon, delAction);
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(_addItemButton, GridC.getc(0, 0).fillboth());
		buttonPanel.add(delItemButton, GridC.getc(1, 0).fillboth());
		// The weighted strut takes the remaining width, keeping both buttons at the left.
		buttonPanel.add(Box.createHorizontalStrut(100), GridC.getc(2, 0).wx(1.0f));
		
		hostPanel.add(buttonPanel, BorderLayout.SOUTH);
	}
	
	@Override
	protected JComponent getMainViewComponent() {
		return _mainDetailView;
	}

	@Override
	protected JPopupMenu buildActionsMenu() {
		// Actions are created on first use, so they are built before they are read.
		buildActions();
		JPopupMenu actionMenu = new JPopupMenu();
		actionMenu.add(_printAction);
		return actionMenu;
	}

	@Override
	protected List<MDAction> getActionsList() {
		buildActions();
	    List<MDAction> result = new ArrayList<MDAction>(2);
	    result.add(_printAction);
	    return result;
	}
	
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		
		// The actions were created with this panel as their listener; each is matched by its
		// command after the superclass has handled the event.
		if(_printAction.matchesCommand(event)) {
			printCalendar();
		}
		
		if(_addBasicReminderAction.matchesCommand(event)) {
			addBasicReminder();
		}
		
		if(_addTxnReminderAction.matchesCommand(event)) {
			addTxnReminder();
		}
	}

	public boolean usesWholePage() {
		return false;
	}

	public String getTitle() {
		return _mdGui.getStr("cal");
	}

	public boolean isLandscape() {
		return true;
	}

	/**
	 * Draws the calendar scaled to the page size, truncated to whole units.
	 */
	public boolean printPage(Graphics g, int pageIndex, double width,
			double height, int resolution) {
		_calendar.printCalendar(g, new Dimension((int) width, (int) height));
		return false;
	}

	public String getSettingsKey() {
		return "calendar";
	}
	
	private void setupReminderList(final PelnoviaGUI mdGui) {
		//* open the selected reminder for editing on double-click:
		final Window source = _mainPanel.mainFrame;
		_reminderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		_reminderList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(SwingUtilities.isLeftMouseButton(e)) {
					// Only a left-button double-click opens the editor.
					if(e.getClickCount() > 1) {
						Reminder reminder = (Reminder) _reminderList.getSelectedValue();
						if(reminder != null) {
							EditRemindersWindow.editReminder(source, mdGui, reminder);
							// Revalidates and repaints after the edit window returns.
							refresh();
						}
					}
				}
			}
		});
		
	}
	
	private void showAddMenu() {
		buildActions();
		JPopupMenu actionMenu = new JPopupMenu();
		actionMenu.add(_addBasicReminderAction);
		actionMenu.add(_addTxnReminderAction);
	    int xLoc = _addItemButton.getX();
	    // The offset is relative to the button, so the menu opens above the button.
	    int yLoc = _addItemButton.getY() + _addItemButton.getHeight() - actionMenu.getPreferredSize().height; // shift the menu up by its own height
	    actionMenu.show(_addItemButton, xLoc, yLoc);
	    actionMenu.requestFocus();
	}

	private void delSelectedItem() {
		Window source = _mainPanel.mainFrame;
		Reminder reminder = (Reminder) _reminderList.getSelectedValue();
		ReminderSet reminderSet = _mdGui.getCurrentAccount().getReminderSet();
		
		EditRemindersWindow.delReminder(source, _mdGui, reminder, reminderSet);
	}
	
	private void addBasicReminder() {
		ReminderSet reminderSet = _mdGui.getCurrentAccount().getReminderSet();
		EditRemindersWindow.addBasicReminder(_mdGui, _mainPanel.mainFrame, reminderSet);
	}
	
	private void addTxnReminder() {
		EditRemindersWindow.addTxnReminder(_mdGui, _mainPanel.mainFrame);
	}
	
	private void refresh() {
		UiUtil.runOnUIThread(new Runnable() {
			public void run() {
				validate();
				repaint();
			}
		});
	}
	
	/**
	 * All three actions are created together, guarded by _printAction, so a non-null _printAction
	 * means the other two exist as well.
	 */
	private void buildActions() {
		if (_printAction == null) {
			_printAction = new MDAction(_mdGui, "print_cal", "print_cal", this);
			_addBasicReminderAction = new MDAction(_mdGui, "r_add_basic",
					"r_add_basic", this);
			_addTxnReminderAction = new MDAction(_mdGui, "r_add_txn",
					"r_add_txn", this);
		}
	}
	
	/**
	 * The printer calls back into printPage to draw the calendar, using the page settings given by
	 * the methods above.
	 */
	private void printCalendar() {
		MDPrinter printer = MDPrinter.createPrinter(_mdGui);
		printer.print(this, _mainPanel.mainFrame);
	}

}
