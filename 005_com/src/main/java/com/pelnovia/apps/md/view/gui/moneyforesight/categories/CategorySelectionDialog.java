/*
 * Builds a modal, resizable dialog around a shuttle list that moves category accounts between an
 * available list and a selected list, with OK, Apply and Close controls. show fills both sorted
 * lists and then blocks until the dialog is hidden or disposed, because the dialog is modal.
 * getSelectedCategoryIds then reports the UUIDs of whatever the selected list holds. The caller
 * supplies the OK and Apply actions; the dialog adds only Close, which is also bound to Escape and
 * disposes it.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.categories;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.CategoryComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * MVC View class to manage the INCOME and EXPENSE category selection dialog.
 */
public final class CategorySelectionDialog {

  private final JDialog dialog;
  /**
   * One comparator is shared by both lists, so an account keeps the same order on either side.
   */
  private final CategoryComparator comparator = new CategoryComparator();
  private final SortedObservableList<Account> availableCategories =
      new SortedObservableList<>(comparator);
  private final SortedObservableList<Account> selectedCategories =
      new SortedObservableList<>(comparator);
  /**
   * The shuttle list is given both sorted lists. getSelectedCategoryIds reads selectedCategories,
   * so it reports whatever that list holds once the user is done.
   */
  private final ShuttleList<Account> categoryShuttleList = new ShuttleList<>(
      "Add >",
      Optional.of("Add except >>"),
      "Add all >>",
      "< Remove",
      Optional.of("<< Remove except"),
      "<< Remove all",
      Optional.of(new CategoryListCellRenderer()),
      availableCategories,
      selectedCategories
  );

  public CategorySelectionDialog(JFrame owner, Action okAction, Action applyAction) {
    NullArgumentException.throwIfNull(owner, "owner");
    NullArgumentException.throwIfNull(okAction, "okAction");
    // The modal flag makes setVisible in show block the calling thread until the dialog closes.
    dialog = new JDialog(owner, true);
    dialog.setTitle("Category Selector");
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    Dimension preferredSize = new Dimension(800,800);
    dialog.setPreferredSize(preferredSize);
    dialog.setResizable(true);

    // The content pane uses BorderLayout, so adding the panel without a constraint places it in
    // the centre.
    dialog.add(createCentrePanel());
    dialog.add(createButtonPanel(okAction, applyAction), BorderLayout.SOUTH);

    // Packs after all components are added, so the 800 by 800 preferred size takes effect.
    // Positioning comes after packing so the dialog is centred on its owner at its final size.
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
  }

  private JComponent createCentrePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(new EmptyBorder(10,10,10,10));
    panel.add(categoryShuttleList.getDisplayableComponent(), BorderLayout.CENTER);

    return panel;
  }

  private JPanel createButtonPanel(Action okAction, Action applyAction) {
    Action closeAction = new AbstractAction("Close") {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    };
    UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.getLayeredPane());

    JButton okButton = new JButton(okAction);
    // Makes Enter trigger the OK action from anywhere in the dialog.
    dialog.getRootPane().setDefaultButton(okButton);
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.add(okButton);
    panel.add(new JButton(applyAction));
    panel.setBorder(BorderFactory.createEmptyBorder(5,0,5,5));
    return panel;
  }

  public void show(List<Account> availableCategories, List<Account> selectedCategories) {
    // The lists must be filled before setVisible, because on a modal dialog setVisible does not
    // return until the dialog closes.
    this.availableCategories.replaceAllWith(availableCategories);
    this.selectedCategories.replaceAllWith(selectedCategories);

    dialog.setVisible(true);
  }

  public Set<String> getSelectedCategoryIds() {
    // Collecting into a Set drops the list order, and accounts with the same UUID collapse into
    // one id.
    return selectedCategories.stream()
        .map(Account::getUUID)
        .collect(Collectors.toSet());
  }

  /**
   * Does the same as the Close button and Escape, for code outside the dialog.
   */
  public void dispose() {
    dialog.dispose();
  }
}
