/*
 * Builds a non-modal dialog that loads a fixed list of graph generator classes by name from its
 * own package, hands each the root account and GUI, and shows each one's config panel in its own
 * tab. The generate button asks the selected tab's generator for a GraphSet and opens it in a new
 * ShowGraphWindow, while cancel dismisses the dialog. Tab i always maps to graphGenerators[i]. A
 * slot whose class failed to load stays null and gets a placeholder tab. When the dialog is gone,
 * each loaded generator is told to release its resources.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A window in which the user can choose a graph type to display
 * as a function of the entire set of the user's data.
 * Kinda like a report, only bigger, colorful and more fun.
 */

public class BuildGraphWindow extends SecondaryDialog implements ActionListener {
	
  /**
   * The trailing dot lets the constructor append a simple name, so "ExpensesGraph" becomes a fully
   * qualified class name for Class.forName.
   */
  private static final String PACKAGE = "com.pelnovia.apps.md.view.gui.graphtool.";

  private RootAccount rootAccount;
  private GraphGenerator[] graphGenerators;
  private JPanel settingsPanel;
  private JButton goButton, doneButton;
  private JTabbedPane tabbedPane;

	/**
	 * @return Title of the window
	 */
	public String getWindowName() {
		return mdGUI.getStr("graph_win_title");
	}


	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == doneButton)
			goAway();
		else if (source == goButton)
			buildGraph();
	}	
		
		
  /**
   * Release resources when we go away.
   */
  public void goneAway() {
    // Null slots are generators that failed to load, so they are skipped.
    for(int i=0; i<graphGenerators.length; i++) {
      if(graphGenerators[i] != null)
        graphGenerators[i].goneAway();
    }
  };
	

	/**
	 * @return the currently selected Graph Generator
	 */
	private GraphGenerator getSelectedGraph() {
		// This index is valid for the array because the constructor adds exactly one tab per array
		// slot, in array order, including slots that failed to load.
		int dex = tabbedPane.getSelectedIndex();
		return graphGenerators[dex];
	}


	private void buildGraph() {
	    
		GraphGenerator gener = getSelectedGraph();
		if (gener==null) return;

		// The wait cursor covers only the generate call, which runs synchronously here before the
		// cursor is restored.
		mdGUI.setWaitCursor(mdGUI.getTopLevelFrame());
		GraphSet graph = (GraphSet) gener.generate();
		mdGUI.setDefaultCursor(mdGUI.getTopLevelFrame());
		// A null result from the generator means there is nothing to show, so no window is opened.
		if (graph==null) return;

		ShowGraphWindow showGraph = new ShowGraphWindow(mdGUI, mdGUI.getTopLevelFrame(), null);
		showGraph.setGraph(graph);
      
		showGraph.setVisible(true);
	}
	


	public BuildGraphWindow(RootAccount rootAccount, PelnoviaGUI mdGUI) {
		super(mdGUI, mdGUI.getTopLevelFrame(),
						mdGUI.getStr("graph_win_title"),
                                                false);
     		this.rootAccount = rootAccount;

		JPanel panel = new JPanel(new GridBagLayout());



     		panel.setBorder(new EmptyBorder(10,10,10,10));

 		String[] graphNames = {
			"ExpensesGraph",
			"IncomeGraph",
			"IncomeExpenseGraph",
			 "AccountBalanceGraph"};
		// get the graphs
		graphGenerators = new GraphGenerator[graphNames.length];
		for(int i=0; i<graphGenerators.length; i++) {
			// Any exception from loading, instantiating or configuring is caught below. The slot
			// stays null only if the failure happens before the assignment on the next lines.
			graphGenerators[i] = null;

			try {
			  Class reportClass = Class.forName(PACKAGE+graphNames[i]);
			  graphGenerators[i] = (GraphGenerator)reportClass.newInstance();
			  graphGenerators[i].setInfo(rootAccount);
			  graphGenerators[i].setGUI(mdGUI);
			}catch(Exception e) {
			  if(Main.DEBUG) {
				  System.err.println("Couldn't find report: "+e);
				  }
			}
  
     	}

		// initialize buttons
		goButton = new JButton(mdGUI.getStr("gen_graph"));
		goButton.addActionListener(this);
		doneButton = new JButton(mdGUI.getStr("cancel"));
		doneButton.addActionListener(this);

		// Create the main object - the Tabbed Pane
		tabbedPane = new JTabbedPane();

		// place "settings" JPanel in each Tab
		for(int i=0; i<graphGenerators.length; i++) {
			settingsPanel = new JPanel(new BorderLayout());
			GraphGenerator gener = graphGenerators[i];
			if (gener!=null) {
				settingsPanel.add(gener.getConfigPanel(), BorderLayout.CENTER);
			} else {
				// defensive coding
				settingsPanel.add(new JLabel(" ? ", JLabel.CENTER), BorderLayout.CENTER);
			}
			// The " ? " title keeps a tab in place for a failed generator, so tab positions stay
			// aligned with the array.
			tabbedPane.add(gener!=null ? gener.getName() : " ? ", settingsPanel);
		}
	 
		panel.add(tabbedPane,
								  AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
 

		// add the butons
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.setBorder(new EmptyBorder(10,0,0,0));
		buttonPanel.add(doneButton,
									  AwtUtil.getConstraints(0,0,1,0,1,1,false,false));
		buttonPanel.add(goButton,
									  AwtUtil.getConstraints(1,0,1,0,1,1,false,false));
		panel.add(buttonPanel,
 								  AwtUtil.getConstraints(0,2,1,0,2,1,true,true));


     		setSize(600, 400);
     		getContentPane().add(panel);
     		AwtUtil.setWindowPosition(this, mdGUI.getTopLevelFrame());
	}

		
	}
