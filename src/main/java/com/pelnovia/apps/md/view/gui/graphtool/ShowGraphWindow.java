/*
 * Shows one GraphSet in a GraphViewer with print, save, memorize, copy and done buttons; all but
 * done hand the viewer to GraphReportUtil. The window is built empty, and setGraph supplies the
 * graph and its title. Memorize and copy are enabled only once a graph carrying a URI arrives.
 * _memorizedName tracks the name the graph is saved under and is updated after each memorize that
 * returns a name, so later memorizes pass the latest one.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ShowGraphWindow extends SecondaryDialog implements ActionListener {

   private JButton doneButton;
   private JButton printButton;   
   private JButton saveButton;
   private JButton memorizeButton;
   private JButton copyButton;

   private GraphViewer viewer = null;
   private String _memorizedName; // Info on the graph's memorized saved name

   public ShowGraphWindow(PelnoviaGUI mdGUI_,
                          Frame parent_,
                          String memorizedName_) {
      super(mdGUI_,
            parent_,
            mdGUI_.getStr("graph"),
            false);

      _memorizedName = memorizedName_;

      doneButton = new JButton(mdGUI.getStr("done"));
      printButton = new JButton(mdGUI.getStr("graph_print"));
      saveButton = new JButton(mdGUI.getStr("graph_save"));
      memorizeButton = new JButton(mdGUI.getStr("graph_memorize"));
      // Memorize and copy start disabled until setGraph receives a graph with a URI.
      memorizeButton.setEnabled(false);
      copyButton = new JButton(mdGUI.getStr("edit_copy"));
      copyButton.setEnabled(false);

      JPanel p = new JPanel(new BorderLayout());
      viewer = new GraphViewer(mdGUI);
      p.add(viewer, BorderLayout.CENTER);
      JPanel bp = new JPanel(new GridBagLayout());
      bp.setBorder(new EmptyBorder(10, 10, 10, 10));
      int x = 0;
      bp.add(printButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      bp.add(saveButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      bp.add(memorizeButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      bp.add(copyButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      bp.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(x++, 0, 1, 0, 1, 1, true, true));
      bp.add(doneButton, AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      p.add(bp, BorderLayout.SOUTH);

      doneButton.addActionListener(this);
      saveButton.addActionListener(this);
      printButton.addActionListener(this);
      memorizeButton.addActionListener(this);
      copyButton.addActionListener(this);

      this.getContentPane().add(p);
      // The frame's close button does nothing by itself, so the done button's goAwayNow call is
      // the explicit way this code closes the window.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      this.enableEvents(AWTEvent.COMPONENT_EVENT_MASK |
                        AWTEvent.KEY_EVENT_MASK |
                        AWTEvent.WINDOW_EVENT_MASK |
                        AWTEvent.ACTION_EVENT_MASK);
      this.setRememberSizeLocationKeys("gui.graph_size",
                                       "gui.graph_location");
   }

   /**
    * This method only enables memorize and copy; it never disables them.
    */
   public void setGraph(GraphSet gs) {
      viewer.setGraph(gs);
      if (gs.getURI() != null)
      {
        memorizeButton.setEnabled(true);
        copyButton.setEnabled(true);
      }
      this.setTitle(gs.getTitle());
   }

   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      if (src == doneButton) {
         this.goAwayNow();
      } else if (src == printButton) {
         GraphReportUtil.printGraph(mdGUI, viewer);         
      } else if (src == saveButton) {
         GraphReportUtil.saveGraph(mdGUI, viewer);
      } else if (src == memorizeButton) {
         String newName;
         // A null result leaves the current name unchanged; a non-null one becomes the name passed
         // on the next memorize.
         newName = GraphReportUtil.memorizeGraph(mdGUI, viewer, this, _memorizedName);
         if (newName !=null)
           _memorizedName = newName;
      } else if (src == copyButton) {
         GraphReportUtil.copyGraph(mdGUI, viewer);
      }
   }
}
