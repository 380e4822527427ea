package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.controller.fileimport.QIFFileImporter;
import com.pelnovia.apps.md.controller.fileimport.TextFileImporter;
import com.pelnovia.apps.md.view.gui.txtimport.TextImport;

import java.io.InputStream;

import javax.swing.SwingUtilities;

public class ImportTask {
	private PelnoviaGUI mdGUI;
	private FileImporter importer;
	private InputStream inputStream;
	private String importDesc = "ImportTask"; // something prettier if we get it
	private AccountBookWrapper wrapper;
	private boolean isNewFile = false; // true if the user was importing into a brand new dataset
	private boolean shouldImport = false; // used to track what to do if there is a settings window to configure the import
	
	public ImportTask(PelnoviaGUI gui, FileImporter importer, InputStream inputStream) {
		mdGUI = gui;
		this.importer = importer;
		this.inputStream = inputStream;
		this.importDesc = importer.getSpec().getOriginalFileName();
		wrapper = mdGUI.getCurrentAccounts();
		if (wrapper == null) {
			// no accounts?  Create a new accounts, named after the import file
			wrapper = mdGUI.createNewAccountBookBaseOnFilename(importer.getSpec().getOriginalFileName());
			isNewFile = true;
		}
	}
	
	public void start() {
		// Any other book being open (or none) counts as closed, so the import is dropped. The
		// stream is closed here because the importer never received it.
		if (wrapper == null || isBookClosed()) {
			closeInput();
			return;
		}
		
		// collect the import settings
		mdGUI.setStatus(mdGUI.getStr("scanning_data").replace("{{data_src}}", importer.getSpec().getOriginalFileName()), -1);
		try {
			importer.init(wrapper.getBook(), inputStream);
			importer.loadSpecFromPreferences(mdGUI.getPreferences());
		} catch (Exception e) {
			String importMsg = mdGUI.getStr("import_error_msg");
			importMsg = StringUtils.replaceAll(importMsg, "{filename}",String.valueOf(importer.getSpec().getOriginalFileName()));
			importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
			e.printStackTrace();
			mdGUI.showErrorMessage(importMsg);
			mdGUI.setStatus("", 0);
			if (isNewFile) {
				IOUtils.deleteFolder(wrapper.getBook().getRootFolder());
			}
			return;
		} finally {
			// The stream is closed right after init, so doPrescan and doImport cannot read it.
			// Whatever they need has to be taken during init.
			closeInput();
		}
		doPrescan();
	}
	
	private void closeInput() {
		if (inputStream == null) return;
		try {
			inputStream.close();
		} catch (Exception e) {
			AppDebug.ALL.log("Error closing import input:", e); // how can this occur?
		}
	}
	
	private boolean isBookClosed() {
		if (!isNewFile) {
			if (wrapper != mdGUI.getCurrentAccounts()) {
				AppDebug.ALL.log("Import abandoned as the data set is no longer open: " + importDesc);
				mdGUI.setStatus("", 0);
				return true; // book is closed
			}
		}
		return false;
	}
	
	private void doPrescan() {
		try {	
			importer.doPrescan();
		} catch (Exception e) {
			String importMsg = mdGUI.getStr("import_error_msg");
			importMsg = StringUtils.replaceAll(importMsg, "{filename}",String.valueOf(importer.getSpec().getOriginalFileName()));
			importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
			mdGUI.showErrorMessage(importMsg, e);
			if (isNewFile) {
				// A book created only for this import is removed again so a failed import leaves
				// no empty dataset.
				IOUtils.deleteFolder(wrapper.getBook().getRootFolder());
			}
			return;
		}

		try {
			// invokeAndWait blocks until the settings window closes, so shouldImport is final when
			// checked below. Swing throws if this is called on the EDT, so start() must run off
			// it.
			SwingUtilities.invokeAndWait(this::doConfiguration);
		} catch (Exception e) {
			// this is an error that shouldn't occur
			AppDebug.ALL.log("Error configuring import:", e);
			mdGUI.setStatus("", 0);
			StatusMonitor sm = importer.getStatusMonitor();
			if (sm != null) sm.close();
			return;
		}
		
		if (shouldImport) {
			doImport();
		} else {
			mdGUI.setStatus("", 0);
		}	
	}
	
	// must be called on the EDT so that the settings window appears properly
	private void doConfiguration() {
		// This defaults to true, so importers that are neither text nor QIF import with no
		// settings window.
		boolean confirmedImport = true;
		
		StatusMonitor statusMonitor = importer.getStatusMonitor();
		if (isBookClosed()) {
			return; // the book is closed
		}
		if (statusMonitor != null) {
			if (statusMonitor.isCanceled()) {
				return; //shouldn't occur here, but just in case
			}
		}
		
		// we can configure the import with one of two windows - a
		// QIF-specific one, or a Text-specific one. we'll determine which by
		// looking at the type of importer passed in above
		if (importer instanceof TextFileImporter) {
			confirmedImport = new TextImport(mdGUI, importer).showImportWindow(mdGUI.getFirstMainFrame());
		} else if (importer instanceof QIFFileImporter) {
			confirmedImport = new QIFImportSettingsWindow(mdGUI, mdGUI.getFirstMainFrame(), (QIFFileImporter) importer).showImportWindow();
		}
		
		if (confirmedImport) {
			String statusStr = mdGUI.getStr("importing_data").replace("{{data_src}}", importer.getSpec().getOriginalFileName());
			mdGUI.setStatus(statusStr, -1);
			importer.setStatusMonitor(mdGUI.getPopUpProgressMonitor(statusStr));
			shouldImport = true;
		}
	}
	
	private void doImport() {
		// turn off the function to update the balance of accounts after each txn
		// is imported to ensure speed 
		wrapper.getBook().setRecalcBalances(false);
		mdGUI.setSuspendRefresh(true);
		
		try {
			importer.doImport();
			// This is checked after the import because the user may switch or close the book while
			// it runs. A new book always counts as still open.
			boolean stillOpen = isNewFile || wrapper == mdGUI.getCurrentAccounts();
			// This is cleared before saving, so a later failure here will not delete the folder of
			// a book whose import finished.
			isNewFile = false; // in case there was an abort
			importer.saveSpecToPreferences(mdGUI.getPreferences());
			if (stillOpen) {
				mdGUI.getMain().setCurrentBook(wrapper);
				mdGUI.getMain().saveCurrentAccount();
			}
		} catch (Exception e) {
			String importMsg = mdGUI.getStr("import_error_msg");
			importMsg = StringUtils.replaceAll(importMsg, "{filename}",String.valueOf(importer.getSpec().getOriginalFileName()));
			importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
			mdGUI.showErrorMessage(importMsg, e);
			if (isNewFile) {
				IOUtils.deleteFolder(wrapper.getBook().getRootFolder());
			}
			return;
		} finally {
			// This runs on success and failure alike, so recalculation and refresh are never left
			// switched off.
			wrapper.getBook().setRecalcBalances(true);
			mdGUI.setSuspendRefresh(false);
			mdGUI.setStatus("", 0);
			StatusMonitor sm = importer.getStatusMonitor();
			if (sm != null) sm.close();
		}
	}
		
}
