package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.ViewFactory;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.StreamVector;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The Main Settings page for configuring the Home Page
 */
public class HomeViewSettings
    extends JPanel
    implements ActionListener
{
  // ===================================================================
  // instance data

  /** reference to main object */
  private PelnoviaGUI mdGUI;

  // ---------- GUI ----------

  /** list of available items */
  private JList unusedList;

  /** list of items on the left side */
  private JList leftList;

  /** list of items on the right side */
  private JList rightList;

  /** model for the available items list */
  private DefaultListModel unusedModel;

  /** model for the left side items list */
  private DefaultListModel leftModel;

  /** model for the right side items list */
  private DefaultListModel rightModel;

  /** button to add an item to the left list */
  private JButton leftAddButton;

  /** button to add an item to the right list */
  private JButton rightAddButton;

  /** button to remove an item from the left list */
  private JButton leftRemButton;

  /** button to remove an item from the right list */
  private JButton rightRemButton;

  /** button to move an item from the left list to the right */
  private JButton moveRightButton;

  /** button to move an item from the right list to the left */
  private JButton moveLeftButton;

  /** button to move an item up in the list */
  private JButton leftUpButton;

  /** button to move an item down in the list */
  private JButton leftDownButton;

  /** button to move an item up in the list */
  private JButton rightUpButton;

  /** button to move an item down in the list */
  private JButton rightDownButton;

  /** whether anything was reconfigured */
  private boolean configured = false;


  // ===================================================================
  // CONSTRUCTOR

  /**
   * Constructs the <code>HomeViewSettings</code>.
   */
  HomeViewSettings(PelnoviaGUI mg)
  {
    mdGUI = mg;

    PelnoviaLAF.fixForMac(this);
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);
    setBorder(new EmptyBorder(10, 10, 10, 10));

    // create all the buttons first
    leftAddButton     =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("add")));
    rightAddButton    =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("add")));
    leftRemButton     =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("remove")));
    rightRemButton    =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("remove")));
    moveRightButton   =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("move_right_item")));
    moveLeftButton    =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("move_left_item")));
    leftUpButton      =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("up")));
    rightUpButton     =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("up")));
    leftDownButton    =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("down")));
    rightDownButton   =
      PelnoviaLAF.fixForMac(new JButton(mg.getStr("down")));

    unusedModel       = new DefaultListModel();
    leftModel         = new DefaultListModel();
    rightModel        = new DefaultListModel();

    unusedList        = new JList(unusedModel);
    leftList          = new JList(leftModel);
    rightList         = new JList(rightModel);

    // created the top description panel
    JTextPanel descPanel = new JTextPanel(mg.getStr("home_view_config_desc"));

    // Each row++ stacks the next component below the previous one in a single column.
    int row = 0;
    add(descPanel, AwtUtil.getConstraints(0, row++, 1, 0, 1, 1, true, false));
    add(Box.createVerticalStrut(12),
        AwtUtil.getConstraints(0, row++, 0, 0, 1, 1, false, false));

    // add the label for the unused items list on top
    add(new JLabel(mg.getStr("avail_items")),
        AwtUtil.getConstraints(0, row++, 1, 0, 1, 1, true, false));

    // set up the unused items panel
    add(new JScrollPane(unusedList),
        AwtUtil.getConstraints(0, row++, 1, 1, 1, 1, true, true));

    // add lower panels that holdthe three components
    JPanel leftPanel    = PelnoviaLAF.fixForMac(new JPanel(gridbag));
    JPanel centerPanel  = PelnoviaLAF.fixForMac(new JPanel(gridbag));
    JPanel rightPanel   = PelnoviaLAF.fixForMac(new JPanel(gridbag));
    // A 1x3 grid gives the left list, the move buttons and the right list equal widths.
    JPanel bottomPanel  = PelnoviaLAF.fixForMac(new JPanel(new GridLayout(1,3)));
    bottomPanel.add(leftPanel);
    bottomPanel.add(centerPanel);
    bottomPanel.add(rightPanel);
    add(bottomPanel,    AwtUtil.getConstraints(0, row++, 1, 1, 1, 1, true, true));

    // configure the left panel controls
    row = 0;
    // Add and remove share a row; row advances only after the second of the pair.
    leftPanel.add(leftAddButton,
                  AwtUtil.getConstraints(0, row, 1, 0, 1, 1, true, false,
                                         10, 10));
    leftPanel.add(leftRemButton,
                  AwtUtil.getConstraints(1, row++, 1, 0, 1, 1, true, false,
                                         10, 10));
    leftPanel.add(new JScrollPane(leftList),
                  AwtUtil.getConstraints(0, row++, 1, 1, 2, 1, true, true));
    leftPanel.add(leftUpButton,
                  AwtUtil.getConstraints(0, row, 1, 0, 1, 1, true, false,
                                         10, 10));
    leftPanel.add(leftDownButton,
                  AwtUtil.getConstraints(1, row, 1, 0, 1, 1, true, false,
                                         10, 10));

    // configure the center panel controls
    row = 0;
    centerPanel.setBorder(PelnoviaLAF.emptyBorder);
    centerPanel.add(moveLeftButton,
                    AwtUtil.getConstraints(0, row++, 1, 1, 1, 1, false, false));
    centerPanel.add(moveRightButton,
                    AwtUtil.getConstraints(0, row+1, 1, 1, 1, 1, false, false));

    // configure the right panel
    row = 0;
    rightPanel.add(rightAddButton,
                   AwtUtil.getConstraints(0, row, 1, 0, 1, 1, true, false,
                                          10, 10));
    rightPanel.add(rightRemButton,
                   AwtUtil.getConstraints(1, row++, 1, 0, 1, 1, true, false,
                                          10, 10));
    rightPanel.add(new JScrollPane(rightList),
                   AwtUtil.getConstraints(0, row++, 1, 1, 2, 1, true, true));
    rightPanel.add(rightUpButton,
                   AwtUtil.getConstraints(0, row, 1, 0, 1, 1, true, false,
                                          10, 10));
    rightPanel.add(rightDownButton,
                   AwtUtil.getConstraints(1, row, 1, 0, 1, 1, true, false,
                                          10, 10));

    // register as a listener for everything
    leftAddButton.addActionListener(this);
    rightAddButton.addActionListener(this);
    leftRemButton.addActionListener(this);
    rightRemButton.addActionListener(this);
    moveRightButton.addActionListener(this);
    moveLeftButton.addActionListener(this);
    leftUpButton.addActionListener(this);
    rightUpButton.addActionListener(this);
    leftDownButton.addActionListener(this);
    rightDownButton.addActionListener(this);
  }


  /**
   * When the view is made visible, grab all the "settings" from the
   * preferences and populate the locations and hiding configuration.
   */
  public void setFields(UserPreferences prefs)
  {
    // Cleared first so that calling this again does not duplicate entries.
    leftModel.clear();
    rightModel.clear();
    unusedModel.clear();

    // get all the previous settings
    StreamVector leftVect =
      prefs.getVectorSetting("gui.home.lefties", null);
    // A missing setting is treated as an empty list.
    if (leftVect == null) leftVect = new StreamVector();
    StreamVector rightVect =
      prefs.getVectorSetting("gui.home.righties", null);
    if (rightVect == null) rightVect = new StreamVector();
    StreamVector unusedVect =
      prefs.getVectorSetting("gui.home.unused", null);
    if (unusedVect == null) unusedVect = new StreamVector();

    ViewFactory factory = new ViewFactory(mdGUI.getMain(), mdGUI);

    Enumeration en = leftVect.elements();
    while (en.hasMoreElements()) {
      // IDs the factory cannot resolve are dropped. They stay in the preferences until the next
      // save, which writes only the views shown.
      HomePageView view = factory.viewForID(String.valueOf(en.nextElement()));
      if (view != null) {
        leftModel.addElement(view);
      }
    }

    en = rightVect.elements();
    while (en.hasMoreElements()) {
      HomePageView view = factory.viewForID(String.valueOf(en.nextElement()));
      if (view != null) {
        rightModel.addElement(view);
      }
    }

    en = unusedVect.elements();
    while (en.hasMoreElements()) {
      HomePageView view = factory.viewForID(String.valueOf(en.nextElement()));
      if (view != null) {
        unusedModel.addElement(view);
      }
    }

    // are there any views we didn't have listed?
    en = factory.getAllViews();
    while (en.hasMoreElements()) {
      HomePageView view = (HomePageView)en.nextElement();
      // Views missing from all three stored lists, for example when no settings exist yet, are
      // placed on a side here rather than in the available list. contains() relies on HomePageView
      // equality.
      if (!leftModel.contains(view) && !rightModel.contains(view) &&
          !unusedModel.contains(view)) {
        // add to the smaller of the two lists
        int rsz = rightModel.size();
        int lsz = leftModel.size();
        // New views go to the side that already holds two or more items when the other side is
        // empty; otherwise they go to the shorter side, with ties going right. With left 3 and
        // right 0 the view goes left. With left 1 and right 0 it goes right, since neither guard
        // fires and 1 < 0 is false. Starting from two empty lists, views alternate right, left,
        // right.
        if (rsz <= 0 && lsz > 1) leftModel.addElement(view);
        else
        if (lsz <= 0 && rsz > 1) rightModel.addElement(view);
        else
        if (lsz < rsz) leftModel.addElement(view);
        else rightModel.addElement(view);
      }
    }

    factory.goneAway();
  }

  /**
   * When the OK is pushed, ask all the views for their panels and deposit
   * the changes to them.
   */
  public void saveFields(UserPreferences prefs)
  {
    // did the user do anything?
    if (!configured) return;
    
    // find out the state of all of the items
    StreamVector vect = new StreamVector();
    Enumeration en = unusedModel.elements();
    while (en.hasMoreElements()) {
      vect.addElement(((HomePageView)en.nextElement()).getID());
    }
    prefs.setSetting("gui.home.unused", vect);

    vect = new StreamVector();
    en = leftModel.elements();
    while (en.hasMoreElements()) {
      vect.addElement(((HomePageView)en.nextElement()).getID());
    }
    prefs.setSetting("gui.home.lefties", vect);

    vect = new StreamVector();
    en = rightModel.elements();
    while (en.hasMoreElements()) {
      vect.addElement(((HomePageView)en.nextElement()).getID());
    }
    prefs.setSetting("gui.home.righties", vect);

    // Records that the user has arranged the home page at least once.
    prefs.setSetting("gui.home.configured", true);
  }


  // ===================================================================
  // action ("button press") event handler

  /**
   * Manages the button press for the main panel.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();

    if (src == leftAddButton) {
      moveView(unusedList, unusedModel, leftList, leftModel);
    }
    else
    if (src == rightAddButton) {
      moveView(unusedList, unusedModel, rightList, rightModel);
    }
    else
    if (src == rightRemButton) {
      moveView(rightList, rightModel, unusedList, unusedModel);
    }
    else
    if (src == leftRemButton) {
      moveView(leftList, leftModel, unusedList, unusedModel);
    }
    else
    if (src == moveRightButton) {
      moveView(leftList, leftModel, rightList, rightModel);
    }
    else
    if (src == moveLeftButton) {
      moveView(rightList, rightModel, leftList, leftModel);
    }
    else
    if (src == leftUpButton) {
      shiftView(leftList, leftModel, -1);
    }
    else
    if (src == rightUpButton) {
      shiftView(rightList, rightModel, -1);
    }
    else
    if (src == leftDownButton) {
      shiftView(leftList, leftModel, 1);
    }
    else
    if (src == rightDownButton) {
      shiftView(rightList, rightModel, 1);
    }
  }

  /**
   * Moves the selected item up/down in its list.
   */
  private void shiftView(JList list, DefaultListModel model, int direction)
  {
    // The flag is set before the selection and bounds checks, so even a press that moves nothing
    // makes saveFields write all three lists.
    configured = true;

    // we can only shift a selected item
    int selected = list.getSelectedIndex();
    int newIndex = selected+direction;
    if (selected < 0) return;
    // Up on the first item or down on the last item is ignored.
    if (newIndex < 0 || newIndex > model.getSize()-1) return;

    // otherwise remove it and move it to the right spot
    Object obj = model.remove(selected);
    // Removing first shrinks the list by one, so newIndex is still a legal insert position. With 4
    // items, moving index 1 down removes it and reinserts it at index 2.
    if (obj != null) model.insertElementAt(obj, newIndex);
    list.setSelectedIndex(newIndex);
  }

  /**
   * Moves the selected items from one list to another
   */
  private void moveView(JList fromList, DefaultListModel fromModel,
                        JList toList, DefaultListModel toModel)
  {
    configured = true;

    // we can only move items that are selected
    Object[] items = fromList.getSelectedValues();
    // Swing returns an empty array when nothing is selected, so the loop simply does not run.
    if (items == null) return;

    // add them all to the other list
    for (int i=0; i<items.length; i++) {
      toModel.addElement(items[i]);
      // Each iteration replaces the target list's selection, so after a multi-item move only the
      // last moved item is selected there.
      toList.setSelectedValue(items[i], true);

      // get the index and then remove them
      int fromIdx = fromModel.indexOf(items[i]);
      fromModel.removeElement(items[i]);

      // keep some selection near where they came from
      if (fromIdx >= 0 && fromIdx < fromModel.size()) {
        fromList.setSelectedIndex(fromIdx);
      }
    }
  }

}
