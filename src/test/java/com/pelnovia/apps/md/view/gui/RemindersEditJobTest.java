package com.pelnovia.apps.md.view.gui;

import static com.pelnovia.apps.md.view.gui.R5Program.*;
import static org.junit.Assert.*;

import java.util.Calendar;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.pelnovia.apps.md.model.Reminder;
import com.pelnovia.apps.md.model.RootAccount;

/** Tools > reminders: a note reminder with a weekly rule is created, edited and deleted in the reminders window. */
public class RemindersEditJobTest {

  @Test
  public void noteReminderWithWeeklyRuleIsCreatedEditedAndDeleted() throws Exception {
    RootAccount root = start();
    command("editreminders");
    EditRemindersWindow win = window(EditRemindersWindow.class);

    // create: description, weekly on Mondays
    click(button(EditRemindersWindow.class, "New General Reminder"));
    BasicReminderInfoWindow info = window(BasicReminderInfoWindow.class);
    onEdt(() -> {
      first(info, JTextField.class, null).setText("Water the plants");
      JTabbedPane tabs = first(info, JTabbedPane.class, null);
      tabs.setSelectedIndex(1);
      checkBox(info, "Mon").setSelected(true);
      return null;
    });
    click(button(BasicReminderInfoWindow.class, "OK"));
    for (int i = 0; i < 50 && root.getReminderSet().getReminderCount() == 0; i++) Thread.sleep(100);
    assertEquals(1, root.getReminderSet().getReminderCount());
    Reminder r = root.getReminderSet().getReminder(0);
    assertEquals("Water the plants", r.getDescription());
    assertArrayEquals(new int[]{Calendar.MONDAY}, r.getRepeatWeeklyDays());
    Calendar monday = Calendar.getInstance();
    monday.add(Calendar.DAY_OF_MONTH, 7);
    while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, 1);
    assertTrue(r.occursOnDate(monday));

    // edit: the description changes, the rule stays; the saved file holds it
    JList list = first(win, JList.class, null);
    onEdt(() -> { list.setSelectedIndex(0); return null; });
    click(button(EditRemindersWindow.class, "Edit Reminder"));
    BasicReminderInfoWindow edit = window(BasicReminderInfoWindow.class);
    onEdt(() -> { first(edit, JTextField.class, null).setText("Water the garden"); return null; });
    click(button(BasicReminderInfoWindow.class, "OK"));
    for (int i = 0; i < 50 && !"Water the garden".equals(r.getDescription()); i++) Thread.sleep(100);
    assertEquals("Water the garden", r.getDescription());
    Reminder saved = saveAndReadBack().getReminderSet().getReminder(0);
    assertEquals("Water the garden", saved.getDescription());
    assertArrayEquals(new int[]{Calendar.MONDAY}, saved.getRepeatWeeklyDays());

    // delete, answering Yes
    onEdt(() -> { list.setSelectedIndex(0); return null; });
    click(button(EditRemindersWindow.class, "Delete Reminder"));
    click(button(null, "Yes"));
    for (int i = 0; i < 50 && root.getReminderSet().getReminderCount() > 0; i++) Thread.sleep(100);
    assertEquals(0, root.getReminderSet().getReminderCount());
    assertEquals(0, saveAndReadBack().getReminderSet().getReminderCount());
  }

  private static JCheckBox checkBox(java.awt.Component c, String text) {
    if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText())) return (JCheckBox) c;
    if (c instanceof java.awt.Container) {
      for (java.awt.Component child : ((java.awt.Container) c).getComponents()) {
        JCheckBox b = checkBox(child, text);
        if (b != null) return b;
      }
    }
    return null;
  }
}
