/*
 * Fills a tab with the attachments of the register's selected transaction. On each selection
 * change updateInfo rebuilds the info area, showing a message and clearing the attachments panel
 * when zero or several transactions are selected, or handing the single one to it. The panel also
 * acts as the attachment holder, deleting attachments after the user confirms.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.AttachmentHolder;
import com.pelnovia.apps.md.view.gui.AttachmentsPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The panel that goes in tabs, shows details and attachments of the selected txn */
public class TxnDetailsPanel extends TxnInfoPanel implements AttachmentHolder {
    private JPanel
       infoPanel             = new JPanel(new GridBagLayout()),
       attachContainer       = new JPanel(new GridBagLayout());
       
    private AttachmentsPanel
       attachPanel;

    public TxnDetailsPanel(PelnoviaGUI gui, TxnRegister reg)
    {
        super(gui, reg);

        // Header label in row 0; the attachments panel below takes all extra space in its
        // container.
        attachContainer.add(new HeaderLabel(mdGUI.getStr("attachments")), 
                GridC.getc(0, 0).wx(1.0f).fillboth());
        attachContainer.add(attachPanel = new AttachmentsPanel(mdGUI, this), 
                GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth());

        this.add(infoPanel, GridC.getc(0, 0).wx(1.0f).fillboth());
        this.add(attachContainer, GridC.getc(0, 1).wx(1.0f).fillboth());
        
        // add a strut so nothing is collapsed
        this.add(Box.createHorizontalStrut(250), GridC.getc(0, 9).wxy(1.0f, 1.0f));
    }

    private void updateInfo() {
        // Cleared on every update, so a single selection leaves the info area empty.
        infoPanel.removeAll();
        AbstractTxn[] txns = register.getSelectedTxns();

        int y = 0;
        // make sure only 1 thing is selected
        if(txns == null || txns.length <= 0)
        {
            infoPanel.add(new JLabel(mdGUI.getStr("no_txns_selected")), 
                    GridC.getc(0, y++).colspan(2).label());
            attachPanel.setTransaction(null);
            return;
        }
        else if(txns.length > 1)
        {
            infoPanel.add(new JLabel(mdGUI.getStr("multiple_txns_selected")), 
                    GridC.getc(0, y++).colspan(2).label());
            attachPanel.setTransaction(null);
            return;
        }
        
        attachPanel.setTransaction(txns[0]);
    }

    public String getTitle() { return mdGUI.getStr("txn_details"); }

    public boolean selectionWasUpdated(List<AbstractTxn> txns) {
        updateInfo();
        // True only for exactly one transaction that has attachments; this reads the list
        // argument, not the register's selection used by updateInfo.
        return txns != null && txns.size() == 1 && txns.get(0).hasAttachments();
    }


    /**
     * Pressing an attachment does nothing here.
     */
    @Override
    public void attachmentPressed() {
    }
    
    /**
     * Remove an attachment after the user confirms.
     */
	@Override
	public void deleteAttachment(AbstractTxn txn, String attachmentID) {
    	String deleteAttachMsg = mdGUI.getStr("delete_attachment_message");
    	// Nothing is removed if the user declines.
    	if (mdGUI.askQuestion(deleteAttachMsg)) {
			txn.removeAttachmentTag(attachmentID);
			// The parent transaction is synced after the tag is removed, so the change is stored.
			txn.getParentTxn().syncItem();
    	}
	}
}
