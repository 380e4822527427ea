/*
 * Shows a Swing panel that lists each linked online banking connection (an item) followed by its
 * online accounts, and lets the user map each online account to a local account in the current
 * book. The constructor wires the service, PlaidConnection, account mapping and license, then
 * calls updateMapTable, which rebuilds the rows held by MappingTableData. ItemAccountRenderer
 * draws each row, and handleClickOnRow turns a mouse release into a popup menu whose actions call
 * refreshItem, disconnectItem or setMatch. Network work runs as tasks on the plus controller, and
 * results return to the Swing thread through invokeLater. StatusCheckerTask polls the signup
 * status, and setNewState rebuilds the table and buttons only when the status changes.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.DefaultOnlineUIProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.MDPlusController;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OvalBorder;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class MDPlusAccountsPanel extends JPanel {

  /** The Pelnovia supported date formats. */
  private static final List<ImportDateFieldOrder> DATE_FORMATS = ImportDateFieldOrder.allFields();

  private final PelnoviaGUI         mdGUI;
  private final MDImages              images;
  private final MDColors              colors;
  private final MDStrings             strings;
  private final Resources             res;
  private final OnlineService         service;
  private final MDAction              refreshAction;
  private final MDAction              addLinkAction;
  private final AccountBook           book;
  private final PlaidConnection       plaidConnection;
  /**
   * Model behind accountList; updateMapTable replaces its whole row set on every rebuild.
   */
  private final MappingTableData      listData;
  /**
   * Links online account numbers to local accounts; the renderer and popup read it, and setMatch
   * writes it.
   */
  private       OnlineAccountMapping  mapping;
  private       JList<AccountMappingRow>   accountList;
  private       ItemAccountRenderer   renderer;
  /**
   * Poller that is created in the constructor but only scheduled once updateTask runs after a link
   * or relink URL is opened; cancelOperations removes it.
   */
  private       StatusCheckerTask     statusChecker;
  /**
   * Spinner shown in indeterminate mode while background work runs, and hidden again from the
   * Swing thread when that work finishes.
   */
  private final JProgressBar          progressBar;
  /**
   * Stays null when the license lookup in the constructor throws.
   */
  private final MDPlus.MDPlusLicense  plusLicense;
  
  /**
   * Builds the service and connection objects before the list is filled, because updateMapTable at
   * the end reads both plaidConnection and service.
   */
  public MDPlusAccountsPanel(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI      = mdGUI;
    this.strings    = mdGUI.getStrings();
    this.images     = mdGUI.getImages();
    this.colors     = mdGUI.getColors();
    this.book       = mdGUI.getCurrentBook();
    this.service    = PlaidConnection.getPlaidService(this.book);
    this.plaidConnection = new PlaidConnection(this.book, new DefaultOnlineUIProxy(mdGUI, book, null));
    this.mapping    = new OnlineAccountMapping(this.book, this.service);
    this.res        = mdGUI.getResources();
    this.listData   = new MappingTableData();
    // Both actions start disabled or unchecked; updateButtons enables them only for a subscribed
    // or activated signup status.
    this.refreshAction = MDAction.make(strings.refresh)
            .enabled(false)
            .callback(event -> refreshAllAccounts());
    this.addLinkAction = MDAction.make(strings.mdplus_signup_link_accounts)
            .callback(event -> addAccounts());
    MDPlus.MDPlusLicense elic = null;
    // A lookup failure is swallowed and plusLicense stays null; the status call in updateMapTable
    // then throws inside its own try block, so the buttons keep their initial state.
    try {
      elic = MDPlus.singleton().getLicenseForBook(this.book, true);
    } catch (Exception e) {
      // no-op
    }
    this.plusLicense = elic;
    // The range is 0 to 1000, but the bar is only ever used in indeterminate mode; the client
    // properties ask for a small circular style where the look and feel supports them.
    this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1000);
    this.progressBar.setOpaque(false);
    this.progressBar.setBorder(new EmptyBorder(0,0,0,0));
    this.progressBar.putClientProperty("JProgressBar.style", "circular");
    this.progressBar.putClientProperty("JComponent.sizeVariant", "small");
    this.progressBar.setVisible(false);

    accountList = new JList<>(this.listData);
    AccountTreeCellRenderer accountCellRenderer = new AccountTreeCellRenderer(mdGUI);
    accountCellRenderer.setShowFullAccountName(true);
    accountCellRenderer.setShowCurrency(true);
    accountCellRenderer.setFillAllSpace(true);
    accountCellRenderer.setNullEntryLabel(strings.none);
    accountCellRenderer.setNullEntryColor(MDColors.getSingleton().secondaryTextFG);
    accountList.setCellRenderer(new ItemAccountRenderer());
    // A fixed height lets JList size rows without asking the renderer to measure each row.
    accountList.setFixedCellHeight(AccountTreeCellRenderer.preferredHeight);
    accountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    accountList.setVisibleRowCount(8);
    // The renderer instance is kept so handleClickOnRow can configure it for the clicked row
    // before hit-testing.
    accountList.setCellRenderer(this.renderer = new ItemAccountRenderer());

    final JScrollPane scrollPane = new JScrollPane(accountList);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);


    // tabIndex counts grid rows: 0 for the description, 1 for the toolbar, 2 for the list; the
    // 300x300 rigid area shares row 2 to hold a minimum size.
    int tabIndex = 0;
    this.add(new JTextPanel(strings.mdplus_table_desc), GridC.getc(0, tabIndex++).wx(1.0f).fillx().insets(12, 12, 20, 12));
    JPanel topPanel = new JPanel(new GridBagLayout());
    topPanel.add(this.progressBar, GridC.getc(0,0).east());
    // The strut shares cell (0,0) with the spinner and takes the spare width, which keeps the two
    // buttons pushed to the right.
    topPanel.add(Box.createHorizontalStrut(10), GridC.getc(0,0).wx(1.0f));
    topPanel.add(new JButton(this.refreshAction), GridC.getc(1, 0).leftInset(12));
    topPanel.add(new JButton(this.addLinkAction), GridC.getc(2, 0).leftInset(12));
    this.add(topPanel, GridC.getc(0, tabIndex++).wx(1.0f).fillx().bottomInset(8));
    this.add(scrollPane, GridC.getc(0, tabIndex).wxy(1.0f, 1.0f).fillboth());
    this.add(Box.createRigidArea(new Dimension(300,300)), GridC.getc(0, tabIndex));

    // Fills the list once at construction; later rebuilds come from refresh callbacks and from
    // setNewState.
    updateMapTable();

    // Only mouse releases are handled; when handleClickOnRow shows no popup, the default release
    // handling still runs.
    this.accountList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        if(!handleClickOnRow(e)){
          super.mouseReleased(e);
        }
      }
    });
    this.statusChecker = new StatusCheckerTask();
  }

  /**
   * Maps a signup status to the two actions. Only SUBSCRIBED and ACTIVATED enable them; null and
   * every other status disable both, so an UNKNOWN status leaves refresh and add disabled.
   */
  public void updateButtons(MDPlus.SignupStatus status) {
    if(status == null) {
      this.refreshAction.setEnabled(false);
      this.addLinkAction.setEnabled(false);
      return;
    }
    switch(status) {
      case SUBSCRIBED:  // fall-through
      case ACTIVATED:
        this.refreshAction.setEnabled(true);
        this.addLinkAction.setEnabled(true);
        break;
      default:
        this.refreshAction.setEnabled(false);
        this.addLinkAction.setEnabled(false);
        break;
    }
  }


  /**
   * Rebuilds all rows. It adds one header row per item, sorted by institution name, and then that
   * item's accounts sorted by display name. Example: item A at "Zeta Bank" with no accounts and
   * item B at "Alpha CU" with "Savings" and "Checking" give B header, Checking, Savings, A header.
   * An item with no accounts still gets its header, and an account whose item ID matches no item
   * gets no row.
   */
  private void updateMapTable() {
System.err.println("updateMapTable()");
    try {
      // Refreshes the signup status first; a failure is only logged, and the table is rebuilt
      // anyway.
      updateButtons( plusLicense.getSignupStatusWithRefreshing() );
    } catch (Exception e) {
      e.printStackTrace();
    }

    Map<String, PlaidConnection.ItemAccessInfo> allItems = plaidConnection.getAccessTokensByItemID();
    List<OnlineAccountInfo> accounts = new ArrayList<>(service.getAvailableAccounts());
    List<AccountMappingRow> rows = new ArrayList<>();
    Map<String, SyncRecord> itemsToBanks = new HashMap<>();
    // Institution records are looked up once per item so the sort comparator reads them from a
    // map; an item without an "inst" value is looked up with an empty ID.
    for(String itemID : allItems.keySet()) {
      final String fiID = plaidConnection.getItemInfo(itemID).getStr("inst", "");
      itemsToBanks.put(itemID, plaidConnection.getInstitutionInfo(fiID));
    }
    List<String> sortedItemIDs = allItems.keySet().stream().sorted((o1, o2) -> {
      // sort by institution name
      SyncRecord fi1 = itemsToBanks.get(o1);
      SyncRecord fi2 = itemsToBanks.get(o2);
      // String.compareTo is case-sensitive, so names starting with uppercase letters sort before
      // lowercase ones.
      return fi1.getStr("name", "").compareTo(fi2.getStr("name", ""));
    }).collect(Collectors.toList());
    for(String itemID : sortedItemIDs) {
      PlaidConnection.ItemAccessInfo itemInfo = allItems.get(itemID);
      rows.add(new AccountMappingRow(itemInfo, null));
      // Each item scans the full account list, so the work grows with items times accounts.
      List<OnlineAccountInfo> itemAccounts = accounts.stream()
              .filter(olAccount -> olAccount.getPlaidItemID().equals(itemID))
              .sorted((o1, o2) -> {
                if(o1==o2) return 0;
                if(o1==null) return -1;
                if(o2==null) return 1;
                return o1.getDisplayName().compareTo(o2.getDisplayName());
              })
              .collect(Collectors.toList());
      for(OnlineAccountInfo acctInfo : itemAccounts) {
        rows.add(new AccountMappingRow(itemInfo, acctInfo));
      }
    }
    // Replaces the model's rows in one step so the list sees a single change notification.
    this.listData.setRows(rows);
  }

  /**
   * Shows the spinner and asks the controller to refresh the account list. The completion callback
   * may arrive off the Swing thread, so it hops to it before hiding the spinner and rebuilding the
   * table.
   */
  private void refreshAllAccounts() {
    this.progressBar.setIndeterminate(true);
    this.progressBar.setVisible(true);
    this.mdGUI.getPlusController().refreshAccountsList(
            () -> SwingUtilities.invokeLater(() -> {
              this.progressBar.setIndeterminate(false);
              this.progressBar.setVisible(false);
              updateMapTable();
            })
    );
  }

  /**
   * Queues a one-off task that asks the license for a link URL. When one is returned, the browser
   * is opened on the Swing thread and polling switches to the 2-second fast mode, so a newly
   * linked connection shows up soon. The finally block hides the spinner even when the license is
   * null or the call throws.
   */
  private void addAccounts() {
    this.progressBar.setIndeterminate(true);
    this.progressBar.setVisible(true);
    this.mdGUI.getPlusController().addOneOffTask((plusLicense, status) -> {
      try {
        if (plusLicense == null) return;
        String linkPlaidURL = plusLicense.getOpenPlaidLinkURL();
        if (linkPlaidURL != null) {
          SwingUtilities.invokeLater(()-> {
            this.mdGUI.showInternetURL(linkPlaidURL);
            this.statusChecker.updateTask(true);
            this.progressBar.setIndeterminate(false);
            this.progressBar.setVisible(false);
          });
        }
      } catch (Exception e) {
        this.mdGUI.reportError(strings.mdplus_unable_to_add_connection, e);
      } finally {
        SwingUtilities.invokeLater(() -> {
          this.progressBar.setIndeterminate(false);
          this.progressBar.setVisible(false);
        });
      }
    }, false);
  }

  /**
   * Removes the item in a background task. Both a false result and an exception show the same
   * error text. The finally block then refreshes the account list and rebuilds the table on the
   * Swing thread, so the view matches whatever remains.
   */
  private void disconnectItem(AccountMappingRow row) {
    this.mdGUI.getPlusController().addOneOffTask((plusLicense, status) -> {
      try {
        if(!this.plaidConnection.removeItem(row.itemInfo)) {
          this.mdGUI.showErrorMessage(strings.mdplus_unable_to_disconnect);
        }
      } catch (Exception e) {
        this.mdGUI.showErrorMessage(strings.mdplus_unable_to_disconnect, e);
      } finally {
        this.mdGUI.getPlusController().refreshAccountsList(() -> SwingUtilities.invokeLater(this::updateMapTable));
      }
    }, false);
  }

  /**
   * Fetches an update link token for the item, then a relink URL from the license, and opens it
   * with fast polling. A null token shows an error and returns early, but the finally block still
   * hides the spinner.
   */
  private void refreshItem(AccountMappingRow row) {
    this.progressBar.setIndeterminate(true);
    this.progressBar.setVisible(true);
    this.mdGUI.getPlusController().addOneOffTask((plusLicense, status) -> {
      try {
        String linkToken = plaidConnection.getUpdateLinkToken(row.itemInfo);
        if(linkToken == null) {
          mdGUI.showErrorMessage(strings.mdplus_error_refreshing, null);
          return;
        }
        if (plusLicense == null) return;
        String relinkURL = plusLicense.getPlaidRelinkURL(linkToken);
        if (relinkURL != null) {
          this.mdGUI.showInternetURL(relinkURL);
          this.statusChecker.updateTask(true);
        }
      } catch (Exception e) {
        this.mdGUI.reportError(strings.mdplus_error_refreshing, e);
        e.printStackTrace();
      } finally {
        SwingUtilities.invokeLater(() -> {
          this.progressBar.setIndeterminate(false);
          this.progressBar.setVisible(false);
        });
      }
    }, false);
  }

  /**
   * Unmatching is a mapping to a null local account.
   */
  private void removeAccountMatch(OnlineAccountInfo acctToUnmatch) {
    setMatch(acctToUnmatch, null);
  }

  /**
   * The mapping is keyed by the online account number, so this replaces any earlier match for that
   * number.
   */
  private void setMatch(OnlineAccountInfo accountToMatch, Account localAccount) {
    this.mapping.setMapping(accountToMatch.getAccountNumber(), localAccount);
  }


  /**
   * One list row: a header for an item when accountInfo is null, or an account row that also
   * carries its owning item; updateMapTable builds only these two shapes.
   */
  private static class AccountMappingRow {
    final PlaidConnection.ItemAccessInfo itemInfo;
    final OnlineAccountInfo accountInfo;

    public AccountMappingRow(PlaidConnection.ItemAccessInfo itemInfo, OnlineAccountInfo accountInfo) {
      this.itemInfo = itemInfo;
      this.accountInfo = accountInfo;
    }

    public boolean isItemRow() {
      return accountInfo == null && itemInfo != null;
    }
  }


  /**
   * List model that owns its own copy of the rows, so later changes to the list passed to setRows
   * do not affect it.
   */
  private static class MappingTableData extends AbstractListModel<AccountMappingRow> {
    private final List<AccountMappingRow> rows;
    MappingTableData() {
      this.rows = new ArrayList<>();
    }
    void setRows(List<AccountMappingRow> newRows) {
      this.rows.clear();
      this.rows.addAll(newRows);
      // Listeners are notified after the copy so the JList re-reads the size and elements.
      fireContentsChanged(this, -1, -1);
    }
    @Override
    public int getSize() {
      return this.rows.size();
    }

    @Override
    public AccountMappingRow getElementAt(int index) {
      return this.rows.get(index);
    }
  }

  /**
   * Returns true only when a popup menu was shown. Item rows offer refresh, an optional disabled
   * expiry line and disconnect. Account rows offer the last sync date with a reset, "don't
   * download" when the account is mapped, and every active local account that fits the online
   * account's type.
   */
  private boolean handleClickOnRow(MouseEvent e) {
    Point releasePoint = e.getPoint();
    final int loc = accountList.locationToIndex(releasePoint);
    // locationToIndex gives -1 for an empty list and the nearest row for a point below the last
    // row; the bounds check rejects clicks in that empty space.
    if(loc < 0 || !accountList.getCellBounds(loc, loc).contains(releasePoint)) return false;

    final AccountMappingRow row = this.listData.getElementAt(loc);
    if(row == null) return false;

    // Configures the shared renderer for this row so shouldMouseEventTriggerPopup tests against
    // the clicked row's kind and labels.
    ItemAccountRenderer thisRenderer = (ItemAccountRenderer)
            renderer.getListCellRendererComponent(accountList, row, loc, true, true);
    if(!thisRenderer.shouldMouseEventTriggerPopup(e)) {
      return false;
    }

    JPopupMenu menu = new JPopupMenu();

    if(row.isItemRow()) {
      // this is an Item
      PlaidConnection.ItemAccessInfo item = row.itemInfo;
      SyncRecord itemInfo = plaidConnection.getItemInfo(row.itemInfo.getItemID());
      SyncRecord institutionInfo = plaidConnection.getInstitutionInfo(itemInfo.getStr("inst", ""));
      String institutionName = institutionInfo.getStr("name", "no name");
      menu.setLabel(institutionName);
      menu.add(MDAction.make(strings.olb_refresh_connection)
              .target(item)
              .callback(event -> refreshItem(row)));
      // An expiry of 0 means none is stored, so the disabled expiry line is added only for
      // positive values.
      long expiration = itemInfo.getLong("expdate", 0);
      if (expiration > 0) {
        String expirationStr = SimpleDateFormat.getDateTimeInstance().format(new Date(expiration));
        menu.add(MDAction.make(StringUtils.replaceAll(strings.mdplus_expires_x, "{x}", expirationStr))
                .enabled(false));
      }
      menu.addSeparator();
      String disconnectLabel = StringUtils.replaceAll(strings.mdplus_disconnect_x, "{x}", institutionName);
      menu.add(MDAction.make(disconnectLabel)
              .target(itemInfo)
              .callback(event -> disconnectItem(row)));
    } else if(row.accountInfo != null) {
      // this is an account
      OnlineAccountInfo acctInfo = row.accountInfo;
      menu.setLabel(acctInfo.getDisplayName());

      // Null means the online account has no local match, which hides both the sync entries and
      // the unmatch entry.
      Account localAccount = mapping.getAccountForOnlineID(acctInfo.getAccountNumber(), null, false);
      if(localAccount != null) {
        OnlineTxnList dlTxns = localAccount.getDownloadedTxns();
        // Falls back to 0 when the account has no downloaded-transaction list, so the sync-date
        // entries are skipped.
        final long lastDownload = dlTxns == null ? 0 : dlTxns.getOFXLastTxnUpdate();
        if (lastDownload > 0) {
          String syncDateStr = SimpleDateFormat.getDateTimeInstance().format(new Date(lastDownload));
          menu.add(new JMenuItem(MDAction.make(
                  StringUtils.replaceAll(strings.synced_as_of_x, "{x}", syncDateStr)).enabled(false)));
          menu.add(new JMenuItem(MDAction.make(strings.reset_sync_date)
                  .callback(event -> {
                    // Clears the stored last-update time and then calls syncItem on the list so
                    // the cleared value is recorded.
                    dlTxns.setOFXLastTxnUpdate(0L);
                    dlTxns.syncItem();
                  })));
          menu.addSeparator();
        }
      }


      // Option to remove the current match
      if(localAccount != null) {
        menu.add(MDAction.make(strings.dont_download)
                .target(acctInfo)
                .callback(event -> removeAccountMatch(acctInfo)));
        menu.addSeparator();
      }

      // Create menu items for all active matchable accounts
      AcctFilter filter = OnlineAccountMapping.filterForOnlineAccountType(acctInfo);
      List<Account> matchableAccounts = AccountUtil.allMatchesForSearch(book, filter);
      for (Account acct : matchableAccounts) {
        if (acct.getAccountOrParentIsInactive()) continue;
        menu.add(MDAction.make(acct.getIndentedName())
                .addIcon(images.getIconForAccount(acct))
                .callback(event -> setMatch(acctInfo, acct)));
      }

    }
    // Forces a heavyweight popup window instead of drawing the menu inside the window's layered
    // pane.
    menu.setLightWeightPopupEnabled(false);
    menu.show(accountList, releasePoint.x, releasePoint.y);
    return true;
  }

  /**
   * A single panel reused for every row. Visibility toggles between the item panel (institution
   * name, logo and status pill) and the account panel (online name beside the mapped local
   * account).
   */
  private class ItemAccountRenderer extends JPanel implements ListCellRenderer<AccountMappingRow> {

    public int imageHeight;
    /**
     * Gives a preferred size of 320x220 (44 x 5) and a minimum height of 44.
     */
    public int preferredHeight = 44;

    private AccountMappingRow   listItem = null;

    private final OvalBorder linkBorder;
    private final JLabel itemLabel;
    private final JLabel linkLabel;
    private final JLabel accountLabel;
    private final JLabel mappedAccountLabel;
    private final JPanel itemPanel;
    private final JPanel acctPanel;


    public ItemAccountRenderer() {
      super(new GridBagLayout());
      this.linkBorder = new OvalBorder();

      this.setBorder(BorderFactory.createEmptyBorder(2,8,2,8));

      this.itemPanel = new JPanel(new GridBagLayout());
      this.itemPanel.setOpaque(false);
      this.itemPanel.setBackground(null);
      // Two equal columns with a 12-pixel gap: the online name is right-aligned on the left and
      // the mapped account left-aligned on the right.
      this.acctPanel = new JPanel(new GridLayout(1,2,12, 0));
      this.acctPanel.setOpaque(false);
      this.acctPanel.setBackground(null);

      this.itemLabel = new JLabel(" ");
      this.itemLabel.setFont(MDPlusAccountsPanel.this.mdGUI.getFonts().header.deriveFont(Font.BOLD));
      this.itemLabel.setIconTextGap(8);
      this.linkLabel = new JLabel(" ", SwingConstants.RIGHT);
      this.linkLabel.setFont(MDPlusAccountsPanel.this.mdGUI.getFonts().mini);
      this.linkLabel.setBorder(this.linkBorder);


      this.accountLabel = new JLabel(" ", SwingConstants.RIGHT);
      this.mappedAccountLabel = new JLabel(" ", SwingConstants.LEFT);

      this.itemPanel.add(this.itemLabel, GridC.getc(0,0).fillx().wx(1.0f));
      this.itemPanel.add(this.linkLabel, GridC.getc(1,0).wx(1.0f).east());

      this.acctPanel.add(accountLabel);
      this.acctPanel.add(mappedAccountLabel, GridC.getc(1,0).fillx());

      this.add(this.itemPanel, GridC.getc(0,0).wx(1.0f).fillx());
      // Both panels occupy the same grid cell; only one is visible for any row.
      this.add(this.acctPanel, GridC.getc(0,0).wx(1.0f).fillx());



      // Establish a default image height.
      imageHeight =
              MDPlusAccountsPanel.this.mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png").getIconHeight();

      // Set the panel sizes
      this.setPreferredSize(new Dimension(320, preferredHeight * 5));
      this.setMinimumSize(new Dimension(100, preferredHeight));
    }

    /**
     * Logos keyed by institution ID; institutions without an ID share the "unknown" key. Only
     * icons that load successfully are cached, so blank logos are checked again on each paint.
     */
    private final Map<String, Icon> institutionIconCache = new HashMap<>();

    private Icon getIconForInstitution(SyncRecord institutionInfo) {
      String institutionID = institutionInfo.getStr("id", "unknown");
      Icon icon;

      if((icon = this.institutionIconCache.get(institutionID)) != null) {
        return icon;
      }

      // Logos are stored as Base64 text, decoded to bytes and scaled to 22x22.
      String encodedIcon = institutionInfo.getStr("logo", null);
      if(encodedIcon == null || StringUtils.isBlank(encodedIcon)) {
        return null;
      }
      byte[] iconBytes = Base64.getDecoder().decode(encodedIcon);
      try {
        icon = new ImageIcon(MDImages.scaledMultiresImage(iconBytes, 22, 22));
        this.institutionIconCache.put(institutionID, icon);
        return icon;
      } catch (IOException e) {
        System.err.println("Unable to load institution (name="+institutionInfo.getStr("name", institutionID)+") icon image: "+e);
        e.printStackTrace();
      }
      return null;
    }



    /**
     * Resets every colour on each call, because the panel is shared and a selected row's colours
     * would otherwise carry over to the next row painted.
     */
    @Override
    public Component getListCellRendererComponent(JList<? extends AccountMappingRow> list, AccountMappingRow value,
                                                  int index, boolean isSelected, boolean isFocused) {

      this.listItem = value;

      final boolean isItemRow = this.listItem.isItemRow();
      this.itemPanel.setVisible(isItemRow);
      this.acctPanel.setVisible(!isItemRow);

      this.itemLabel.setForeground(colors.defaultTextForeground);
      this.linkLabel.setForeground(colors.defaultTextForeground);
      this.linkBorder.setOvalColor(colors.defaultTextForeground, colors.listBackground);

      this.accountLabel.setForeground(colors.defaultTextForeground);
      this.mappedAccountLabel.setForeground(colors.defaultTextForeground);

      if(this.listItem.accountInfo != null) {
        String currencyID = this.listItem.accountInfo.getCurrency();
        String accountName = this.listItem.accountInfo.getDisplayName();
        // Adds a currency suffix only when it differs from the book's base currency; for example,
        // "Checking" in EUR in a USD book shows as "Checking (EUR)".
        if(!StringUtils.isBlank(currencyID) && !currencyID.equals(book.getCurrencies().getBaseType().getIDString())) {
          accountName += " ("+currencyID+")";
        }
        this.accountLabel.setText(accountName);
        Account account = mapping.getAccountForOnlineID(this.listItem.accountInfo.getAccountNumber(), null, false);
        if(account != null) {
          Color iconTint = isSelected ? colors.sidebarSelectedFG : images.getIconTintForAccountType(account.getAccountType());
          String iconPath = MDImages.getIconPathForAccountType(account.getAccountType());
          this.mappedAccountLabel.setIcon(images.getIconWithColor(iconPath, iconTint));
          this.mappedAccountLabel.setText(account.getFullAccountName());
          this.mappedAccountLabel.setForeground(accountLabel.getForeground());
        } else {
          this.mappedAccountLabel.setIcon(null);
          this.mappedAccountLabel.setText(strings.none);
          this.mappedAccountLabel.setForeground(colors.secondaryTextFG);
        }
      } else {
        final SyncRecord itemInfo = plaidConnection.getItemInfo(value.itemInfo.getItemID());
        final SyncRecord institutionInfo = plaidConnection.getInstitutionInfo(itemInfo.getStr("inst", ""));
        this.itemLabel.setText(institutionInfo.getStr("name", "no name"));
        this.itemLabel.setIcon(getIconForInstitution(institutionInfo));
        // Chooses the status text: 0 reads as connected; a time already past reads as expired; a
        // time within 172,800,000 ms (2 x 24 x 60 x 60 x 1000, 48 hours) reads as imminent;
        // anything later reads as connected. An expiry of now plus one day therefore shows
        // imminent.
        long expiration = itemInfo.getLong("expdate", 0);
        if(expiration == 0) {
          this.linkLabel.setText(strings.mdplus_item_status_connected);
        } else if(expiration < System.currentTimeMillis()) {
          this.linkLabel.setText(strings.mdplus_item_status_expired);
        } else if (expiration < System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2)) { //expires in less than 48 hours
          this.linkLabel.setText(strings.mdplus_item_status_expiration_imminent);
        } else {
          this.linkLabel.setText(strings.mdplus_item_status_connected);
        }
      }

      // Selected rows get the focused selection background only while the list has focus, and a
      // paler one otherwise.
      this.setBackground(isSelected
              ? (isFocused ? colors.listSelectionBG : colors.sidebarUFSelectedBG)
              : colors.listBackground);

      if(isSelected) {
        this.itemLabel.setForeground(colors.sidebarSelectedFG);
        this.linkLabel.setForeground(colors.sidebarSelectedFG);
        this.accountLabel.setForeground(colors.sidebarSelectedFG);
        this.mappedAccountLabel.setForeground(colors.sidebarSelectedFG);
        // Recolours the pill outline against the selection background just set.
        this.linkBorder.setOvalColor(colors.sidebarSelectedFG, getBackground());
      }

      // Lays out the panel again after visibility and text changed, so it paints with the new
      // layout.
      this.validate();
      return this;
    }

    /**
     * True for the platform popup trigger, a control-click or a middle-button click; otherwise
     * only for clicks at or to the right of the status label on item rows, or of the
     * mapped-account label on account rows. It depends on listItem having been set by a prior
     * getListCellRendererComponent call.
     */
    public boolean shouldMouseEventTriggerPopup(MouseEvent e) {
      if(e.isPopupTrigger()) return true;
      if(e.isControlDown() || e.getButton() == MouseEvent.BUTTON2) return true;
      Point p = e.getPoint();
      JComponent clickable = this.listItem == null ? null
              : this.listItem.isItemRow() ? linkLabel
              : mappedAccountLabel;
      return clickable != null && p.x >= clickable.getX();
    }
  }

  /**
   * Starts as UNKNOWN so that the first polled status that differs triggers a rebuild.
   */
  private MDPlus.SignupStatus currentState = MDPlus.SignupStatus.UNKNOWN;
  private boolean isCanceled = false;

  /**
   * Stops polling by removing the checker from the controller.
   */
  public void cancelOperations() {
    this.isCanceled = true;
    this.statusChecker.cancel();
  }

  /**
   * Ignores repeats so each poll rebuilds the table and buttons only on a real status change.
   */
  private void setNewState(MDPlus.SignupStatus state) {
    if(state == currentState) return;
    MDPlus.SignupStatus oldState = currentState;
    currentState = state;
    System.err.println("setNewState: new="+state+"  old="+oldState);

    updateMapTable();
    updateButtons(state);
  }

  /**
   * Task registered with the plus controller; each run reads the signup status without refreshing
   * it and hands it to setNewState.
   */
  private class StatusCheckerTask implements MDPlusController.TaskRunner {
    /**
     * Called with fastMode true right after a link or relink URL is opened, so a change in status
     * is seen sooner.
     */
    void updateTask(boolean fastMode) {
      // poll every 2 seconds in fast mode, otherwise every 15 seconds
      mdGUI.getPlusController().addTask(this,
              false,
              true,
              fastMode ? 2000L : 15000L,
              0,
              true,
              0L,
              false);
    }

    public void cancel() {
      mdGUI.getPlusController().removeTask(this);
    }
    @Override
    public void runTask(MDPlus.MDPlusLicense plusLicense, MDPlus.Status status) {
      // The status is read and applied on the Swing thread, because setNewState rebuilds the list
      // model.
      SwingUtilities.invokeLater(() -> {
        setNewState(plusLicense.getSignupStatusWithoutRefresh());
      });
    }
  }
}
