/*
 * A wizard step that collects a new payee either by a payee ID or by full name and address. The
 * constructor asks the payee list for a fresh payee and builds one of two layouts, chosen by what
 * the service supports. Whichever radio button ends up selected decides how storeValues validates
 * input. On success storeValues returns the next step, a PaymentPane holding the filled payee,
 * plus the payment when the second constructor was used.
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

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
*  Panel for when editing new payees
*/
public class PayeeInfoPane implements WizardPane, ActionListener {
   private JPanel mainPanel;
   private Frame callingFrame;
   private PelnoviaGUI mdGUI;
   private MDAccountProxy account;
   private OnlineManager om;
   private OnlinePayee payee;
   private JTextField payeeIDField;
   private PayeePanel payeePanel;
   private JRadioButton fullInfoRadioButton, payeeIDRadioButton;
   private OnlineService svc;
   private OnlinePayeeList payeeList;
   private boolean comesWithPayment = false;
   private OnlinePayment payment;
   
  	public PayeeInfoPane(PelnoviaGUI mdGUI, 
                         MDAccountProxy account, 
                         OnlineManager om,
                         OnlineService svc,
                         OnlinePayeeList payeeList, 
                         Frame callingFrame) {
     this.payeeList = payeeList;
     // This same payee object is filled in by storeValues, either directly with an ID or through
     // PayeePanel, and then handed to the next PaymentPane.
     this.payee = payeeList.newPayee();
     this.svc = svc;
     this.om = om;
     this.account = account;
     this.mdGUI = mdGUI;
     this.callingFrame = callingFrame;
  	   ButtonGroup choiceGroup;
  	   mainPanel = new JPanel();
  	   mainPanel.setLayout(new GridBagLayout());
  	         
  	   // create components to select between payee id & full info
  	   payeeIDRadioButton = new JRadioButton(mdGUI.getStr("olb_by_id"));
  	   payeeIDField = new JTextField();
      fullInfoRadioButton = new JRadioButton(mdGUI.getStr("olb_by_addr"));
      choiceGroup = new ButtonGroup();
      choiceGroup.add(fullInfoRadioButton);
      choiceGroup.add(payeeIDRadioButton);

      int y = 0;
      // Address entry wins when the service supports both modes; the ID layout is built only when
      // payment by address is unsupported. In ID mode payeePanel stays null, and the null checks
      // in refreshEnabledStatus rely on that.
      if (svc.getBillPaySupportsPmtByAddr()) {
         fullInfoRadioButton.setSelected(true);
         mainPanel.add(new JLabel(mdGUI.getStr("add_payee_header"),JLabel.CENTER), AwtUtil.getConstraints(0, y++, 1F, 0F, 1, 1, true, true));
  	      mainPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(0, y++, 0F, 0F, 1, 1, true, true));
         payeePanel = new PayeePanel(mdGUI, om, svc, payee);
         mainPanel.add(payeePanel, AwtUtil.getConstraints(0, y++, 1F, 1F, 1, 1, true, true));
      }
      else if (svc.getBillPaySupportsPmtByPayeeId()) {
         payeeIDRadioButton.setSelected(true);
         // This header spans two columns because the ID row below uses two: a right-aligned label
         // in column 0 and the field in column 1.
         mainPanel.add(new JLabel(mdGUI.getStr("add_payee_header"), JLabel.CENTER), AwtUtil.getConstraints(0, y++, 1F, 0F, 2, 1, true, true));
  	      mainPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(0, y++, 0F, 0F, 1, 1, true, true));
         mainPanel.add(new JLabel(mdGUI.getStr("payee_id")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, false, true));
         mainPanel.add(payeeIDField, AwtUtil.getConstraints(1, y++, 1F, 0F, 1, 1, true, false, 4, 4, 4, 4));
     }

      payeeIDRadioButton.addActionListener(this);
      fullInfoRadioButton.addActionListener(this);
      // This runs once after a radio button is preselected, so the enabled state of the ID field
      // and the address panel matches the chosen mode from the start.
      this.refreshEnabledStatus();
    }

   public PayeeInfoPane(PelnoviaGUI mdGUI,
                        MDAccountProxy account,
                        OnlineManager om,
                        OnlineService svc,
                        OnlinePayeeList payeeList,
                        Frame callingFrame,
                        OnlinePayment payment) {
    // Delegating first builds the whole pane. The payment attached afterwards only changes which
    // PaymentPane constructor storeValues calls.
    this(mdGUI, account, om, svc, payeeList, callingFrame);
    this.comesWithPayment = true;
    this.payment = payment;
   }
        
	public void actionPerformed(ActionEvent evt) {
   Object src = evt.getSource();
   // Only the two mode buttons are registered with this listener. The check keeps any other source
   // from toggling the enabled state.
   if (src==payeeIDRadioButton || src==fullInfoRadioButton) {
      this.refreshEnabledStatus();
   }
  }

	private void refreshEnabledStatus() {
   boolean fullInfo = fullInfoRadioButton.isSelected();
   // The address panel is null in ID mode, so only the ID field is toggled there.
   if (payeePanel != null) payeePanel.setEnabled(fullInfo);
   payeeIDField.setEnabled(!fullInfo);
  	}

  public void activated(Wizard wiz) {
    // Next is always enabled because input is checked in storeValues, which shows an error and
    // returns null when the input is bad.
    wiz.setNextButtonEnabled(true);
  }

  /**
  *  Validate and copy information from this pane into the payee structure
  */
  public WizardPane storeValues() {
    // In ID mode the text is trimmed before its length is checked, so surrounding spaces neither
    // count toward the limit nor get stored. For example, "  AB123  " is stored as "AB123" (5
    // characters), while a 13-character ID fails.
    if(payeeIDRadioButton.isSelected()) {
      String payeeID = payeeIDField.getText().trim();
      // An ID that is empty or longer than 12 characters is rejected.
      if (payeeID.length()==0 || payeeID.length()>12) {
        mdGUI.showErrorMessage(mdGUI.getStr("bad_payeeID"));
        return null;
      }
      payee.setPayeeID(payeeID);
    }
    else {
      // Address mode hands both validation and copying to PayeePanel. A false result returns null
      // here without building the next pane, and for invalid fields PayeePanel has already shown
      // its own error.
      if(!payeePanel.saveSettings()) return null;
    }
    
    // The payment-carrying constructor sets this flag, so the next pane gets the payment as well
    // as the new payee.
    if(comesWithPayment)
      return new PaymentPane(mdGUI, account, om, svc, payee, payment);
    return new PaymentPane(mdGUI, account, om, svc, payee);
  }

  public void goneAway() {
  }

  public JComponent getPanel() {
    return mainPanel;
  }

  public boolean isLastPane() {
    return false;
  }

}
