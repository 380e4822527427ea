package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This is a subclass of JPanel the panel consists of Yes, No, and Cancel or
 * OK and Cancel buttons in both Mac and Windows depending on the button set
 * passed in.
 *
 * This class's listener (OKButtonListener) is notified after the button is
 * pressed so the listener can take the appropriate action.
 *
 * After buttons are created attach this panel to the main panel, and call
 * setDefaultButton() with that panel as a parameter. Otherwise, when the user
 * presses enter or escape it will not be registered.
 */
public class OKButtonPanel extends JPanel implements ActionListener, Runnable {

    public static final int QUESTION_OK = 0;
    public static final int QUESTION_YES_NO = 1;
    public static final int QUESTION_YES_NO_CANCEL = 2;
    public static final int QUESTION_OK_CANCEL = 3;

    public static final int ANSWER_OK = 0;
    public static final int ANSWER_YES = 0;
    public static final int ANSWER_NO = 1;
    public static final int ANSWER_CANCEL = 2;

    // The default answer (used when the user presses the enter/return key)
    public static final int DEFAULT_DEFAULT_ANSWER = ANSWER_OK;

    /**
     * Set once at class load from the os.name property, matched case-insensitively. A missing
     * property counts as not Mac.
     */
    private static boolean useMacWidgets = false;
    // Determine if we are running on OS X
    static {
        useMacWidgets = (System.getProperty("os.name", "").toUpperCase().indexOf("MAC") >= 0) ? true : false;
    }

    // Strings passed to actionPerformed() for when enter() or escape() are
    // pressed.
    private static final String ENTER_ACTION = "enter";
    private static final String ESCAPE_ACTION = "escape";

    private JButton okButton = null;
    private JButton yesButton = null;
    private JButton noButton = null;
    private JButton cancelButton = null;
    private int defaultAnswer = DEFAULT_DEFAULT_ANSWER;
    private int buttonSet;

    private OKButtonListener listener;

    public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener,
            int buttonSet) {
        this(mdGUI.getResources(), listener, buttonSet, DEFAULT_DEFAULT_ANSWER);
    }

    public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener,
            int buttonSet, int defaultButton) {
        this(mdGUI.getResources(), listener, buttonSet, defaultButton);
    }

    /**
     * Basic supported constructor. Has both OK and Cancel buttons. If you are
     * using Yes/No/Cancel, use a different constructor.
     */
    public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener) {
        this(mdGUI.getResources(), listener, QUESTION_OK_CANCEL,
                DEFAULT_DEFAULT_ANSWER);
    }

    /**
     * Basic supported constructor. Has both OK and Cancel buttons. If you are
     * using Yes/No/Cancel, use a different constructor.
     */
    public OKButtonPanel(ResourceBundle resources, OKButtonListener listener) {
        this(resources, listener, QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
    }

    public OKButtonPanel(ResourceBundle resources, OKButtonListener listener,
            int buttonSet, int defaultButton) {
        super(new GridBagLayout());
        this.listener = listener;
        defaultAnswer = defaultButton;
        this.buttonSet = buttonSet;

        // Only the buttons for the chosen set are created; the others stay null, and every getter
        // and addButtons must allow for that. Any unknown set value falls back to a lone OK
        // button.
        if (buttonSet == QUESTION_OK_CANCEL) {
            // create the 'OK' and 'Cancel' buttons
            okButton = new JButton(resources.getString("ok"));
            cancelButton = new JButton(resources.getString("cancel"));

        } else if (buttonSet == QUESTION_YES_NO) {
            // create the 'Yes' and the 'No' buttons w/no cancel button
            yesButton = new JButton(resources.getString("yes"));
            noButton = new JButton(resources.getString("no"));

        } else if (buttonSet == QUESTION_YES_NO_CANCEL) {
            yesButton = new JButton(resources.getString("yes"));
            noButton = new JButton(resources.getString("no"));
            cancelButton = new JButton(resources.getString("cancel"));
        } else {
            // Default Button Set is 'OK'
            okButton = new JButton(resources.getString("ok"));
        }

        // Column 6 is where the standard buttons start, leaving columns 0-5 free for
        // setExtraButtons, which places extra button i at column i. For example, two extra buttons
        // sit at columns 0 and 1, the strut at 6, and the standard buttons from column 7 on.
        int x = 6;
        int y = 0;
        this.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(x++, y,
                1, 0, 1, 1, false, false));
        // Each array gives the left-to-right order for the platform; null entries are skipped by
        // addButtons, so one array serves every button set.
        if (useMacWidgets) {
            switch (defaultButton) {
                case QUESTION_YES_NO:
                    addButtons(new JButton[] { cancelButton, okButton,
                            yesButton, noButton }, x, y);
                    break;
                case QUESTION_YES_NO_CANCEL:
                    addButtons(new JButton[] { yesButton, okButton, noButton,
                            cancelButton }, x, y);
                    break;
                default: // assume ANSWER_OK
                    addButtons(new JButton[] { cancelButton, noButton,
                            yesButton, okButton }, x, y);
                    break;
            }
        } else {
            switch (defaultButton) {
                case QUESTION_YES_NO:
                    addButtons(new JButton[] { noButton, yesButton, okButton,
                            cancelButton }, x, y);
                    break;
                case QUESTION_YES_NO_CANCEL:
                    addButtons(new JButton[] { cancelButton, yesButton,
                            okButton, noButton }, x, y);
                    break;
                default: // assume ANSWER_OK
                    addButtons(new JButton[] { okButton, yesButton, noButton,
                            cancelButton }, x, y);
                    break;
            }
        }
        this.setOpaque(false);
        this.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        // Deferred so it runs after the caller has had a chance to add this panel to a window. If
        // the panel still has no root pane by then, setDefaultButton does nothing.
        SwingUtilities.invokeLater(this);
    }

    /**
     * A panel of ready-made buttons laid out like an OK/Cancel panel: the extra button (if not
     * null) at the left, then OK and Cancel in the platform's order (Cancel before OK on Mac). The
     * OK button becomes the window's default button once the panel is shown. The buttons keep their
     * own actions.
     */
    public static JPanel getButtonPanel(final JButton okButton, JButton cancelButton, JButton extraButton) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        int x = 0;
        if (extraButton != null)
            p.add(extraButton, GridC.getc(x++, 0).insets(0, 6, 0, 10));
        p.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1));
        JButton[] buttons = useMacWidgets ? new JButton[] { cancelButton, okButton }
                                          : new JButton[] { okButton, cancelButton };
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == null)
                continue;
            p.add(buttons[i], GridC.getc(x++, 0).insets(0, 6, 0, 0));
        }
        if (okButton != null) {
            p.addHierarchyListener(new java.awt.event.HierarchyListener() {
                public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                    JRootPane rootPane = okButton.getRootPane();
                    if (rootPane != null && rootPane.getDefaultButton() == null)
                        rootPane.setDefaultButton(okButton);
                }
            });
        }
        return p;
    }

    /** set any extra buttons to the left of the standard buttons */
    public void setExtraButtons(JComponent[] extraButtons) {
        // A null array or null entries are skipped; a skipped entry still uses up its column
        // index.
        for (int i = 0; extraButtons != null && i < extraButtons.length; i++) {
            JComponent extraButton = extraButtons[i];
            if (extraButton == null)
                continue;

            // add to the left of the standard buttons
            this.add(extraButton, GridC.getc(i, 0).insets(0, 0, 0, 10));
        }
    }

    public void setListener(OKButtonListener newListener) {
        listener = newListener;
    }

    /**
     * Starts at column x and advances only for non-null buttons, so the buttons stay adjacent.
     * Each added button reports to this panel's actionPerformed.
     */
    private void addButtons(JButton[] buttons, int x, int y) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == null)
                continue; // elide unused buttons
            this.add(buttons[i], GridC.getc(x++, y).insets(0, 6, 0, 0));
            buttons[i].addActionListener(this);
        }
    }

    /**
     * Runs on the event thread, queued by the constructor.
     */
    public void run() {
        setDefaultButton(this);
    }

    public void setDefaultButton(JComponent comp) {
        if (comp == null) {
            return;
        }
        setDefaultButton(comp.getRootPane());
    }

    public void setDefaultButton(JRootPane rootPane) {
        if (rootPane == null) {
            return;
        }

        // pick the button matching the default answer
        JButton defaultButton = null;
        // ANSWER_OK and ANSWER_YES are both 0, so this case also covers OK. It falls back to
        // okButton when there is no Yes button.
        switch (defaultAnswer) {
            case ANSWER_YES:
                if (yesButton != null) {
                    defaultButton = yesButton;
                    break;
                }
                defaultButton = okButton;
                break;

            case ANSWER_NO:
                defaultButton = noButton;
                break;

            case ANSWER_CANCEL:
                defaultButton = cancelButton;
                break;

            // Any default answer outside 0-2 leaves the dialog with no default button.
            default:
                defaultButton = null;
                break;
        }

        // This also happens when the chosen answer's button is absent, such as ANSWER_NO in an
        // OK/Cancel set. The Enter and Escape keys are then left unregistered.
        if (defaultButton == null) {
            // no default set for this button
            // ... nothing to do here, just return without registering the keys
            return;
        }

        // notify the Root pane that this is our default button
        rootPane.setDefaultButton(defaultButton);

        // register the Enter and Escape keys
        registerKeyboardAction(this, ENTER_ACTION, KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        // WHEN_FOCUSED means these bindings fire only while this panel itself has focus. Enter
        // elsewhere in the window reaches the root pane's default button instead.
        registerKeyboardAction(this, ESCAPE_ACTION, KeyStroke.getKeyStroke(
                KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
    }

    public JButton getOKButton() {
        return okButton;
    }

    public JButton getYesButton() {
        return yesButton;
    }

    public JButton getNoButton() {
        return noButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public void actionPerformed(ActionEvent evt) {
        // With no listener, every press and key is ignored.
        if (listener == null) {
            return;
        }

        Object src = evt.getSource();
        String cmd = evt.getActionCommand();
        if (cmd == null) {
            cmd = ""; // avoid null pointer issues
        }

        // if enter pressed, invoke default if set
        if (cmd.equals(ENTER_ACTION) && defaultAnswer >= 0) {
            listener.buttonPressed(defaultAnswer);
        }

        // if escape was pressed, invoke cancel if present
        else if (cmd.equals(ESCAPE_ACTION)) {
            // Escape reports a cancel only for sets that have a Cancel button; Yes/No and OK-only
            // sets ignore it.
            switch (buttonSet) {
                case QUESTION_YES_NO_CANCEL:
                case QUESTION_OK_CANCEL:
                    listener.buttonPressed(ANSWER_CANCEL);
                    break;
                default:
                    break;
            }
        }

        if (src == cancelButton) {
            listener.buttonPressed(ANSWER_CANCEL);

        } else if (src == noButton) {
            listener.buttonPressed(ANSWER_NO);

        } else if (src == yesButton) {
            listener.buttonPressed(ANSWER_YES);

        } else if (src == okButton) {
            listener.buttonPressed(ANSWER_OK);

        } else {
            if (Main.DEBUG) {
                System.err.println("Error: unknown button pressed: " + src);
            }
        }
    }
}
