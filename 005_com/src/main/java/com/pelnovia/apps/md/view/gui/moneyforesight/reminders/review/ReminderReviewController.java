/*
 * Drives a window that compares reminder-projected amounts with actual transaction amounts per
 * category over a chosen review period, and can generate suggested reminders for categories that
 * had transactions but no reminder. The constructor builds a frame with two charts on top, a
 * category tree table below and a criteria bar at the bottom; show or reset then binds the current
 * account book, restores saved settings from it and calls refresh. refresh queues work on the
 * Swing event thread that rebuilds the all-categories chart, the shared tree nodes and a fresh
 * tree-table model, while the table selection drives the second chart. A reminder listener on the
 * bound book queues a refresh on every reminder change, and closing the window or the book
 * detaches it and saves the settings back into the book as JSON.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection;
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelectionDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RowModel;
import org.netbeans.swing.outline.TreePathSupport;

public class ReminderReviewController {

    /**
     * Key of the root-account parameter that holds this window's settings as JSON;
     * applyMementoFromCurrentAccountBook reads it and savePreferences writes it.
     */
    private static final String MEMENTO_KEY = "com.pelnovia.apps.md.view.gui.com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight.reminderreviewchart.memento";

    /**
     * Names under which the two top-right cards are registered in topRightCardsPanel;
     * updateCardLayout switches between them by these exact strings.
     */
    private static final String CARD_WITH_CHART = "Card with selected categories chart";
    private static final String CARD_WITH_PROMPT = "Card with prompt to select categories";

    /**
     * Indexes into PROMPT_USER_TO_APPLY_OPTIONS, because showOptionDialog returns the position of
     * the chosen option; index 2 (Cancel) and a dismissed prompt both reach the default branch in
     * onSuggestedRemindersDialogClosing.
     */
    private static final int PROMPT_TO_APPLY_SUGGESTIONS_OPTION__APPLY = 0;
    private static final int PROMPT_TO_APPLY_SUGGESTIONS_OPTION__CLOSE_WITHOUT_APPLYING = 1;
    private static final Object[] PROMPT_USER_TO_APPLY_OPTIONS = {"Apply", "Close without applying", "Cancel"};

    /**
     * One frame for the life of the controller; show only makes it visible again, and it is
     * disposed in onCloseActionPerformed.
     */
    private final JFrame jframe = new JFrame("Foresight Review");
    /**
     * Shared by both charts so they start at the same size and shrink to the same minimum.
     */
    private static final Dimension chartPreferredSize = new Dimension(500, 400);
    private static final Dimension chartMinimumSize = new Dimension(100, 100);

    private final FeatureModuleContext featureModuleContext;
    private final ShutdownCallback shutdownCallback;
    /**
     * Feeds the left chart; refresh() fills it with every category included through the category
     * selection.
     */
    private final ReminderReviewTimeSeriesCollection allCategoriesTimeSeriesCollection =
            new ReminderReviewTimeSeriesCollection();
    /**
     * Feeds the right chart; it is refreshed only with the categories currently selected in the
     * tree table.
     */
    private final ReminderReviewTimeSeriesCollection categoriesSelectedInTableTimeSeriesCollection =
            new ReminderReviewTimeSeriesCollection();
    private final ReminderListener reminderListener = new ReminderListenerImpl();

    private final CategorySelectionDialog categorySelectionDialog;
    private final CategorySelection categorySelection;
    private final JPanel topRightCardsPanel = new JPanel( new CardLayout() );
    private final Outline treeTable = new Outline();
    private final ReviewPeriodSelectionComponents reviewPeriodSelectionComponents;
    private final CategoryCentricSelectionComponents categoryCentricSelectionComponents =
            new CategoryCentricSelectionComponents();
    /**
     * Shared row model; its six value columns sit to the right of the tree column.
     */
    private final ReminderRowModel reminderRowModel = new ReminderRowModel();
    /**
     * Node tree shared by the tree model, the cell renderer's currency lookup and the suggestion
     * search; refresh rebuilds it in place with reset rather than replacing the object.
     */
    private final ReminderReviewTreeNodes reminderReviewTreeNodes = new ReminderReviewTreeNodes();
    /**
     * Last selection applied to the right chart; each new selection is compared with it so an
     * unchanged set does not trigger another chart refresh.
     */
    private final Set<String> categoriesSelectedInTable = new HashSet<>();
    private final PelnoviaDateFormatter moneydatnceDateFormatter;

    /**
     * Bound by resetAccountBook and cleared by onAccountBookClosing; the methods that read it
     * without a null check expect a bound book.
     */
    private AccountBook accountBook;
    /**
     * Both dialogs are created on first use and then reused for later calls.
     */
    private GenerateRemindersDialog generateRemindersDialog;
    private SuggestedRemindersDialog suggestedRemindersDialog;

    /**
     * Builds the whole window up front. The current account book must already be open, because
     * both charts take its base currency while being built, but the book is bound for data only
     * later, in show or reset.
     */
    public ReminderReviewController( FeatureModuleContext featureModuleContext,
                                     PelnoviaDateFormatter moneydatnceDateFormatter,
                                     AccountHelper accountHelper,
                                     ShutdownCallback shutdownCallback ) {
        this.featureModuleContext = Objects.requireNonNull( featureModuleContext, "featureModuleContext" );
        this.shutdownCallback = Objects.requireNonNull( shutdownCallback, "shutdownCallback" );
        this.moneydatnceDateFormatter = Objects.requireNonNull( moneydatnceDateFormatter, "moneydaneDateFormatter" );

        NullArgumentException.throwIfNull( moneydatnceDateFormatter, "pelnoviaDateFormatter" );
        NullArgumentException.throwIfNull( accountHelper, "accountHelper" );
        // These collaborators are created before the panels are built, because createCriteriaPanel
        // adds the widgets of reviewPeriodSelectionComponents to the bar.
        this.categorySelection = new CategorySelection( accountHelper );
        this.reviewPeriodSelectionComponents = new ReviewPeriodSelectionComponents( moneydatnceDateFormatter );
        jframe.setJMenuBar( createMenuBar() );
        jframe.add( createCentrePanel() );
        jframe.add( createCriteriaPanel(), BorderLayout.SOUTH );
        // Closing through the window manager goes through the same path as the Close button, so
        // the settings are saved and the shutdown callback fires either way.
        jframe.addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosing( WindowEvent e ) {
                onCloseActionPerformed();
            }
        } );
        jframe.setPreferredSize( new Dimension( 1500, 1000 ) );
        // Packing after setting the preferred size gives the frame its initial 1500 by 1000 layout
        // before it is centred on screen.
        jframe.pack();
        jframe.setLocationRelativeTo( null );
        // Created last, with the packed frame as its owner; both its OK and Apply actions push the
        // chosen categories into categorySelection and refresh.
        this.categorySelectionDialog =
                new CategorySelectionDialog( jframe, new CategorySelectionOkAction(), new CategorySelectionApplyAction() );
    }

    /**
     * Reads the context's current book rather than the bound accountBook, so it works during
     * construction before any book is bound.
     */
    private CurrencyType getBaseCurrencyType() {
        return featureModuleContext.getCurrentAccountBook()
                .getCurrencies()
                .getBaseType();
    }

    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.add( createToolsMenu() );
        return menuBar;
    }

    private JMenu createToolsMenu() {
        JMenu menu = new JMenu( "Tools" );
        JMenuItem showGenerateRemindersDialogAction = new JMenuItem( new ShowGenerateRemindersDialogAction() );
        menu.add( showGenerateRemindersDialogAction );
        return menu;
    }

    /**
     * Menu action that opens the generate-reminders dialog; its Next button continues in
     * onGenerateRemindersDialogNextActionPerformed.
     */
    private class ShowGenerateRemindersDialogAction extends AbstractAction {
        private ShowGenerateRemindersDialogAction() {
            super( "Generate Reminders (beta)..." );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            onShowGenerateRemindersDialogActionPerformed();
        }
    }

    private JComponent createCentrePanel() {
        // Charts on top, table below; the resize weight of 0.5 shares extra height evenly between
        // the two halves.
        JSplitPane splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, createTopPanelSplitPane(), createTreeTableScrollPane() );
        splitPane.setOneTouchExpandable( true );
        splitPane.setDividerLocation( 300 );
        splitPane.setResizeWeight( 0.5 );
        return splitPane;
    }

    private JScrollPane createTreeTableScrollPane() {
        treeTable.setColumnHidingAllowed( false );
        treeTable.setRootVisible( true );
        treeTable.getSelectionModel().addListSelectionListener( event -> {
            // Skips intermediate events while a drag or multi-click is still changing the
            // selection, so only the settled selection is charted.
            if ( event.getValueIsAdjusting() ) {
                return;
            }
            Set<String> selectedCategoryIds = getSelectedCategoryIds();
            // Update the chart
            if ( !categoriesSelectedInTable.equals( selectedCategoryIds ) ) {
                categoriesSelectedInTable.clear();
                categoriesSelectedInTable.addAll( selectedCategoryIds );
                // The card is switched before the chart refresh, so an empty selection shows the
                // prompt instead of an empty chart.
                updateCardLayout();
                refresh( categoriesSelectedInTableTimeSeriesCollection, categoriesSelectedInTable );
            }
        } );
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView( treeTable );
        scrollPane.setPreferredSize( new Dimension( 1500, 1000 ) );
        scrollPane.setMinimumSize( new Dimension( 100, 50 ) );
        return scrollPane;
    }

    private void updateCardLayout() {
        String cardName = categoriesSelectedInTable.isEmpty()
                ? CARD_WITH_PROMPT
                : CARD_WITH_CHART;
        CardLayout cardLayout = ( CardLayout ) topRightCardsPanel.getLayout();
        cardLayout.show( topRightCardsPanel, cardName );
    }

    /**
     * Column 0 of the outline holds the tree node itself. Each selected node contributes its own
     * UUID and those of all its descendants, so selecting a parent charts all of its
     * sub-categories, and the set drops duplicates when a parent and its child are both selected.
     */
    private Set<String> getSelectedCategoryIds() {
        int[] selectedRows = treeTable.getSelectedRows();
        return Arrays.stream( selectedRows )
                .mapToObj( row ->
                        ( ReminderReviewTreeNode ) treeTable.getValueAt( row, 0 ) )
                .flatMap( node ->
                        node.getAccountUuidsIncludingDescendants().stream() )
                .collect( Collectors.toSet() );
    }

    /**
     * The left half shows the chart over all included categories; the right half holds the prompt
     * card and the table-selection chart.
     */
    private JSplitPane createTopPanelSplitPane() {
        ReminderReviewChart reminderReviewChart = new ReminderReviewChart( "All Selected Categories",
                getBaseCurrencyType(),
                allCategoriesTimeSeriesCollection,
                moneydatnceDateFormatter,
                JFreeChart.DEFAULT_TITLE_FONT,
                5,
                chartPreferredSize,
                chartMinimumSize );
        JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, reminderReviewChart.getChartPanel(), createTopRightPanel() );
        splitPane.setOneTouchExpandable( true );
        splitPane.setResizeWeight( 0.5 );
        return splitPane;
    }

    private JPanel createTopRightPanel() {
        JPanel cardWithPrompt = createCardWithPromptPanel();
        // The prompt card is added first, and CardLayout shows the first card added, so the prompt
        // stays visible until a table selection switches cards.
        topRightCardsPanel.add( cardWithPrompt, CARD_WITH_PROMPT );
        ReminderReviewChart reminderReviewChart = new ReminderReviewChart( "Categories Selected in Table",
                getBaseCurrencyType(),
                categoriesSelectedInTableTimeSeriesCollection,
                moneydatnceDateFormatter,
                JFreeChart.DEFAULT_TITLE_FONT,
                5,
                chartPreferredSize,
                chartMinimumSize );
        ChartPanel chartPanel = reminderReviewChart.getChartPanel();
        topRightCardsPanel.add( chartPanel, CARD_WITH_CHART );
        return topRightCardsPanel;
    }

    private JPanel createCardWithPromptPanel() {
        JPanel cardWithPrompt = new JPanel( new GridBagLayout() );
        cardWithPrompt.setBackground( Color.WHITE );
        JLabel promptLabel = new JLabel( "Click on one or more categories in the table below" );
        promptLabel.setForeground( Color.GRAY );
        promptLabel.setFont( promptLabel.getFont().deriveFont( Font.BOLD, 16f ) );
        cardWithPrompt.add( promptLabel, GridC.getc( 0, 0 ).center() );
        return cardWithPrompt;
    }

    /**
     * Bottom criteria bar; Refresh re-reads the period and category choices, and Close follows the
     * same path as closing the window.
     */
    private JPanel createCriteriaPanel() {
        JPanel criteriaPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        criteriaPanel.add( new JLabel( "Review Period:" ) );
        criteriaPanel.add( reviewPeriodSelectionComponents.getReviewPeriodCombo() );
        criteriaPanel.add( reviewPeriodSelectionComponents.getStartDateField() );
        criteriaPanel.add( reviewPeriodSelectionComponents.getEndDateField() );
        criteriaPanel.add( new JButton( new AbstractAction( "Select Categories..." ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                displayCategorySelectionDialog();
            }
        } ) );
        criteriaPanel.add( categoryCentricSelectionComponents.getPanel() );
        criteriaPanel.add( new JButton( new AbstractAction( "Refresh" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                refresh();
            }
        } ) );
        criteriaPanel.add( new JButton( new AbstractAction( "Close" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                onCloseActionPerformed();
            }
        } ) );
        return criteriaPanel;
    }

    private void displayCategorySelectionDialog() {
        // Opens the dialog seeded with the current excluded and included sets, so it reflects
        // either a restored memento or the last OK or Apply.
        categorySelectionDialog.show( categorySelection.excluded(), categorySelection.included() );
    }

    private void onShowGenerateRemindersDialogActionPerformed() {
        // Created once and reused; its Next action closes it and starts the suggestion run.
        if ( generateRemindersDialog == null ) {
            generateRemindersDialog = new GenerateRemindersDialog( jframe, new AbstractAction( "Next" ) {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    onGenerateRemindersDialogNextActionPerformed();
                }
            } );
        }
        generateRemindersDialog.show();
    }

    /**
     * The first call creates the dialog and captures the bound book's base currency, so
     * accountBook must be set; later calls reuse it with new rows. Both the window close and its
     * Close button go through onSuggestedRemindersDialogClosing, and the dialog reports category
     * picks and deletions back through the two lambdas.
     */
    private void showSuggestRemindersDialog( List<SuggestedReminderTableRow> suggestedReminders ) {
        if ( suggestedRemindersDialog == null ) {
            suggestedRemindersDialog =
                    new SuggestedRemindersDialog( jframe,
                            new WindowAdapter() {
                                @Override
                                public void windowClosing( WindowEvent e ) {
                                    onSuggestedRemindersDialogClosing();
                                }
                            },
                            new AbstractAction( "Close" ) {
                                public void actionPerformed( ActionEvent e ) {
                                    onSuggestedRemindersDialogClosing();
                                }
                            },
                            moneydatnceDateFormatter,
                            accountBook.getCurrencies().getBaseType(),
                            categoryIds -> onSuggestedReminderCategoriesSelected( categoryIds ),
                            reminder -> onReminderDeleted( reminder ),
                            featureModuleContext );
        }
        suggestedRemindersDialog.show( suggestedReminders );
    }

    /**
     * Removing from the book's reminder set fires reminderRemoved on the listener while it is
     * attached, which drops the row from the suggestion dialog and queues a refresh.
     */
    private void onReminderDeleted( Reminder reminder ) {
        accountBook.getReminders()
                .removeReminder( reminder );
    }

    /**
     * Suggested reminders are already in the reminder set by the time this dialog is open, so
     * Apply only needs to close it, while Close without applying first removes the unapplied ones.
     * Cancel, or dismissing the prompt, leaves the dialog open.
     */
    private void onSuggestedRemindersDialogClosing() {
        if ( anySuggestedRemindersAreUncommitted() ) {
            int response = promptUserToApplySuggestedReminders();
            switch ( response ) {
                case PROMPT_TO_APPLY_SUGGESTIONS_OPTION__APPLY:
                    closeSuggestedRemindersDialog();
                    break;
                case PROMPT_TO_APPLY_SUGGESTIONS_OPTION__CLOSE_WITHOUT_APPLYING:
                    // No break here: control falls into the default branch, which only breaks.
                    deleteUnappliedSuggestedReminders();
                    closeSuggestedRemindersDialog();
                default:
                    break;
            }
        } else {
            closeSuggestedRemindersDialog();
        }
    }

    private boolean anySuggestedRemindersAreUncommitted() {
        return suggestedRemindersDialog.anyUnappliedSuggestions();
    }

    /**
     * Each removal goes through the book's reminder set, so with the listener attached every one
     * also fires reminderRemoved and queues its own refresh.
     */
    private void deleteUnappliedSuggestedReminders() {
        suggestedRemindersDialog.getUnappliedReminders()
                .forEach( reminder -> accountBook.getReminders()
                        .removeReminder( reminder ) );
    }

    private void closeSuggestedRemindersDialog() {
        // Does nothing when the dialog was never created.
        if ( suggestedRemindersDialog != null ) {
            suggestedRemindersDialog.close();
        }
    }

    /**
     * The prompt is parented to the suggestion dialog's frame so it appears over it; the result is
     * 0, 1 or 2 for the chosen option, or JOptionPane.CLOSED_OPTION when dismissed.
     */
    private int promptUserToApplySuggestedReminders() {
        return JOptionPane.showOptionDialog( suggestedRemindersDialog.getFrame(),
                "Some suggestions have not been applied. Would you like to apply them?",
                "Apply Suggested Reminders?",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                PROMPT_USER_TO_APPLY_OPTIONS,
                PROMPT_USER_TO_APPLY_OPTIONS[ 0 ] );
    }

    private void onSuggestedReminderCategoriesSelected( Set<String> categoryIds ) {
        // Clearing first fires the selection listener, so an empty pick leaves the prompt card
        // showing. Nodes are expanded before selecting because selectRowsFor only scans rows that
        // are currently visible.
        treeTable.getSelectionModel()
                .clearSelection();
        if ( categoryIds.isEmpty() ) {
            return;
        }
        expandNodesFor( categoryIds );
        selectRowsFor( categoryIds );
    }

    private void expandNodesFor( Set<String> categoryIds ) {
        // Collects a root-based path to every node whose UUID is in the set, then asks the outline
        // to expand each one.
        ReminderReviewTreeNode rootNode = ( ReminderReviewTreeNode ) treeTable.getOutlineModel()
                .getRoot();
        TreePath rootTreePath = new TreePath( rootNode );
        List<TreePath> treePaths = new ArrayList<>();
        getPaths( rootTreePath, treePaths, categoryIds );
        TreePathSupport treePathSupport = treeTable.getOutlineModel()
                .getTreePathSupport();
        treePaths.forEach( v -> treePathSupport.expandPath( v ) );
    }

    /**
     * Checks only each visible row's own UUID, not its descendants. Each addSelectionInterval
     * fires the selection listener, so the right chart follows the growing selection.
     */
    private void selectRowsFor( Set<String> categoryIds ) {
        int rowCount = treeTable.getRowCount();
        for ( int i = 0; i < rowCount; i++ ) {
            ReminderReviewTreeNode reminderReviewTreeNode =
                    ( ReminderReviewTreeNode ) treeTable.getValueAt( i, 0 );
            String childAccountId = reminderReviewTreeNode.getAccountUuid();
            if ( categoryIds.contains( childAccountId ) ) {
                treeTable.getSelectionModel().addSelectionInterval( i, i );
            }
        }
    }

    /**
     * Depth-first walk; the root itself is never tested, only its descendants. A match is recorded
     * and its subtree is still searched, so nested matches each get their own path.
     */
    private void getPaths( TreePath parent, List<TreePath> treePaths, Set<String> categoryIds ) {
        ReminderReviewTreeNode node = ( ReminderReviewTreeNode ) parent.getLastPathComponent();
        List<ReminderReviewTreeNode> children = node.getChildren();
        children.forEach( childNode -> {
            TreePath childTreePath = parent.pathByAddingChild( childNode );
            if ( categoryIds.contains( childNode.getAccountUuid() ) ) {
                treePaths.add( childTreePath );
            }
            getPaths( childTreePath, treePaths, categoryIds );
        } );
    }

    private void onGenerateRemindersDialogNextActionPerformed() {
        // Resets the criteria to all categories over the last twelve months before generating.
        // refresh and the worker start are both queued with invokeLater and the event queue runs
        // them in order, so the tree nodes are rebuilt with these criteria before doInBackground
        // reads them.
        generateRemindersDialog.close();
        categorySelection.includeEverything();
        reviewPeriodSelectionComponents.setPeriod( ReminderReviewPeriod.TWELVE_MONTHS_AGO );
        refresh();
        SwingWorker<List<SuggestedReminderTableRow>, Void> worker = new SwingWorker<List<SuggestedReminderTableRow>, Void>() {
            protected List<SuggestedReminderTableRow> doInBackground() {
                return generateSuggestedReminders();
            }
            // done runs on the event thread; get rethrows any failure from doInBackground, which
            // is reported in a message instead of showing the dialog. Suggestions are shown first
            // and then added to the reminder set.
            protected void done() {
                try {
                    List<SuggestedReminderTableRow> suggestedReminders = get();
                    showSuggestRemindersDialog( suggestedReminders );
                    addSuggestedRemindersToReminderSet( suggestedReminders );
                } catch ( Exception e ) {
                    JOptionPane.showMessageDialog( jframe,
                            "Could not generate suggested reminders: " + e,
                            "Generate Reminders",
                            JOptionPane.ERROR_MESSAGE );
                }
            }
        };
        SwingUtilities.invokeLater( worker::execute );
    }

    /**
     * Combines the categories that need suggestions with the transactions in the review period,
     * producing zero or more rows per category.
     */
    private List<SuggestedReminderTableRow> generateSuggestedReminders() {
        Set<ReminderReviewTreeNode> categoriesNeedingReminderSuggestions = findAllCategoriesThatHavePastTransactionsButNoReminder();
        List<Txn> allTransactionsForSelectedDateRange = getAllTransactionsForSelectedDateRange();
        return categoriesNeedingReminderSuggestions.stream()
                .flatMap( node -> createSuggesterRemindersFor( node, allTransactionsForSelectedDateRange ) )
                .collect( Collectors.toList() );
    }

    private void addSuggestedRemindersToReminderSet( List<SuggestedReminderTableRow> suggestedReminders ) {
        // The listener is detached during the batch so each addReminder does not queue its own
        // refresh; done reattaches it on the event thread and queues a single refresh.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                detachReminderListener();
                suggestedReminders
                        .forEach( r -> {
                            featureModuleContext.getCurrentAccountBook()
                                    .getReminders()
                                    .addReminder( r.getReminder() );
                        } );
                return null;
            }
            protected void done() {
                attachReminderListener();
                refresh();
            }
        };
        worker.execute();
    }

    /**
     * Keeps only transaction lines posted to this category, then groups them by the account of
     * their parent transaction, so the same category paid from different accounts gets separate
     * suggestions.
     */
    private Stream<SuggestedReminderTableRow> createSuggesterRemindersFor( ReminderReviewTreeNode reminderReviewTreeNode,
                                                                           List<Txn> allTransactionsForSelectedDateRange ) {
        String categoryId = reminderReviewTreeNode.getAccountUuid();
        Map<Account, List<Txn>> txnsByAccount =
                allTransactionsForSelectedDateRange.stream()
                        .filter( txn -> txn.getAccount()
                                .getUUID()
                                .equals( categoryId ) )
                        .collect( Collectors.groupingBy( txn -> {
                            ParentTxn parentTxn = txn.getParentTxn();
                            return parentTxn.getAccount();
                        } ) );

        return txnsByAccount.entrySet()
                .stream()
                .flatMap( entry -> {
                    return createSuggestedRemindersFor( entry.getValue() );
                } );

    }

    /**
     * The pattern is chosen from the number of transactions in one group over the review period,
     * which the generate flow sets to twelve months. For example, 8 transactions totalling 1200
     * give "Every other month" at 1200 / 6 = 200, and 25 give "Every second week" at the total
     * divided by 26.
     */
    private Stream<SuggestedReminderTableRow> createSuggestedRemindersFor( List<Txn> txns ) {
        int txnCount = txns.size();

        if ( txnCount <= 3 ) {
            // Up to three transactions: each becomes its own reminder repeating yearly from its
            // own date.
            return txns.stream()
                    .map( txn -> {
                        Reminder reminder = createReminderForOneOffTxn( txn );
                        reminder.setRepeatYearly( true );
                        return new SuggestedReminderTableRow( reminder, "One-off", accountBook.getCurrencies()
                                .getBaseType() );
                    } );
        }

        // Exactly four uses the average of the four amounts rather than a split total; amounts of
        // 100, 200, 300 and 400 give 250.
        if ( txnCount == 4 ) {
            SuggestedReminderTableRow reminder =
                    createMonthlyReminder( 2, "Every third month", txns );
            return Stream.of( reminder );

        }

        // Five to ten: the total is spread over 6 occurrences.
        if ( txnCount <= 10 ) {
            SuggestedReminderTableRow reminder =
                    createMonthlyReminder( 1, "Every other month", txns, 6 );
            return Stream.of( reminder );
        }

        // Eleven to nineteen: the total is spread over 12 occurrences.
        if ( txnCount <= 19 ) {
            SuggestedReminderTableRow reminder =
                    createMonthlyReminder( 0, "Every month", txns, 12 );
            return Stream.of( reminder );
        }

        // Twenty to thirty: the total is spread over 26 occurrences.
        if ( txnCount <= 30 ) {
            SuggestedReminderTableRow reminder =
                    createWeeklyReminder( 2, "Every second week", txns, 26  );
            return Stream.of( reminder );
        }

        // More than thirty: the total is spread over 52 occurrences, so 40 transactions totalling
        // 5200 give 100 each.
        SuggestedReminderTableRow reminder =
                createWeeklyReminder( 0, "Weekly", txns, 52 );
        return Stream.of( reminder );
    }

    /**
     * Integer division truncates, so a total of 1205 divided by 6 gives 200. Amounts are the long
     * values returned by Txn.getValue.
     */
    private long getTxnTotalDividedBy( List<Txn> txns, int dividedBy ) {
        long totalAmount = getTotalAmount( txns );
        return totalAmount / dividedBy;
    }

    /**
     * The first transaction of the group is the template; the frequency value and a Sunday weekday
     * are passed to setRepeatWeekly.
     */
    private SuggestedReminderTableRow createWeeklyReminder( int frequency, String frequencyDescription, List<Txn> txns, int dividedBy ) {
        long reminderTxnAmount = getTxnTotalDividedBy( txns, dividedBy );
        Reminder reminder = createReminder( txns.get( 0 ), reminderTxnAmount );
        reminder.setRepeatWeekly( frequency, new int[] { Calendar.SUNDAY } );
        return new SuggestedReminderTableRow( reminder, frequencyDescription, getBaseCurrency() );
    }

    /**
     * Amount is the group average; day 1 is passed to setRepeatMonthly.
     */
    private SuggestedReminderTableRow createMonthlyReminder( int frequency, String frequencyDescription, List<Txn> txns ) {
        Reminder reminder = createReminderFor( txns );
        reminder.setRepeatMonthly( frequency, new int[] { 1 } );
        return new SuggestedReminderTableRow( reminder, frequencyDescription, getBaseCurrency() );
    }

    private SuggestedReminderTableRow createMonthlyReminder( int frequency, String frequencyDescription, List<Txn> txns, int dividedBy ) {
        long reminderTxnAmount = getTxnTotalDividedBy( txns, dividedBy );
        Reminder reminder = createReminder( txns.get( 0 ), reminderTxnAmount );
        reminder.setRepeatMonthly( frequency, new int[] { 1 } );
        return new SuggestedReminderTableRow( reminder, frequencyDescription, getBaseCurrency() );
    }

    private CurrencyType getBaseCurrency() {
        return accountBook.getCurrencies().getBaseType();
    }

    private Reminder createReminderFor( List<Txn> txns ) {
        // The group's average amount applied to a copy of its first transaction.
        long averageTxnAmount = getAverageAmount( txns );
        Txn firstTxn = txns.get( 0 );
        return createReminder( firstTxn, averageTxnAmount );
    }

    /**
     * The given transaction is the template for accounts; only its first split survives
     * duplicateNewParentTxn and takes the new amount, and that split's account full name becomes
     * the reminder description.
     */
    private Reminder createReminder( Txn txn, long txnAmount ) {
        ParentTxn newParentTxn = duplicateNewParentTxn( txn );
        SplitTxn firstSplitTxn = newParentTxn.getSplit( 0 );

        // Change the amount to the amount we've sent it.
        firstSplitTxn.setAmount( txnAmount );
        String fullAccountName = firstSplitTxn.getAccount().getFullAccountName();

        Reminder reminder = newTransactionReminder( fullAccountName );
        reminder.setTransaction( newParentTxn );
        // Set the start date to a year ago
        LocalDate today = LocalDate.now();
        LocalDate twelveMonthsAgo = today.minusMonths( 12L );
        // The reminder starts twelve months before today and is acknowledged as of today.
        int dateInt = DateUtil.getDateInt( twelveMonthsAgo );
        reminder.setInitialDateInt( dateInt );
        reminder.setAcknowledgedInt( DateUtil.getDateIntForToday() );

        return reminder;
    }

    /**
     * Integer division truncates; its only caller passes a group of exactly four, so the size is
     * never zero.
     */
    private long getAverageAmount( List<Txn> txns ) {
        long sum = txns.stream()
                .mapToLong( value ->value.getValue() )
                .sum();

        return sum / txns.size();
    }

    private long getTotalAmount( List<Txn> txns ) {
        return txns.stream()
                .mapToLong( value ->value.getValue() )
                .sum();
    }

    /**
     * Unlike createReminder, the amount is left as copied and both the start and acknowledged
     * dates are the original transaction's date.
     */
    private Reminder createReminderForOneOffTxn( Txn txn ) {
        ParentTxn newParentTxn = duplicateNewParentTxn( txn );

        SplitTxn splitTxn = newParentTxn.getSplit( 0 );
        String fullAccountName = splitTxn.getAccount()
                .getFullAccountName();

        Reminder reminder = newTransactionReminder( fullAccountName );

        reminder.setTransaction( newParentTxn );

        int txnDateInt = txn.getDateInt();
        reminder.setInitialDateInt( txnDateInt );
        reminder.setAcknowledgedInt( txnDateInt );

        return reminder;
    }

    /**
     * Copies the parent of the given transaction line as a new transaction, with a placeholder
     * description and unreconciled status. Splits are removed from the last index down so each
     * removal leaves the indexes still to be removed unchanged; with three splits, 2 then 1 go and
     * split 0 remains.
     */
    private ParentTxn duplicateNewParentTxn( Txn txn ) {
        ParentTxn newParentTxn = txn.getParentTxn()
                .duplicateAsNew();
        newParentTxn.setDescription( "This is a placeholder. Edit me." );
        newParentTxn.setClearedStatus( AbstractTxn.ClearedStatus.UNRECONCILED );
        if ( newParentTxn.getSplitCount() > 1 ) {
            // Remove from the end so that only the first split is kept
            for ( int i = newParentTxn.getSplitCount() - 1; i >= 1; i-- ) {
                newParentTxn.removeSplit( i );
            }
        }
        return newParentTxn;
    }

    /**
     * The suffix added to the description marks the reminder as generated here.
     */
    private Reminder newTransactionReminder( String description ) {
        Reminder reminder = new Reminder( featureModuleContext.getCurrentAccountBook() );
        description += " [Suggested by Foresight]";
        reminder.setDescription( description );
        reminder.setReminderType( Reminder.Type.TRANSACTION );
        return reminder;
    }

    /**
     * Converts the review period from the criteria bar into int dates and searches the bound
     * book's transactions over that range.
     */
    private List<Txn> getAllTransactionsForSelectedDateRange() {
        TransactionSet transactionSet = accountBook.getTransactionSet();
        LocalDate startDate = reviewPeriodSelectionComponents.getStartDate();
        LocalDate endDate = reviewPeriodSelectionComponents.getEndDate();
        int startDateInt = DateUtil.getDateInt( startDate );
        int endDateInt = DateUtil.getDateInt( endDate );
        DateRange dateRange = new DateRange( startDateInt, endDateInt );
        TxnSearch search = TxnUtil.getSearch( dateRange );
        return transactionSet.getListOfTxnNodes( search );
    }

    /**
     * Only a node whose own reminder sum is exactly zero and whose own transaction sum is non-zero
     * qualifies; the with-sub-accounts sums are not consulted. Which nodes are reached depends on
     * visitChildren.
     */
    private Set<ReminderReviewTreeNode> findAllCategoriesThatHavePastTransactionsButNoReminder() {
        Set<ReminderReviewTreeNode> categoryIdsNeedingReminderSuggestions = new HashSet<>();
        reminderReviewTreeNodes.getRootNode()
                .visitChildren( node -> {
                    if ( node.getReminderSumInBaseCurrency() == 0.0 ) {
                        if ( node.getTxnSumInBaseCurrency() != 0.0 ) {
                            categoryIdsNeedingReminderSuggestions.add( node );
                        }
                    }
                } );
        return categoryIdsNeedingReminderSuggestions;
    }

    /**
     * OK applies the selection and disposes the dialog; Apply applies it and leaves the dialog
     * open.
     */
    private class CategorySelectionOkAction extends AbstractAction {
        private CategorySelectionOkAction() {
            super( "OK" );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            onCategorySelectionOkActionPerformed();
        }
    }

    private class CategorySelectionApplyAction extends AbstractAction {
        private CategorySelectionApplyAction() {
            super( "Apply" );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            onCategorySelectionApplyActionPerformed();
        }
    }

    private void onCategorySelectionOkActionPerformed() {
        refreshFromCategorySelection();
        categorySelectionDialog.dispose();
    }

    private void onCategorySelectionApplyActionPerformed() {
        refreshFromCategorySelection();
    }

    /**
     * The dialog's selection becomes the included set; refresh then rebuilds both the left chart
     * and the table.
     */
    private void refreshFromCategorySelection() {
        Set<String> includedCategoryIds = categorySelectionDialog.getSelectedCategoryIds();
        categorySelection.setIncludedCategoryIds( includedCategoryIds );
        refresh();
    }

    /**
     * Each refresh builds a new model over the rebuilt nodes; the tree column is titled Category.
     */
    private OutlineModel createTreeModel() {
        TreeModel treeModel = new ExpenseAccountTreeModel( this.reminderReviewTreeNodes );
        return DefaultOutlineModel.createOutlineModel( treeModel, reminderRowModel, true, "Category" );
    }

    /**
     * Read-only adapter over ReminderReviewTreeNodes. Listeners are ignored because a model never
     * changes after creation: refresh swaps in a new model instead of firing events.
     */
    private static class ExpenseAccountTreeModel implements TreeModel {
        private final ReminderReviewTreeNodes reminderReviewTreeNodes;

        public ExpenseAccountTreeModel( ReminderReviewTreeNodes reminderReviewTreeNodes ) {this.reminderReviewTreeNodes = reminderReviewTreeNodes;}

        @Override
        public void addTreeModelListener( TreeModelListener l ) {
            // Do nothing
        }

        @Override
        public Object getChild( Object parent, int index ) {
            ReminderReviewTreeNode reminderReviewTreeNode = ( ReminderReviewTreeNode ) parent;
            return reminderReviewTreeNode.getChild( index );
        }

        @Override
        public int getChildCount( Object parent ) {
            ReminderReviewTreeNode reminderReviewTreeNode = ( ReminderReviewTreeNode ) parent;
            return reminderReviewTreeNode.getChildCount();
        }

        @Override
        public int getIndexOfChild( Object parent, Object child ) {
            return ( ( ReminderReviewTreeNode ) parent ).getIndexOfChild( ( ReminderReviewTreeNode ) child );
        }

        @Override
        public Object getRoot() {
            return reminderReviewTreeNodes.getRootNode();
        }

        @Override
        public boolean isLeaf( Object node ) {
            ReminderReviewTreeNode reminderReviewTreeNode = ( ReminderReviewTreeNode ) node;
            return reminderReviewTreeNode.getChildCount() == 0;
        }

        @Override
        public void removeTreeModelListener( TreeModelListener l ) {
            // Do nothing
        }

        @Override
        public void valueForPathChanged( TreePath path, Object newValue ) {
            // Do nothing
        }
    }

    /**
     * Six value columns; the order of the addColumn calls must match the switch in getValueFor and
     * the offsets used by configure.
     */
    private class ReminderRowModel implements RowModel {
        private final static String COLUMN_NAME_REMINDER = "Reminder";
        private final static String COLUMN_NAME_REMINDER_WITH_SUBS = "Reminder (inc. subs)";
        private final static String COLUMN_NAME_DIFF = "Diff";
        private final static String COLUMN_NAME_ACTUAL = "Actual";
        private final static String COLUMN_NAME_ACTUAL_WITH_SUBS = "Actual (inc. subs)";
        private final static String COLUMN_NAME_DIFF_WITH_SUBS = "Diff (inc. subs)";

        private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();

        public ReminderRowModel() {
            MyRenderer renderer = new MyRenderer();
            addColumn( COLUMN_NAME_REMINDER, Double.class, renderer );
            addColumn( COLUMN_NAME_ACTUAL, Double.class, renderer );
            addColumn( COLUMN_NAME_DIFF, Double.class, renderer );
            addColumn( COLUMN_NAME_REMINDER_WITH_SUBS, Double.class, renderer );
            addColumn( COLUMN_NAME_ACTUAL_WITH_SUBS, Double.class, renderer );
            addColumn( COLUMN_NAME_DIFF_WITH_SUBS, Double.class, renderer );
        }

        /**
         * The column name serves as both the label and the identifier; a null renderer leaves the
         * default renderer in place.
         */
        private void addColumn( String columnName, Class<?> columnClass, TableCellRenderer columnCellRenderer ) {
            TableColumnDescriptor.Builder builder =
                    new TableColumnDescriptor.Builder( columnName, columnName );
            builder.columnClass( columnClass );
            if ( null != columnCellRenderer ) {
                builder.cellRenderer( columnCellRenderer );
            }
            columnDescriptors.add( builder.build() );
        }

        @Override
        public String getColumnName( int column ) {
            return columnDescriptors.get( column )
                    .getColumnLabel();
        }

        @Override
        public int getColumnCount() {
            return columnDescriptors.size();
        }

        @Override
        public Class<?> getColumnClass( int columnIndex ) {
            return columnDescriptors.get( columnIndex ).getColumnClass();
        }

        @Override
        public Object getValueFor( Object node, int column ) {
            ReminderReviewTreeNode reminderReviewTreeNode = ( ReminderReviewTreeNode ) node;
            switch ( column ) {
                case 0:
                    return reminderReviewTreeNode.getReminderSumInBaseCurrency();
                case 1:
                    return reminderReviewTreeNode.getTxnSumInBaseCurrency();
                case 2:
                    return reminderReviewTreeNode.getDiffInBaseCurrency();
                case 3:
                    return reminderReviewTreeNode.getReminderSumWithSubAccountsInBaseCurrency();
                case 4:
                    return reminderReviewTreeNode.getTxnSumWithSubAccountsInBaseCurrency();
                case 5:
                    return reminderReviewTreeNode.getDiffWithSubAccountsInBaseCurrency();
                default:
                    assert false;
                    return null;
            }
        }

        @Override
        public boolean isCellEditable( Object node, int column ) {
            return false;
        }

        @Override
        public void setValueFor( Object node, int column, Object value ) {
            // Do nothing, cells are not editable
        }

        /**
         * Must run after each setModel, because a JTable that creates its columns from the model
         * replaces them and loses any renderer set earlier.
         */
        public void configure( Outline treeTable ) {
            for ( int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++ ) {
                TableColumnDescriptor columnDescriptor = columnDescriptors.get( columnIndex );

                // Add one to the column index to account for the fact the tree table
                // need one column to display the tree nodes.
                TableColumn tableColumn = treeTable.getColumnModel().getColumn( columnIndex + 1 );
                TableCellRenderer cellRenderer = columnDescriptor.getCellRenderer();
                if ( cellRenderer != null ) {
                    tableColumn.setCellRenderer( cellRenderer );
                }
                TableCellEditor cellEditor = columnDescriptor.getCellEditor();
                if ( cellEditor != null ) {
                    tableColumn.setCellEditor( cellEditor );
                }
            }
        }


        /**
         * Formats values in the base currency and right-aligns them; Diff columns are tinted green
         * when negative, red when positive and white at zero, other columns are white, and
         * selected rows use the selection background.
         */
        private class MyRenderer extends DefaultTableCellRenderer {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
                JLabel label =
                        ( JLabel ) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

                double doubleValue = ( Double ) value;
                String formattedAmount = getFormattedAmount( doubleValue );
                label.setText( formattedAmount );
                label.setHorizontalAlignment( SwingConstants.RIGHT );

                // View column minus one gives the row-model index; this holds because the tree
                // column is first and column hiding is turned off.
                String columnName = getColumnName( column - 1 );
                if ( isSelected ) {
                    label.setBackground( table.getSelectionBackground() );
                } else {
                    if ( COLUMN_NAME_DIFF.equals( columnName ) ||
                            COLUMN_NAME_DIFF_WITH_SUBS.equals( columnName ) ) {
                        double txnAmount = doubleValue;
                        if ( txnAmount < 0.0 ) {
                            label.setBackground( Colors.GREEN_FOR_INCOME );
                        } else if ( txnAmount > 0.0 ) {
                            label.setBackground( Colors.RED_FOR_EXPENSE );
                        } else {
                            label.setBackground( Color.WHITE );
                        }
                    } else {
                        label.setBackground( Color.WHITE );
                    }
                }

                return label;
            }

            /**
             * Uses the base currency the tree nodes took at their last reset.
             */
            private String getFormattedAmount( Double amountInBaseCurrencyAsDouble ) {
                return AmountFormatter.getFormattedAmount( amountInBaseCurrencyAsDouble, reminderReviewTreeNodes.getBaseCurrency() );
            }
        }
    }

    /**
     * Detaches the listener and saves while accountBook is still bound, then disposes the frame
     * and finally notifies the owner.
     */
    private void onCloseActionPerformed() {
        detachReminderListener();
        savePreferences();
        jframe.dispose();
        shutdownCallback.onShutdown();
    }

    private void setPeriodEnabled( boolean enabled ) {
        reviewPeriodSelectionComponents.setEnabled( enabled );
    }

    /**
     * Every show rebinds the book, so a book opened since the last show is picked up.
     */
    public void show() {
        reset();
        jframe.setVisible( true );
    }

    /**
     * After showing, toFront may also open the generate-reminders dialog.
     */
    public void show( String commandUri ) {
        show();
        toFront( commandUri );
    }

    /**
     * Plain substring test on the command URI.
     */
    private void shouldWeShowTheGenerateRemindersDialog( String commandUri ) {
        if ( commandUri.contains( "showGenerateReminders=true" ) ) {
            onShowGenerateRemindersDialogActionPerformed();
        }
    }

    public void reset() {
        resetAccountBook();
        reviewPeriodSelectionComponents.resetDateFormatter();
        refresh();
    }

    /**
     * Detaches from the previous book first so it no longer calls back; the new book's settings
     * are applied before the listener is attached to it.
     */
    private void resetAccountBook() {
        detachReminderListener();
        this.accountBook = featureModuleContext.getCurrentAccountBook();
        applyMementoFromCurrentAccountBook();
        attachReminderListener();
    }

    private void attachReminderListener() {
        if ( accountBook != null ) {
            accountBook.getReminders()
                    .addReminderListener( reminderListener );
        }
    }

    private void detachReminderListener() {
        if ( accountBook != null ) {
            accountBook.getReminders()
                    .removeReminderListener( reminderListener );
        }
    }

    /**
     * A missing or blank parameter keeps the current settings. Any failure while parsing or
     * applying is swallowed, so settings applied before the failing step stay and later ones keep
     * their previous values.
     */
    private void applyMementoFromCurrentAccountBook() {
        if ( accountBook == null ) {
            return;
        }
        String mementoJson = accountBook.getRootAccount()
                .getParameter( MEMENTO_KEY );
        if ( StringUtil.isNullOrBlank( mementoJson ) ) {
            return;
        }

        try {
            SavedReminderReviewInfoMemento memento =
                    ForesightGson.GSON.fromJson( mementoJson, SavedReminderReviewInfoMemento.class );
            SavedReminderReviewInfo reminderReviewInfo = SavedReminderReviewInfo.createFromMemento( memento );
            ReminderReviewPeriod period = reminderReviewInfo.getReviewPeriod();
            LocalDate startDate = reminderReviewInfo.getStartDateForReview();
            LocalDate endDate = reminderReviewInfo.getEndDateForReview();
            CategoryCentric categoryCentric = reminderReviewInfo.getCategoryCentric();
            reviewPeriodSelectionComponents.reset( period, startDate, endDate );
            categoryCentricSelectionComponents.setCategoryCentric( categoryCentric );
            List<String> includedCategoryIds = memento.getIncludedCategoryIds();
            categorySelection.setIncludedCategoryIds( new HashSet<>( includedCategoryIds ) );
        } catch ( Exception ignored ) {
        }
    }

    private void refresh() {
        // The collection is captured outside the runnable. The body runs later on the event thread
        // and returns early when no book is bound, leaving the chart and the table as last drawn.
        ReminderReviewTimeSeriesCollection timeSeriesCollection = this.allCategoriesTimeSeriesCollection;
        Runnable runnable = () -> {
            if ( accountBook == null ) {
                return;
            }
            // The included set is copied once so the chart and the tree nodes use the same
            // snapshot.
            Set<String> includedCategoryIds = new HashSet<>( categorySelection.getIncludedCategoryIds() );
            LocalDate startDate = reviewPeriodSelectionComponents.getStartDate();
            LocalDate endDate = reviewPeriodSelectionComponents.getEndDate();
            refresh( timeSeriesCollection, includedCategoryIds );
            reminderReviewTreeNodes.reset( accountBook, startDate, endDate, includedCategoryIds );
            treeTable.setModel( createTreeModel() );
            reminderRowModel.configure( treeTable );
            treeTable.repaint();
        };
        SwingUtilities.invokeLater( runnable );
    }

    /**
     * Reads accountBook without a check, so callers need a bound book; both the left chart and the
     * table-selection chart are refreshed through here.
     */
    private void refresh( ReminderReviewTimeSeriesCollection timeSeriesCollection, Set<String> includedCategoryIds ) {
        LocalDate startDate = reviewPeriodSelectionComponents.getStartDate();
        LocalDate endDate = reviewPeriodSelectionComponents.getEndDate();
        timeSeriesCollection.refresh( startDate,
                endDate,
                accountBook.getReminders(),
                accountBook.getTransactionSet(),
                accountBook.getCurrencies()
                        .getBaseType(),
                includedCategoryIds,
                categoryCentricSelectionComponents.getSelectedCategoryCentric() );
    }

    /**
     * Settings are saved while the book is still bound; after it is cleared the queued refresh
     * returns early.
     */
    public void onAccountBookClosing() {
        detachReminderListener();
        savePreferences();
        accountBook = null;
        refresh();
    }

    /**
     * Nothing is written when no book is bound; the memento holds the period, dates, included
     * categories and category-centric choice.
     */
    private void savePreferences() {
        if ( accountBook != null ) {
            SavedReminderReviewInfoMemento memento =
                    new SavedReminderReviewInfoMemento( "last_visible_reminder_review",
                            reviewPeriodSelectionComponents.getSelectedPeriod(),
                            reviewPeriodSelectionComponents.getStartDate(),
                            reviewPeriodSelectionComponents.getEndDate(),
                            categorySelection.getIncludedCategoryIds(),
                            categoryCentricSelectionComponents.getSelectedCategoryCentric() );
            String jsonMemento = ForesightGson.GSON.toJson( memento );
            accountBook.getRootAccount()
                    .setParameterNoNotify( MEMENTO_KEY, jsonMemento );
        }
    }

    /**
     * Brings the frame forward and, when the URI asks for it, opens the generate-reminders dialog.
     */
    public void toFront( String commandUri ) {
        jframe.toFront();
        shouldWeShowTheGenerateRemindersDialog( commandUri );
    }

    /**
     * Closes the window the same way as the Close button.
     */
    public void cleanup() {
        detachReminderListener();
        onCloseActionPerformed();
    }

    /**
     * Each reminder change queues a full refresh; a removal also drops the matching row from the
     * suggestion dialog.
     */
    private class ReminderListenerImpl implements ReminderListener {
        @Override
        public void reminderRemoved( Reminder reminder ) {
            removeSuggestedReminder( reminder );
            refresh();
        }

        @Override
        public void reminderAdded( Reminder reminder ) {
            refresh();
        }

        @Override
        public void reminderModified( Reminder reminder ) {
            refresh();
        }
    }

    /**
     * Called at the end of onCloseActionPerformed, after the frame is disposed.
     */
    public interface ShutdownCallback {
        void onShutdown();
    }

    /**
     * Does nothing before the suggestion dialog has been created.
     */
    private void removeSuggestedReminder( Reminder reminder ) {
        if ( suggestedRemindersDialog != null ) {
            suggestedRemindersDialog.removeReminder( reminder );
        }
    }
}
