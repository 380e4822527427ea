/*
 * Builds a dialog with two tabs, an outbox of payments and a list of payees. Both tab panels get
 * the same service, manager and wrapped account, and this window is passed to each as its owner,
 * so both tabs work on one shared account proxy.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;

import javax.swing.JTabbedPane;

/**
*  Single window for making online bill payments
*/
public class BillPaymentWindow extends SecondaryDialog {
   private MDAccountProxy account;
   private JTabbedPane tabbedPane;
   private OnlineService svc;
   private PelnoviaGUI mdGUI;
   private OnlineManager om;
   
  	public BillPaymentWindow(PelnoviaGUI mdGUI, 
                             Frame parent, 
                             OnlineService svc, 
                             Account acct,
                             OnlineManager om) {
   	super(mdGUI, parent, mdGUI.getStr("online_bills_title"), true);
   	this.svc = svc;
   	// The account is wrapped here once, before the tabs are built, so both panels below receive
   	// this single proxy instance.
   	this.account = new MDAccountProxy(acct, true);
   	this.mdGUI = mdGUI;
   	this.om = om;
   	  	
   	this.tabbedPane = new JTabbedPane();
   	this.tabbedPane.add(new ShowPaymentsPanel(mdGUI, svc, this.account, om, this), mdGUI.getStr("outbox"));
   	this.tabbedPane.add(new ShowPayeesPanel(mdGUI, svc, this.account, om, this), mdGUI.getStr("payees"));
   	this.getContentPane().add(this.tabbedPane);
         
   	// Sizing and placement come last, after the tabbed pane is in the content pane, so the window
   	// is laid out with its full contents.
   	AwtUtil.setupWindow(this, 630, 500, parent);
  	}
}
