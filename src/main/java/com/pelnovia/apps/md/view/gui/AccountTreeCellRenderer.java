/*
 * Paints one row for a Swing tree, list or table. Each of the three get...RendererComponent
 * methods records the value, selection and enabled state into fields and returns this same
 * component. paintComponent then draws from those fields, using the size saved by reshape.
 * Accounts are drawn indented by depth, with a type icon, an optional expand triangle, the name
 * and the localized account type right-aligned; any other value is drawn as a plain label. Fonts
 * and colors are read lazily from the look and feel by initFont and reset by updateUI. Because one
 * component serves every cell, state set by one call stays until a later call overwrites it.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AddressBook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws an account name in trees, lists and tables.
 */
public class AccountTreeCellRenderer
  extends DefaultTreeCellRenderer
  implements ListCellRenderer, TableCellRenderer {

  /**
   * Keys a table cell value may use when it is a Map: the entry under the value key is what gets
   * rendered, and the presence of the expanded key turns on the expand triangle.
   */
  public final static String MAP_VALUE_KEY = "value";
  public final static String MAP_EXPAND_STATUS = "expanded";
  
  /**
   * Left offset in pixels of a depth-1 account's icon; each extra level adds acctDepthIncrement,
   * so with the default 14 a depth-3 account starts at 22 + 2*14 = 50.
   */
  private static final int INITIAL_SHIFT = 22;
  
  /**
   * Static, so shared by every renderer: each constructor overwrites imageHeight with the home
   * icon's height and initFont overwrites preferredHeight, affecting all instances.
   */
  public static int imageHeight = 24;
  public static int preferredHeight = 24;
  
  private PelnoviaGUI pelnoviaGUI;
  
  /** Default depth increment. */
  private int acctDepthIncrement = 14;
  
  /**
   * Per-call render state, filled in by the get...RendererComponent methods and read by
   * paintComponent.
   */
  private boolean showExpandStatus = false;
  private boolean isExpanded      = false;
  private boolean isListItem      = false;
  private boolean isTreeItem      = false;
  private boolean isTableItem     = false;
  private boolean isSelected      = false;
  private boolean isEnabled       = true;
  private boolean hasFocus        = false;
  private Account account         = null;
  private Object listItem         = null;
  private String acctName;
  private String acctType;

  /**
   * Fallback colors; the first run of initFont replaces bg, fg and the selection colors with
   * look-and-feel values.
   */
  private Color overrideBG        = null;
  private Color overrideFG        = Color.black;
  private Color bg                = Color.white;
  private Color fg                = Color.black;
  private Color inactiveFG        = Color.gray;
  private Color selBG             = Color.blue;
  private Color selFG             = Color.white;
  private Color disSelBG          = Color.gray;
  private Color disSelFG          = Color.black;
  /**
   * Bounds captured by reshape; paintComponent centers text and icons within h and right-aligns
   * the type within w.
   */
  private int     x,y,w,h;
  private int     acctDepth           = 0;
  private boolean drawAcctType        = true;
  private boolean fillAllSpace        = false;
  private Font    defaultFont         = null;
  private Font    smallFont           = null;
  private String nullEntryLabel       = "";
  /**
   * Account number to force as selected; -1 means none, which leaves isSelected as the caller
   * passed it.
   */
  private int selectedAccountID = -1;
  
  /**
   * Picks a sidebar icon by account type, and any type not listed falls back to a generic account
   * image; a null account gives null and so no icon.
   */
  public final Icon getIconForAccount(Account acct) {
    if(acct == null) { return null; }
    
    switch(acct.getAccountType()) {
      case Account.ACCOUNT_TYPE_BANK:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/bank.png");
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/credit_card.png");
      case Account.ACCOUNT_TYPE_ASSET:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/asset.png");
      case Account.ACCOUNT_TYPE_LIABILITY:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/liability.png");
      case Account.ACCOUNT_TYPE_ROOT:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/home.png");
      case Account.ACCOUNT_TYPE_LOAN:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/loan.png");
      case Account.ACCOUNT_TYPE_INVESTMENT:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/investment.png");
      case Account.ACCOUNT_TYPE_SECURITY:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/stock.png");
      default:
        return pelnoviaGUI.getIcon("/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon.gif");
    }
  }

  /**
   * Sizes rows from the home icon before any font is known.
   */
  public AccountTreeCellRenderer(PelnoviaGUI mdGUI) {
    pelnoviaGUI = mdGUI;
    imageHeight = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/home.png").getIconHeight();
  }

  public void setNullEntryLabel(String nullEntryLabel) {
	  this.nullEntryLabel = nullEntryLabel;
  }

  /**
   * Does its work only while defaultFont is null, that is the first time after construction or
   * updateUI. Row height is the larger of icon and font height plus 4, so 24 and 16 give 28. The
   * small font, used for nested accounts, is plain and one point smaller.
   */
  private void initFont(Font font) {
    if (defaultFont == null) {
      // The combo box font is preferred; the font passed in is used only when the look and feel
      // has none.
      defaultFont = UIManager.getFont("ComboBox.font");
      if (defaultFont == null) defaultFont = font;
      preferredHeight = Math.max(imageHeight, getFontMetrics(defaultFont).getHeight()) + 4;
      smallFont = new Font(defaultFont.getName(), Font.PLAIN, defaultFont.getSize() - 1);
      UIDefaults uiDefaults = UIManager.getDefaults();
      bg     = uiDefaults.getColor("List.background");
      fg     = uiDefaults.getColor("List.foreground");
      selBG  = uiDefaults.getColor("List.selectionBackground");
      selFG  = uiDefaults.getColor("List.selectionForeground");
      disSelBG = uiDefaults.getColor("control");
      disSelFG = uiDefaults.getColor("Label.disabledForeground");
    }
  }


  /**
   * Clearing the fonts makes the next initFont reload fonts, colors and row height from the new
   * look and feel.
   */
  public void updateUI() {
    defaultFont = null;
    smallFont = null;
    super.updateUI();
  }
  
  public void setFillAllSpace(boolean fillAllSpace) {
    this.fillAllSpace = fillAllSpace;
  }

  public void setDrawAccountTypes(boolean drawThem) {
    drawAcctType = drawThem;
  }

  public void setOverrideBackground(Color bgcolor) {
    overrideBG = bgcolor;
    super.setBackground(bgcolor);
  }

  public void setOverrideForeground(Color fgcolor) {
    overrideFG = fgcolor;
    super.setForeground(fgcolor);
  }

  /**
   * Stores only the account number, so the highlight follows any Account with that number rather
   * than one particular object.
   */
  public void setSelectedAccount(Account selectedAccount) {
    if(selectedAccount == null) {
      selectedAccountID = -1;
    } else {
      selectedAccountID = selectedAccount.getAccountNum();
    }
  }

  public Dimension getPreferredSize() {
    initFont(getFont());
    // Width is 500 when filling all space, otherwise 300 with the type column or 100 without;
    // initFont runs first so preferredHeight is current.
    return(new Dimension(fillAllSpace ? 500 : (drawAcctType ? 300 : 100), preferredHeight));
  }

  public Dimension getMinimumSize() {
    return(new Dimension(fillAllSpace ? 500 : 50, preferredHeight));
  }

  public void paintComponent(Graphics g) {
    if(g == null) {
      return;
    }
    
    // Works on a copy of the Graphics so the hint, font, color and clip changes below don't reach
    // the caller; the copy is disposed on both return paths.
    Graphics2D g2d = (Graphics2D)g.create();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    initFont(g2d.getFont());
    FontMetrics fm = g2d.getFontMetrics();
    int textheight = fm.getMaxAscent();
    // Baseline that centers the ascent in the row, e.g. h 28 and ascent 12 give 14 + 6 = 20.
    int texty = h / 2 + textheight / 2;

    // For account rows a stored selected account overrides the caller's selection, so only the row
    // whose number matches is highlighted.
    if (account != null && selectedAccountID >= 0) {
      isSelected = (account.getAccountNum() == selectedAccountID);
    }
    Color bg = isSelected ? (isEnabled ? this.selBG : this.disSelBG) : this.bg;
    Color fg = isSelected ? (isEnabled ? this.selFG : this.disSelFG) : this.fg;
    
    if (!isTreeItem || isSelected) { // the background is not painted for unselected tree cells
      g2d.setColor(bg);
      g2d.fillRect(0, 0, w, h);
    }

    g2d.setColor(fg);
    // Non-account values get no icon or indent and are drawn at x=2; the label is chosen by the
    // value's type, and null shows nullEntryLabel.
    if(account == null) {
      String label = null;
      if(listItem == null) {
        //this is a filler space
        label = nullEntryLabel;
      } else if(listItem instanceof MDAction) {
    	  label = ((MDAction)listItem).getName();
      } else if(listItem instanceof AbstractTxn) {
        label = ((AbstractTxn)listItem).getDescription();
      } else if(listItem instanceof AddressBook.AddressEntry) {
        label = ((AddressBook.AddressEntry)listItem).getName();
      } else {
        label = String.valueOf(listItem);
      }
      g2d.drawString(label, 2, texty);
      g2d.dispose();
      return;
    }
    
    // Depth 1 starts at INITIAL_SHIFT and each deeper level adds acctDepthIncrement.
    int xshift = INITIAL_SHIFT + (acctDepth - 1) * acctDepthIncrement;
    Icon icon = getIconForAccount(account);

    if (account != null) {
      // Accounts that are inactive, or sit under an inactive parent, are grayed; nested accounts
      // get the small font.
      if (account.getAccountOrParentIsInactive()) g2d.setColor(inactiveFG);
      g2d.setFont(account.getDepth()>1 ? smallFont : defaultFont);
    }
    // Metrics are read again because the font may have just changed.
    fm = g2d.getFontMetrics();
    textheight = fm.getMaxAscent();
    texty = h / 2 + textheight / 2;


    // The triangle ends 4 pixels left of the icon, the same span isPointOnExpander tests.
    if (showExpandStatus) {
      Image expImg = getExpandContractImg(isExpanded);
      int imgWidth = expImg.getWidth(null);
      g2d.drawImage(expImg, xshift-imgWidth-4, ((h - expImg.getHeight(null))/2), null, null);
    }

    if (icon != null) {
      icon.paintIcon(this, g, xshift, (h - icon.getIconHeight()) / 2);
      // The name starts 5 pixels after the icon.
      xshift += icon.getIconWidth()+5;
    }
    
    if (drawAcctType && account!=null) {
      int typeWidth = fm.stringWidth(acctType);
      // The type is right-aligned 2 pixels from the edge, then the clip stops the name 2 pixels
      // short of it so a long name is cut off rather than drawn over the type.
      g2d.drawString(acctType, w-typeWidth-2, texty);
      g2d.clipRect(0,0,w-typeWidth-4,h);
      
    }

    g2d.drawString(acctName, xshift, texty);
    g2d.dispose();
  }
  
  /**
   * Down triangle when expanded, right triangle when collapsed.
   */
  private Image getExpandContractImg(boolean isExpanded) {
    return (isExpanded)
      ? pelnoviaGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png")
      : pelnoviaGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/right_triangle.png");
  }

  /**
   * Hit test against the x range where paintComponent draws the triangle, using the given
   * account's depth; y is not checked. At depth 1 with a 10-pixel image the range is 22-10-4 = 8
   * through 18, inclusive.
   */
  public boolean isPointOnExpander(Point p, Account acct) {
    if ((acct == null)||(p == null))
      return false;
    int xshift = INITIAL_SHIFT + (acctDepth - 1) * acctDepthIncrement;
    int imgWidth = getExpandContractImg(true).getWidth(null);
    int beginX = INITIAL_SHIFT - imgWidth - 4 + (acct.getDepth()-1)* acctDepthIncrement;
    int endX = beginX+imgWidth;
    return (p.x>=beginX) && (p.x<=endX);
  }


  public void setAcctDepthIncrement(int acctDepthIncrement) {
    this.acctDepthIncrement = acctDepthIncrement;
  }



  /**
   * Returns this similar to getTreeCellRenderer.. 
   */
  public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Table cells never take the tree branch in paintComponent, so their background is always
    // filled.
    isListItem = false;
    isTreeItem = false;
    isTableItem = true;
    showExpandStatus = false;
    
    isExpanded = false;
    // A Map carries the real cell value under MAP_VALUE_KEY. The triangle shows whenever
    // MAP_EXPAND_STATUS is present, and points down only when that entry equals Boolean.TRUE. A
    // Map without MAP_VALUE_KEY is itself drawn as text.
    if (value instanceof Map) {
      Map map = (Map)value;
      showExpandStatus = map.containsKey(MAP_EXPAND_STATUS);
      isExpanded = showExpandStatus && map.get(MAP_EXPAND_STATUS).equals(Boolean.TRUE);
      if (map.containsKey(MAP_VALUE_KEY))
        value = map.get(MAP_VALUE_KEY);
      
    }
    
    listItem = value;
    this.isSelected = isSelected;
    isEnabled = table.isEnabled();
    
    if(listItem != null && listItem instanceof Account) {
      account = (Account)value;
      acctDepth = account.getDepth();
      acctName = account.getAccountName();
      // Localized type label, looked up by a key built from the type code with an 's' suffix.
      acctType = pelnoviaGUI.getStr("acct_type"+account.getAccountType()+'s');
    } else {
      account = null;
      acctDepth = 0;
      acctName = listItem == null ? "" : String.valueOf(listItem);
      acctType = "";
    }
    return(this);
    
  }

  /**
   * Same field setup as the table path but with no Map unwrapping; the caller's selection flag is
   * kept.
   */
  public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    isTableItem = false;
    isListItem = true;
    isTreeItem = false;
    listItem = value;
    
    if(listItem != null && listItem instanceof Account) {
      account = (Account)listItem;
      acctDepth = account.getDepth();
      acctName = account.getAccountName();
      acctType = pelnoviaGUI.getStr("acct_type"+account.getAccountType()+'s');
    } else {
      account = null;
      acctDepth = 0;
      acctName = listItem == null ? "" : String.valueOf(listItem);
      acctType = "";
    }
    
    this.isSelected = isSelected;
    isEnabled = list.isEnabled();
    
    return(this);
  }

  /**
   * paintComponent sizes its drawing from the w and h saved here.
   */
  public void reshape(int x, int y, int w, int h) {
    super.reshape(x,y,w,h);
    this.w = w;
    this.h = h;
    this.x = x;
    this.y = y;
  }

  /**
   * Clears isSelected and ignores the selected argument, so a tree row is highlighted only through
   * setSelectedAccount; unselected tree rows get no background fill.
   */
  public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean isExpanded, boolean leaf, int row, boolean hasFocus) {
    this.isListItem = false;
    this.isTreeItem = true;
    this.isTableItem = false;
    this.listItem = value;
    this.account = null;
    this.isSelected = false;
    this.isEnabled = tree.isEnabled();
    this.hasFocus = hasFocus;
    
    if(listItem != null && listItem instanceof Account) {
      account = (Account)listItem;
      acctDepth = account.getDepth();
      acctName = account.getAccountName();
      acctType = pelnoviaGUI.getStr("acct_type"+account.getAccountType()+'s');
    } else {
      acctDepth = 0;
      acctName = listItem == null ? "" : String.valueOf(listItem);
      acctType = "";
    }
    
    return(this);
  }

}
