/*
 * Runs the first step of an online bill-payment wizard, where the user either picks an existing
 * payee from a sorted list or chooses to add a new one. The constructor loads the payee list and
 * builds the radio buttons and list. activated highlights the payment's payee when an existing
 * payment is given, or the first row otherwise. storeValues reads the choice and returns the next
 * wizard pane, passing on the same GUI, account, manager, service and payment.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayeeList;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class SelectPayeePane implements WizardPane, ActionListener {

   private JPanel mainPanel;
   private Frame callingFrame;
   private PelnoviaGUI mdGUI;
   private MDAccountProxy account;
   private OnlineManager om;
   private OnlinePayeeList opl;
   private AbstractListModel payeeListModel;
   private JRadioButton selectPayeeRadioButton;
   private JRadioButton addPayeeRadioButton;
   private JList payeeList;
   private OnlineService svc;

   /**
    * Null when a new payment is being created; it decides what activated highlights and is handed
    * to the next pane.
    */
   private OnlinePayment payment = null;
   private int selected;

   public SelectPayeePane(PelnoviaGUI mdGUI, MDAccountProxy account, OnlineManager om,
                          OnlineService svc, Frame callingFrame) {
      // Delegates with a null payment, the new-payment case.
      this(mdGUI, account, om, svc, callingFrame, null);
   }

   public SelectPayeePane(PelnoviaGUI mdGUI, MDAccountProxy account,
                          OnlineManager om, OnlineService svc,
                          Frame callingFrame, OnlinePayment payment) {
      this.payment = payment;
      this.selected = 0;
      this.svc = svc;
      this.om = om;
      this.account = account;
      this.mdGUI = mdGUI;
      this.callingFrame = callingFrame;

      mainPanel = new JPanel();
      mainPanel.setLayout(new GridBagLayout());
      // Only the parameter is reassigned, so the payee list below comes from the account's
      // bill-pay service while the svc field keeps the value passed in.
      svc = account.getAccount().getBillPayFI();
      opl = svc.getPayees(account);
      JPanel topPanel = new JPanel();
      // Must run before the size check below, because it creates payeeListModel and both radio
      // buttons.
      setupTopPanel(topPanel);
      // With no usable payees there is nothing to select, so adding is forced and the select
      // option is disabled; otherwise selecting is the default.
      if (payeeListModel.getSize() < 1) {
         addPayeeRadioButton.setSelected(true);
         selectPayeeRadioButton.setEnabled(false);
      } else {
         selectPayeeRadioButton.setSelected(true);
      }
      mainPanel.add(topPanel, AwtUtil.getConstraints(0, 0, 1f, 1f, 1, 1, true, true));
   }

   /**
    * Stacks the instructions, the select radio, the indented payee list in column 1, and the add
    * radio. Struts on rows 1, 4 and 6 share the vertical weight with the list to space these out.
    */
   private void setupTopPanel( JPanel panel ) {
      panel.setLayout(new GridBagLayout());

      // The group keeps at most one of the two radio buttons selected.
      ButtonGroup choiceGroup = new ButtonGroup();
      selectPayeeRadioButton = new JRadioButton(mdGUI.getStr("select_payee"));
      addPayeeRadioButton = new JRadioButton(mdGUI.getStr("add_payee"));
      choiceGroup.add(selectPayeeRadioButton);
      choiceGroup.add(addPayeeRadioButton);

      payeeListModel = new PayeeListModel();
      payeeList = new JList(payeeListModel);
      payeeList.setFixedCellWidth(250);
      payeeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      JScrollPane payeeListScrollPane = new JScrollPane(payeeList);

      panel.add(new JLabel(mdGUI.getStr("onlbp_instr")),
         AwtUtil.getConstraints(0, 0, 0f, 0f, 3, 1, false, false));

      panel.add(Box.createHorizontalStrut(1),
         AwtUtil.getConstraints(0, 1, 0f, 1f, 1, 1, true, true));

      panel.add(selectPayeeRadioButton,
         AwtUtil.getConstraints(0, 2, 0f, 0f, 2, 1, true, true));
      panel.add(payeeListScrollPane,
         AwtUtil.getConstraints(1, 3, 0f, 1f, 2, 1, false, true));
      panel.add(Box.createHorizontalStrut(1),
            AwtUtil.getConstraints(0, 4, 1f, 1f, 2, 1, true, true));
      panel.add(addPayeeRadioButton,
         AwtUtil.getConstraints(0, 5, 0f, 0f, 2, 1, true, true));

      panel.add(Box.createHorizontalStrut(1),
         AwtUtil.getConstraints(0, 6, 0.0f, 1.0f, 1, 1, true, true));
   }

   public void actionPerformed(ActionEvent ae) {}

   public void activated(Wizard wiz) {

     // If the service finds no payee for the payment, nothing is highlighted.
     if (payment != null) {
        // Choose the current payee for this payment, if it exists

        OnlinePayee selPayee = svc.getPayeeForPayment(account, payment);
        if (selPayee == null) {
           return;
        }
        // Selects by the list's equality match and scrolls to it. The loop below then selects the
        // first entry whose isSameAs matches, which can pick an entry the equality lookup missed.
        payeeList.setSelectedValue(svc.getPayeeForPayment(account, payment), true);
        ListModel lm = payeeList.getModel();
        int numPayees = lm.getSize();

        OnlinePayee payees[] = new OnlinePayee[numPayees];
        for (int i = 0; i < numPayees; ++i)
           payees[i] = (OnlinePayee)lm.getElementAt(i);

        for (int i = 0; i < numPayees; ++i) {
           OnlinePayee listPayee = (OnlinePayee)lm.getElementAt(i);
           if (listPayee.isSameAs(selPayee)) {
              payeeList.setSelectedValue(listPayee, true);
              break;
           }
        }
        payeeList.repaint();
      } else
         payeeList.setSelectedIndex(0);     // select the first payee to begin with
   }

   /**
    * The add option leads to PayeeInfoPane with the loaded payee list; otherwise the highlighted
    * payee goes to PaymentPane.
    */
   public com.pelnovia.apps.md.view.gui.WizardPane storeValues() {

      if (addPayeeRadioButton.isSelected()) {
         return new PayeeInfoPane(mdGUI, account, om, svc, opl, callingFrame, payment);
      }

      OnlinePayee payee = (OnlinePayee)payeeList.getSelectedValue();
      // Nothing is highlighted, for instance when the payment's payee was not found, so it beeps
      // and returns null instead of a pane.
      if (payee == null) {
         mdGUI.beep();
         return null;
      }
      return new PaymentPane(mdGUI, account, om, svc, payee, payment);
   }

   public void goneAway() {}

   public JComponent getPanel() {
      return mainPanel;
   }

   public boolean isLastPane() {
      return false;
   }

   /**
    * Snapshot of opl's usable payees, built and sorted once at construction. It never fires change
    * events, so it shows opl as it was then.
    */
   private class PayeeListModel extends AbstractListModel {

      private OnlinePayee payees[] = null;

      PayeeListModel() {
         recompute();
      }

      synchronized void recompute() {
         Vector tmpPayees = new Vector();
         for (int i = 0; i < opl.getPayeeCount(); i++) {
            OnlinePayee payee = opl.getPayee(i);
            if (payee.isPayeeUsable()) {
               tmpPayees.addElement(payee);
            }
         }

         payees = new OnlinePayee[tmpPayees.size()];
         tmpPayees.copyInto(payees);

         // sort the payees in this list
         for (int i = 0; i <payees.length; i++) {
            // Exchange sort into ascending name order: position i swaps with any later entry whose
            // name compares smaller. For example, C, A, B becomes A, C, B after i=0 and A, B, C
            // after i=1.
            for (int j = (i + 1); j < payees.length; j++) {
               if (payees[i].getPayeeName().compareTo(payees[j].getPayeeName()) > 0) {
                  // swap
                  OnlinePayee tmp = payees[i];
                  payees[i] = payees[j];
                  payees[j] = tmp;
               }
            }
         }
      }

      public synchronized int getSize() {
         return payees.length;
      }

      public synchronized Object getElementAt(int index) {
         // An out-of-range index gives null rather than an exception.
         if ((index < 0) || (index >= payees.length)) return null;
         return payees[index];
      }
   }
}
