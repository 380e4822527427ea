/*
 * Modal dialog for entering an institution by hand: its name, org, FID and OFX URL. Pressing OK
 * packs these into a StreamTable and hides the dialog. After the dialog closes, the caller calls
 * getNewFI, which returns an OnlineService built from that table, or null if the user cancelled.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class OFXEnterFIWin  extends JDialog implements OKButtonListener
{
  /**
   * Starts true, so closing the dialog without pressing OK makes getNewFI return null.
   */
  private boolean		wasCancelled = true;  
  private PelnoviaGUI	mdGUI;
  private OKButtonPanel	okButtonPanel;
  private StreamTable		selectedFi = null;
  private JTextField   fiNameField;
  private JTextField   ofxURLField;
  private JTextField   fiOrgField;
  private JTextField   fiIDField;


  public OFXEnterFIWin(PelnoviaGUI mdGUI, Frame parent) {
    super(parent, mdGUI.getStr("new_fi"), true); // modal
    this.mdGUI = mdGUI;
    
    // The URL field is prefilled with the https scheme prefix.
    ofxURLField                = new JTextField("https://", 40);
    fiOrgField                 = new JTextField("");
    fiIDField                  = new JTextField("");
    fiNameField                = new JTextField("", 35);
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10,10,10,10));
    getContentPane().add(p);
    int y = 0;

    p.add(new JLabel(mdGUI.getStr("ofx_manual_setup_html")),
	AwtUtil.getConstraints(0, y++, 0, 1, 2, 1, true, false, 4, 4, 8, 4) );
	p.add(new JLabel(mdGUI.getStr("olb_fi_name")+": ", SwingConstants.RIGHT),
	   AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false, 4, 4, 4, 0) );
	p.add(fiNameField,
	   AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
	p.add(new JLabel(mdGUI.getStr("ofx_bank_org")+": ", SwingConstants.RIGHT),
	      AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false, 4, 4, 4, 0) );
	p.add(fiOrgField,
	      AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
	p.add(new JLabel(mdGUI.getStr("ofx_bank_fid")+": ", SwingConstants.RIGHT),
	      AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false, 4, 4, 4, 0) );
	p.add(fiIDField,
	      AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
	p.add(new JLabel(mdGUI.getStr("ofx_bank_url")+": ", SwingConstants.RIGHT),
	      AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false, 4, 4, 4, 0) );
	p.add(ofxURLField,
	      AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 4, 4));
    p.add(okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), 
      AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, false) );

    AwtUtil.setupWindow(this, 490, 400, parent);    
  }
        
  /**
   * Returns null until OK has been pressed; otherwise it wraps the stored table in a new
   * OnlineService with a null first argument.
   */
  public OnlineService getNewFI() {
	  if (wasCancelled) {
      return null;
    } else {
      return new OnlineService(null, selectedFi);
    }
  }
           
  /**
   * Each OK builds a fresh table, replacing any table from an earlier press.
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
		selectedFi = new StreamTable();		
		selectedFi.put("bootstrap_url", ofxURLField.getText().trim());
		selectedFi.put("access_type", "OFX");
		String org = fiOrgField.getText().trim();
		String id = fiIDField.getText().trim();
        // If either org or FID is typed, both are stored, even when one is empty. Otherwise
        // uses_fi_tag is false, fi_org takes the name and fi_id takes the URL. For example, name
        // "My Bank" with blank org and FID gives fi_org "My Bank" and fi_id equal to the URL text.
        if((id.length() > 0) || (org.length() > 0)) {
          selectedFi.put("fi_org", fiOrgField.getText().trim());
          selectedFi.put("fi_id", fiIDField.getText().trim());
	  } else {
          selectedFi.put("uses_fi_tag", false);
		  selectedFi.put("fi_org", fiNameField.getText().trim());
		  selectedFi.put("fi_id", ofxURLField.getText().trim());
	  }
      selectedFi.put("fi_name", fiNameField.getText().trim());                  
		wasCancelled = false;
      setVisible(false);
    } else if (buttonNum == 2){
      wasCancelled = true;
	  setVisible(false);
    }
  }           
}
