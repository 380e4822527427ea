/*
 * Shows a generated graph or report in one panel and produces it on a single background thread.
 * showGraphOrReport records the generator and the original URL, shows a "generating" message on
 * the message card, and submits a FutureTask. When the task finishes, its done() either passes the
 * result to showGraph or showReport on the UI thread or puts an error text on the message card.
 * Changes to accounts regenerate the current generator, and menu actions send print, save,
 * memorize and copy to GraphReportUtil, choosing the graph or report variant from _isGraph.
 * cleanUp must be called to stop the executor and remove the account listener.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.TitledDetailPanel;
import com.pelnovia.apps.md.view.gui.reporttool.BuildOneReportWindow;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.util.UiUtil;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Main detail panel for displaying either a Graph or a Report.
 *
 */
@SuppressWarnings("serial")
public class GraphReportDetailPanel extends TitledDetailPanel implements AccountListener {

    // this implementation handles both graphs and reports

    private static final String CARD_GRAPH="graph";
    /**
     * CardLayout keys for the three cards in _mainDetailView; the "nothing" card also shows the
     * generating and error messages.
     */
    private static final String CARD_REPORT="report";
    private static final String CARD_NOTHING="nothing";

    private final GraphViewer _graphViewer;
    private final ReportViewer _reportViewer;
    
    /**
     * Shared status label whose text setCalculationError replaces, so it shows "generating",
     * empty-result and error messages in turn.
     */
    private final JLabel _nothingLabel;
    
    // results card layout and panel
    private final CardLayout _cardLayout;
    private final JPanel _mainDetailView;

    /**
     * Set only by showGraph and showReport, so it describes the last result shown, not the current
     * generator; before any result is shown it is false and actions take the report path.
     */
    private boolean _isGraph = false;

    // actions menu
    private MDAction _editSettingsAction;
    private MDAction _printAction;
    private MDAction _saveAction;
    private MDAction _memorizeAction;
    private MDAction _copyAction;

    /**
     * Generator behind the shown content; null until showGraphOrReport runs and again after
     * goneAway, which makes getURI return null and editSettings do nothing.
     */
    private GraphReportGenerator _generator = null;
    /**
     * URI of the last generated result; a cancelled settings edit rebuilds a fresh generator from
     * it.
     */
    private String _generatedURI = null;
    /**
     * URI the panel was opened with, returned by getURI and rewritten when common report settings
     * are saved into a memorized report.
     */
    private String _originalUrl = null;
    /**
     * Non-null only for a memorized graph or report; the calculate tasks then use it as the
     * result's title.
     */
    private String _memorizedName = null;
    
    // calculation
    private FutureTask _currentTask;
    /**
     * One worker thread, so generations run one after another in the order they are submitted.
     */
    private final ExecutorService _executor;
    
    public GraphReportDetailPanel(final PelnoviaGUI mdGui, AccountPanel mainPanel) {
        super(mdGui, mainPanel);

        _executor = Executors.newFixedThreadPool(1);

        _graphViewer = new GraphViewer(mdGui);

        _reportViewer = new ReportViewer(mdGui);

        _nothingLabel = new JLabel(mdGui.getStr("nothing_to_graph"));
        _nothingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        _nothingLabel.setVerticalAlignment(SwingConstants.CENTER);
        // make this bold and a little bigger
        Font currentFont = _nothingLabel.getFont();
        // Bold, and three points larger than the label's default font size.
        _nothingLabel.setFont(currentFont.deriveFont(Font.BOLD, currentFont.getSize()+3f));
        _nothingLabel.setOpaque(false);
        
        setOpaque(false);
        
        // layout
        _cardLayout = new CardLayout();
        _mainDetailView = new JPanel(_cardLayout);
        _mainDetailView.add(_graphViewer, CARD_GRAPH);
        _mainDetailView.add(_reportViewer, CARD_REPORT);
        _mainDetailView.add(_nothingLabel, CARD_NOTHING);
        // Starts on the message card until the first generation finishes.
        _cardLayout.show(_mainDetailView, CARD_NOTHING);

        // Listens on the current root account so that balance changes, additions and deletions
        // trigger regenerate.
        addListeners(mdGui);
    }
    
    @Override
    public String getName() {
        // Falls back to an empty name when there is no title component.
        return _title==null?"":_title.getText();
    }

    @Override
    public String getURI() {
        if (_generator==null) {
            return null;
        }
        // record the original URI, not the generated one
        return _originalUrl;
    }
    
    /**
     * A null generator is ignored and all state stays unchanged. Otherwise any running task is
     * cancelled before the new one is submitted.
     */
    public void showGraphOrReport(String title, String memorizedName, GraphReportGenerator generator, String url) {
        if (generator==null) {
            return;
        }
        _originalUrl = url;

        if (title!=null) {
            _title.setText(title);
        }
        _memorizedName = memorizedName;
        _generator = generator;
        // Errors are shown on the message card instead of in dialogs.
        _generator.setSuppressMessageDialogs(true);
        setCalculationError(_mdGui.getStr("generating"));
        if (_generator.isGraph()) {
            setCurrentTask(new GenerateGraphTask(title, generator));
            _executor.execute(_currentTask); 
        } else {
            // Any generator that is not a graph is taken to be a ReportGenerator here and in
            // showReport.
            setCurrentTask(new GenerateReportTask(title, (ReportGenerator)generator));
            _executor.execute(_currentTask); 
        }
    }

    public void goneAway() {
        super.goneAway();
        if (_generator!=null) {
            // Releases the generator and clears it, so results that arrive later are dropped by
            // showReport and regenerate does nothing.
            _generator.goneAway();
            _generator = null;
        }
    }

    public void cleanUp() {
        // shutdown lets a queued or running task finish but accepts no new tasks, so
        // showGraphOrReport must not be called after this.
        _executor.shutdown();
        removeListeners(_mdGui);
    }

    protected JComponent getMainViewComponent() {
        return _mainDetailView;
    }

    @Override
    protected JPopupMenu buildActionsMenu() {
        // Builds the actions on first use, so the menu and getActionsList share the same MDAction
        // instances.
        buildActions();
        JPopupMenu actionMenu = new JPopupMenu();
        actionMenu.add(_editSettingsAction);
        actionMenu.addSeparator();
        actionMenu.add(_printAction);
        actionMenu.add(_saveAction);
        actionMenu.add(_memorizeAction);
        actionMenu.add(_copyAction);
        return actionMenu;
    }

    @Override
    protected List<MDAction> getActionsList() {
        buildActions();
        List<MDAction> result = new ArrayList<MDAction>(4);
        result.add(_editSettingsAction);
        result.add(_printAction);
        result.add(_saveAction);
        result.add(_memorizeAction);
        result.add(_copyAction);
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);
        // Each check is independent; an event runs the branch of whichever action matches its
        // command.
        if (_editSettingsAction.matchesCommand(event)) {
            // save common report settings if we're changing a report
            if (!_isGraph) {
                // Passes false for an edit, while print, save, memorize and copy pass true as the
                // override flag.
                saveCommonReportSettings(false);
            }
            editSettings();
        } 
        
        if (_printAction.matchesCommand(event)) {
            if (_isGraph) {
                GraphReportUtil.printGraph(_mdGui, _graphViewer);
            } else {
                // save common report settings if we're printing a report
                saveCommonReportSettings(true);
                GraphReportUtil.printReport(_mdGui, _reportViewer);
            }
        } 
        
        if (_saveAction.matchesCommand(event)) {
            if (_isGraph) {
                GraphReportUtil.saveGraph(_mdGui, _graphViewer);
            } else {
                saveCommonReportSettings(true);
                GraphReportUtil.saveReport(_mdGui, _reportViewer);
            }
        } 
        
        if (_memorizeAction.matchesCommand(event)) {
            String newName;
            if (_isGraph) {
                newName = GraphReportUtil.memorizeGraph(_mdGui, _graphViewer, this, _memorizedName);
            } else {
                saveCommonReportSettings(true);
                newName = GraphReportUtil.memorizeReport(_mdGui, _reportViewer, this, _memorizedName);
            }
            if (newName!=null) {
                // A null result keeps the previous memorized name.
                _memorizedName = newName;
            }
        } 
        
        if (_copyAction.matchesCommand(event)) {
            if (_isGraph) {
                GraphReportUtil.copyGraph(_mdGui, _graphViewer);
            } else {
                saveCommonReportSettings(true);
                GraphReportUtil.copyReport(_mdGui, _reportViewer);
            }
        }
    }

    private void saveCommonReportSettings(boolean override) {
        // Does nothing unless the current generator is a ReportGenerator. The URI is rewritten
        // only when the utility reports that settings were saved and the report is memorized.
        if (_reportViewer!=null && _generator instanceof ReportGenerator) {
            if (GraphReportUtil.saveCommonReportSettings(_reportViewer, (ReportGenerator)_generator, override)) {
                if (isMemorized()) {
                    // we need to save the preferences in the URI
                    _originalUrl = ((ReportGenerator)_generator).updateCommonReportSettingsInUri(_originalUrl, override);
                }
            }
        }
    }

    public void accountModified(Account acct) {
        // not of interest
    }

    /**
     * Any balance change reruns the whole generation, cancelling one that is still in progress.
     */
    public void accountBalanceChanged(Account acct) {
        // regenerate the report
        regenerate();
    }

    public void accountDeleted(Account parentAcct, Account deletedAcct) {
        // an account deletion might change the report
        regenerate();
    }

    public void accountAdded(Account parentAcct, Account newAcct) {
        // an account addition might change the report
        regenerate();
    }
    
    /**
     * Synchronized because the UI thread replaces the task while done() on the worker thread calls
     * cleanUpTask. Cancelling with interruption makes the old task's done() return early, so its
     * result is not shown.
     */
    private void setCurrentTask(FutureTask task) {
        synchronized(this) {
            if (_currentTask!=null) {
                _currentTask.cancel(true);
            }
            _currentTask = task;
        }
    }

    private void cleanUpTask(FutureTask task) {
        synchronized(this) {
            // Compares identity so that a finishing old task does not clear a newer task that
            // replaced it.
            if (_currentTask==task) {
                _currentTask = null;
            }
        }
    }

    private void showGraph(String title, GraphSet graph) {
        if (title==null) {
            // With no caller title, the graph's own title is used, which is the memorized name
            // when one is set.
            _title.setText(graph.getTitle());
        } else {
            _title.setText(title);
        }
        // Kept so that a cancelled settings edit can rebuild the generator for this exact result.
        _generatedURI = graph.getURI();
        _graphViewer.setGraph(graph);
        _cardLayout.show(_mainDetailView, CARD_GRAPH);
        _isGraph = true;
        refresh();
    }

    private void showReport(String title, Report report) {
        // The panel was released with goneAway while the report was being generated, so the result
        // is dropped.
        if (_generator==null) {
            return;
        }
        if (title==null) {
            _title.setText(_generator.getName());
        } else {
            _title.setText(title);
        }
        _generatedURI = report.getURI();
        // set landscape as the report generator specifies
        ReportGenerator reportGenerator = (ReportGenerator)_generator;
        // Page orientation and column layout come from the generator, not from the report.
        _reportViewer.setLandscape(reportGenerator.isLandscape());
        _reportViewer.setReport(report, reportGenerator.getColumnWidths(), reportGenerator.getColumnOrder());
        _cardLayout.show(_mainDetailView, CARD_REPORT);
        _isGraph = false;
        refresh();
    }

    private class GenerateGraphTask extends FutureTask<GraphSet> {

        private final String _title;

        public GenerateGraphTask(String title, GraphReportGenerator generator) {
            super(new GraphCalculateTask(generator));
            _title = title;
        }

        /**
         * Runs on the worker thread once the graph is finished, failed or cancelled, so UI changes
         * are sent to the UI thread.
         */
        protected void done() {
            if (isCancelled()) {
                return;
            }
            try {
                // Does not block, because done() is only called after the task has completed.
                final GraphSet result=get();
                if (result==null) {
                    setCalculationError(_mdGui.getStr("nothing_to_graph"));
                } else {
                    UiUtil.runOnUIThread(new Runnable() {
                        public void run() {
                            showGraph(_title, result);
                        }
                    });
                }
            } catch (InterruptedException ex) {
            } catch (CancellationException ex) {
            } catch (ExecutionException exex) {
                // The cause is printed, and the user sees only a generic message on the message
                // card.
                exex.printStackTrace(System.err);
                setCalculationError(_mdGui.getStr("gen_graph_error"));
            }
            // Reached after success, failure or interruption, but not on the early cancelled
            // return.
            cleanUpTask(this);
        }
    }

    /**
     * Callable, calculates a GraphSet in the background.
     */
    private class GraphCalculateTask implements Callable<GraphSet> {

        private final GraphReportGenerator _generator;

        GraphCalculateTask(GraphReportGenerator generator) {
            _generator = generator;
        }

        public GraphSet call() throws Exception {
            // The generator's result is cast to GraphSet; a null result means there is nothing to
            // graph.
            GraphSet result = (GraphSet)_generator.generate();
            if (result!=null && isMemorized()) {
                result.setTitle(_memorizedName);
            }
            return result;
        }
    }

    private class GenerateReportTask extends FutureTask<Report> {

        private final String _title;

        public GenerateReportTask(String title, ReportGenerator generator) {
            super(new ReportCalculateTask(generator));
            _title = title;
        }

        /**
         * Same flow as the graph task, but with report messages and showReport.
         */
        protected void done() {
            if (isCancelled()) {
                return;
            }
            try {
                final Report result=get();
                if (result==null) {
                    setCalculationError(_mdGui.getStr("nothing_to_report"));
                } else {
                    UiUtil.runOnUIThread(new Runnable() {
                        public void run() {
                            showReport(_title, result);
                        }
                    });
                }
                
            } catch (InterruptedException ex) {
            } catch (CancellationException ex) {
            } catch (ExecutionException exex) {
                exex.printStackTrace(System.err);
                setCalculationError(_mdGui.getStr("gen_report_error"));
            }
            cleanUpTask(this);
        }
    }

    /**
     * Callable, calculates a Report in the background.
     */
    private class ReportCalculateTask implements Callable<Report> {

        private final GraphReportGenerator _generator;

        ReportCalculateTask(GraphReportGenerator generator) {
            _generator = generator;
        }

        public Report call() throws Exception {
            // The result is cast to Report; a memorized name then replaces the report's title.
            Report result = (Report)_generator.generate();
            if (result!=null && isMemorized()) {
                result.setTitle(_memorizedName);
            }
            return result;
        }
    }
    
    /**
     * Takes the title and generator now, so the current heading is kept. Memorized name and URL
     * are read when the Runnable runs. Example: after goneAway the generator is null, so nothing
     * is scheduled.
     */
    private void regenerate() {
        final String title = _title.getText();
        final GraphReportGenerator generator = _generator;
        if (generator!=null) {
            UiUtil.runOnUIThread(new Runnable() {
                public void run() {
                    showGraphOrReport(title, _memorizedName, generator, _originalUrl);
                }
            });
        }
    }

    /**
     * Refresh the display
     */
    private void refresh() {
        // Relayout and repaint are sent to the UI thread because showGraph and showReport are not
        // tied to one caller thread.
        UiUtil.runOnUIThread(new Runnable() {
            public void run() {
                validate();
                repaint();        
            }
        });
    }

    /**
     * Safe to call from the worker thread; it switches to the message card with the new text.
     */
    private void setCalculationError(final String errorMessage) {
        UiUtil.runOnUIThread(new Runnable() {
            public void run() {
                _nothingLabel.setText(errorMessage);
                _cardLayout.show(_mainDetailView, CARD_NOTHING);
                validate();
                repaint();        
            }
        });
    }

    private void buildActions() {
        // All five actions are created together, so checking one of them tells whether they exist.
        if (_editSettingsAction==null) {
            _editSettingsAction = new MDAction(_mdGui, "edit", "edit", this);
            _printAction = new MDAction(_mdGui, "report_print", "report_print", this);
            _saveAction = new MDAction(_mdGui, "report_save", "report_save", this);
            _memorizeAction = new MDAction(_mdGui, "report_memorize", "report_memorize", this);
            _copyAction = new MDAction(_mdGui, "copy_to_clipboard", "copy_to_clipboard", this);
        }
    }

    /**
     * Opens the settings window for the current generator, whose listener handles OK and Cancel.
     */
    private void editSettings() {
        if (_generator==null) {
            return;
        }
        BuildOneReportWindow win = new BuildOneReportWindow(_mdGui,
                _mainPanel.mainFrame, _generator, _memorizedName, 
                new EditSettingsListener());
        win.setVisible(true);
    }

    private class EditSettingsListener implements OKButtonListener {

        /**
         * On OK the same generator object given to the window is regenerated. On any other answer
         * a new generator is built from _generatedURI, so the result shown is rebuilt from the
         * last shown URI rather than from the generator object in the window.
         */
        public void buttonPressed(int answerCode) {
            if (answerCode==OKButtonPanel.ANSWER_OK) {
                if (!_generator.isGraph()) {
                    // make sure the common report settings are being saved
                    _originalUrl = ((ReportGenerator)_generator).updateCommonReportSettingsInUri(_originalUrl, true);
                }
                regenerate();
            } else {
                // make a new generator
                String title = _title.getText();
                GraphReportGenerator previousGenerator = GraphReportGenerator.getReportGenerator(_generatedURI, _mdGui.getCurrentAccount(), _mdGui);
                showGraphOrReport(title, _memorizedName, previousGenerator, _originalUrl);
            }
        }
    }

    private void addListeners(PelnoviaGUI mdGui) {
        Account rootAcct = mdGui.getCurrentAccount();
        // The listener is removed in removeListeners, which again reads getCurrentAccount.
        rootAcct.addAccountListener(this);
    }

    private void removeListeners(PelnoviaGUI mdGui) {
        Account rootAcct = mdGui.getCurrentAccount();
        rootAcct.removeAccountListener(this);
    }

    /**
     * Tells whether a memorized name is set; this drives title overrides and URI updates.
     */
    private boolean isMemorized() {
        return _memorizedName!=null;
    }

}
