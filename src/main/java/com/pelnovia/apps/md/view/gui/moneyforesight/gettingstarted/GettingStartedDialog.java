/*
 * Shows a modal welcome dialog with a bold heading, a line of guidance, a link label and a "don't
 * show on startup" check box. The caller passes a WindowListener to react when the dialog closes,
 * and calls show() to open it. After that, the caller can read isDontShowAgainSelected to decide
 * whether to show the dialog again. close() disposes the window.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gettingstarted;

import com.pelnovia.apps.md.view.gui.MDColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GettingStartedDialog {

    private final JDialog dialog;
    private final JCheckBox dontShowAgainCheckBox = new JCheckBox();

    public GettingStartedDialog(JFrame owner, WindowListener windowListener) {
        // Modal, so show() blocks the calling thread until the dialog is closed or disposed.
        dialog = new JDialog(owner, true);
        dialog.setTitle("Foresight - Getting Started");
        // Closing the window disposes it. The check box state stays readable afterwards because
        // the field still holds the component.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        // pack uses this preferred size, and since the dialog is not resizable, 850 by 300 is the
        // size the user gets.
        dialog.setPreferredSize(new Dimension(850, 300));
        dialog.addWindowListener(windowListener);
        dialog.add(createCentrePanel(), BorderLayout.CENTER);
        dialog.add(createBottomPanel(), BorderLayout.SOUTH);
        dialog.pack();
        // Called after pack so the final size is known when the dialog is centred over the owner.
        dialog.setLocationRelativeTo(owner);
    }

    private JPanel createCentrePanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        addWelcomeLabel(panel);
        addSubtext(panel);
        addLinkToWebsite(panel);
        return panel;
    }

    private void addWelcomeLabel(JPanel panel) {
        final GridBagConstraints gbc = new GridBagConstraints();
        // Ten pixels below the heading separate it from the text that follows.
        gbc.insets = new Insets(5, 0, 10, 0);
        final JLabel label = new JLabel("Welcome to Foresight");
        final Font font = label.getFont();
        // Doubles the label's default font size and makes it bold.
        final Font updatedFont = font.deriveFont(Font.BOLD, font.getSize() * 2f);
        label.setFont(updatedFont);
        panel.add(label, gbc);
    }

    private void addSubtext(JPanel panel) {
        final GridBagConstraints gbc = new GridBagConstraints();
        // Rows 3 and 4 place the subtext and link below the heading, which gets row 0 by default.
        // The empty rows in between take no space in a GridBagLayout.
        gbc.gridy = 3;
        JLabel label = new JLabel("To get the most out of Foresight, visit our Getting Started page.");
        // Bold, at one and a half times the default font size, so it ranks between the heading and
        // the link.
        label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize() * 1.5f));
        panel.add(label, gbc);
    }

    private void addLinkToWebsite(JPanel panel) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 4;
        final JLabel websiteLabel = new JLabel("app-vendor.example/foresight_start");
        websiteLabel.setForeground(MDColors.getSingleton().reportBlueFG);
        // The hand cursor and click handler are added only when Desktop is supported. Otherwise
        // the link stays plain coloured text that does nothing when clicked.
        if (Desktop.isDesktopSupported()) {
            websiteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            websiteLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    try {
                        Desktop.getDesktop().browse(new URI("https://app-vendor.example/foresight_start"));
                    } catch (IOException | URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        panel.add(websiteLabel, gbc);
    }

    private JPanel createBottomPanel() {
        final JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(createCheckboxPanel());
        return panel;
    }

    private JPanel createCheckboxPanel() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBackground(Color.WHITE);
        panel.add(dontShowAgainCheckBox);
        panel.add(new JLabel("Don't show this on startup (still available from the Help menu)"));
        // The empty border indents the check box 20 pixels from the left edge.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 5));
        return panel;
    }

    /**
     * Because the dialog is modal, this returns only after the dialog has closed.
     */
    public void show() {
        dialog.setVisible(true);
    }

    /**
     * Meant to be read after show() returns, so it reflects the user's final choice.
     */
    public boolean isDontShowAgainSelected() {
        return dontShowAgainCheckBox.isSelected();
    }

    /**
     * Releases the dialog's native resources. The WindowListener passed to the constructor is told
     * when the window closes.
     */
    public void close() {
        dialog.dispose();
    }

}
