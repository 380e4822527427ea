/*
 * Shows a dialog where the user picks an export format (HTML, tab-delimited or comma-delimited)
 * and a target file, then writes the given report to that file. The browse button opens a save
 * dialog that is filtered by the format's extension and starts from the file field or the stored
 * report directory. The chosen path is written back into the file field. The first OK-panel button
 * calls exportFile, which reads the path from the field and asks before overwriting. It either
 * renders HTML itself through htmlify or hands delimited output to GraphReportUtil, and all three
 * paths use the column order passed to the constructor.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SaveReportWindow
	extends SecondaryDialog
	implements OKButtonListener, ActionListener
{
	/**
	 * Format codes match the item indices of formatChoice, whose entries are added in this same
	 * order; getSelectedFormat and every switch on it depend on that match.
	 */
	public static final int FORMAT_HTML      = 0;
	public static final int FORMAT_TABDEL    = 1;
	public static final int FORMAT_COMMADEL  = 2;
	
	
	private JComboBox   formatChoice;
	private JTextField  fileField;
	private JButton     browseButton;
	
	private Report report = null;
	/**
	 * Model column indices in display order; every export path loops over this array rather than
	 * the report's own columns, so it decides both which columns appear and in what order.
	 */
	private final int[] _columnOrder;

	
	public SaveReportWindow(PelnoviaGUI mdGUI, Frame parent, Report report, int[] columnOrder)
	{
		super(mdGUI, parent, mdGUI.getStr("export_data..."), false);
		this.report = report;
    _columnOrder = columnOrder;
		
		formatChoice = new JComboBox(new String[]{
				mdGUI.getStr("format_html"),
				mdGUI.getStr("format_tabdel"),
				mdGUI.getStr("format_commadel")
		} );
		fileField = new JTextField("", 20);
		browseButton = new JButton(mdGUI.getStr("browse_files"));
		
		
		JPanel p = new JPanel(new GridBagLayout());
		int y = 0;
		
		// y is incremented only on the last component of each row, so each label shares a row with
		// its controls.
		p.add(new JLabel(mdGUI.getStr("export_format")+": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0,y,0f,0f,1,1,true,true));
		p.add(formatChoice, AwtUtil.getConstraints(1,y++,1f,0f,2,1,true,true));
		p.add(new JLabel(mdGUI.getStr("file")+": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0,y,0f,0f,1,1,true,true));
		p.add(fileField, AwtUtil.getConstraints(1,y,1f,0f,1,1,true,true));
		p.add(browseButton, AwtUtil.getConstraints(2,y++,0f,0f,1,1,true,true));
		
		p.add(Box.createVerticalStrut(18), AwtUtil.getConstraints(0,y++,0f,1f,1,1,true,true));
		p.add(new OKButtonPanel(mdGUI, this, 3), AwtUtil.getConstraints(0,y,1f,0f,3,1,true,false));
		p.setBorder(new EmptyBorder(16, 16, 16, 16));
		
		browseButton.addActionListener(this);
		
		getContentPane().add(p);
		pack();
		this.setSize(this.getPreferredSize());
		AwtUtil.centerWindow(this);
	}
	

	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();
		if(src==formatChoice)
			updateFileExtension();
		else
		if(src==browseButton)
			browseForFile();
	}
	
	
	private void updateFileExtension()
	{
	}
	
	private int getSelectedFormat()
	{
		// getSelectedIndex returns -1 when nothing is selected; clamping it to 0 makes that case
		// behave as HTML.
		return Math.max(0, formatChoice.getSelectedIndex());
	}
	
	private String getExtension()
	{
		switch(getSelectedFormat()) {
		  case FORMAT_HTML:     return "html";
		  case FORMAT_TABDEL:   return "txt";
		  case FORMAT_COMMADEL: return "csv";
		}
		return "txt"; // ERROR CASE
	}
	
	
	private void browseForFile()
	{
		// FileDialog needs a Frame owner, so the parent is cast; the dialog is modal, so
		// setVisible below blocks until the user closes it.
		FileDialog fwin = new FileDialog((Frame)getParent(), mdGUI.getStr("choose_report_file_title"), FileDialog.SAVE);
		// The start directory is the last directory a report was saved to, else the data directory
		// setting, else the dialog's own default.
		String defaultDir = prefs.getSetting("gen.report_dir", prefs.getSetting("gen.data_dir", null));
		if(defaultDir!=null) fwin.setDirectory(defaultDir);

		String ext = getExtension();
		fwin.setFilenameFilter(new ExtFilenameFilter(ext));
		
		try {
			String fileStr = fileField.getText().trim();
			// An empty field offers a default name for the selected format; otherwise the field's
			// path is split into file name and directory, and that directory overrides the stored
			// one. Any exception here is ignored so the dialog still opens.
			if(fileStr.length()<=0) {
				switch(formatChoice.getSelectedIndex()) {
					case FORMAT_HTML:     fwin.setFile("Untitled.html"); break;
					case FORMAT_TABDEL:   fwin.setFile("Untitled.txt");  break;
					case FORMAT_COMMADEL: fwin.setFile("Untitled.csv");  break;
				}
			} else {
				File oldFile = new File(fileField.getText());
				fwin.setFile(oldFile.getName());
				String parent = oldFile.getParent();
				if(parent!=null)
				fwin.setDirectory(parent);
			}
		} catch(Exception ign) {}
		
		fwin.setVisible(true);
		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		// Both values are null when the user cancels, which leaves the field and the stored
		// directory unchanged.
		if(fileName==null || dirName==null)
			return;

		// Stored so that the next browse starts in this directory.
		prefs.setSetting("gen.report_dir", dirName);
		try {
			File f = new File(dirName, fileName);
			fileField.setText(f.getAbsolutePath());
		} catch(Exception ex) {
			// The fallback joins the two raw strings without adding a separator.
			fileField.setText(dirName+fileName);
		}
	}
	
	
	
	
	//
	// EXPORT FILE METHODS
	//
	
	class ExtFilenameFilter
	implements FilenameFilter
	{
		private String ext;
		
		public ExtFilenameFilter(String ext)
		{
			// Stored upper-cased with its leading dot so that accept compares case-insensitively:
			// "csv" matches "Data.CSV" but not "datacsv".
			this.ext = "."+ext.toUpperCase();
		}
		
		public boolean accept(File dir, String filename)
		{
			if(filename!=null && filename.toUpperCase().endsWith(ext))
				return true;
			return false;
		}
	}
	
	
	
	/**
	 * Returns true only after the whole report has been written. It returns false when the user
	 * declines to overwrite, or when any Throwable occurs, after showing that error's text. The
	 * try-with-resources closes the buffered stream before the file stream, which flushes the
	 * buffered bytes.
	 */
	private boolean exportFile()
	{
		try {
			File f = new File(fileField.getText());
			if(f.exists()) {
				if(!mdGUI.askQuestion(mdGUI.getStr("file_exists_q")))
					return false;
			}
			try (FileOutputStream fout = new FileOutputStream(f);
				BufferedOutputStream bout = new BufferedOutputStream(fout)) {
			
			switch(getSelectedFormat()) {
			  case FORMAT_HTML:
			  // default shares the HTML branch, so any other format code still writes HTML.
			  default:              exportHtml(bout); break;
			  case FORMAT_TABDEL:   GraphReportUtil.exportDelimited(bout, '\t', report, _columnOrder); break;
			  case FORMAT_COMMADEL: GraphReportUtil.exportDelimited(bout, ',', report, _columnOrder); break;
			}
			
			return true;
			}
		} catch(Throwable t) {
			mdGUI.showErrorMessage(this, mdGUI.getStr("err_save_report")+": "+t);
			return false;
		}
	}
	
	/**
	 * Returns a copy of str with spaces, angle brackets, ampersands and every char outside 32-126
	 * replaced by entities; a null str throws from the StringBuffer constructor.
	 */
	private String htmlify(String str)
	{
		StringBuffer sb = new StringBuffer(str);
		// Each special character is overwritten with '&' and its entity text is inserted after it.
		// i then skips the inserted text so it is not scanned again. For example, "a<b" becomes
		// "a&lt;b" and 'é' (233) becomes "&#233;".
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			// Spaces become &nbsp; so runs of spaces keep their width in the browser.
			if(ch==' ') {
				String htmlSpace = "nbsp;";
				sb.setCharAt(i, '&');
				sb.insert(i+1, htmlSpace);
				i += htmlSpace.length();
			} else		
			if(ch=='<') {
				String htmlLT = "lt;";
				sb.setCharAt(i, '&');
				sb.insert(i+1, htmlLT);
				i += htmlLT.length();
			} else
			if(ch=='>') {
				String htmlLT = "gt;";
				sb.setCharAt(i, '&');
				sb.insert(i+1, htmlLT);
				i += htmlLT.length();
			} else
			if(ch=='&') {
				// The '&' already serves as the entity's first character, so only the suffix is
				// inserted: "a&b" becomes "a&amp;b".
				sb.insert(i+1, "amp;");
				i += "amp;".length();
			} else
			if(ch < 32 || ch > 126) {
				String encoded = "#"+(int)ch+";";
				sb.setCharAt(i, '&');
				sb.insert(i+1, encoded);
				i += encoded.length();
			}
		}
		return sb.toString();
	}
	
	private void exportHtml(OutputStream outStream) 
	throws Exception
	{
		// The PrintStream is left open so the caller's try-with-resources owns the streams.
		// PrintStream swallows IOExceptions, so failures are found only through checkError at the
		// end.
		PrintStream out = new PrintStream(outStream);
		
		out.println("");
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
		out.println("<HTML><HEAD>");
		out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">");
		out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">");
		out.println("   <TITLE>Pelnovia Report</TITLE>");
		out.println("</HEAD>");
		out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">");
		
		out.println("&nbsp;");
		
		out.println("<CENTER>");
		out.println("  <H1>"+htmlify(report.getTitle())+"</H1>");
		out.println("  <H3>"+htmlify(report.getSubTitle())+"</H3>");
		out.println("</CENTER>\n<P>");
		out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">");
		out.println(" <TR>");
	    // The header row maps through the same _columnOrder as the data cells, so each heading
	    // stays above its column.
	    for (int ii=0; ii<_columnOrder.length; ++ii) {
    		out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">"+htmlify(report.getColumnName(_columnOrder[ii]))+"</TH>");
	    }
		out.println(" </TR>");
		for(int r=0; r<report.getRowCount(); r++) {
			out.println(" <TR>");
			RecordRow row = report.getRow(r);
			for(int c=0; c<_columnOrder.length; c++) {
				String sval = row.getLabel(_columnOrder[c]);
				
				String alignment;
				// Unknown alignment values fall back to LEFT, and unknown colors produce no FONT
				// tag.
				switch(row.getAlignment(_columnOrder[c])) {
					case RecordRow.ALIGN_RIGHT:  alignment = "RIGHT"; break;
					case RecordRow.ALIGN_CENTER:  alignment = "CENTER"; break;
					default: alignment = "LEFT"; break;
				}
				
				String color = null;
				switch(row.getColor(_columnOrder[c])) {
					case RecordRow.COLOR_RED:
						color = "#FF0000"; // red
						break;
					case RecordRow.COLOR_BLUE:
						color = "#0000FF"; // blue
						break;
					case RecordRow.COLOR_GRAY:
						color = "#888888"; // grey
						break;
					default:
						color = null;
						break;
				}
				
				boolean bold = (row.getStyle(_columnOrder[c])==RecordRow.STYLE_BOLD);
				String bgcolor = "#FFFFFF";
				out.print("  <TD ALIGN=\""+alignment+"\">");
				if(color!=null)
					out.print("<FONT COLOR=\""+color+"\">");
				if(bold)
					out.print("<B>");
				// Each cell starts with a non-breaking space, which pads the text and keeps an
				// empty label from leaving an empty cell.
				out.print("&nbsp;"+htmlify(sval));
				if(bold)
					out.print("</B>");
				if(color!=null)
					out.print("</FONT>");
				out.println("</TD>");
			}
			out.println(" </TR>");
		}
		out.println("</TABLE>");
		out.println("<HR>");
		out.println("<i>"+htmlify(mdGUI.getStr("report_generated"))+": "+htmlify(String.valueOf(new Date()))+"<br>");
		out.println(htmlify("Pelnovia 2012 (825)")+"</i>");
		out.println("</BODY>");
		out.println("</HTML>");
		// checkError flushes first, so write failures still sitting in the buffer surface here as
		// an IOException, which exportFile reports.
		if(out.checkError())
			throw new IOException("Error writing HTML output");
	}
	
	
	//
	// OK BUTTON LISTENER
	//

	public void buttonPressed(int buttonNum)
	{
		// Button 0 closes the dialog only when the export succeeds, so a declined or failed save
		// leaves it open for another try. Button 2 closes without saving, and other numbers are
		// ignored.
		if(buttonNum==0) {
			if(exportFile())
				goAway();
		} else
		if(buttonNum==2) {
			goAway();
		}
	}

	
}
