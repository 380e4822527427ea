package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A label showing the selected accounts and a button that opens the selection dialog. It refreshes
 * only on "acctSelectComboList".
 */
class AccountSelectComboView extends JPanel implements PropertyChangeListener
{
    private final AccountSelectComboController _controller;
    private final MDResourceProvider _resources;

    private JLabel _categoryList;

    /**
     * Constructor for object.
     *
     * @param controller the controller handling user actions
     * @param resources resource provider
     */
    AccountSelectComboView(final AccountSelectComboController controller, final MDResourceProvider resources)
    {
        _controller = controller;
        _resources = resources;
    }

    /**
     * UI layout handler
     */
    void layoutUI()
    {
        this.setLayout(new GridBagLayout());

        _categoryList = new JLabel();
        // fillx lets the label take the spare width, so long account lists are not squeezed by the
        // button.
        this.add(_categoryList, GridC.getc(0, 0).insets(0, 0, 0, 6).fillx());

        // Create and add buttons
        final JButton categorySelect = createButton("select", "findCategoriesSelect.mnemonic");
        this.add(categorySelect, GridC.getc(1, 0).insets(0, 0, 0, 6));

        // Inside the anonymous listener "this" would be the listener, so the panel is captured
        // here to position the dialog.
        final JPanel parent = this;

        // Button Listeners
        categorySelect.addActionListener( new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                _controller.selectCategories(parent);
            }
        });
    }

    /**
     * Data section has been updated. Request to reload that data now.
     */
    public void propertyChange(final PropertyChangeEvent event)
    {
        final String eventName = event.getPropertyName();

        // Other property names from the model are ignored.
        if ("acctSelectComboList".equals(eventName))
        {
            // List has been changed by Model.
            // This code will request an update and change the state of the view fields as necessary
            final String displayText = _controller.getCategoryListDisplay();

            // Update category list display with the list of selected accounts
            // This could grow really large by default, so the tooltip breaks the line
            // after every 5 entries to avoid display issues.
            _categoryList.setText(displayText);
            _categoryList.setToolTipText(getDisplayToolTipText(displayText));
        }
    }

    private String getDisplayToolTipText(final String displayText)
    {
        // If we have 5 entries or fewer, we use the default text UN-changed
        final int numSections = StringUtils.countFields(displayText, ',');
        // Five or fewer fields are shown on one line. Otherwise a break goes before every fifth
        // field, so seven fields show five on the first line and two on the second.
        if (numSections <= 5)
        {
            return String.format("<html><p>%s</p></html>", displayText);
        }
        else
        {
            // Loop over the entries and build a grid - after every 5 sections, place a break
            final StringBuilder sb = new StringBuilder("<html><p>");
            for (int section = 0; section < numSections; ++section)
            {
                if (section != 0)
                {
                    if (section % 5 == 0)
                    {
                        sb.append("<br/>");
                    }
                }

                sb.append(StringUtils.fieldIndex(displayText, ',', section));
                // The separator is placed after every field except the last.
                if (section + 1 < numSections)
                {
                    sb.append(", ");
                }
            }

            sb.append("</p></html>");
            return sb.toString();
        }
    }

    private JButton createButton(final String buttonTextKey, final String buttonMnemonicKey)
    {
        final JButton button = new JButton(_resources.getStr(buttonTextKey));
        // A null key means the button gets no mnemonic.
        if (buttonMnemonicKey != null)
        {
            setButtonMnemonic(button, buttonMnemonicKey);
        }
        return button;
    }

    private void setButtonMnemonic(final AbstractButton button, final String buttonMnemonicKey)
    {
        final String mnemonic = _resources.getStr(buttonMnemonicKey);
        // A missing or empty string leaves the button without a mnemonic, and only the first
        // character is used.
        if (mnemonic != null && mnemonic.length() > 0)
        {
            button.setMnemonic(mnemonic.charAt(0));
        }
    }
}
