/*
 * Shows, beside a transaction register, the ways the currently selected new (downloaded)
 * transactions can be accepted, and records the choice. A selection event from any attached
 * register runs selectionUpdated, which rebuilds the section panels in setupPanel and fills them
 * with VerticalTxn cards built from the actions OnlineTxnMerger offers: the edited transaction, a
 * revert to the downloaded form, duplicates, similar past transactions and other alternatives, or
 * a single batch card when several are selected. Cards share selectedTxns, vTxns, selectedTxnId
 * and the takeFocus flag with the panel. Arrow keys and clicks move the selection between cards.
 * Confirming runs confirmSelection, which records the action (or all selections through the undo
 * manager), moves the register to the next new transaction and rebuilds the panel.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineTxnMerger;
import com.pelnovia.apps.md.view.gui.RoundedButtonUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * Panel holding a scrollable stack of section panels, each a header plus zero or more VerticalTxn
 * cards.
 */
public class OnlineTxnStatusPanel2 extends JPanel {

	private PelnoviaGUI _mdGUI;
	/**
	 * Register whose selection currently drives the panel; setRegister swaps it when a selection
	 * event comes from another attached register.
	 */
	private TxnRegister register;

	private MDAction acceptAction;
	private MDAction refreshRegAction;

	protected MDColors colors;
	/**
	 * Actions offered for a single selection, rebuilt on each selection change; the first entry is
	 * always the edited transaction's accept action.
	 */
	private ArrayList<OnlineTxnMerger.DownloadedTxnAction> matchOptions;
	/**
	 * New, non-editing transactions selected in the register; compared with the previous contents
	 * to skip needless rebuilds.
	 */
	private ArrayList<AbstractTxn> selectedTxns;
	/**
	 * Every register this panel has attached listeners to, kept so goneAway can detach them all.
	 */
	private final ArrayList<TxnRegister> registers;
	private AddressBook addressBook;

	/**
	 * Cards in navigation order; idVTxns gives each card an id equal to its index, so
	 * selectedTxnId can index this vector directly.
	 */
	private Vector<VerticalTxn> vTxns;
	private final ListSelectionListener selListener;
	/**
	 * Right arrow in the register hands keyboard focus to the panel: the selected card repaints in
	 * the focused colors and its button requests focus.
	 */
	private final KeyListener regKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
				takeFocus(true);
			}
		}
	};
	private FocusListener regListener;
	private CustomDateFormat dateFmt;
	private AbstractTxn lastTxn;

	private Color gradient1 = Color.white;
	private Color gradient2 = new Color(0xDDDDDD);
	private Color selectedRowGradient1 = new Color(0x4192D0);
	private Color selectedRowGradient2 = new Color(0x1550A9);

	/**
	 * Translucent black (alpha 30) used by RoundedBorder for hover fills and the 2 px outline of
	 * fields being edited.
	 */
	private static final Color mouseoverSelectedFieldLineColor = new Color(0, 0, 0, 30);
	private static final Color mouseoverFieldFillColor = new Color(0, 0, 0, 30);
	/**
	 * Semi-transparent white laid over a selected card's gradient to soften it.
	 */
	private static final Color highlightOverlayColor = new Color(255, 255, 255, 136);

	private JScrollPane scroll;
	private JPanel main, editedPanel, dldTxnPanel, dupesPanel, simsPanel,
	xtraPanel, batPanel;
	private VerticalTxn batButton;
	/**
	 * Width 290 with height 0, used as preferred and minimum size, so only the width is fixed and
	 * the layout decides the height.
	 */
	private final Dimension SIZE;

	/**
	 * Gates whether cards for other match types get shown in the alternatives section.
	 */
	private boolean showXtraPanel = true;

	private boolean caseSensitiveAutoCompletion;

	/**
	 * True while keyboard focus belongs to the panel; selected cards paint blue instead of gray
	 * and setSelected asks the button for focus.
	 */
	private boolean takeFocus;
	/**
	 * Decimal separator from preferences, used when formatting amounts in cards and split
	 * tooltips.
	 */
	private char dec = '.';
	
	/**
	 * Id of the selected card, or -1 right after a rebuild until setSelectedTxn finds the card
	 * already marked selected.
	 */
	private int selectedTxnId;
	
	/**
	 * btnHeight sets the scroll increments; btnWidth is subtracted from the usable field width in
	 * each card.
	 */
	private int btnHeight = 50;
	private int btnWidth = 70;

	/**
	 * Grid column and row cursor for setupPanel; x stays 0 and y restarts at 2 on each rebuild.
	 */
	private int x = 0;
	private int y = 0;
	private MainFrame mainFrame;
	
	
	public OnlineTxnStatusPanel2(PelnoviaGUI mdGUI, MainFrame theMainFrame, TxnRegister reg) {
		_mdGUI = mdGUI;
		mainFrame = theMainFrame;
		
		this.register = reg;
		this.takeFocus = false;
		SIZE = new Dimension(290, 0);
		matchOptions = new ArrayList<OnlineTxnMerger.DownloadedTxnAction>();
		selectedTxns = new ArrayList<AbstractTxn>();
		registers = new ArrayList<TxnRegister>();

		// The listener must exist before setRegister below, because addRegister attaches it.
		// Clearing takeFocus makes a new selection show gray until the user moves into the panel.
		selListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				TxnRegister src = (TxnRegister)e.getSource();
				if (src != register) {
					setRegister(src);
				}
				takeFocus = false;
				selectionUpdated();
			}
		};

		// Records the register in registers and attaches the selection and key listeners.
		setRegister(reg);
		UserPreferences prefs = mdGUI.getPreferences();
		caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
		dec = prefs.getDecimalChar();
		dateFmt = prefs.getShortDateFormatter();

		// Takes the selected card's action through getAxn, which also writes the card's edited
		// fields into its transaction. With no card selected it passes null, and confirmSelection
		// then records nothing for a single selection.
		acceptAction = new MDAction(mdGUI, "accept_txn", null) {
			public void actionPerformed(ActionEvent actionEvent) {
				VerticalTxn selTxn = getSelectedTxnAction();
				confirmSelection(selTxn == null ? null : selTxn.getAxn());
			}
		};

		// The Enter binding with the accelerator mask is installed in the register's window-level
		// input map, so the shortcut works while focus is in the register.
		register.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, PelnoviaGUI.ACCELERATOR_MASK), acceptAction.getCommand());
		register.getActionMap().put(acceptAction.getCommand(), acceptAction);

		this.colors = mdGUI.getColors();

		this.setLayout(new GridBagLayout());
		// Tiles the stone image down the full height. The step is at least 20 px, so an image
		// whose height is not yet known (getHeight returns -1) still advances the loop.
		main = new JPanel(new GridBagLayout()) {
		    protected void paintComponent(Graphics g) {
		        super.paintComponent(g);
		        int h = getHeight();
				int w = getWidth();
		        Image img = _mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/images/light_stone_background.png");
		        int y = 0;
		        do {g.drawImage(img,0,y,null); y+=Math.max(img.getHeight(null),20);}while(y<h);
		    }
		};
		main.setOpaque(false);
		main.setBackground(null);
		
		// Vertical scrolling only; a page step is one card height (50) and a line step is 50/3 =
		// 16 px.
		scroll = new JScrollPane(main, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setBlockIncrement(btnHeight);
		scroll.getVerticalScrollBar().setUnitIncrement(btnHeight/3);
		scroll.setOpaque(false);
		scroll.setBackground(null);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		add(scroll, GridC.getc(0, 0).wxy(1, 1).fillboth());
	}

	/**
	 * Null and already-known registers are ignored, so listeners are attached at most once per
	 * register.
	 */
	public void addRegister(TxnRegister reg) {
		if (reg == null){
			return;
		}
		
		if (this.registers.indexOf(reg) < 0) {
			this.registers.add(reg);
			reg.addSelectionListener(selListener);
			reg.addKeyListener(regKeyListener);
		}
	}

	private void setRegister(TxnRegister reg) {
		if (reg == null){
			return;
		}
		addRegister(reg);
		this.register = reg;
	}

	/**
	 * Beeps and does nothing when no new transaction is selected. More than one selection is
	 * recorded through recordAsSuggested, and axn is ignored. A single selection records axn when
	 * it is not null.
	 */
	private void confirmSelection(final OnlineTxnMerger.DownloadedTxnAction axn) {
		if (selectedTxns == null || selectedTxns.size() <= 0) {
			this._mdGUI.beep();
			return;
		}

		AbstractTxn firstTxn = selectedTxns.get(0);

		// Index taken before recording so the register can move on from the same position
		// afterwards.
		int firstTxnIdx = register.getTxnModel().getTransactionIndex(firstTxn);

		if (selectedTxns.size() > 1) {
			recordAsSuggested();
		} else if (axn != null) {
			axn.record(true);
		}
		if (firstTxnIdx >= 0) {
			register.selectNextNewTxn(firstTxnIdx);
		}

		// Rebuilds the cards for the register's new selection, then gives the panel focus so the
		// new default card is highlighted and focused.
		selectionUpdated();
		takeFocus(true);

		// Elements of selectedTxns are non-null (selectionUpdated filters them), so the account is
		// notified whenever any transaction was confirmed.
		if (firstTxn != null) {
			firstTxn.getAccount().downloadedTxnsUpdated();
		}
	}

	/**
	 * Builds before and after snapshots of every selected transaction's parent and passes them to
	 * the undo manager as one modification, so the batch accept can be undone.
	 */
	private void recordAsSuggested() {
		ArrayList originalTxns = new ArrayList();
		ArrayList modifiedTxns = new ArrayList();

		AbstractTxn firstTxn = null;
		for (Iterator it = this.selectedTxns.iterator(); it.hasNext(); ) {
			AbstractTxn txn = (AbstractTxn)it.next();
			if (firstTxn == null) {
				firstTxn = txn;
			}

			// One duplicate keeps the pre-change state; the second is the copy that receives the
			// changes, so the live transaction is not edited here.
			ParentTxn preCommitTxn = txn.getParentTxn().duplicate();

			ParentTxn postCommitTxn = txn.getParentTxn().duplicate();
			// Finds the split or parent inside the copy that corresponds to the selected
			// transaction, so the new flag and status are changed on the copy.
			txn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, txn);
			txn.setIsNew(false);

			if (_mdGUI.getPreferences().getBoolSetting("net.clear_confirmed_txns", false)) {
				txn.setStatus((byte)20);
			}

			originalTxns.add(preCommitTxn);
			modifiedTxns.add(postCommitTxn);
		}

		RootAccount rootAccount = firstTxn.getAccount().getRootAccount();
		// Balance recalculation is off for the whole batch and turned back on in finally, even
		// when modifyTxns throws.
		rootAccount.setRecalcBalances(false);
		try {
			this._mdGUI.getUndoManager().modifyTxns(
					(ParentTxn[])originalTxns.toArray(new ParentTxn[originalTxns.size()]),
					(ParentTxn[])modifiedTxns.toArray(new ParentTxn[modifiedTxns.size()]));
		} finally {
			rootAccount.setRecalcBalances(true);
		}
	}

	
	/**
	 * Rebuilds the section layout in fixed rows: edited 0, as downloaded 1, duplicates 2, similar
	 * 3, alternatives 4, multiple selections 5, glue 6. Section panels are reused and emptied, and
	 * each gets its header at row 0 and stays hidden until content is added. The panel itself is
	 * hidden; selectionUpdated shows it again when it adds any card.
	 */
	private void setupPanel() {
		// No card is selected after a rebuild; setSelectedTxn looks up the real selection lazily.
		selectedTxnId = -1;

		if (vTxns == null) {
			vTxns = new Vector<VerticalTxn>();
		} else {
			vTxns.clear();
		}

		main.removeAll();

		if (editedPanel == null) {
			editedPanel = new JPanel(new GridBagLayout());
			editedPanel.setOpaque(false);
		} else {
			editedPanel.removeAll();
		}
		editedPanel.add(new HeaderLabel(_mdGUI.getStr("edited_txn")), GridC.getc(0, 0).wx(1f).fillx());
		editedPanel.setVisible(false);
		main.add(editedPanel, GridC.getc(0, 0).wxy(1f, 0f).fillx());
		
		if (dldTxnPanel == null) {
			dldTxnPanel = new JPanel(new GridBagLayout());
			dldTxnPanel.setOpaque(false);
		} else {
			dldTxnPanel.removeAll();
		}
		dldTxnPanel.add(new HeaderLabel(_mdGUI.getStr("as_downloaded_txn")), GridC.getc(0, 0).wx(1f).fillx());
		dldTxnPanel.setVisible(false);
		main.add(dldTxnPanel, GridC.getc(0, 1).wxy(1f, 0f).fillx());
		
		
		if (dupesPanel == null) {
			dupesPanel = new JPanel(new GridBagLayout());
			dupesPanel.setOpaque(false);
		} else {
			dupesPanel.removeAll();
		}
		dupesPanel.setVisible(false);
		dupesPanel.add(new HeaderLabel(_mdGUI.getStr("potential_duplicate_txns")), GridC.getc(0, 0).wx(1f).fillx());
		y = 2;
		main.add(dupesPanel, GridC.getc(x, y++).wx(1f).fillx());
		
		if (simsPanel == null) {
			simsPanel = new JPanel(new GridBagLayout());
			simsPanel.setOpaque(false);
		} else {
			simsPanel.removeAll();
		}
		simsPanel.setVisible(false);
		simsPanel.add(new HeaderLabel(_mdGUI.getStr("similar_txns")), GridC.getc(0, 0).wx(1f).fillx());
		main.add(simsPanel, GridC.getc(x, y++).wx(1f).fillx());
		
		if (xtraPanel == null) {
			xtraPanel = new JPanel(new GridBagLayout());
			xtraPanel.setOpaque(false);
		} else {
			xtraPanel.removeAll();
		}
		xtraPanel.setVisible(false);
		xtraPanel.add(new HeaderLabel(_mdGUI.getStr("alternatives")), GridC.getc(0, 0).wx(1f).fillx());
		main.add(xtraPanel, GridC.getc(x, y++).wx(1f).fillx());
		
		if (batPanel == null) {
			batPanel = new JPanel(new GridBagLayout());
			batPanel.setOpaque(false);
		} else {
			batPanel.removeAll();
		}
		batPanel.add(new HeaderLabel(_mdGUI.getStr("multiple_selections")), GridC.getc(0, 0).wx(1f).fillx());
		// The batch card has no action and is recreated on every rebuild; it is only shown for
		// multiple selections.
		batButton = new VerticalTxn(null, this, VerticalTxn.BATCH);
		batPanel.add(batButton, GridC.getc(0, 1).wx(1f).fillx());
		batPanel.setVisible(false);
		main.add(batPanel, GridC.getc(x, y++).wx(1f).fillx());
		
		// Glue takes all spare height so the sections stay packed at the top.
		main.add(Box.createGlue(), GridC.getc(x, y++).wxy(1f, 1f).fillboth());

		setPreferredSize(SIZE);
		setMinimumSize(SIZE);
		scroll.setPreferredSize(SIZE);
		scroll.setMinimumSize(SIZE);
		this.setVisible(false);
	}

	private void selectionUpdated() {
		// Lets the register refresh first, so getSelectedTxns below reflects its current state.
		if (refreshRegAction != null) {
			refreshRegAction.actionPerformed(null);
		}

		AbstractTxn[] txns = register.getSelectedTxns();
		ArrayList<AbstractTxn> previousTxns = new ArrayList<AbstractTxn>(selectedTxns);
		selectedTxns.size();
		selectedTxns.clear();

		AbstractTxn editingTxn = register.getEditingTxn();
		// Keeps only non-null transactions still marked new that are not the row being edited in
		// the register.
		for (int i = 0; txns != null && i < txns.length; ++i) {
			if (txns[i] != null && txns[i] != editingTxn && txns[i].isNew()) {
				this.selectedTxns.add(txns[i]);
			}
		}
		// An empty previous selection never counts as unchanged, so clearing the selection always
		// rebuilds. Example: previous [A, B] and current [B, A] count as unchanged, so only the
		// open category editor is closed and the panel repaints.
		boolean selectionUnchanged = previousTxns.size() > 0 && previousTxns.size() == selectedTxns.size() && previousTxns.containsAll(selectedTxns);
		if (selectionUnchanged) {
			if (selectedTxnId>=0){
				// Works because ids equal positions in vTxns after idVTxns.
				VerticalTxn selTxn = vTxns.get(selectedTxnId);
				if (selTxn != null){
					selTxn.setEditing(false);
				}
			}
			this.repaint();
			return;
		} 
		
		setupPanel();

		matchOptions.clear();
		VerticalTxn vTxn = null;
		
		switch (selectedTxns.size()) {
			// Nothing to accept: the menu command and shortcut action are disabled and the panel
			// is hidden.
			case 0:
				this.mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(false);
				this.mainFrame.mainMenu.confirmSelectedTxnsAction.setCallback(null);
				if (this.acceptAction != null) {
					this.acceptAction.setEnabled(false);
				}
				setVisible(false);
				break;
			case 1: 
			{
				this.acceptAction.setLabelKey("accept_txn");
				AbstractTxn txn = this.selectedTxns.get(0);
				// Investment accounts get no cards, so vTxns stays empty and the panel stays
				// hidden.
				if (!(txn.getAccount() instanceof InvestmentAccount)) {
				
					// Falls back to the current description, so an untagged transaction counts as
					// having an unchanged payee.
					String origDesc = txn.getTag("ol.orig-payee", txn.getDescription());
					
					OnlineTxnMerger merger = new OnlineTxnMerger(this._mdGUI.getOnlineManager(), txn.getAccount());
					// The accept action is added first and its card goes to vTxns before any
					// other, so it gets id 0.
					OnlineTxnMerger.DownloadedTxnAction accept = merger.getMatchingAction(txn);
					matchOptions.add(accept);
					
					vTxn = new VerticalTxn(accept, this, VerticalTxn.EDITED);
					editedPanel.add(vTxn, GridC.getc(0, 1).wx(1f).fillx());
					vTxns.add(vTxn);
					editedPanel.setVisible(true);
				
					ArrayList matches = new ArrayList();
					OnlineTxnMerger.DownloadedTxnAction defaultMatch = null;
					OnlineTxn onlineTxn = OnlineTxnMerger.getOriginalOnlineTxn(txn);
	
					String txnMatchType = txn.getTag("ol.match-type", "");
					// A revert option is offered only when the original online transaction can be
					// found and either the payee changed or the match-type tag reads "2" or "3".
					if ((onlineTxn != null) && (!origDesc.equals(txn.getDescription()) || 
							(txnMatchType.equals(String.valueOf(2))) || (txnMatchType.equals(String.valueOf(3))))) {
						matchOptions.add(merger.getRevertAction(onlineTxn, txn));
					}
					if (onlineTxn != null) {
						merger.findMatches(onlineTxn, txn, matches);
						// Matches are sorted by their natural ordering before being listed.
						Collections.sort(matches);
						for (Iterator it = matches.iterator(); it.hasNext(); ) {
							OnlineTxnMerger.DownloadedTxnAction match = (OnlineTxnMerger.DownloadedTxnAction)it.next();
							matchOptions.add(match);
							// The first action flagged as default, across both the match list and
							// the similar list, becomes the preselected option.
							if (match.isDefault() && defaultMatch == null) {
								defaultMatch = match;
							}
						}
					}

					// The same list is reused to collect similar earlier transactions.
					matches.clear();
					merger.findSimilarPreviousTxns(txn, matches);
					for (Iterator it = matches.iterator(); it.hasNext(); ) {
						OnlineTxnMerger.DownloadedTxnAction match = (OnlineTxnMerger.DownloadedTxnAction)it.next();
						matchOptions.add(match);
						if (match.isDefault() && defaultMatch == null) {
							defaultMatch = match;
						}
					}
				
					if (defaultMatch == null) {
						// With no flagged default, the accept action (entry 0) is preselected.
						defaultMatch = (OnlineTxnMerger.DownloadedTxnAction)matchOptions.get(0);
					}
	
					if (matchOptions.size() > 0) {
						// Row 0 of each section holds its header, so card rows start at 1; nextDld
						// starts at 0 because it only counts revert cards.
						int nextDupe = 1;
						int nextSim = 1;
						int nextXtra = 1;
						int nextDld = 0;
						Vector<VerticalTxn> dupes = new Vector<VerticalTxn>();
						Vector<VerticalTxn> sims = new Vector<VerticalTxn>();
						Vector<VerticalTxn> xtras = new Vector<VerticalTxn>();
						VerticalTxn defaultVTxn = null;
						for (Iterator<OnlineTxnMerger.DownloadedTxnAction> iter = matchOptions.iterator(); iter.hasNext(); ) {
							OnlineTxnMerger.DownloadedTxnAction axn = iter.next();
							int matchType = axn.getMatchType();
							// Types 2 and 3 go to duplicates, 1 to similar, 6 to as downloaded,
							// and other non-zero types to alternatives. A type 0 action gets no
							// new card, and vTxn keeps the card made just before, which for the
							// first entry is the edited card.
							if (matchType == 2 || matchType == 3) {
								vTxn = new VerticalTxn(axn, this, VerticalTxn.DUPE);
								dupesPanel.add(vTxn, GridC.getc(0, nextDupe).wxy(1f, 1f).fillx());
								nextDupe ++;
								dupes.add(vTxn);
							} else if (matchType == 1) {
								vTxn = new VerticalTxn(axn, this, VerticalTxn.SIMILAR);
								simsPanel.add(vTxn, GridC.getc(0, nextSim).wxy(1f, 1f).fillx());
								nextSim ++;
								sims.add(vTxn);
							} else if (matchType == 6) {
								vTxn = new VerticalTxn(axn, this, VerticalTxn.REVERT_ORIG);
								// Revert cards join vTxns at once, so the row is the current
								// count; after the edited card that is row 1, just under the
								// header.
								dldTxnPanel.add(vTxn, GridC.getc(0, vTxns.size()).wxy(1f, 1f).fillx());
								vTxns.add(vTxn);
								nextDld ++;
							} else if (matchType != 0) {
								vTxn = new VerticalTxn(axn, this, 0);
								xtraPanel.add(vTxn, GridC.getc(0, nextXtra).wxy(1f, 1f).fillx());
								nextXtra ++;
								xtras.add(vTxn);
							}
							if (defaultMatch == axn) {
								defaultVTxn = vTxn;
							}
						}

						if (defaultVTxn != null) {
							// Selecting the default card refreshes its fields and, if the panel
							// has focus, focuses its button.
							defaultVTxn.setSelected(true);
						}
						
						dldTxnPanel.setVisible(nextDld>0);
						
						
						// Sections are appended to vTxns in display order (duplicates, similar,
						// alternatives), so up and down keys follow the screen order.
						if (nextDupe > 1) {
							dupesPanel.setVisible(true);
							vTxns.addAll(dupes);
						}
						if (nextSim > 1) {
							simsPanel.setVisible(true);
							vTxns.addAll(sims);
						}
						if (nextXtra > 1 && this.showXtraPanel) {
							xtraPanel.setVisible(true);
							vTxns.addAll(xtras);
						}

					}
				}
				break;
			}
			// Several selections show only the batch card, preselected; its accept records them
			// all through recordAsSuggested.
			default:
				this.acceptAction.setLabelKey("accept_all_txns");
				batPanel.setVisible(true);
				vTxns.add(batButton);
				batButton.setSelected(true);
				break;
		}

		// Ids are assigned only once all cards are in vTxns; the main menu's confirm command is
		// then routed to acceptAction.
		if (vTxns.size() > 0) {
			idVTxns();
			this.mainFrame.mainMenu.confirmSelectedTxnsAction.setCallback(acceptAction);
			this.mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(true);
			if (this.acceptAction != null) {
				this.acceptAction.setEnabled(true);
			}
			setVisible(true);
		}
		revalidate();
	}

	
	/**
	 * Setting focus only raises the flag, and the selected card's button asks for focus in
	 * setSelected. Clearing it sends focus back to the register after pending events. The selected
	 * card is then re-selected so it repaints in the matching colors.
	 */
	private void takeFocus(boolean focus) {
		if (focus) {
			this.takeFocus = true;
		} else {
			this.takeFocus = false;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					register.requestFocusInWindow();
				}
			});
		}
		VerticalTxn selTxn = getSelectedTxnAction();
		if (selTxn != null) {
			selTxn.setSelected(true);
		}
	}
		
	
	/**
	 * Returns the first selected card in vTxns order, or null before any rebuild or when no card
	 * is selected.
	 */
	public VerticalTxn getSelectedTxnAction() {
		if (vTxns == null) {
			return null;
		}
		for (Iterator<VerticalTxn> iter = vTxns.iterator(); iter.hasNext(); ) {
			VerticalTxn v = iter.next();
			if (v.getSelected()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * A null action is ignored and the previous one is kept.
	 */
	public void setRefreshRegAction(MDAction action) {
		if (action == null){
			return;
		}
		refreshRegAction = action;
	}

	/**
	 * Detaches the selection and key listeners and the accept shortcut from every register so
	 * they stop driving this panel.
	 */
	public void goneAway() {
		for (TxnRegister reg : registers) {
			reg.removeSelectionListener(this.selListener);
			reg.removeKeyListener(regKeyListener);
			// Removes the mapping only where the action under this command is this panel's
			// acceptAction, leaving other mappings alone.
			if (reg.getActionMap().get(acceptAction.getCommand()) == acceptAction) {
				reg.getActionMap().remove(acceptAction.getCommand());
				reg.getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, PelnoviaGUI.ACCELERATOR_MASK));
			}
		}
	}

	/**
	 * Numbers cards 0..n-1 in vTxns order, which the arrow keys and the selectedTxnId index rely
	 * on.
	 */
	private void idVTxns() {
		int id = 0;
		for (Iterator<VerticalTxn> iter = vTxns.iterator(); iter.hasNext(); ) {
			VerticalTxn theTxn = iter.next();
			theTxn.setId(id);
			id++;
		}
	}

	/**
	 * Maps match types 0 to 6 to localized labels; any other value gives "?".
	 */
	private final String getMatchTypeStr(int matchType) {
		String actionStr = "?";
		switch (matchType) {
			case 0: actionStr = this._mdGUI.getStr("match_type_orig"); break;
			case 1: actionStr = this._mdGUI.getStr("match_type_similar"); break;
			case 2: actionStr = this._mdGUI.getStr("match_type_merge"); break;
			case 3: actionStr = this._mdGUI.getStr("match_type_duplicate"); break;
			case 4: actionStr = this._mdGUI.getStr("match_type_correction"); break;
			case 5: actionStr = this._mdGUI.getStr("match_type_delete"); break;
			case 6: actionStr = this._mdGUI.getStr("match_type_revert");
		}
		return actionStr;
	}

	/**
	 * After a rebuild (selectedTxnId is -1) it first finds the card already marked selected; if
	 * several are, the last wins. A negative id or the current one does nothing. Otherwise only
	 * the new and the previous card are updated; for example, moving from 0 to 1 selects card 1
	 * and deselects card 0.
	 */
	private void setSelectedTxn(int id) {
		
		if (selectedTxnId == -1){
			for (Iterator<VerticalTxn> iter = vTxns.iterator(); iter.hasNext(); ) {
				VerticalTxn v = iter.next();
				if (v.getSelected()) {
					this.selectedTxnId = v.getId();
				}
			}
		}
		if (id < 0 || id == this.selectedTxnId){
			return;
		}

		int lastId = this.selectedTxnId;
		this.selectedTxnId = id;

		for (Iterator<VerticalTxn> iter = vTxns.iterator(); iter.hasNext(); ) {
			VerticalTxn v = iter.next();
			int vId = v.getId();
			if (vId == this.selectedTxnId) {
				v.setSelected(true);
			} else if (vId == lastId) {
				v.setSelected(false);
			}
		}
	}
	
	
	/**
	 * One option card: date, payee, category and amount of the action's matching transaction, plus
	 * a confirm button; the batch card has only the button. Clicking a field swaps its label for
	 * an editor, and getAxn copies the shown values back into the transaction before the action is
	 * recorded.
	 */
	class VerticalTxn extends JPanel implements MouseListener, KeyListener, 
		FocusListener, AutoCompletable  {

		private JPanel datePanel;
		private JDateField dateField;
		private JLabel dateLabel;
		private JLabel descLabel;
		private JPanel descPanel;
		private JTextField descText;
		private JLabel catLabel;
		private JPanel catPanel;
		private AccountSelector catAccount;
		private JLabel amountLabel;
		private JPanel amountPanel;
		private JTextField amountText;
		private JButton button;
		private RoundedBorder notSelBorder, selBorder, selLineBorder;
		private Border emptyBorder;
		private Dimension max;

		private Color editableField = Color.BLACK;
		private Color nonEditableField = Color.GRAY;

		private OnlineTxnMerger.DownloadedTxnAction axn;
		private AutoCompletion descCompleter;
				
		private OnlineTxnStatusPanel2 statPanel;
		private AbstractTxn matchingTxn;
		private SplitsWindow splitsWin;

		private int inset = 6;
		private int id = -1;
		/**
		 * Creation time in milliseconds.
		 */
		private long tStamp;
		private int type;
		
		/**
		 * Card kinds, which choose the button label and tooltip; SIMILAR cards hide date and
		 * amount, and DUPE cards are read-only.
		 */
		static final int EDITED = 1;
		static final int SIMILAR = 2;
		static final int DUPE = 3;
		static final int REVERT_ORIG = 4;
		static final int BATCH = 5;

		/**
		 * Set once any field enters edit mode; on deselection clean rebuilds the fields from the
		 * transaction, dropping unsaved editor text.
		 */
		boolean isDirty = false;
		private boolean editable = true;
		private boolean selected = false;
		private boolean repaint = true;

		public VerticalTxn(OnlineTxnMerger.DownloadedTxnAction axn, 
				OnlineTxnStatusPanel2 statPanel, int type) {
			this.tStamp = Calendar.getInstance().getTimeInMillis();
			
			this.axn = axn;
			this.statPanel = statPanel;
			this.type = type;

			notSelBorder = new RoundedBorder(inset);
			selLineBorder = new RoundedBorder(inset, true);
			selBorder = new RoundedBorder(inset, false);
			emptyBorder = BorderFactory.createEmptyBorder(inset / 2, inset, inset / 2, inset);

			setLayout(new GridBagLayout());
			setOpaque(false);
			setBackground(null);

			// Only duplicate cards (type 3 is DUPE) are read-only.
			editable = this.type != 3;
			
			String buttonLabel;
			switch (type){
				case DUPE: buttonLabel = _mdGUI.getStr("merge_txn"); break;
				case BATCH: buttonLabel = _mdGUI.getStr("accept_all_txns"); break;
				default: buttonLabel = _mdGUI.getStr("accept_txn"); break;
			}
			button = makeButton(buttonLabel);
			switch (type){
				case EDITED: button.setToolTipText(_mdGUI.getStr("edited_txn_description")); break;
				case SIMILAR: button.setToolTipText(_mdGUI.getStr("similar_txns_description")); break;
				case DUPE: button.setToolTipText(_mdGUI.getStr("potential_duplicate_txns_description")); break;
				case REVERT_ORIG: button.setToolTipText(_mdGUI.getStr("as_downloaded_txn_description")); break;
				case BATCH: button.setToolTipText(_mdGUI.getStr("multiple_selections_description"));
			}
			
			// Batch cards have no action, so they get no fields and only a centered button.
			if (this.type != BATCH){
				editableField = this.type == DUPE ? nonEditableField : editableField;
	
				matchingTxn = axn.getMatchingTxn();
				max = statPanel.getMinimumSize();
				// Field width limit: panel minimum width minus button width and two insets, minus
				// 10. With the 290 width set in setupPanel: 290 - (70 + 12) - 10 = 198 px.
				max.width += -1 * (btnWidth + 2 * inset) - 10;
	
				descPanel = editDesc(false);
				datePanel = editDate(false);
				catPanel = editCat(false);
				amountPanel = editAmount(false);
				
				int y = 0;
				// Fields stack in rows 0 to 3 of column 0, and the button spans all four rows in
				// column 1.
				add(datePanel, GridC.getc(0, y++).wxy(1f, 1f).fillx().insets(1, 3, 1, 3));
				add(descPanel, GridC.getc(0, y++).wxy(1f, 1f).fillx().insets(1, 3, 1, 3));
				add(catPanel, GridC.getc(0, y++).wxy(1f, 1f).fillx().fillx().insets(1, 3, 1, 3));
				add(amountPanel, GridC.getc(0, y++).wxy(1f, 1f).fillx().insets(1, 3, 1, 3));
				add(button, GridC.getc(1, 0).wxy(1, 1).rowspan(4).east().insets(4, 4, 4, 8));
			}else {
				add(button, GridC.getc(1, 0).wxy(1, 1).rowspan(4).center().insets(8, 8, 8, 8));
			}
			
			// getAxn writes the card's edits into the transaction before confirmSelection records
			// the action.
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					confirmSelection(getAxn());
				}
			});
			button.addMouseListener(this);
			button.addKeyListener(this);
			button.addFocusListener(this);
			
			addMouseListener(this);
			addKeyListener(this);
		
			revalidate();
			
			this.setVisible(true);
		}

		/**
		 * Also stores the new button in the field.
		 */
		private JButton makeButton(String label){
			button = new JButton(label);
			button.setUI(new RoundedButtonUI(_mdGUI.getColors()));
			return button;
		}

		/**
		 * The amount is always a plain label (never edited here), formatted in the account's
		 * currency, and is hidden on SIMILAR cards. The label is created once, so it keeps the
		 * first formatted value.
		 */
		private JPanel editAmount(boolean editing) {
			if (axn == null){
				return null;
			}
			
			CurrencyType currency = matchingTxn.getAccount().getCurrencyType();
			
			if (amountPanel == null){
				amountPanel = new JPanel(new BorderLayout());
				amountPanel.setBackground(null);
				amountPanel.setOpaque(false);
			}
			String amt = currency.formatSemiFancy(matchingTxn.getValue(), dec);
			if (amountLabel == null) {
				amountLabel = new JLabel(amt);
				amountLabel.setBorder(emptyBorder);
				amountLabel.addMouseListener(this);
			}
			amountLabel.setForeground(nonEditableField);
			if (amountText == null){
				
			}
			amountPanel.add(amountLabel, BorderLayout.CENTER);
			amountPanel.setVisible(this.type != SIMILAR);
			return amountPanel;
		}

		
		/**
		 * Text width plus both side insets and text height plus 10, capped at max.width. Example:
		 * a 150 px label gives 162 px wide; a 250 px label would give 262 but is capped at 198.
		 */
		public Dimension getFieldSize(JLabel l) {
			Dimension d = getStringDimension(l.getText(), l.getFont());
			d.width += 2 * inset;
			d.height += 10;
			d.width = d.width > max.width ? max.width : d.width;
			return d;
		}

		public boolean getSelected() {
			return this.selected;
		}

		/**
		 * Returns null for the batch card. Otherwise it closes the category editor and copies the
		 * labels into the matching transaction: the description placeholder becomes null, the
		 * shown date sets both date and tax date, and for a single split the category is set only
		 * if the label is not the placeholder and an account has that exact name.
		 */
		public OnlineTxnMerger.DownloadedTxnAction getAxn() {
			if (axn == null){
				return null;
			}
			
			setEditing(false);
			this.matchingTxn.setDescription(descLabel.getText().trim().equals("("+ _mdGUI.getStr("table_column_description")+ ")") ? null : descLabel.getText().trim());
			int date = dateFmt.parseInt(dateLabel.getText());
			this.matchingTxn.getParentTxn().setDateInt(date);
			this.matchingTxn.getParentTxn().setTaxDateInt(date);

			if (this.matchingTxn.getOtherTxnCount() == 1) {
				String acctName = this.catLabel.getText().trim();
				if (!acctName.equals("(" + _mdGUI.getStr("table_column_category") + ")")) {
					Account acct = _mdGUI.getMain().getRootAccount().getAccountByName(acctName);
					if (acct != null) {
						this.matchingTxn.getOtherTxn(0).setAccount(acct);
					}
				}
			}
			return axn;
			
		}

		private Dimension getStringDimension(String s, Font f) {
			FontMetrics fm = getFontMetrics(f);
			int width = fm.stringWidth(s);
			int height = fm.getHeight();
			return new Dimension(width, height);
		}

		public JButton getButton() {
			return this.button;
		}
		
		
		/**
		 * Switches the payee between label and text field. In edit mode the field starts from the
		 * label (or the transaction's description if the label is empty) and is focused and fully
		 * selected after pending events. In display mode the label takes the field's text when a
		 * field exists, a placeholder when blank, and an HTML tooltip listing memo and check
		 * number when they are not empty.
		 */
		private JPanel editDesc(boolean editing) {
			if (axn == null) {
				return null;
			}
			// Entering edit mode sets isDirty; leaving it never clears it.
			this.isDirty = editing ? editing : this.isDirty;
			if (descPanel == null) {
				descPanel = new JPanel(new BorderLayout());
				descPanel.setBackground(null);
				descPanel.setOpaque(false);
			} else {
				descPanel.removeAll();
			}
			if (descLabel == null) {
				descLabel = new JLabel();
				descLabel.addMouseListener(this);
			}
			descPanel.setBorder(editing ? this.selLineBorder : emptyBorder);
			String s = "";
			if (editing) {
				s = descLabel.getText().equals("") ? matchingTxn.getDescription() : descLabel.getText();
				if (this.descText == null) {
					this.descText = new JTextField();
					this.descText.setFont(descLabel.getFont());
					this.descText.setForeground(editableField);
					this.descText.addFocusListener(this);
					this.descText.addKeyListener(this);
					this.descText.setBorder(null);
					this.descText.setBackground(null);
					descText.setOpaque(false);
				}
				if (descCompleter == null) {
					// The completer is created once per card and uses this card's
					// findAutoCompletions.
					descCompleter = new AutoCompletion(this, this.descText);
				}
				this.descText.setText(s);
				this.descPanel.add(this.descText, BorderLayout.CENTER);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						VerticalTxn.this.descText.requestFocusInWindow();
						VerticalTxn.this.descText.selectAll();
					}
				});
			} else {
				s = descText == null ? matchingTxn.getDescription() : this.descText.getText();
				s = StringUtils.isBlank(s) ? "(" + _mdGUI.getStr("table_column_description") + ")" : s;
				this.descLabel.setText(s);

				String tText = "<html><body>";
				tText = tText + (_mdGUI.getStr("table_column_description") + ": " + s);
				String checkNum = this.matchingTxn.getCheckNumber();
				String memo = this.matchingTxn.getParentTxn().getMemo();

				if (!memo.equals("")) {
					tText = tText + ("<br/>" + _mdGUI.getStr("table_column_memo") + ": " + memo);
				}

				if (!checkNum.equals("")) {
					tText = tText + ("<br/>" + _mdGUI.getStr("table_column_checknum") + ": " + checkNum);
				}

				tText = tText + "</body></html>";

				descLabel.setToolTipText(tText);
				this.descPanel.add(descLabel, BorderLayout.CENTER);
				descLabel.setForeground(editable ? editableField : nonEditableField);
				descPanel.setPreferredSize(getFieldSize(descLabel));
			}
			descPanel.revalidate();
			descPanel.repaint();
			return descPanel;
		}
		
		/**
		 * Switches the date between label and JDateField. Display mode shows the field's date when
		 * a field exists, else the transaction's date, so leaving the field commits its value to
		 * the label. Hidden on SIMILAR cards.
		 */
		private JPanel editDate(boolean editing) {
			if (axn == null) {
				return null;
			}
			isDirty = editing ? editing : isDirty;
			if (datePanel == null) {
				datePanel = new JPanel(new BorderLayout());
				datePanel.setBackground(null);
				datePanel.setOpaque(false);
			} else {
				datePanel.removeAll();
			}
			if (dateLabel == null) {
				dateLabel = new JLabel();
				dateLabel.addMouseListener(this);
			}
			datePanel.setBorder(editing ? this.selLineBorder : emptyBorder);
			if (editing) {
				if (dateField == null) {
					dateField = new JDateField(dateFmt);
					dateField.setBorder(null);
					dateField.setBackground(null);
					dateField.setFont(dateLabel.getFont());
					dateField.setForeground(editableField);
					dateField.addFocusListener(this);
					dateField.addKeyListener(this);
					dateField.setOpaque(false);
				}
				// Starts the editor from the shown label text, or from the transaction's date
				// while the label is still empty.
				dateField.setText(!dateLabel.getText().equals("") ? dateLabel.getText() : dateFmt.format(matchingTxn.getDateInt()));
				datePanel.add(dateField, BorderLayout.CENTER);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						VerticalTxn.this.dateField.requestFocusInWindow();
					}
				});
			} else {
				int d = dateField == null ? matchingTxn.getDateInt() : dateField.getDateInt();
				String formattedD = dateFmt.format(d);
				dateLabel.setText(formattedD);
				datePanel.add(dateLabel, BorderLayout.CENTER);
				dateLabel.setForeground(editable ? editableField : nonEditableField);
				dateLabel.setToolTipText(_mdGUI.getStr("table_column_date") + ": " + formattedD);
				datePanel.setPreferredSize(getFieldSize(dateLabel));
			}
			datePanel.setVisible(this.type != SIMILAR);
			datePanel.revalidate();
			datePanel.repaint();
			return datePanel;
		}

		/**
		 * With more than one split, editing opens a splits window instead of an inline editor, and
		 * the label shows a split count. With one split, editing puts an account selector in place
		 * of the label. Display mode shows the chosen category (or the split table as a tooltip).
		 * The panel is 15 px wider while editing, leaving room for the selector button.
		 */
		private JPanel editCat(boolean editing) {
			if (axn == null) {
				return null;
			}

			String tText = "<html><body>";
			isDirty = editing ? editing : isDirty;

			if (catPanel == null) {
				catPanel = new JPanel(new BorderLayout());
				catPanel.setBackground(null);
				catPanel.setOpaque(false);
			} else {
				catPanel.removeAll();
			}
			catPanel.setBorder(editing ? this.selLineBorder : emptyBorder);

			int numSplits = matchingTxn.getOtherTxnCount();

			if (catLabel == null) {
				catLabel = new JLabel("");
				catLabel.addMouseListener(this);
			}

			String s = _mdGUI.getStr("split_txn") + " (" + numSplits + ")";

			if (editing) {
				if (numSplits > 1) {
					if (splitsWin == null) {
						// Edits happen on a duplicate of the parent. The action's suggested
						// transaction is pointed at that copy and its value adjusted to the
						// downloaded amount. This path needs the action to be an
						// OnlineTxnMerger.TxnCleanup.
						ParentTxn copy = matchingTxn.getParentTxn().duplicate();
						this.matchingTxn = copy;
						((OnlineTxnMerger.TxnCleanup)axn).suggestedSimilarTxn = copy;
						OnlineTxnMerger.SplitTxnCopier.adjustValue(this.matchingTxn.getParentTxn(), 
								((OnlineTxnMerger.TxnCleanup)axn).getTxn().getValue());
						splitsWin = new SplitsWindow(statPanel, this.matchingTxn.getParentTxn(), this.matchingTxn.getAccount().getRootAccount(),
								_mdGUI, this.matchingTxn.getAccount(), true, false, this.matchingTxn.getValue(), this.matchingTxn.getDescription());
						// The window is built once per card, and hiding it puts the category back
						// into display mode.
						splitsWin.addComponentListener(new ComponentAdapter() {
							public void componentHidden(ComponentEvent e) {
								editCat(false);
							}
						});
					}
					// Re-renders the split label before showing the window; the recursive call
					// takes the display branch.
					editCat(false);
					splitsWin.setVisible(true);
				} else {
					// Starts from the label text, or the split's account name while the label is
					// blank; the placeholder then becomes an empty selection.
					s = StringUtils.isBlank(catLabel.getText()) ? this.matchingTxn.getOtherTxn(0).getAccount().getFullAccountName() : catLabel.getText();
					if (catAccount == null) {
						catAccount = new AccountSelector(_mdGUI, _mdGUI.getCurrentAccount().getRootAccount(), AcctFilter.CATEGORY_CHOICE_FILTER);
						catAccount.setSelectorButtonPosition(2);
						catAccount.setTextBgColor(null);
						catAccount.setTextBorder(null);
						catAccount.setTextFont(catLabel.getFont());
	
						catAccount.setBackground(null);
						catAccount.setTextFgColor(Color.darkGray);
						catAccount.addEditingListener(this);
					}
					s = s.equals("(" + _mdGUI.getStr("table_column_category") + ")") ? "" : s;
	
					catAccount.setSelectedAccountByName(s);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							VerticalTxn.this.catAccount.requestFocus();
						}
					});
					catPanel.add(catAccount, BorderLayout.CENTER);
				}
			} else {
				if (numSplits > 1) {
					CurrencyType c = matchingTxn.getAccount().getCurrencyType();
					tText = tText + "<table border='0'><tr><th>" + _mdGUI.getStr("table_column_description") + "</th>" +
							"<th>" + _mdGUI.getStr("table_column_category") + "</th><th>" + _mdGUI.getStr("table_column_amount") + "</th></tr>";
					// The split table needs the matching transaction to be a ParentTxn.
					ParentTxn ptxn = (ParentTxn)matchingTxn;
					for (int i = 0; i < numSplits; ++i) {
						SplitTxn split = ptxn.getSplit(i);
						tText = tText + "<tr><td>" + split.getDescription() + "</td>" +
									"<td>" + split.getAccount() + "</td>" +
									"<td align=right>" + c.format(split.getAmount(), dec) + "</td></tr>";
					}
					tText = tText + "</table>";
				} else {
					// Uses the selector's account once a selector exists, so a category picked
					// there stays shown after editing ends.
					s = this.catAccount == null ? matchingTxn.getOtherTxn(0).getAccount().getFullAccountName() : catAccount.getSelectedAccount().getFullAccountName();
					tText = tText + _mdGUI.getStr("table_column_category") + ": " + s;
				}
				tText = tText + "</body></html>";

				catLabel.setForeground(editable ? editableField : nonEditableField);
				catPanel.add(catLabel, BorderLayout.CENTER);
			}
			s = StringUtils.isBlank(s) ? "(" + _mdGUI.getStr("table_column_category") + ")" : s;

			catLabel.setText(s);
			catLabel.setToolTipText(tText);

			Dimension prefSize = getFieldSize(catLabel);
			prefSize.width = editing ? prefSize.width + 15 : prefSize.width;
			catPanel.setPreferredSize(prefSize);
			catPanel.revalidate();
			catPanel.repaint();
	
			return catPanel;
		}
		
		
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		/**
		 * Both field colors become black, so from the first selection on, labels show black even
		 * on read-only cards. All fields are redrawn in display mode. Deselecting cleans dirty
		 * fields; selecting while the panel has focus moves focus to the button after pending
		 * events.
		 */
		public void setSelected(boolean isSelected) {
			this.selected = isSelected;
			
			editableField = Color.BLACK;
			nonEditableField = Color.BLACK;
			
			editAmount(false);
			editCat(false);
			editDesc(false);
			editDate(false);
			
			setEditing(isSelected);
			
			if (!isSelected){
				clean(isDirty);
			}else if (takeFocus){
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						button.requestFocusInWindow();
					}
				});
			}
			
			this.revalidate();
			this.repaint();
		}

		/**
		 * Only false has an effect: it closes the category editor.
		 */
		public void setEditing(boolean editing){
			if (!editing){
				editCat(editing);
			}
		}
		
		
		/**
		 * Drops all labels and editors so the next display calls rebuild them from the matching
		 * transaction, discarding text typed but not written by getAxn.
		 */
		private void clean(boolean isDirty) {
			if (isDirty) {
				dateLabel = null;
				dateField = null;

				descLabel = null;
				descText = null;

				catAccount = null;
				catLabel = null;

				editDate(false);
				editDesc(false);
				editCat(false);
				this.isDirty = false;
			}
		}

		/**
		 * A selected card gets a vertical gradient (blue when the panel has focus, gray otherwise)
		 * softened by the white overlay. Every card gets a light gray bottom separator.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			int panelHeight = this.getHeight();
			int panelWidth = this.getWidth();

			Color c1 = gradient1;
			Color c2 = gradient2;

			if (this.selected) {
				c1 = OnlineTxnStatusPanel2.this.takeFocus ? selectedRowGradient1 : Color.LIGHT_GRAY;
				c2 = OnlineTxnStatusPanel2.this.takeFocus ? selectedRowGradient2 : Color.GRAY;

				((Graphics2D) g).setPaint(new GradientPaint(0, 0, c1, 0, panelHeight, c2));
				g.fillRect(0, 0, panelWidth, panelHeight);
				g.setColor(highlightOverlayColor);
				g.fillRect(0, 0, panelWidth, panelHeight);
			}

			g.setColor(Color.lightGray);
			g.drawLine(0, panelHeight - 1, panelWidth, panelHeight - 1);
		}

		/**
		 * Enter moves through the fields: button to date (or payee when the date is hidden, as on
		 * SIMILAR cards), date to payee, payee to category, then back to the button, closing the
		 * category editor. Read-only cards ignore it.
		 */
		private void nextComponent(Object source) {
			if (!editable){
				return;
			}
			
			if (source == button) {
				if (datePanel.isVisible()){
					editDate(true);
				}else{
					editDesc(true);
				}
			} else if (source == dateField) {
				editDesc(true);
			} else if (source == descText) {
				editCat(true);
			} else if ((this.catAccount != null) && (this.catAccount.hasEditFocus())) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						button.requestFocusInWindow();
						editCat(false);
					}
				});
			}
		}

		public void mouseClicked(MouseEvent e) {
			// Any click gives the panel focus, so the clicked card paints in the focused colors.
			OnlineTxnStatusPanel2.this.takeFocus = true;
			Object src = e.getSource();
			
			if (id != selectedTxnId){
				this.statPanel.setSelectedTxn(this.id);
			}
			
			if (editable){
				if (src == descLabel) {
					editDesc(true);
				} else if (src == dateLabel) {
					editDate(true);
				}
				// Opens the category editor only when its label was clicked and closes it for
				// clicks anywhere else on the card.
				editCat(src == catLabel);
			}
			// A click on the card background focuses its button through takeFocus and closes the
			// category editor.
			if (src == this){
				takeFocus(true);
				editCat(false);
			}else{
				revalidate();
				repaint();
			}
		}

		/**
		 * Hover outlines each editable field with a rounded border; field text turns dark gray on
		 * hover.
		 */
		public void mouseEntered(MouseEvent e) {
			if (editable) {
				Border theBorder = this.selected ? selBorder : notSelBorder;
				Object src = e.getSource();
				if (src == descLabel) {
					descPanel.setBorder(theBorder);
					descLabel.setForeground(Color.darkGray);
				} else if (src == dateLabel) {
					datePanel.setBorder(theBorder);
				} else if (src == catLabel) {
					catPanel.setBorder(theBorder);
					catLabel.setForeground(Color.darkGray);
				} else if (src == this.catAccount) {
					this.catAccount.setBorder(theBorder);
				}
			}
		}

		public void mouseExited(MouseEvent e) {
			if (editable) {
				Object src = e.getSource();
				if (src == descLabel) {
					descPanel.setBorder(emptyBorder);
					descLabel.setForeground(editable ? editableField : nonEditableField);
				} else if (src == dateLabel) {
					datePanel.setBorder(emptyBorder);
					dateLabel.setForeground(editable ? editableField : nonEditableField);
				} else if (src == catLabel) {
					catPanel.setBorder(emptyBorder);
					catLabel.setForeground(editable ? editableField : nonEditableField);
				} else if (src == this.catAccount) {
					this.catAccount.setBorder(emptyBorder);
				}
			}
		}

		/**
		 * Selects the card on press, before the button's action fires.
		 */
		public void mousePressed(MouseEvent e) {
			Object src = e.getSource();
			if (src == button){
				setSelectedTxn(this.id);
			}
		}
		
		public void mouseReleased(MouseEvent e) {

		}

		public void focusGained(FocusEvent e) {
		}

		/**
		 * Leaving the payee or date editor returns that field to a label that shows the typed
		 * value.
		 */
		public void focusLost(FocusEvent e) {
			Object src = e.getSource();
			if (src == this.descText) {
				editDesc(false);
			} else if (src == dateField) {
				editDate(false);
			}
		}

		/**
		 * In a field, Enter advances to the next field. On the button: Down and Up move between
		 * cards, clamped at the ends (Up on id 0 stays 0); Alt+Enter starts editing; Enter
		 * confirms; Left returns focus to the register.
		 */
		public void keyPressed(KeyEvent e) {
			int keyCode = e.getKeyCode();
			Object src = e.getSource();
			
			if (src != button){
				if (keyCode == KeyEvent.VK_ENTER) {
					nextComponent(src);
				}
			}else{
				if (keyCode == KeyEvent.VK_DOWN){
					setSelectedTxn(this.id<vTxns.size() - 1 ? this.id + 1 : this.id);
				}else if (keyCode == KeyEvent.VK_UP){
					setSelectedTxn(this.id>0 ? this.id - 1 : 0);
				}else if ((e.isAltDown()) && (keyCode == KeyEvent.VK_ENTER)) {
					nextComponent(src);
				}else if (keyCode == KeyEvent.VK_ENTER) {
					confirmSelection(getAxn());
				}else if (keyCode == KeyEvent.VK_LEFT){
					takeFocus(false);
				}
			}
		}

		public void keyReleased(KeyEvent e) {

		}

		public void keyTyped(KeyEvent e) {

		}

		/**
		 * Rounded field border. Its insets are half the inset value vertically and the full value
		 * horizontally. selected is the enclosing card's flag.
		 */
		class RoundedBorder implements Border {

			private RoundRectangle2D outer;
			private boolean line = false;
			private int inset = 0;

			public RoundedBorder(int inset){
				this(inset, false);
			}

			public RoundedBorder(int inset, boolean line) {
				this.line = line;
				this.inset = inset;
			}

			public Insets getBorderInsets(Component c) {
				return new Insets(inset / 2, inset, inset / 2, inset);
			}

			public boolean isBorderOpaque() {
				return false;
			}

			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				this.getBorderShape(width, height, x, y);

				// Selected line borders draw a 2 px outline; every other case fills the shape with
				// the translucent color.
				if (selected && !line) {
					g2d.setColor(mouseoverFieldFillColor);
					g2d.fill(outer);
				} else if (selected && line) {
					g2d.setColor(mouseoverSelectedFieldLineColor);
					g2d.setStroke(new BasicStroke(2f));
					g2d.draw(outer);
				} else {
					g2d.setColor(mouseoverFieldFillColor);
					g2d.fill(outer);
				}
			}

			private RoundRectangle2D getBorderShape(int width, int height, int x, int y) {
				// Rounded rectangle 1 px inside the component edges with a 16 px corner arc; the
				// shape is kept in outer for painting.
				return this.outer = new RoundRectangle2D.Float(1, 1, width - 2, height - 2, 16, 16);
			}
		}

		/**
		 * Completes only the payee field, and not for an empty prefix. Matching payees from the
		 * account's transactions come first, honoring the case-sensitivity preference. Otherwise
		 * it returns the first address book entry whose name starts with the prefix, a
		 * case-sensitive test. The address book is cached on the panel and shared by all cards.
		 */
		public Object[] findAutoCompletions(JTextComponent field, String prefix) {
			if (field == this.descText) {
				if (prefix.length() < 1) {
					return null;
				}
				Account acct = this.matchingTxn.getAccount();
				if (acct == null) {
					return null;
				}

				ParentTxn[] matches = acct.getRootAccount().getTransactionSet().matchPayee(acct, prefix, caseSensitiveAutoCompletion, 1);
				if ((matches != null) && (matches.length > 0)) {
					return matches;
				}

				if (addressBook == null) {
					addressBook = acct.getRootAccount().getAddressBook();
				}
				int sizeOfBook = addressBook.getSize();
				for (int count = 0; count < sizeOfBook; count++) {
					AddressBook.AddressEntry entry = addressBook.getEntry(count);
					if (entry.getName().startsWith(prefix)) {
						return new AddressBook.AddressEntry[] { entry };
					}
				}
				return null;
			}
			return null;
		}

		/**
		 * Transactions complete to their description and address entries to their name; other
		 * objects use their string form.
		 */
		public String getTextForObject(JTextComponent completionField, Object obj) {
			if ((obj instanceof AbstractTxn)) {
				return ((AbstractTxn)obj).getDescription();
			}
			if ((obj instanceof AddressBook.AddressEntry)) {
				return ((AddressBook.AddressEntry)obj).getName();
			}
			if ((obj instanceof String)) {
				return (String)obj;
			}

			return String.valueOf(obj);
		}
	}

	
	/**
	 * Section header: bold white text over the toolbar image stretched to the label size, with the
	 * image drawn before the text so the text stays on top.
	 */
	private class HeaderLabel extends JLabel{
		
		public HeaderLabel(String text){
			super(text);
			this.setForeground(Color.white);
			this.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
			this.setFont(this.getFont().deriveFont(Font.BOLD));
		}
		
		protected void paintComponent(Graphics g) {
			Dimension sz = this.getSize();
			Image img = _mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_bg.png");
			g.drawImage(img, 0, 0, sz.width, sz.height , null);
			super.paintComponent(g);
		}
	}
}
