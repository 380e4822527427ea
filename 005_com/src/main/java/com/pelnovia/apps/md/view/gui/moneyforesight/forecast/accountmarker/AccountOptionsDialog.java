/*
 * Builds a modal dialog that shows the forecastable accounts in an upper table and the markers of
 * the selected account in a lower table. Selecting an account row loads that account's markers
 * from the account helper into the marker model. The Add and Remove buttons change the marker
 * list. The marker model's callback then writes the whole list back through the helper. The
 * selection in the accounts table is state shared by loading, adding and saving, and all three act
 * only on the account selected at that moment.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * A modal dialog that contains the options for all forecastable accounts
 * in the file.
 */
public class AccountOptionsDialog {

    private final JDialog dialog;

    private final JTable accountsTable = new JTable();
    private final JTable accountMarkerTable = new JTable();
    
    private final AccountMarkerTableModel accountMarkerTableModel; 
    private final AccountOptionsTableModel accountOptionsTableModel = new AccountOptionsTableModel();

	private final AccountHelper accountHelper;

	private final JButton addMarkerButton;
	private final JButton removeMarkerButton;

	public AccountOptionsDialog(JFrame owner, AccountHelper accountHelper) {
        NullArgumentException.throwIfNull(owner, "owner");
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");

        this.accountHelper = accountHelper;

        // The callback receives the marker list from the model and saves it to whichever account
        // is selected when it fires. If getSelectedAccount returns null, nothing is saved.
        accountMarkerTableModel = new AccountMarkerTableModel(markers -> {
        	Account selectedAccount = getSelectedAccount();
        	if( selectedAccount != null ) {
        		this.accountHelper.updateAccountMarkers(selectedAccount, markers);        		
        	}
        });
        
        this.dialog = new JDialog(owner, true);
        this.dialog.setTitle("Foresight - Account Options");
        this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.dialog.setResizable(true);
        
        // Both buttons must exist before updateButtons runs below and before createMarkersPanel
        // adds them. Until they are assigned these final fields are still null, so reordering
        // these lines would cause a NullPointerException.
        addMarkerButton = initAddMarkerButton();
        removeMarkerButton = initRemoveMarkerButton();

        // At this point no account row is selected, so updateButtons leaves both Add and Remove
        // disabled.
        accountOptionsTableModel.setRows(accountHelper.getForecastableAccounts());
        updateButtons();

        initAccountsTable();

        this.dialog.add(createCentrePanel(), BorderLayout.CENTER);

        final JPanel bottomPanel = createBottomPanel();
        this.dialog.add(bottomPanel, BorderLayout.SOUTH);

        this.dialog.pack();
        this.dialog.setLocationRelativeTo(owner);
    }

	private JButton initAddMarkerButton() {
		JButton button = new JButton();
		button.setAction(new AbstractAction("Add") {
			private static final long serialVersionUID = 6955252273449330072L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				AccountOptionsDialog.this.onAddMarkerActionPerformed();
			}
		});
		return button;
	}

	/**
	 * The helper receives the new marker before the table model does. The new marker is tied to
	 * the account only through its UUID.
	 */
	private void onAddMarkerActionPerformed() {
		Account selectedAccount = getSelectedAccount();
		if (selectedAccount == null) {
			return;
		}
		
		final AccountMarkerInfo marker = new AccountMarkerInfo();
		marker.setName("New marker");
		String accountUUID = selectedAccount.getUUID();
		marker.setAccountUUID(accountUUID);
		
		accountHelper.addMarkerToAccount(marker, selectedAccount);
		accountMarkerTableModel.addMarker(marker);
	}
	
	private JButton initRemoveMarkerButton() {
		JButton button = new JButton();
		button.setAction(new AbstractAction("Remove") {
			private static final long serialVersionUID = 6955252273449330072L;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				AccountOptionsDialog.this.onRemoveMarkerActionPerformed();
			}
		});
		return button;
	}
	
	private void onRemoveMarkerActionPerformed() {
		// Every selected marker row is removed in one call. Buttons are then re-evaluated, because
		// the removed rows can no longer count as a selection.
		int[] selectedRows = accountMarkerTable.getSelectedRows();
		accountMarkerTableModel.removeRows(selectedRows);
		updateButtons();
	}
	
	private void initAccountsTable() {
        this.accountsTable.setPreferredScrollableViewportSize(new Dimension(600, 400));
        this.accountsTable.setModel(accountOptionsTableModel);
        accountOptionsTableModel.configureColumns(this.accountsTable);

        this.accountsTable.getSelectionModel()
            .addListSelectionListener(e -> {
                // A mouse drag produces a series of adjusting selection events. Ignoring them
                // makes the markers load once, for the final row only.
                if (!e.getValueIsAdjusting())
					AccountOptionsDialog.this.onAccountSelected();
            });
    }
    
    private JSplitPane createCentrePanel() {
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createAccountsTable(), createMarkersPanel());
		// A weight of 1.0 gives all extra height to the accounts pane, so the markers pane stays
		// at its preferred height when the dialog is resized.
		splitPane.setResizeWeight(1.0);
		return splitPane;
	}

	private JPanel createMarkersPanel() {
		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JLabel label = new JLabel("Markers");
		outerPanel.add(label, BorderLayout.NORTH);
		
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(createAccountMarkersTable(), BorderLayout.CENTER);

		// The grid has three rows but holds only two buttons. Each button therefore takes a third
		// of the panel height, and the last slot stays empty.
		JPanel buttonPanel = new JPanel(new GridLayout(3,1, 0, 5));
		buttonPanel.add(addMarkerButton);
		buttonPanel.add(removeMarkerButton);
		innerPanel.add(buttonPanel, BorderLayout.EAST);
		
		outerPanel.add(innerPanel, BorderLayout.CENTER);
		
		return outerPanel;
	}

	private JPanel createAccountsTable() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JScrollPane jScrollPane = new JScrollPane(this.accountsTable);
        JLabel accountsLabel = new JLabel("Accounts");
        panel.add(accountsLabel, BorderLayout.NORTH);
        panel.add(jScrollPane, BorderLayout.CENTER);
        return panel;
	}

	private JScrollPane createAccountMarkersTable() {
		accountMarkerTable.setPreferredScrollableViewportSize(new Dimension(350, 80));
		accountMarkerTable.setModel(accountMarkerTableModel);
		accountMarkerTableModel.configureColumns(accountMarkerTable);
		// Every change in the marker selection recomputes whether Remove is enabled.
		accountMarkerTable.getSelectionModel().addListSelectionListener(
				e -> AccountOptionsDialog.this.updateButtons());
		
		return new JScrollPane(accountMarkerTable);
	}

    /**
     * Create and return the bottom panel.
     * @return The bottom panel component. Never {@code null}.
     */
    private JPanel createBottomPanel() {
        return createButtonPanel();
    }

    /**
     * Create and return the bottom button panel.
     * <p>This will also bind the close action to Esc.
     * @return The bottom button panel. Never {@code null}.
     */
    private JPanel createButtonPanel() {

        // The close action, bound to Esc:
        Action closeAction = new AbstractAction("Close") {
            private static final long serialVersionUID = -2105700358399101940L;
            @Override
            public void actionPerformed(ActionEvent e) {
                AccountOptionsDialog.this.dialog.dispose();
            }
        };

        // Pressing Esc anywhere in the dialog runs the same dispose as the Close button.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, AccountOptionsDialog.this.dialog.getLayeredPane());

        final JPanel pane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        pane.add(new JButton(closeAction));

        return pane;
    }

    private void onAccountSelected() {
    	int selectedRow = accountsTable.getSelectedRow();
    	
		// A row index of -1 means nothing is selected. Clearing the marker table then stops it
		// from showing the markers of the previously selected account.
		if( selectedRow != -1 ) {			
			Account selectedAccount = accountOptionsTableModel.getAccountAtRow(selectedRow);
			
			List<AccountMarkerInfo> markers = accountHelper.getMarkersForAccount(selectedAccount);
			accountMarkerTableModel.setRows(markers);
    	} else {
    		accountMarkerTableModel.clear();
    	}
		
		updateButtons();
	}

	/** Close the dialog unconditionally. */
    void close() {
        this.dialog.dispose();
    }

    /**
     * Launch the dialog, blocking until the user closes it.
     */
    public void show() {
        // The dialog is modal, so this call blocks until the user closes it. The account rows are
        // reloaded only after it returns, so the next show starts from the helper's current list.
        this.dialog.setVisible(true);
        List<Account> accounts = accountHelper.getForecastableAccounts();
        accountOptionsTableModel.setRows(accounts);
    }
    
    private void updateButtons() {
    	// Add requires a selected account, and Remove requires at least one selected marker. For
    	// example, with account row 2 selected and no marker rows selected, Add is enabled and
    	// Remove is disabled.
    	boolean enableAddMarkerButton = (this.accountsTable.getSelectedRow() != -1);
        addMarkerButton.setEnabled( enableAddMarkerButton );

        boolean enableRemoveButton = accountMarkerTable.getSelectedRowCount() != 0;
        removeMarkerButton.setEnabled(enableRemoveButton);
    }
    
    private Account getSelectedAccount() {
		// When nothing is selected, the row index -1 is passed through unchanged. Both callers
		// treat a null result as no account selected.
		int selectedRow = accountsTable.getSelectedRow();
		return accountOptionsTableModel.getAccountAtRow(selectedRow);
    }
}
