package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.BasicReminder;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This window is used to view/edit basic information regarding Reminders.
 */
public class BasicReminderInfoWindow extends SecondaryDialog
  implements OKButtonListener {

  private BasicReminder reminder;
  private ReminderSet reminderSet;

  private ScheduleInfoPanel	scheduleInfoPanel;

  private JTextField descField;
  private JTextArea memoField;

    /** Creates a new instance of the BasicReminderInfoWindow */
  public BasicReminderInfoWindow(PelnoviaGUI mdGUI, BasicReminder r,
						         ReminderSet rs,
							     Frame parent) {
    // Modal edit dialog, so OK and Cancel are handled before the caller continues.
    super(mdGUI, parent, mdGUI.getStr("r_gen_editwin"), true);
    reminder = r;
    reminderSet = rs;
		
    getContentPane().setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new GridBagLayout());

	// create the schedule panel
	scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);

	// setup the main panel
	descField = new JTextField();
	memoField = new JTextArea(5, 40);
	mainPanel.add(new JLabel(mdGUI.getResources().getString("r_desc") + ": ", SwingConstants.LEFT),
                  AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
	mainPanel.add(descField,
                  AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true));
	mainPanel.add(new JLabel(mdGUI.getResources().getString("r_memo") + ": ", SwingConstants.LEFT),
                  AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
	mainPanel.add(new JScrollPane(memoField),
                  AwtUtil.getConstraints(0, 2, 1.0f, 1.0f, 2, 1, true, true));
	mainPanel.add(scheduleInfoPanel,
                  AwtUtil.getConstraints(0, 3, 1.0f, 0.0f, 2, 1, true, true));

	// add OK and cancel
	OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
	okBtnPanel.setBorder(new EmptyBorder(10, 5, 0, 10));

	mainPanel.add(okBtnPanel,
                  AwtUtil.getConstraints(0, 4, 1.0f, 0.0f, 2, 1, true, true));

	// set panel border and add it to contentPane
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(mainPanel, BorderLayout.CENTER);

	// set all the visible fields in this window
	setFields();
	
	// pack and show window
        try {
          // Pack failures are ignored, and sizing then uses whatever preferred size the dialog
          // reports.
          pack();
        } catch (Exception ex) {
          // ignore pack failures
        }
        Dimension psz = getPreferredSize();
        // The window is made 40 pixels wider and taller than the packed preferred size.
        AwtUtil.setupWindow(this, psz.width + 40, psz.height + 40, parent);
    }

  /**
   * Sets all the visible fields in the window.
   */
  private void setFields() {

	// set schedule data
    scheduleInfoPanel.setScheduleData(reminder);

	// set desc field
	descField.setText(reminder.getDescription());

	// set memo field
	memoField.setText(reminder.getMemo());
  }

  /**
   * The reminder is changed only after the description passes the check, and listeners are told
   * only after the schedule, description and memo have all been copied into it.
   */
  private void okButtonPressed() {
	// get the desc
	String desc = descField.getText().trim();
	// A blank or whitespace-only description is rejected before anything is written, so the dialog
	// stays open and the reminder is unchanged.
	if(desc != null && desc.length() == 0) {
	  JOptionPane.showMessageDialog(this,
                                    mdGUI.getStr("missing_r_desc"),
                                    mdGUI.getStr("missing_r_desc_title"),
                                    JOptionPane.WARNING_MESSAGE);
	  descField.requestFocusInWindow();
	  return;
	}

	// get schedule values
	scheduleInfoPanel.getScheduleData(reminder);

	// transfer desc
	reminder.setDescription(desc);

	// transfer memo
	reminder.setMemo(memoField.getText());

	// hide the window
	setVisible(false);

	// tell the reminder set that the reminder has changed
	reminderSet.reminderModified(reminder);
  }

    /**
     * Only OK and Cancel are handled; any other answer is ignored.
     */
    public void buttonPressed(int buttonNum) {
		if(buttonNum == OKButtonPanel.ANSWER_OK) {
			okButtonPressed();
		}
		else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
			// Cancel button pressed, which in this case will mean that 
			// nothing should occur.
            goAwayNow();
		}
    }
}
