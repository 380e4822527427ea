/*
 * Builds the root account's home page as a CardLayout with two cards: a scrollable main card and a
 * search card. The main card has a header of banners (demo license, rating prompt, extension
 * warnings) above one or two columns of HomePageView components. The search card holds a read-only
 * transaction register. loadViews reads the column assignments from three preference vectors, and
 * layout and refresh requests are queued through CollapsibleRefresher and skipped while mdGUI
 * suspends refreshes. activate registers listeners on Main and the book's transaction set and
 * marks views active; goneAway undoes each of those steps, so the two calls must be paired.
 * updateSearch picks the card by whether the search text is blank.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.ViewListener;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.ViewFactory;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterPrinter;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;

/**
 * Each listener callback leads into one of a few paths: preferences reload and relay the views,
 * view-list changes refresh them, app and module events rebuild header banners, and
 * search-register selection updates the master panel's balance label.
 */
public class RootAccountDetailPanel extends AccountDetailPanel implements PreferencesListener,
                                                                          ViewListener,
                                                                          AppEventListener,
                                                                          ModuleListener,
                                                                          ListSelectionListener {


    /**
     * These names are used both when adding the cards and in cards.show; show does nothing for a
     * name that was never added, so they must stay in step.
     */
    private final static String MAIN_CARD_ID = "main";
    private final static String SEARCH_CARD_ID = "search";

    /**
     * Header rows are fixed by grid index: license banner at row 0, rating panel at row 1,
     * extension warnings from row 200 on.
     */
    private final JPanel headerPanel;
    private AccountPanel masterAccountPanel;
    private final JPanel mainPanel, leftPanel, rightPanel, regPanel;
    private ViewFactory viewFactory;
    /**
     * loadViews replaces these lists wholesale rather than editing them; layout, refresh,
     * activation and deactivation all iterate whatever lists are current.
     */
    private List<HomePageView> leftSideViews = new ArrayList<>();
    private List<HomePageView> rightSideViews = new ArrayList<>();
    private CardLayout cards;

    private final JScrollPane scrollPane;

    /**
     * layoutViews and refresh only enqueue requests here; the actual work runs later in
     * reallyLayoutViews and reallyRefresh.
     */
    private final CollapsibleRefresher layouter = new CollapsibleRefresher(this::reallyLayoutViews);
    private final CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

    /**
     * Stays null until the first non-blank search creates it and is then reused; getRegister and
     * printRegister depend on that null meaning no search yet.
     */
    private TxnRegister searchReg = null;

    /**
     * Accepts only ParentTxn instances and is passed to searchFromString as the base criteria for
     * every search-register query.
     */
    private final TxnSearch baseSearchCriteria = new TxnSearch() {
        public boolean matches(@NotNull Txn txn) {
            return txn instanceof ParentTxn;
        }

        public boolean matchesAll() {
            return false;
        }

    };

    /**
     * The banners are created on demand and set back to null when removed from headerPanel, so a
     * non-null field means the panel is currently added.
     */
    private BegForRatingPanel ratingPanel = null;
    private RatingInfo ratingInfo = null;
    private InfoPanel licensePanel = null;
    private List<ExtensionWarningPanel> extensionWarnings = new ArrayList<>();

    /**
     * Builds the button bar for the search card; the register itself is added to row 1 later by
     * updateSearch. The final preferencesUpdated call triggers the first loadViews, so the
     * inherited mdGUI and prefs must already be set by the super constructor.
     */
    public RootAccountDetailPanel(AccountPanel panel) {
        super(panel);
        masterAccountPanel = panel;
        viewFactory = new ViewFactory(mdGUI.getMain(), mdGUI);
        cards = new CardLayout();
        regPanel = new JPanel(new GridBagLayout());
        // The strut at column 0 carries all the horizontal weight, which pushes the Advanced
        // Search and Print buttons to the right edge.
        regPanel.add(Box.createHorizontalStrut(12), GridC.getc(0,0).wx(1));
        regPanel.add(PelnoviaLAF.makeButtonBarButton(MDAction.make(mdGUI.strings().advanced_search).callback((e) -> { openAdvancedSearch();})),
                     GridC.getc(1,0).east().insets(4,12,4,4));
        regPanel.add(PelnoviaLAF.makeButtonBarButton(MDAction.make(mdGUI.strings().print_transactions).callback((e) -> { printRegister(); })),
                     GridC.getc(2,0).east().insets(4,12,4,4));

        mainPanel = new JPanel();
        mainPanel.setOpaque(true);

        leftPanel = new JPanel(new GridBagLayout());
        leftPanel.setOpaque(false);

        rightPanel = new JPanel(new GridBagLayout());
        rightPanel.setOpaque(false);

        headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setOpaque(false);

        var containerPanel = new JPanel(new BorderLayout());
        containerPanel.add(headerPanel, BorderLayout.NORTH);
        containerPanel.add(mainPanel, BorderLayout.CENTER);
        
        // Putting header and columns in one container inside the scroll pane makes the banners
        // scroll together with the views.
        scrollPane = new JScrollPane(containerPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);

        // make the border empty
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        this.setLayout(new BorderLayout());
        cards = new CardLayout();
        setLayout(cards);
        add(scrollPane, MAIN_CARD_ID);
        add(regPanel, SEARCH_CARD_ID);

        // Starts on the main card; only updateSearch switches to the search card.
        cards.show(thisPanel, MAIN_CARD_ID);
            
        // Loads the views and queues their layout; the components appear once the layouter runs.
        preferencesUpdated();
    }

    // this will get called when the theme is changed
    public void updateUI() {
        // After a theme change this reapplies the home-page colors and reloads the views;
        // preferencesUpdated returns early while mdGUI is null.
        super.updateUI();
        preferencesUpdated();
    }

    /**
     * IDs stored in the three preference vectors are mapped through viewFactory.viewForID, and IDs
     * that yield null are dropped. Views listed as unused are built only so they can be kept out
     * of both columns. Every other factory view that no list names is then placed by a balancing
     * rule.
     */
    private void loadViews() {
        List<HomePageView> unused = new ArrayList<>();
        List<HomePageView> left = new ArrayList<>();
        List<HomePageView> right = new ArrayList<>();

        // Missing settings become empty vectors, so with no stored preferences every factory view
        // goes through the assignment rule below.
        StreamVector leftVect = prefs.getVectorSetting("gui.home.lefties", null);
        if( leftVect == null )
            leftVect = new StreamVector();
        StreamVector rightVect = prefs.getVectorSetting("gui.home.righties", null);
        if( rightVect == null )
            rightVect = new StreamVector();
        StreamVector unusedVect = prefs.getVectorSetting("gui.home.unused", null);
        if( unusedVect == null )
            unusedVect = new StreamVector();

        for( Object leftElement : leftVect ) {
            // Each stored element is turned into an ID string with String.valueOf, so a null
            // element becomes the text "null".
            HomePageView view = viewFactory.viewForID( String.valueOf(leftElement) );
            if( view != null )
                left.add( view );
        }
        for( Object rightElement : rightVect ) {
            HomePageView view = viewFactory.viewForID( String.valueOf(rightElement) );
            if( view != null )
                right.add( view );
        }
        for( Object unusedElement : unusedVect ) {
            HomePageView view = viewFactory.viewForID( String.valueOf(unusedElement) );
            if( view != null )
                unused.add( view );
        }
        // now add in views that are missing from all sets
        for( HomePageView view : viewFactory.getAllViews() ) {
            // Membership uses List.contains, so a view already placed in any list, including
            // unused, is skipped.
            if( left.contains(view) || right.contains(view) || unused.contains(view) )
                continue;
            // this is an unassigned view type
            int rsz = right.size();
            int lsz = left.size();
            // Examples: left 2 and right 0 puts the view on the left; left 0 and right 0 falls to
            // the last branch and puts it on the right; left 1 and right 3 goes left by the size
            // comparison; left 3 and right 2 goes right.
            if( rsz<=0 && lsz>1 )
                left.add( view );
            else if( lsz<=0 && rsz>1 )
                right.add( view );
            else if( lsz<rsz )
                left.add( view );
            else
                right.add( view );
        }

        // New lists are assigned before layoutViews so the queued layout sees them.
        leftSideViews = left;
        rightSideViews = right;
        layoutViews();
    }

    void layoutViews() {
        // While refreshes are suspended the request is dropped, not deferred, so a later call must
        // lay the views out again.
        if( mdGUI.getSuspendRefreshes() ) {
            return;
        }

        layouter.enqueueRefresh();
    }

    /**
     * Rebuilds all three panels from scratch on each run. When only one side has views, that side
     * fills mainPanel through BorderLayout.CENTER. With both sides it uses a 1x2 GridLayout,
     * giving equal halves. With both lists empty the first branch applies and an empty right panel
     * fills the center.
     */
    private void reallyLayoutViews() {
        // clear all formerly laid out items
        mainPanel.removeAll();
        leftPanel.removeAll();
        rightPanel.removeAll();

        // how many sides?
        if( leftSideViews.size() <= 0 ) {
            // just the right side. we make it the center
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(rightPanel, BorderLayout.CENTER);
        }
        else if( rightSideViews.size() <= 0 ) {
            // just the left side. we make it the center
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(leftPanel, BorderLayout.CENTER);
        }
        else {
            mainPanel.setLayout( new GridLayout(1, 2) );
            mainPanel.add( leftPanel );
            mainPanel.add( rightPanel );
        }

        // The row counter advances only when a component is actually added, so a view that returns
        // null or throws leaves no empty row.
        int row = 0;
        for( HomePageView leftView : leftSideViews ) {
            if( leftView == null )
                continue;
            // Any Throwable from one view is printed and the loop goes on, so one failing view
            // does not stop the others from appearing.
            try {
                final JComponent comp = leftView.getGUIView(book);
                // The insets give 20 pixels on the outer edge and 10 toward the middle; the right
                // column mirrors them.
                if( comp != null )
                    leftPanel.add( comp, GridC.getc(0,row++).wx(1).fillboth().center().insets(11,20,11,10));
            }
            catch( final Throwable t ) {
                System.err.println("Error getting summary page view: "+t);
                t.printStackTrace(System.err);
            }
        }
        // This trailing strut takes all the vertical weight, which keeps the views packed at the
        // top of the column.
        leftPanel.add( Box.createVerticalStrut(1), GridC.getc(0,row++).wy(1));

        row = 0;
        for( HomePageView rightView : rightSideViews ) {
            if( rightView == null )
                continue;
            try {
                final JComponent comp = rightView.getGUIView(book);
                if( comp != null )
                    rightPanel.add( comp, GridC.getc(0,row++).wx(1).fillboth().center().insets(11,10,11,20));
            }
            catch( final Throwable t ) {
                System.err.println("Error getting summary page view: "+t);
                t.printStackTrace(System.err);
            }
        }
        rightPanel.add( Box.createVerticalStrut(1), GridC.getc(0,row++).wy(1));

        // A refresh is queued after every relayout so newly added views show current data.
        refresh();
    }

    /**
     * Every preference change reapplies the colors and then reruns the whole loadViews and layout
     * chain, not just a repaint.
     */
    public void preferencesUpdated() {
        if(mdGUI==null)
            return;
        MDColors colors = mdGUI.getColors();

        mainPanel.setBackground(colors.homePageBG);
        mainPanel.setForeground(colors.homePageFG);

        // make sure we have nice, pretty backgrounds
        scrollPane.setBackground(mdGUI.getColors().homePageBG);

        loadViews();
    }

    /**
     * A change to the view list only refreshes the existing views; which views sit in which column
     * is not reloaded here.
     */
    public void viewListModified() {
        refresh();
    }

    void refresh() {
        // Skipped during suspended refreshes just like layoutViews; nothing is queued for later.
        if( mdGUI.getSuspendRefreshes() ) {
            return;
        }

        refresher.enqueueRefresh();
    }

    /**
     * Each view is refreshed with its exceptions isolated, then this panel and its three
     * containers are validated so size changes from the refreshed views get laid out.
     */
    void reallyRefresh() {
        for( HomePageView leftView : leftSideViews ) {
            if( leftView == null )
                continue;
            try {
                leftView.refresh();
            }
            catch( final Throwable t ) {
                System.err.println("Error refreshing summary view: "+t);
                t.printStackTrace(System.err);
            }
        }
        for( HomePageView rightView : rightSideViews ) {
            if( rightView == null )
                continue;
            try {
                rightView.refresh();
            }
            catch( final Throwable t ) {
                System.err.println("Error refreshing summary view: "+t);
                t.printStackTrace(System.err);
            }
        }

        validate();
        mainPanel.validate();
        leftPanel.validate();
        rightPanel.validate();
    }

    // gets an account, if there is one associated with this register panel
    public Account getAccount() {
        // Returns null when no book is loaded.
        return book==null ? null : book.getRootAccount();
    }

    //
    //  Not an online register

    public boolean showOnlineTxns() {
        // The home page never shows online transactions.
        return false;
    }

    //
    //  Operations related to the search field... only used for the Home page

    public void updateSearch(String searchText) {
        // Blank text, including whitespace only, returns to the main card and disables printing.
        // Non-blank text builds the register on first use, applies a new search built from the
        // text, and shows the search card.
        if( !StringUtils.isBlank(searchText) ) {
            if( searchReg==null ) {
                // The search register type is read-only and shows one column fewer than the
                // default register type.
                TxnRegisterType searchRegType = new TxnRegisterType(mdGUI) {
                    public boolean isEditable() {
                        return false;
                    }

                    public int getNumColumns() {
                        return super.getNumColumns()-1; // display one fewer column for search display
                    }
                };
                searchReg = new TxnRegister(mdGUI, book, searchRegType);
                searchReg.setSingleLineMode(true);
                searchReg.addSelectionListener(this);
                // When the register fires an action, the first selected transaction is opened with
                // mdGUI.showTxn; an empty or null selection does nothing.
                searchReg.addActionListener(evt -> {
                    AbstractTxn[] txns = searchReg.getSelectedTxns();
                    if (txns != null && txns.length > 0) {
                        mdGUI.showTxn(txns[0]);
                    }
                });
                searchReg.addSelectionListener(this);
                // The tooltip is the account-type name, a colon, then the transaction account's
                // full name; a null transaction gives no tooltip.
                searchReg.setTxnTooltipCallback((txnArg, mouseArg) -> {
                    AbstractTxn txn = (AbstractTxn) txnArg;
                    MouseEvent mouseEvent = (MouseEvent) mouseArg;
                    if (txn == null) return null;
                    String label = mdGUI.getResources().getAccountType(txn.getAccount().getAccountType())+": ";
                    return label + txn.getAccount().getFullAccountName();
                });
                // Placed at row 1 under the button bar, spanning its columns and taking all spare
                // space in both directions.
                regPanel.add(searchReg, GridC.getc(0,1).wxy(1,1).colspan(10).fillboth());
            }

            // Each call replaces the register's criteria, combining the text with
            // baseSearchCriteria.
            searchReg.setTxnSearch(searchFromString(searchText, baseSearchCriteria, null));
            // Printing is enabled only while the search card is showing, because printRegister
            // prints only searchReg.
            cards.show(this, SEARCH_CARD_ID);
            // enable the print action on this register
            super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(true);
        }
        else {
            cards.show(this, MAIN_CARD_ID);
            super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(false);
        }
    }

    // returns the currently active register (for editing)
    public TxnRegister getRegister() {
        // Returns null until the first non-blank search has created the register.
        return searchReg;
    }

    //
    //  Don't allow account changes at this point.


    public void setAccount(Account acct) { }

    //
    // Rating handling
    //

    /**
     * Add or remove the alert depending on the state of the rating info
     */
    private void updateRatingPanel() {
        // The RatingInfo is created lazily, and its update callback calls this method again, so
        // the banner follows later rating changes. When no prompt is wanted, any existing panel is
        // removed and dropped. When a prompt is wanted, the panel is created once at header row 1
        // and shown again on every call.
        if (ratingInfo == null) {
            ratingInfo = new RatingInfo(mdGUI.getMain()) {
                public void ratingInfoWasUpdated() {
                    updateRatingPanel();
                }
            };
        }
        if (!ratingInfo.shouldPrompt()) {
            if (ratingPanel != null) {
                if (headerPanel.isAncestorOf(ratingPanel))
                    headerPanel.remove(ratingPanel);
                ratingPanel = null;
                // Validation runs on the header's parent so the change in header height reaches
                // the scrolled container.
                headerPanel.getParent().validate();
            }
        } else {
            if (ratingPanel == null) {
                ratingPanel = new BegForRatingPanel(mdGUI, ratingInfo);
                headerPanel.add(ratingPanel, GridC.getc(0,1).fillx().wx(1));
            }
            ratingPanel.setVisible(true);
            headerPanel.getParent().validate();
        }
    }

    //
    // Display licensing status if needed (only happens in unregistered/demo app)
    //

    private void updateRegistrationPanel() {
        // has the user registered yet?
        boolean isLimited = mdGUI.getMain().isLimited();
        // Runs only in the limited edition with a book loaded. Remaining count is max(0, 100 -
        // newtxncount2), where the stored count defaults to 0. For example, a stored 37 gives 63,
        // and 140 gives 0. That number replaces "{num}" in the localized message.
        if( isLimited && book!=null ) {
            // The banner is added to header row 0 only once and then reused on later updates.
            if( licensePanel == null ) {
                licensePanel = new InfoPanel();
                headerPanel.add(licensePanel, GridC.getc(0,0).fillx().wx(1));
            }
            String statusStr = mdGUI.getStr("num_txns_left_in_demo");
            int numTxns = book.getLocalStorage().getInt("newtxncount2", 0);
            int remainingTxnCount = Math.max(0, 100-numTxns);
            statusStr = StringUtils.replaceAll(statusStr, "{num}", String.valueOf(remainingTxnCount));
            licensePanel.setText(statusStr);
            // Showing it again here undoes the close button's hide, so the banner comes back on
            // the next count update or license event.
            licensePanel.setVisible(true);
            headerPanel.getParent().validate();
        }
        else {
            // remove the license info, if present
            if(licensePanel != null) {
                if (headerPanel.isAncestorOf(licensePanel))
                    headerPanel.remove(licensePanel);
                licensePanel = null;
                headerPanel.getParent().validate();
            }
        }
    }

    //
    // Report questionable extensions
    //

    private void updateExtensionWarnings() {
        // All previous warning panels are removed and then rebuilt from the loaded modules. A
        // warning appears for each unverified module whose current build differs from the build
        // last confirmed under confirmedext.<id>.
        boolean updatedWarnings = false;
        // remove the current warnings
        for( ExtensionWarningPanel warning : extensionWarnings ) {
            headerPanel.remove(warning);
            updatedWarnings = true;
        }
        extensionWarnings.clear();
        // find the extensions that need warning
        FeatureModule[] extensions = mdGUI.getMain().getLoadedModules();
        // GridBagLayout orders rows by index, so starting at 200 keeps warnings below the license
        // and rating rows.
        int warningIdx = 200; // just to put the warnings below the other stuff
        for( FeatureModule extension : extensions ) {
            if( extension.isVerified() )
                continue; // this is an approved extension
            // is this one that we've been warned about before?
            int lastApprovedBuild = prefs.getIntSetting("confirmedext."+extension.getIDStr(), -999);
            if( lastApprovedBuild!=extension.getBuild() ) {
                // we have not yet warned/approved this one
                ExtensionWarningPanel warning = new ExtensionWarningPanel(extension);
                headerPanel.add(warning, GridC.getc(0,warningIdx++).fillx().wx(1));
                extensionWarnings.add( warning );
                updatedWarnings = true;
            }
        }
        // The loop lays out headerPanel and then up to two ancestors, stopping early if a parent
        // is null.
        if( updatedWarnings ) {
            Container container = headerPanel;
            container.doLayout();
            // make sure our parents all re-layout as well (in case any preferred size changed)
            for( int i=0; i<3 && container!=null; container = container.getParent(), i++ ) {
                container.doLayout();
            }
        }
    }

    //
    //  Operations related to activation and initial load.

    public void activate() {
        // register as a view listener and app listener
        Main main = mdGUI.getMain();
        // Registers this panel and viewFactory as listeners; goneAway removes exactly these
        // registrations.
        main.addViewListener( this );
        main.addViewListener( viewFactory );
        main.addAppEventListener( this );
        main.addModuleListener(this);

        // On the event thread the layout is done immediately; from any other thread it is only
        // queued, since Swing components are touched.
        if( SwingUtilities.isEventDispatchThread() ) {
            reallyLayoutViews();
        }
        else {
            layoutViews();
        }

        // Views are activated one by one, and a failure in one is printed without stopping the
        // rest.
        for( HomePageView leftView : leftSideViews ) {
            if( leftView == null )
                continue;
            try {
                leftView.setActive(true);
            }
            catch( final Throwable t ) {
                t.printStackTrace(System.err);
            }
        }
        for( HomePageView rightView : rightSideViews ) {
            if( rightView == null )
                continue;
            try {
                rightView.setActive(true);
            }
            catch( final Throwable t ) {
                t.printStackTrace(System.err);
            }
        }

        // clean up the search field
        super.mainPanel.resetSearchField("", true);
        // now listen for transaction changes, in order to update the "You have X demo transactions remaining..." panel
        book.getTransactionSet().addTransactionListener( txnListener );

        // The header banners are brought up to date once on each activation.
        updateRegistrationPanel();
        updateExtensionWarnings();
        updateRatingPanel();
        updateExtensionWarnings();
    }

    @Override
    protected void wasActivated() {
        // Printing starts disabled because the main card is showing and there is no search
        // register content to print.
        super.wasActivated();
        // disable the print action for the main register
        super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(false);
    }

    /**
     * Always agrees to be closed.
     */
    public boolean goingAway() {return true; }

    /**
     * Mirrors activate: removes the same four Main listeners, deactivates every view, releases the
     * view factory, and removes the transaction listener.
     */
    public void goneAway() {
        // unregister as the app and view listener
        Main main = mdGUI.getMain();
        main.removeViewListener( this );
        main.removeViewListener( viewFactory );
        main.removeAppEventListener( this );
        main.removeModuleListener(this);

        for( HomePageView leftView : leftSideViews ) {
            if( leftView == null )
                continue;
            try {
                leftView.setActive(false);
            }
            catch( final Throwable t ) {
                t.printStackTrace(System.err);
            }
        }
        for( HomePageView rightView : rightSideViews ) {
            if( rightView == null )
                continue;
            try {
                rightView.setActive(false);
            }
            catch( final Throwable t ) {
                t.printStackTrace(System.err);
            }
        }
        // The factory is released only after the views have been deactivated.
        viewFactory.goneAway();
        // stop listening to transaction changes
        book.getTransactionSet().removeTransactionListener( txnListener );
    }

    //
    // Not editable transactions

    public void createNewTransaction() { }
    public boolean setCurrentTransaction(AbstractTxn txn) { return false; }

    //
    // Operations not appropriate for this view type.

    public void reconcileAccount() { }

    //
    // Printing operations

    public void printRegister() {
        // Without a prior search there is no register and nothing is printed.
        if( searchReg==null )
            return;

        TxnRegisterPrinter printer = new TxnRegisterPrinter(mdGUI, searchReg, mdGUI.strings().print_transactions);
        printer.doPrintJob();
    }

    private void openAdvancedSearch() {
        // A new search window is created on each call and positioned relative to this panel.
        TxnSearchWindow findWin = new TxnSearchWindow(mdGUI);
        AwtUtil.setupWindow( findWin, thisPanel );
        findWin.setVisible( true );
    }

    //
    //  App event listeners
    //

    public void handleEvent(String eventID) {
        // Only the license-update event matters here; it rebuilds the demo banner.
        if ( eventID.equals("md:licenseupdated") ) {
            updateRegistrationPanel();
        }
    }

    /**
     * Refresh the extension warnings when the set of loaded modules changes.
     */
    public void moduleListUpdated() {
        // Loading or unloading modules can add or clear warnings, so the whole warning set is
        // rebuilt.
        updateExtensionWarnings();
    }

    //
    // Search register selection listener

    public void valueChanged(ListSelectionEvent e) {
        // Need to update the balance at the top when the selection changes
        masterAccountPanel.updateBalanceLabel();
    }

    //
    //  Transaction listener callback for the demo transaction count
    //

    TransactionListener txnListener = new TransactionListener() {
        // Only additions change the demo count. The update is posted to the event thread instead
        // of running inside the listener callback.
        public void transactionAdded(AbstractTxn tx) {
            // we need to update the display to show the number of remaining transactions
            SwingUtilities.invokeLater(() -> updateRegistrationPanel());
        }
        // Edits and deletions leave the counted total unchanged, so they are ignored.
        public void transactionModified(AbstractTxn tx) { }
        public void transactionRemoved(AbstractTxn tx) { }
    };

    //
    // Utility classes
    //

    private class InfoPanel extends JPanel implements ActionListener
    {
        /**
         * The foreground is reset in updateUI so a theme change keeps the filter-bar text color.
         */
        private ToolbarLabel infoLabel = new ToolbarLabel(" ") {
            public void updateUI() {
                super.updateUI();
                setForeground(MDColors.getSingleton().filterBarFG);
            }
        };
        private JButton closeButton;

        /**
         * The buy button's label and target URL depend on isUpgradeable, read once when the panel
         * is built, not at click time.
         */
        InfoPanel()
        {
            super(new GridBagLayout());

            this.closeButton = PelnoviaLAF.makeCloseButton(mdGUI.getImages());

            boolean upgradeable = mdGUI.getMain().isUpgradeable();
            MDStrings strings = mdGUI.strings();
            MDAction buyAction = MDAction.make(upgradeable? strings.buy_upgrade : strings.buy_now)
                    .callback(e -> {
                if (upgradeable) {
                    mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getUpgradePurchaseURL());
                } else {
                    mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
                }
            });
            JButton purchaseButton = new JButton(buyAction) {
                public void updateUI() {
                    super.updateUI();
                    PelnoviaLAF.applyFilterBarProperties(this);
                }
            };

            // The license-key window is opened with the frame that contains this home panel.
            JButton enterKeyButton = new JButton(new MDAction(mdGUI, "enter_license_key") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    LicenseKeyWindow keyWin = new LicenseKeyWindow(mdGUI, AwtUtil.getFrame(thisPanel));
                    keyWin.setVisible(true);
                }
            }) {
                public void updateUI() {
                    super.updateUI();
                    PelnoviaLAF.applyFilterBarProperties(this);
                }
            };
            // Both buttons are explicitly updated after construction so the filter-bar styling
            // from their overrides is in place before they are added.
            enterKeyButton.updateUI();

            purchaseButton.updateUI();

            // The label at column 0 takes all spare width. Empty grid columns have zero width in
            // GridBagLayout, so the buttons at columns 18 to 20 sit together at the right.
            add(infoLabel, GridC.getc(0,0).fillboth().wx(1).west().insets(4,8,4,16));
            add(purchaseButton, GridC.getc(18,0));
            add(enterKeyButton, GridC.getc(19,0).insets(0, 8, 0, 0));
            add(closeButton, GridC.getc(20, 0).insets(8,8,8,8));

            closeButton.addActionListener(this);
        }

        public void updateUI() {
            super.updateUI();
            setOpaque(true);
            setBackground(MDColors.getSingleton().filterBarBG);
        }

        /**
         * Closing only hides the banner; the panel stays in headerPanel.
         */
        public void actionPerformed(ActionEvent evt)
        {
            this.setVisible(false);
        }

        public void setText(String text)
        {
            infoLabel.setText(text);
        }
    }

    /** A warning panel that contains text and an optional row of action buttons */
    private class WarningPanel extends JPanel
    {
        private JLabel warningLabel;

        /**
         * One button is added per non-null action, in list order, at columns 20 and up to the
         * right of the stretching label.
         */
        WarningPanel(List<Action> buttonActions)
        {
            super(new GridBagLayout());
            mdGUI.getColors();

            this.warningLabel = new JLabel(" ") {
                public void updateUI() {
                    super.updateUI();
                    setForeground(new Color(0xFFF494));
                }
            };

            add(warningLabel, GridC.getc(0,0).fillboth().wx(1).west().insets(4,8,4,16));

            int buttonX = 20;
            for( Action buttonAction : buttonActions ) {
                if( buttonAction!=null ) {
                    JButton actionButton = new JButton(buttonAction) {
                        public void updateUI() {
                            super.updateUI();
                            PelnoviaLAF.applyFilterBarProperties(this, FlatButtonUI.FlatButtonType.BOTH);
                        }
                    };
                    // Re-running updateUI after construction applies the flat filter-bar button
                    // styling.
                    actionButton.updateUI();

                    add(actionButton, GridC.getc(buttonX++,0).insets(4,8,4,8));
                }
            }
        }

        /**
         * The panel is made opaque so its fixed background color is actually painted.
         */
        public void updateUI() {
            super.updateUI();
            setBackground(new Color(0xC92625));
            setOpaque(true);
        }

        public void setWarningText(String text)
        {
            warningLabel.setText(text);
        }
    }

    /** A warning panel that is associated with a single questionable extension. */
    private class ExtensionWarningPanel extends WarningPanel {
        private FeatureModule extension;

        /**
         * Uninstall asks Main to remove the module and shows any exception as an error message.
         * Ignore stores the current build under confirmedext.<id>, the key updateExtensionWarnings
         * compares against. It then rebuilds the warnings, so this panel disappears until the
         * module's build changes.
         */
        ExtensionWarningPanel(FeatureModule extension)
        {
            super( List.of(
                    MDAction.create(mdGUI, "unsigned_ext_uninstall", (event) -> {
                        try {
                            mdGUI.getMain().uninstallModule(extension);
                        }
                        catch (Exception e) {
                            mdGUI.showErrorMessage(e);
                        }
                    }),
                    MDAction.create(mdGUI, "ignore", (event) -> {
                        // don't warn next time
                        prefs.setSetting("confirmedext."+extension.getIDStr(), extension.getBuild());
                        // remove the warnings
                        updateExtensionWarnings();
                    })) );
            this.extension = extension;

            String warningMsg = mdGUI.getStr("unsigned_ext_warning_short");
            // A null extension shows "<unknown>" in place of "{name}".
            String extName = (extension==null? "<unknown>" : extension.getName());
            warningMsg = warningMsg.replace("{name}", extName);
            setWarningText( warningMsg );
        }

        /**
         * Returns the ID string from the wrapped module.
         */
        public String getExtensionID() {
            return extension.getIDStr();
        }
    }

}
