/*
 * Shows HTML help pages in a read-only editor with back, forward and index buttons, and keeps
 * browsing history as two URL stacks. Every load passes through loadURL(URL), which changes
 * currentURL only after setPage succeeds. Link clicks (goneToURL) and named jumps (gotoURL) push
 * the previous page onto the back stack and clear the forward stack. goBack and goForward move one
 * URL between the stacks only when the load works. updateButtons then enables each arrow from
 * whether its stack is empty.
 */
package com.pelnovia.apps.md.view.gui.help;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;


class HelpPane extends JPanel implements HyperlinkListener, ActionListener {

	private JEditorPane htmlArea;
	private URL currentURL = null;
	private JButton prevButton;
	private JButton nextButton;
	private JButton indexButton;
	private String helpDir;
	private URL indexURL = null;
	private Stack backStack = new Stack();
	private Stack fwdStack = new Stack();
	private boolean firstPage = true;

    public HelpPane(PelnoviaGUI mdGUI, String helpDir, String section) {
		// Class loader resource names take no leading slash, so "/help/" becomes "help/".
		if (helpDir!=null && helpDir.startsWith("/"))
			helpDir = helpDir.substring(1);
		this.helpDir = helpDir;

		setLayout(new GridBagLayout());
		ClassLoader cl = this.getClass().getClassLoader();
		try{
			// A null loader means the bootstrap loader, so the system loader is used to find the
			// index page.
			if(cl==null)
				currentURL = ClassLoader.getSystemResource(helpDir+"index.html");
			else
				currentURL = cl.getResource(helpDir+"index.html");
		}catch(Exception e){
			e.printStackTrace(System.err);
		}

		// Kept for the index button; stays null if the index resource is missing.
		indexURL = currentURL;

		// Build the navigation panel...
		nextButton = new JButton(mdGUI.getStr("forward"));
		prevButton = new JButton(mdGUI.getStr("back"));
		indexButton = new JButton(mdGUI.getStr("index"));

		htmlArea = new JEditorPane();
		htmlArea.setEditable(false);
		htmlArea.addHyperlinkListener(this);

		add(prevButton, AwtUtil.getConstraints(0,0,0,0,1,1,true,true));
		add(nextButton, AwtUtil.getConstraints(1,0,0,0,1,1,true,true));
		add(indexButton, AwtUtil.getConstraints(2,0,0,0,1,1,true,true));
		// Only this cell has weights, so the page area takes all extra space below the button row.
		add(new JScrollPane(htmlArea), AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 10, 1, true, true));
		if (PelnoviaGUI.isMacOSX)
			add(Box.createVerticalStrut(15), AwtUtil.getConstraints(0, 2, 0.0f, 0.0f, 1, 1, false, false));
		nextButton.addActionListener(this);
		prevButton.addActionListener(this);
		indexButton.addActionListener(this);

		// The first section resolves against the index URL and pushes no history, so both arrows
		// start disabled.
		loadURL(section);

		updateButtons();
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
		HyperlinkEvent.EventType type = e.getEventType();
		if(type == HyperlinkEvent.EventType.ACTIVATED){
			JEditorPane pane = (JEditorPane)e.getSource();
			// Frame-targeted links are applied by the document to their frame instead of replacing
			// the whole page.
			if(e instanceof HTMLFrameHyperlinkEvent){
				HTMLFrameHyperlinkEvent evt =
					(HTMLFrameHyperlinkEvent)e;
				HTMLDocument doc = (HTMLDocument)pane.getDocument();
				doc.processHTMLFrameHyperlinkEvent(evt);
				goneToURL(e.getURL());
			}else{
				try{
					// If setPage throws, goneToURL is skipped and the history stays unchanged.
					pane.setPage(e.getURL());
					goneToURL(e.getURL());
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
    }

    public void actionPerformed(ActionEvent evt){
		Object src = evt.getSource();
		if(src == this.nextButton){
			goForward();
		}else if(src == this.prevButton){
			goBack();
		}else if(src == this.indexButton){
			// With no index URL, "index.html" is resolved against the current page.
			gotoURL(indexURL != null ? indexURL.toString() : "index.html");
		}
    }

    void goForward(){
		try{
			// Peek first and pop only after a successful load, so a failed page stays available to
			// retry. An empty stack throws here and is caught below.
			URL newURL = (URL)fwdStack.peek();
			URL oldURL = currentURL;
			if(loadURL(newURL)){
				if(oldURL != null) backStack.push(oldURL);
				fwdStack.pop();
			}
		}catch(Exception e){
			System.err.println("Error moving forward: "+e);
			e.printStackTrace(System.err);
		}finally{
			updateButtons();
		}
    }

    void goBack(){
		try{
			URL newURL = (URL)backStack.peek();
			URL oldURL = currentURL;
			if(loadURL(newURL)){
				if(oldURL != null) fwdStack.push(oldURL);
				backStack.pop();
			}
		}catch(Exception e){
			System.err.println("Error moving back: "+e);
			e.printStackTrace(System.err);
		}finally{
			updateButtons();
		}
    }

	// Update button states
	private void updateButtons() {
		prevButton.setEnabled(!backStack.empty());
		nextButton.setEnabled(!fwdStack.empty());
	}

	// Tell the help object that we are moving to a new URL...
	public boolean goneToURL(URL url) {
		URL oldURL = null;
		if (currentURL != null)
			oldURL = currentURL;
		currentURL = url;
		if (oldURL != null) {
			// Following a new link discards the forward history, as in a browser.
			fwdStack.removeAllElements();
			backStack.push(oldURL);
		}
		updateButtons();
		return true;
	}

	// Go to the designated section
	public boolean gotoURL(String pageName) {
		URL oldURL = null;
		if (currentURL != null)
			oldURL = currentURL;
		boolean success = loadURL(pageName);
		if (success && oldURL != null) {
			fwdStack.removeAllElements();
			backStack.push(oldURL);
		}

		updateButtons();
		return success;
	}
	
	private boolean loadURL(String url)
	{
		URL newURL = null;
		try 
		{
			// Relative names resolve against the current page. For example, "shortcuts.html" on
			// .../help/index.html gives .../help/shortcuts.html.
			newURL = currentURL!=null?new URL(currentURL, url):new URL(url);
			return loadURL(newURL);
		}
		catch(Exception e)
		{
			System.err.println("Exception converting string to URL: "+e);
			e.printStackTrace(System.err);
			return false;
		}
	}
	
	private boolean loadURL(URL newURL)
	{
		try
		{
			// The content type is reset before each load so the page is read as UTF-8 HTML.
			htmlArea.setContentType("text/html; charset=UTF8");
		    htmlArea.setPage(newURL);
			currentURL = newURL;
			return true;
		}
		catch(Exception e)
		{
			System.err.println("got exception: "+e);
			e.printStackTrace(System.err);
			// A failed load beeps and leaves currentURL on the previous page.
			getToolkit().beep();
			return false;
		}
	}

}
