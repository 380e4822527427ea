/*
 * Builds the reminders view: a month calendar beside a scrollable list of the book's reminders,
 * with plus and minus buttons under the list. The calendar, the list and the add and delete
 * helpers all work on the one reminder set taken from the book at construction. The calendar
 * receives reminder changes only between activate and goneAway. The print and add-reminder actions
 * are created lazily by buildActions and handled in actionPerformed. Printing hands this panel, as
 * an MDPrintable, to a printer, and printPage draws the calendar at the page size.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class RemindersDetailPanel extends TitledDetailPanel implements MDPrintable
{
    /** The account book that we are working with */
    private AccountBook book;
    /**
     * Fetched once in the constructor and never replaced, so listener registration, adding and
     * deleting all go to this same set.
     */
    private ReminderSet reminderSet;
    /** The calendar */
    private final MonthView calendar;
    /** The reminder list for the currently selected box */
    private final JList reminderList;
    
    /**
     * Grid that holds the calendar in column 0 and the list panel in column 1.
     */
    private final JPanel mainDetailView;
    private final JPanel reminderListPanel;
    
    /**
     * Icon-only actions behind the plus and minus buttons; updateUI reapplies their icons so they
     * follow the current foreground colour.
     */
    private MDAction addAction, delAction;
    private JButton addButton;
    /**
     * Null until buildActions first runs; buildActions creates all three together.
     */
    private MDAction printCalendarAction, addBasicReminderAction, addTxnReminderAction;
    
    
    
    
    /**
     * Constructor
     */
    public RemindersDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel)
    {
    	super(mdGui, mainPanel);
    	
        book = mdGui.getCurrentBook();
        reminderSet = book.getReminders();

        // create the calendar view
        calendar = new MonthView(mdGui, book);
        // The listener object is not kept in any field.
        new CalendarMouseListener(mdGui, calendar, book);
        // Non-empty tooltip text registers the calendar with Swing's tooltip manager, so tooltips
        // can be shown for it at all.
        calendar.setToolTipText("  ");
        
        ReminderListModel reminderListModel = new ReminderListModel(reminderSet);
        reminderList = new JList(reminderListModel);
        
        reminderListPanel = new JPanel(new BorderLayout());
        // Scrolls vertically only; long entries are clipped instead of adding a horizontal bar.
        JScrollPane scrollPane = new JScrollPane(reminderList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        
        addAction = MDAction.make().iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png").callback(e -> showAddMenu());
        addButton = new PlainButton(addAction);
        delAction = MDAction.make().iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png").callback(e -> delSelectedItem());
        JButton delItemButton = new PlainButton(delAction);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // enable transparency
        buttonPanel.setOpaque(false);
        buttonPanel.add(addButton, GridC.getc(0, 0).fillboth());
        buttonPanel.add(delItemButton, GridC.getc(1, 0).fillboth());
        // The 100 pixel strut in column 2 takes all spare width, which keeps the two buttons
        // packed at the left.
        buttonPanel.add(Box.createHorizontalStrut(100), GridC.getc(2, 0).wx(1.0f));
        
        reminderListPanel.add(buttonPanel, BorderLayout.SOUTH);
        mainDetailView = new JPanel(new GridBagLayout());
        mainDetailView.add(calendar, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
        reminderListPanel.add(scrollPane, BorderLayout.CENTER);
        // Horizontal weight 0 keeps the list at its preferred width while the calendar absorbs any
        // resize.
        mainDetailView.add(reminderListPanel, GridC.getc(1, 0).wxy(0.0f, 1.0f).fillboth());
        // A strut in row 1 under the calendar gives its column a minimum width of 280 pixels.
        mainDetailView.add(Box.createHorizontalStrut(280), GridC.getc(0, 1));
        
        titleLabel.setText(mdGui.getStr("scheduled_items"));
        
        setupReminderList(mdGui);
	}
    
    @Override
    public void updateUI()
    {
    	super.updateUI();
    	// The Swing superclass constructor calls updateUI before this class's fields are assigned,
    	// so reminderList is still null then and the recolouring is skipped until construction has
    	// finished.
    	if (reminderList!=null) {
    		reminderList.setBackground(mdGUI.getColors().defaultBackground);
    		addAction.iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png");
    		delAction.iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png");
    	}
    }
    
	@Override
	public void goneAway() {
		// call super implementation
		super.goneAway();
		// Pairs with activate: the calendar stops listening to the reminder set while the panel is
		// away.
		reminderSet.removeReminderListener(calendar);
	}
    
	@Override
	public void activate() {
		// call super implementation
		super.activate();
		// Registered on each activation and removed in goneAway, so the calendar tracks reminder
		// changes only while this panel is active.
		reminderSet.addReminderListener(calendar);
	}
    
    
	@Override
	public String getName() {
		// Yields null while the title label does not yet exist.
		return titleLabel==null ? null : titleLabel.getText();
	}
	
	@Override
	public String getURI() {
		return URLUtil.getPelnoviaURL("remindershome");
	}



	@Override
	protected JComponent getMainViewComponent() {
		return mainDetailView;
	}
	
	

	@Override
	protected JPopupMenu buildActionsMenu()
	{
		// Ensures printCalendarAction exists before it is added to the menu.
		buildActions();
		JPopupMenu actionMenu = new JPopupMenu();
		actionMenu.add(printCalendarAction);
		return actionMenu;
	}


	@Override
	protected List<MDAction> getActionsList() {
		buildActions();
		final List<MDAction> result = new ArrayList<MDAction>(2);
		result.add(printCalendarAction);
		return result;
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		// The three actions are constructed with this panel passed in, and their events are
		// handled here; matchesCommand decides which one fired.
		if (this.printCalendarAction.matchesCommand(event)) {
	        this.printCalendar();
		}
		if (this.addBasicReminderAction.matchesCommand(event)) {
	        this.addBasicReminder();
		}
		if (this.addTxnReminderAction.matchesCommand(event)) {
	        this.addTxnReminder();
		}
	}



	/**
     * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#usesWholePage()
     */
    public boolean usesWholePage()
    {
        return false;
    }
    
    /**
     * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#getTitle()
     */
    public String getTitle()
    {
        return mdGUI.getStr("cal");
    }
   
    /**
     * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#isLandscape()
     */
    public boolean isLandscape()
    {
        return true;
    }
    
    /**
     * @see com.pelnovia.apps.md.view.gui.print.MDPrintable#printPage(java.awt.Graphics2D, int, double, double, int)
     */
    public boolean printPage(Graphics2D g, int pageIndex, double width, double height, int resolution)
    {
        // Draws the whole calendar into the page area whatever pageIndex is; the double sizes are
        // truncated to whole pixels.
        calendar.printCalendar(g, new Dimension((int) width, (int) height));
        return false;
    }

	public String getSettingsKey() {
		return "calendar";
	}
    
	private void setupReminderList(final PelnoviaGUI mdGui)
	{
		// The main frame is captured once and used as the parent of the edit window on every
		// double click.
		final Window source = mainPanel.mainFrame;
		reminderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		reminderList.addMouseListener(new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) 
	        {
	        	// Only double left clicks open a reminder; single clicks just change the
	        	// selection.
	        	if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
	        	{
	        		// double click on list items; get the selected items
	        		Reminder reminder = (Reminder)reminderList.getSelectedValue();
	        		if (reminder != null)
	        		{
	        			// open the reminder for editing
	        			EditRemindersWindow.editReminder(source, mdGui, reminder);
	        			// refresh the display
	        			refresh();
	        		}
	        	}
	        }
	    });
	}
    
    
    private void showAddMenu()
    {
        buildActions();
        // offer basic and transaction reminder types
    	JPopupMenu actionMenu = new JPopupMenu();
    	actionMenu.add(addBasicReminderAction);
    	actionMenu.add(addTxnReminderAction);
        // get button location
        int xLoc = addButton.getX();
        // yLoc lines the menu's bottom edge up with the button's bottom: with the button at y 0,
        // height 24 and a menu 60 high, yLoc is 0 + 24 - 60 = -36, so the menu opens upward.
        int yLoc = addButton.getY() + addButton.getHeight() - actionMenu.getPreferredSize().height;
        // show the menu
        actionMenu.show(addButton, xLoc, yLoc);
        actionMenu.requestFocus();
    }
    private void delSelectedItem() {
    	final Window source = mainPanel.mainFrame;
		// Takes the single selected reminder and passes it, with the shared set, to the edit
		// window helper that deletes it.
		Reminder reminder = (Reminder)reminderList.getSelectedValue();
		EditRemindersWindow.delReminder(source, mdGUI, reminder, reminderSet);
	}
    private void addBasicReminder()
    {
    	EditRemindersWindow.addBasicReminder(mdGUI, mainPanel.mainFrame, reminderSet);
    }
    
    private void addTxnReminder()
    {
    	EditRemindersWindow.addTxnReminder(mdGUI, mainPanel.mainFrame);
    }
    
    private void refresh()
    {
    	// need to run this on the event queue thread
    	UiUtil.runOnUIThread(new Runnable() {
			public void run() {
		        validate(); 
		        repaint();
			}
    	});
    }
    
	private void buildActions()
	{
		// printCalendarAction serves as the flag for all three actions, since they are created
		// together.
		if (printCalendarAction == null)
		{
			printCalendarAction = new MDAction(mdGUI, "print_cal", "print_cal", this);
			addBasicReminderAction = new MDAction(mdGUI, "r_add_basic", "r_add_basic", this);
			addTxnReminderAction = new MDAction(mdGUI, "r_add_txn", "r_add_txn", this);
		}
	}
	
	private void printCalendar()
	{
		MDPrinter printer = MDPrinter.createPrinter(mdGUI);
		printer.print(this, mainPanel.mainFrame);
	}

	
}
