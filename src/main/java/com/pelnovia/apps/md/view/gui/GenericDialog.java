/*
 * Shows a caller-supplied component above an OKButtonPanel in a JDialog and records which button
 * was pressed. All three constructors feed the eight-argument one, which lays out the panel and
 * positions the window against the given frame. The panel calls back into buttonPressed, which
 * stores the number, then hides and disposes the dialog. The static helpers build a dialog, show
 * it and read getAnswer, so they only see the user's choice when the dialog is modal and
 * setVisible blocks.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class GenericDialog
  extends JDialog
  implements OKButtonListener
{

  public static final int ANSWER_YES    = 0;
  public static final int ANSWER_NO     = 1;
  public static final int ANSWER_CANCEL = 2;

  /**
   * Passed straight to OKButtonPanel as its question type, and also used by askQuestion and
   * showDialog to decide modality, since only QUESTION_OK makes them non-modal.
   */
  public static final int QUESTION_OK            = 0;
  public static final int QUESTION_YES_NO        = 1;
  public static final int QUESTION_YES_NO_CANCEL = 2;
  public static final int QUESTION_OK_CANCEL     = 3;

  /**
   * Closing the window without pressing a button leaves this as cancel.
   */
  private int answer = ANSWER_CANCEL;

  public GenericDialog(String title, Component c, int questionType, Frame f,
                       ResourceBundle resources) {
    // Modal, with no extra buttons.
    this(title, c, questionType, f, resources, true, -1, null);
  }

  /**
   * With modal false, a caller that reads getAnswer right after setVisible gets ANSWER_CANCEL,
   * because the call returns before any button is pressed.
   */
  public GenericDialog(String title, Component c, int questionType, Frame f,
                       ResourceBundle resources, boolean modal, int defaultAnswer) {
    this(title, c, questionType, f, resources, modal, defaultAnswer, null);
  }

  public GenericDialog(String title, Component c, int questionType, Frame f,
                       ResourceBundle resources, boolean modal, int defaultAnswer,
                       JButton[] extraButtons) {
    super(f, title, modal);

    OKButtonPanel bp = new OKButtonPanel(resources, this,
                                         questionType, defaultAnswer);
    // A null array leaves the panel with only the buttons chosen by questionType.
    if(extraButtons!=null) {
      bp.setExtraButtons(extraButtons);
    }

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    // Only this cell carries weight in both directions, so when the dialog is resized the caller's
    // component takes all the extra space and the button row keeps its height.
    p.add(c,
          GridC.getc(0,0).wxy(1,1).fillboth());

    p.add(Box.createVerticalStrut(16),
          GridC.getc(0,1).wx(1));

    // The button row stretches horizontally but gets no vertical weight.
    p.add(bp,
          GridC.getc(0,2).fillx());

    getContentPane().add(p);

    AwtUtil.setupWindow(this, f);
  }

  public int getAnswer() { return answer; }

  /**
   * The answer is the raw button number from OKButtonPanel. It stays readable after dispose.
   */
  public void buttonPressed(int buttonNum) {
    answer = buttonNum;
    setVisible(false);
    dispose();
  }

  /**
   * The dialog is modal only when questionType is not QUESTION_OK. For QUESTION_OK, setVisible
   * returns at once, so the value returned is the initial ANSWER_CANCEL, not the user's click.
   */
  public static int askQuestion(String title, String question, int questionType,
                                JComponent parentComp, ResourceBundle resources) {
    // The plain question text is wrapped in a JTextPanel so it can take the content slot, and
    // default answer 0 is passed to the button panel.
    GenericDialog win = new GenericDialog(title,
                                          new JTextPanel(question),
                                          questionType,
                                          AwtUtil.getFrame(parentComp),
                                          resources,
                                          (questionType != QUESTION_OK),
                                          0);
    win.setVisible(true);
    return win.getAnswer();
  }

  /**
   * Delegates with a null extra-button array, so only the buttons for questionType are shown.
   */
  public static int showDialog(String title, JComponent comp, int questionType,
                                Component parentComp, ResourceBundle resources) {
    return showDialog(title, comp, questionType, parentComp, resources, null);
  }

  /**
   * Same modality rule as askQuestion. With QUESTION_OK the result is ANSWER_CANCEL because the
   * call does not wait for a button.
   */
  public static int showDialog(String title, JComponent comp, int questionType,
                               Component parentComp, ResourceBundle resources,
                               JButton[] extraButtons) {
    GenericDialog win = new GenericDialog(title,
                                          comp,
                                          questionType,
                                          AwtUtil.getFrame(parentComp),
                                          resources,
                                          (questionType != QUESTION_OK),
                                          0,
                                          extraButtons);
    win.setVisible(true);
    return win.getAnswer();
  }

}
