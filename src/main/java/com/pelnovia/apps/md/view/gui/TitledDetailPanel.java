/*
 * Gives subclasses a panel with a bold title and a row of action buttons at the top, and a main
 * view below. The button bar is built in the constructor, but the rest of the layout waits until
 * the first activate call, which asks the subclass for its main component. A popup trigger on the
 * button bar shows an actions menu that the subclass builds once, on first use.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class TitledDetailPanel extends DisposablePanel implements ActionListener {

  protected final PelnoviaGUI  _mdGui;
  protected final AccountPanel   _mainPanel;
  
  protected final ToolbarLabel _title;
  
  private final JPanel         _mainView;
  private final JPanel         _buttonBar;
  
  private boolean        _layoutDone = false;
  
  private JPopupMenu     _actionsMenu = null;

  public TitledDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
    super(new BorderLayout());
    setOpaque(false);
    
    _mdGui = mdGui;
    _mainPanel = mainPanel;
    
    _mainView = new JPanel(new BorderLayout());
    _mainView.setOpaque(false);
    
    // The title has to exist before buildButtonBar runs, because that method styles it and places
    // it in the bar.
    _title = new ToolbarLabel("");
    _title.setxOffset(0);
    // Because this runs inside the constructor, getActionsList is called before any subclass
    // constructor body has run.
    _buttonBar = buildButtonBar(mdGui);
  }
  
  @Override
  public void activate() {
    // The flag makes the layout happen only once, however often the panel is activated.
    if (!_layoutDone) {
      layoutUI();
    }
  }

  @Override
  public boolean goingAway() {
    return true;
  }
  
  @Override
  public void goneAway() {}
  
  @Override
  public void actionPerformed(ActionEvent event) {}
  
  protected abstract JComponent getMainViewComponent();
  
  protected abstract JPopupMenu buildActionsMenu();
  
  protected abstract List<MDAction> getActionsList();
  
  protected final JPanel getMainView() {
    return _mainView;
  }
  
  private void layoutUI() {
    add(_buttonBar, BorderLayout.NORTH);

    JComponent mainComponent = getMainViewComponent();
    
    // A null main component leaves the centre view empty.
    if(mainComponent != null) {
      _mainView.add(mainComponent, BorderLayout.CENTER);
    }
    
    add(_mainView, BorderLayout.CENTER);
    invalidate();
    _layoutDone = true;
  }
  
  private void showActionMenu(Component parent, int xPos, int yPos) {
    // The menu is built on first demand and the same instance is reused for every later popup.
    if (_actionsMenu == null) {
      _actionsMenu = buildActionsMenu();
    }
    _actionsMenu.show(parent, xPos, yPos);
    _actionsMenu.requestFocus();
  }
  
  private JPanel buildButtonBar(PelnoviaGUI mdGui) {
    JPanel buttonPanel = null;
    
    mdGui.getMain().getSourceInformation();
    buttonPanel = new JPanel(new GridBagLayout());

    buttonPanel.setOpaque(false);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 0));

    Font titleFont = _title.getFont();
    // The font keeps its face but becomes bold and four points larger.
    _title.setFont(new Font(titleFont.getName(), Font.BOLD, titleFont.getSize() + 4));
    // A single space gives the label a text height before any real title is set.
    _title.setText(" ");
    _title.setOpaque(false);
    // The title's horizontal weight makes it take all spare width, which pushes the buttons to the
    // right.
    buttonPanel.add(_title, GridC.getc(0, 0).wx(1).fillx().insets(0, 0, 0, 6));

    // Create the buttons.
    int x = 5;
    // Buttons follow the order of getActionsList; their columns start at 5, but the empty columns
    // 1 to 4 take no width, so the buttons sit right after the title.
    for(MDAction action : getActionsList()) {
      buttonPanel.add(mdGui.makeButtonBarButton(action), GridC.getc(x++, 0).insets(0, 0, 0, 6));
    }

    // Add menu
    buttonPanel.addMouseListener(new MouseAdapter() {

      public void mousePressed(MouseEvent event) {
        if (event.isPopupTrigger()) {
          showActionMenu(event.getComponent(), event.getX(), event.getY());
        }
      }

      public void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
          showActionMenu(event.getComponent(), event.getX(), event.getY());
        }
      }

    });

    return buttonPanel;
  }

}
