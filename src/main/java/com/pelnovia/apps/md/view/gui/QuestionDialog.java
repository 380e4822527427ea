package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Creates a window that displays a yes/no/cancel question, displayed more
 * prominently than a simple MessageDialog.
 *
 */
public class QuestionDialog
    extends SecondaryDialog
    implements OKButtonListener {
    
    /**
     * The different answers that can be returned by this dialog.
     */
    public static final int ANSWER_YES = 0,
        ANSWER_CANCEL = 2,
        ANSWER_NO = 1;

    /**
     * questionType. Show the OK button.
     */
    public static final int QUESTION_OK = 0;

    /**
     * questionType.  Shows the Yes/No buttons.
     * Default behavior
     */
    public static final int QUESTION_YES_NO = 1;

    /**
     * questionType.  Shows the Yes/No/Cancel buttons.  
     */
    public static final int QUESTION_YES_NO_CANCEL = 2;

    /**
     * questionType.  Shows the OK/Cancel buttons.  
     */
    public static final int QUESTION_OK_CANCEL = 3;    

    /**
     * Stays -1 unless buttonPressed is called, for example when the window is closed without
     * pressing a button.
     */
    private int answer = -1;

    /**
     * Creates a new modal dialog with the specified attributes.
     *
     * @param mdGUI the main GUI object to be used for communication with the
     * app
     * @param parent the parent frame, or null.
     * @param title the title to be used for the window.
     * @param question the question to be displayed in the dialog
     */
    public QuestionDialog(PelnoviaGUI mdGUI, Frame parent, 
			  String title, String question) {
        this(mdGUI, parent, title, question, QuestionDialog.QUESTION_YES_NO);
    }    

    /**
     * Creates a new modal dialog with the specified attributes.
     *
     * @param mdGUI the main GUI object to be used for communication with the
     * app
     * @param parent the parent frame, or null.
     * @param title the title to be used for the window.
     * @param question the question to be displayed in the dialog
     * @param allowCancel 'true' to include a cancel button as choice for the dialog
     */
    public QuestionDialog(PelnoviaGUI mdGUI, Frame parent, 
			  String title, String question, boolean allowCancel) {
        this(mdGUI, parent, title, question, ((allowCancel)?(QuestionDialog.QUESTION_YES_NO_CANCEL):(QuestionDialog.QUESTION_YES_NO)));
    }

    /**
     * Creates a new modal dialog with the specified attributes.
     *
     * @param mdGUI the main GUI object to be used for communication with the
     * app
     * @param parent the parent frame, or null.
     * @param title the title to be used for the window.
     * @param question the question to be displayed in the dialog
     * @param questionType one of the QUESTION_... values
     */
    public QuestionDialog(PelnoviaGUI mdGUI, Frame parent, 
			  String title, String question, int questionType) {
	// Modal, so setVisible in askQuestion blocks until the dialog goes away and getAnswer can then
	// be read.
	super(mdGUI, parent, title, true);
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(10,10,5,10));
        getContentPane().add(mainPanel);
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        JTextPanel questionArea = new JTextPanel(question);
        
        int currentY = 0;
        
        mainPanel.add(questionArea, 
  		      AwtUtil.getConstraints (0, currentY, 1.0f, 1.0f, 1, 1, true, true));
        
        OKButtonPanel bp = null;
        // bp is kept so the default button can be set after the window is sized.
        mainPanel.add(bp = new OKButtonPanel(mdGUI, this, questionType),
                      AwtUtil.getConstraints(0, ++currentY, 1.0f, 0.0f, 1, 1, true, true));
        
        // A failed pack is ignored, and sizing continues from the preferred size.
        try {
            pack();
        } catch (Exception e) {
        }
        
        // The window is the preferred size plus a margin, but at least 350 by 150. Example:
        // preferred 300x80 gives 400x150.
        Dimension psz = getPreferredSize();
        AwtUtil.setupWindow(this, Math.max(350, psz.width + 100), 
                            Math.max(150, psz.height + 60), 4);
        bp.setDefaultButton(getRootPane());    
    }

    /**
     * @return One of the possible ANSWER_... values.
     */
    public int getAnswer() {
        return answer;
    }
    
    /**
     * Asks the specified question and returns the user's answer.  The
     * title will be "Question".  NOTE: Cancel is NOT an available option for
     * this call.
     *
     * @param question the question to ask.
     * @param mdGUI the main GUI object for communicating with the app.
     */
    public static int askQuestion(String question, PelnoviaGUI mdGUI) {
        return askQuestion(mdGUI.getStr("question"), question, mdGUI);
    }    

    /**
     * Asks the specified question and returns the user's answer.
     * NOTE: Cancel is NOT an available option for this dialog.
     *
     * @param title the text of the window's title.
     * @param question the question to ask.
     * @param mdGUI the main GUI object for communicating with the app.
     */
    public static int askQuestion(String title, String question, PelnoviaGUI mdGUI) {
        return askQuestion(title, question, mdGUI, false);
    }    

    /**
     * Asks the specified question and returns the user's answer.
     *
     * @param title the text of the window's title.
     * @param question the question to ask.
     * @param mdGUI the main GUI object for communicating with the app.
     * @param allowCancel allow the cancel option to be selectable
     */
    public static int askQuestion(String title, String question, PelnoviaGUI mdGUI, boolean allowCancel) {
        // Returns -1 if the dialog is closed without choosing a button.
        QuestionDialog qd = new QuestionDialog(mdGUI, (java.awt.Frame)null, title, question, allowCancel);
        qd.setVisible(true);
        return qd.getAnswer();
    }

    /**
     * Asks the specified question and returns the user's answer.
     *
     * @param title the text of the window's title.
     * @param question the question to ask.
     * @param mdGUI the main GUI object for communicating with the app.
     * @param questionType the question types to be used (YES/NO/CANCEL).  As defined at the beginning of the class header
     */
    public static int askQuestion(String title, String question, PelnoviaGUI mdGUI, int questionType) {
        QuestionDialog qd = new QuestionDialog(mdGUI, (java.awt.Frame)null, title, question, questionType);
        qd.setVisible(true);
        return qd.getAnswer();
    }

    /**
     * Callback from OKButtonPanel: the value is stored as passed before the dialog is closed, so
     * the blocked caller sees it.
     */
    public void buttonPressed (int answerNum) {
        this.answer = answerNum;
        goAway ();               
    }

}
