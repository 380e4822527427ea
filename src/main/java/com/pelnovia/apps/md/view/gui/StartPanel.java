/*
 * Builds the start screen shown when no accounts are loaded: a start-page graphic above three
 * buttons, each with an explanation, laid out on a GridBagLayout over a diagonal gradient
 * background. Clicks come back to actionPerformed, which passes the matching action to the
 * PelnoviaGUI given to the constructor. preferencesUpdated fills in all button and explanation
 * texts. The constructor calls it once after registering with the preferences, so the texts also
 * follow later preference changes, and goneAway drops that registration. The InterfacePanel
 * methods for accounts, reports, search and workspaces do nothing, return true or return null.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Start Panel, displayed when no accounts are loaded
 */

public class StartPanel 
  extends JPanel
  implements PreferencesListener, ActionListener, InterfacePanel
{
  // ============================================================================
  // INSTANCE DATA
  // ============================================================================
  
  private PelnoviaGUI mdGUI;  
  /**
   * Kept as a field so goneAway can remove the same listener that the constructor registered.
   */
  private UserPreferences prefs;
  private MDImages images;
  
  /**
   * These starting colors are replaced in the constructor by the app source's start page color and
   * a brighter copy of it.
   */
  private Color color1 = new Color(8431735);
  private Color color2 = new Color(8431735).brighter();
  
  private JButton      newFileButton;
  private JTextPanel   newFileExplanation;
  private JButton      openFileButton;
  private JTextPanel   openFileExplanation;
  private JButton      newFileFromImportButton;
  private JTextPanel   newFileFromImportExplanation;
  
  
  // ============================================================================
  // CONSTRUCTOR
  // ============================================================================
  
  public StartPanel(PelnoviaGUI mdGUI) {
    GridBagLayout gridbag;
    
    // save config info
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getMain().getPreferences();
    this.images = mdGUI.getImages();
    AppSource appSrc = mdGUI.getMain().getSourceInformation();
    
    // initialize the components
    gridbag = new GridBagLayout();
    this.setLayout(new GridBagLayout());
    this.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    // Placeholder single-space texts; the real localized texts are set by the preferencesUpdated
    // call at the end of the constructor.
    newFileButton = new JButton(" ");
    newFileExplanation = new JTextPanel(" ");
    openFileButton = new JButton(" ");
    openFileExplanation = new JTextPanel(" ");
    newFileFromImportButton = new JButton(" ");
    newFileFromImportExplanation = new JTextPanel(" ");
    
    // background gradient colors come from the app source
    color1 = new Color(appSrc.getStartPageColor());
    // The brighter copy is the gradient's end color in paintComponent.
    color2 = color1.brighter();
    
    // add the components
    int y_cord = 0;
    // set the margins
    this.setBorder(new EmptyBorder(10, 10, 10, 10));
    // put the start page graphic on first
    this.add(
      new JLabel(
        images.getIcon(mdGUI.getMain().getSourceInformation().getStartPageGraphicResource())), 
        AwtUtil.getConstraints(0, y_cord++, 1f, 0f, 4, 1, false, false, GridBagConstraints.NORTHWEST));
    // Each add that uses y_cord++ ends a row. Traced through: the graphic is row 0, this strut row
    // 1, the new-file row 2, a strut row 3, the open-file row 4, a strut row 5, the import row 6
    // and the last strut row 7.
    this.add(Box.createVerticalStrut(24), AwtUtil.getConstraints(0, y_cord++, 1f, 1f, 1, 1, false, false));
    
    // add the Create New File elements
    this.add(newFileButton, AwtUtil.getConstraints(1, y_cord, 0f, 0f, 1, 1, true, false, GridBagConstraints.NORTHEAST));
    // The button add does not advance y_cord, so the button, this spacer and the explanation all
    // share one row (row 2 here).
    this.add(Box.createHorizontalStrut(16), AwtUtil.getConstraints(2, y_cord, 0f, 0f, 1, 1, false, false));
    this.add(newFileExplanation, AwtUtil.getConstraints(3, y_cord++, 1f, 0f, 1, 1, true, false));
    // add some vertical space
    this.add(Box.createVerticalStrut(24), AwtUtil.getConstraints(2, y_cord++, 0f, 0f, 1, 1, false, false));
    
    // add the Open Existing File elements
    this.add(openFileButton, AwtUtil.getConstraints(1, y_cord, 0f, 0f, 1, 1, true, false, GridBagConstraints.NORTHEAST));
    // Same row as the open button, with no horizontal spacer in column 2 between them.
    this.add(openFileExplanation, AwtUtil.getConstraints(3, y_cord++, 1f, 0f, 1, 1, true, false));
    // add some vertical space
    this.add(Box.createVerticalStrut(24), AwtUtil.getConstraints(0, y_cord++, 0f, 0f, 1, 1, false, false));
    
    // add the Create New File from Import elements
    this.add(newFileFromImportButton, AwtUtil.getConstraints(1, y_cord, 0f, 0f, 1, 1, true, false, GridBagConstraints.NORTHEAST));
    this.add(newFileFromImportExplanation, AwtUtil.getConstraints(3, y_cord++, 1f, 0f, 1, 1, true, false));
    // add some vertical space
    this.add(Box.createVerticalStrut(24), AwtUtil.getConstraints(5, y_cord++, 1f, 1f, 1, 1, false, false));
    
    // make the panel and explanation components transparent so the gradient shows
    this.setOpaque(false);
    // The explanations are made non-opaque so the gradient painted behind the panel shows through
    // them.
    newFileExplanation.setOpaque(false);
    openFileExplanation.setOpaque(false);
    newFileFromImportExplanation.setOpaque(false);
    // buttons too
    newFileButton.setOpaque(false);
    openFileButton.setOpaque(false);
    newFileFromImportButton.setOpaque(false);
    
    // add action listeners
    newFileButton.addActionListener(this);
    openFileButton.addActionListener(this);
    newFileFromImportButton.addActionListener(this);
    
    // register with prefs for update events
    prefs.addListener(this);
    // Called after registration so the texts are set now and again on every later preferences
    // change.
    this.preferencesUpdated();
  }
  
  
  // ============================================================================
  // ACTION LISTENER
  // ============================================================================
  
  public void actionPerformed(ActionEvent evt) {
    // The source is compared by identity with the three button fields to pick the action; any
    // other source is ignored.
    if(evt.getSource() == newFileButton) {
      mdGUI.newFile(AwtUtil.getFrame(this));
    } else if(evt.getSource() == openFileButton) {
      // The file chooser is parented on the enclosing frame, and its result goes straight to
      // openFile.
      mdGUI.openFile(mdGUI.askForAccountFileToLoad(AwtUtil.getFrame(this)));
    } else if(evt.getSource() == newFileFromImportButton) { 
      mdGUI.importFile(AwtUtil.getFrame(this));
    }
  }
  
  
  // ============================================================================
  // PAINTING
  // ============================================================================
  
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    // Rebuilt on every paint from the current size, so the gradient runs from color1 at the
    // top-left corner to color2 at the bottom-right corner even after a resize.
    GradientPaint titleGradient = new GradientPaint(0f, 0f, color1, getWidth(), getHeight(), color2);
    g2.setPaint(titleGradient);
    g2.fillRect(0, 0, getWidth(), getHeight());
    // Runs after the fill. Because the panel is non-opaque, Swing's delegate does not clear the
    // background, so the gradient stays under the children.
    super.paintComponent(g);
  }
  
  // ============================================================================
  // PREFERENCES LISTENER
  // ============================================================================
  
  public void preferencesUpdated() {
    // set the button texts
    openFileButton.setText(mdGUI.getResources().getString("open_file"));
    newFileButton.setText(mdGUI.getResources().getString("create_new_file"));
    newFileFromImportButton.setText(mdGUI.getResources().getString("new_file_from_import"));
    
    // set the explanatory texts
    newFileExplanation.setText(mdGUI.getResources().getString("create_new_file_expl"));
    openFileExplanation.setText(mdGUI.getResources().getString("open_file_expl"));
    newFileFromImportExplanation.setText(mdGUI.getResources().getString("new_file_from_import_expl"));
    // Revalidates so the layout takes in the new text sizes, for example after a language change.
    this.validate();
  }
  
  
  // ============================================================================
  // INTERFACE PANEL
  // ============================================================================
  
  public boolean goingAway()
  {
    // Returns true unconditionally; the panel holds no account data to check before it is
    // replaced.
    return true;
  }
  
  public void goneAway()
  {
    // After this, preference changes no longer call preferencesUpdated on this panel, and the
    // preferences object drops its reference to it.
    prefs.removeListener(this);
  }
  
  /**
   * There is no account list here, so any selection is accepted without any effect.
   */
  public boolean selectAccount(Account acct)
  {
    return true;
  }
  
  /**
   * Nothing can be selected while no file is loaded, so there is no account to return.
   */
  public Account getSelectedAccount()
  {
    return null;
  }
  
  public AccountDetailPanel getAccountPanel()
  {
    return null;
  }
  
  // No file is loaded, so there is nothing to show embedded and no search field.
  public void showEmbeddedReport(String userTitle, String memorizedName, String reportURI)
  {
  }
  
  public void showEmbeddedBudget(String budgetKey)
  {
  }
  
  public void showEmbeddedReminders()
  {
  }
  
  /**
   * No embedded report, budget or reminders panel is ever created, so nothing is visible to
   * return.
   */
  public DisposablePanel getVisiblePanel()
  {
    return null;
  }
  
  public javax.swing.JTextField getSearchField()
  {
    return null;
  }
  
  /**
   * The start screen has no layout state, so saving and loading the workspace do nothing.
   */
  public void saveWorkspace()
  {
  }
  
  public void loadWorkspace()
  {
  }
  
  /**
   * No account file is open while this panel is shown, so there is no root account.
   */
  public RootAccount getRootAccount()
  {
    return null;
  }
	  
	  
}
