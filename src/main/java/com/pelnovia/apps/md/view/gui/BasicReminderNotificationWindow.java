/*
 * Shows a modal dialog with the reminder's memo, read-only, above Defer and Acknowledge buttons,
 * and routes both button clicks through actionPerformed by comparing the event source. Defer only
 * closes the dialog and leaves the reminder untouched. Acknowledge works only when the window was
 * built as recordable: it stamps the reminder with the event date, tells the root account's
 * reminder set that the reminder changed, and then closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class defines the window that pops up to notify the user of a reminder.
 */
public class BasicReminderNotificationWindow extends SecondaryDialog
  implements ActionListener {

  private BasicReminder reminder;
  private RootAccount rootAccount;
  private PelnoviaGUI pelnoviaGUI;
  /**
   * Gates acknowledgement twice: the constructor disables the ack button, and actionPerformed
   * checks it again before recording.
   */
  private boolean recordable = false;
  private Date eventDate;

  private JButton ackButton;
  private JButton deferButton;

  private JTextArea memoField;
  private JPanel detailPanel;

  public BasicReminderNotificationWindow(PelnoviaGUI mdGUI, RootAccount rootAccount, BasicReminder r,
                                         Date date, boolean recordable, Frame parent) {
	super(mdGUI, parent, mdGUI.getResources().getString("r_not_win"), true);
	reminder = r;
    this.rootAccount = rootAccount;
	this.pelnoviaGUI = mdGUI;
	this.recordable = recordable;
	this.eventDate = date;
    JPanel mainPanel = new JPanel(new GridBagLayout());
	JPanel buttonPanel = new JPanel(new GridBagLayout());

    memoField = new JTextArea(5, 45);
	ackButton = new JButton(mdGUI.getResources().getString("r_b_ack"));
	deferButton = new JButton(mdGUI.getResources().getString("r_b_defer"));

    getContentPane().setLayout(new BorderLayout());
	getContentPane().add(mainPanel, BorderLayout.CENTER);

	memoField.setEditable(false);
	memoField.setText(reminder.getMemo());

    mainPanel.add(new JScrollPane(memoField),
                  AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, true, true));
	mainPanel.add(buttonPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true, true));

	buttonPanel.add(Box.createHorizontalStrut(50),
                    AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true));
	buttonPanel.add(deferButton, AwtUtil.getConstraints(3, 0, 0.0f, 0.0f, 1, 1, true, true, 10, 10, 10, 10));
	buttonPanel.add(ackButton, AwtUtil.getConstraints(4, 0, 0.0f, 0.0f, 1, 1, true, true, 10, 0, 10, 10));

	// add action listeners
	ackButton.addActionListener(this);
	deferButton.addActionListener(this);

	// When recordable, ENTER triggers the ack button; otherwise there is no default button, so
	// ENTER does nothing.
	if(!recordable) {
	  // disable the ack button
	  ackButton.setEnabled(false);
	}
	else {
	  // add ENTER key shortcut
	  getRootPane().setDefaultButton(ackButton);
	}

    // A pack failure is swallowed, and the window is still sized from its preferred size plus a
    // 20-pixel margin in each direction.
    try {
      pack();
    } catch (Exception e) {
      // ignore pack failures
    }
    Dimension prefSz = this.getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 20, parent);
  }

  /**
   * Defers a reminder
   */
  private void deferReminder() {
	// simply close (without saving) this window
	goAwayNow();
  }

  /**
   * Records a reminder
   */
  private void recordReminder() {
	// The reminder is marked before the modified event fires, so listeners of the reminder set see
	// the acknowledged state.
	reminder.setAcknowledged(eventDate);

	// fire event
	rootAccount.getReminderSet().reminderModified(reminder);

	goAwayNow();
  }

  public void actionPerformed(ActionEvent evt) {
	if(evt.getSource() == deferButton) {
	  // defer the reminder
	  deferReminder();
	}
	else if(evt.getSource() == ackButton) {
	  // Repeats the recordable check, so a click on the disabled button cannot record anything.
	  if(recordable) {
		// acknowledge the reminder occurance
		recordReminder();
	  }
	}
  }
}
