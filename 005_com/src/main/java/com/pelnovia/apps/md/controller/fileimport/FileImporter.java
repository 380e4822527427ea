package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.tiksync.CountingInputStream;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.resources.Resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for importing transaction files
 */
public abstract class FileImporter {
    
	/**
	 * the specification for what we're importing
	 */
    protected final FileImportSpec spec;
    
    protected final PelnoviaUI ui;
    
    /**
     * our resources
     */
    protected final Resources resources;
    
    /**
     * the status monitor to use, if we care to have status
     */
    protected StatusMonitor status;
    
    /**
     * Store the account book
     */
    private AccountBook book = null;
    
    /* lock & last timestamp for generating unique filenames */
    private static long lastTimestamp = 0L; 
    /**
     * Guards lastTimestamp across all importers, since temp file names must be unique per import.
     */
    private static final Object LAST_TIMESTAMP_LOCK = new Object();
    
    // Local storage location of input data
    private String tempFilePath = null;

    // Size of data to import. Zero if not available
    private long inputDataSize = 0L;

    // Used for updating status
    private CountingInputStream countingInputStream;
    private ImportStatus importStatus = ImportStatus.IN_PROGRESS;

	public enum ImportStatus {
		IN_PROGRESS,
		FINISHED,
	}
    
    /**
     * Constructor.
     */
	FileImporter(PelnoviaUI ui, FileImportSpec spec) {
		this.spec = spec;
		this.ui = ui;
		this.resources = ui.getResources();
	}
    
    /**
     * @return the status monitor object
     */
    public StatusMonitor getStatusMonitor() {
        return this.status;
    }
    
    /**
     * @param status a status monitor object
     */
    public final void setStatusMonitor(StatusMonitor status) {
    	// A new monitor restarts the status as in progress.
    	importStatus = ImportStatus.IN_PROGRESS;
        this.status = status;
    }
    
    /**
     * Return true if we should intercept this file with the specified extension.
     *
     * @param fileExt file extension, presumably of a file we're inspecting for import
     *
     * @return true if the file extension corresponds to a file format we should
     *      handle
     */
    public static boolean shouldInterceptFoundFileWithExtension(String fileExt) {
        if (StringUtils.isBlank(fileExt)) return false;
        fileExt = fileExt.toLowerCase();
        // Only OFX and QIF extensions are intercepted. Text formats are not.
        if (OFXFileImporter.FILE_EXTENSIONS.contains(fileExt)) return true;
        if (QIFFileImporter.FILE_EXTENSIONS.contains(fileExt)) return true;
        return false;
    }
    
    public void init(AccountBook book, InputStream inputData) throws Exception {
        this.book = book;

        LocalStorage storage = book.getLocalStorage();

        // Copy input stream into book's temp space. This allows us to correctly update status.
        boolean finishedCopying = false;
        CountingInputStream countingIn = new CountingInputStream(inputData);
        try { 
            synchronized (LAST_TIMESTAMP_LOCK) {
                // This is strictly increasing even within one millisecond or if the clock goes
                // back. Two imports at time 1000 get 1000 and 1001.
                lastTimestamp  = Math.max(lastTimestamp + 1L, System.currentTimeMillis());
                // The file name follows the number directly, for example
                // tmp/import-1001report.qfx.
                this.tempFilePath = "tmp/import-" + lastTimestamp + this.spec.getOriginalFileName();
            }
            storage.writeFile(this.tempFilePath, countingIn);
            finishedCopying = true;
            
        } finally {
            // A partial temp file is removed, and the original exception still propagates.
            if (!finishedCopying) {
                // Failed to copy. Clean up
                try {
                    storage.delete(this.tempFilePath);
                } catch (Throwable t) {
                    System.err.println("Error cleaning up temp file (" + this.tempFilePath + "): " + t);
                }
            }
        }
        // The total is the bytes actually copied, and it is the denominator for progress.
        this.inputDataSize = countingIn.getByteCount();
    }
    
    /**
     * @return something akin to import settings.
     */
    public FileImportSpec getSpec() {
        return this.spec;
    }
    
    /**
     * Parses the input data to identify dates and accounts and stores settings for later
     * reference.
     * 
     * @return true if there was anything to preprocess
     */
    public boolean doPrescan() throws Exception {
        // By default there is no prescan.
        return false;
    }
    
    /**
     * Parses and uses the input data to perform the import.
     */
    public abstract void doImport() throws Exception;
    
    /**
     * Performs a preprocessing step like prescan that modifies our saved import settings, and
     * then uses these settings to perform the import.
     */
    public void doOneStepImport() throws Exception {
        if (this.doPrescan()) {
            System.err.println("finished prescan, with import settings: " + this.spec);
        }
        System.err.println("finished prescan, if applicable; now importing " + this.spec);
        this.doImport();
    }
    
    /**
     * Get the book we're importing into
     */
    public AccountBook getBook() {
        return book;
    }

    /**
     * Gets an InputStream for reading transaction data to be imported.
     * Can be called multiple times (eg: pre-scan then final import).
     */
    public InputStream getInput() throws Exception {
        // Each call opens a fresh stream and replaces the counter, so progress follows the latest
        // pass. If the file can't be read, this returns null.
        InputStream in = book.getLocalStorage().readFile(tempFilePath);
        CountingInputStream countIn = in == null ? null : new CountingInputStream(in);
        this.countingInputStream = countIn;
        return countIn;
    }

    /**
     * Called by subclasses during the import process to report status and
     * get the latest percentComplete.
     * @return false if the import should be aborted
     */
    protected final boolean updateStatus(String statusText) {
        StatusMonitor statusMonitor = this.status;
        if (statusMonitor == null) {
            // With no monitor the import is never aborted.
            return true;
        }
        
        // Check for cancellation
        if (statusMonitor.isCanceled()) {
            return false;
        }

        if (statusText != null) {
            statusMonitor.setStatus(statusText);
        }
        
        if (this.importStatus == ImportStatus.FINISHED) {
            statusMonitor.setPercentComplete(1.0f);
        }
        else {
	        CountingInputStream countIn = this.countingInputStream;
	        long totalBytes = this.inputDataSize;
	        
	        if (totalBytes > 0L && countIn != null) {
	            long bytes = countIn.getByteCount();
	            // Progress is capped at 0.99 until setFinishedStatus, so the display never shows
	            // complete early. 500 of 1000 bytes gives 0.5. An unknown size of 0 skips the
	            // update.
	            this.status.setPercentComplete(Math.min(0.99f, (float) bytes / totalBytes));
	        }
        }
        
        return true;
    }
    
    protected void setFinishedStatus() {
        this.importStatus = ImportStatus.FINISHED;
        // Passing "" rather than null clears the status text.
        this.updateStatus("");
    }


    public void loadSpecFromPreferences(UserPreferences prefs) {
        // Column types are stored in the book's local storage, while the other settings are user
        // preferences. An absent or empty list leaves the spec unchanged.
        List<String> importFieldPref = this.book.getLocalStorage().getStringList("txtimport_fields");
        if (importFieldPref != null && importFieldPref.size() > 0) {
            List<ImportFieldType> importFields = new ArrayList<ImportFieldType>();
            for(String importFieldID : importFieldPref) {
                importFields.add(ImportFieldType.valueForTypeID(importFieldID));
            }
            this.spec.setColumnTypes(importFields);
        }
        String dateOrderID = prefs.getSetting("txtimport_datefmt", prefs.getShortDateFormatter().getFieldOrderString());
        this.spec.setDateFieldOrder(ImportDateFieldOrder.valueForID(dateOrderID));
        String delimiter = prefs.getSetting("txtimport_csv_delim", ",");
        // Appending "," makes an empty setting yield ','.
        this.spec.setDelimiter((delimiter + ",").charAt(0));
        String decimalPoint = prefs.getSetting("txtimport_csv_decpoint", String.valueOf(prefs.getDecimalChar()));
        // An empty setting yields '.'.
        this.spec.setDecimalChar((decimalPoint + ".").charAt(0));
    }

    public void saveSpecToPreferences(UserPreferences prefs) {
        List<String> fieldIDs = spec.getColumnTypes().stream().map(f -> f.getTypeID()).collect(Collectors.toList());
        this.book.getLocalStorage().put("txtimport_fields", fieldIDs);
        prefs.setSetting("txtimport_datefmt", spec.getDateFieldOrder().getID());
        prefs.setSetting("txtimport_csv_delim", String.valueOf(spec.getDelimiter()));
        prefs.setSetting("txtimport_csv_decpoint", String.valueOf(spec.getDecimalChar()));
    }

    /**
     * OFX is tried first, then QIF, then text. Returns null for a blank or unrecognised extension.
     */
    public static FileImporter getBestImporter(PelnoviaUI ui, FileImportSpec spec) throws Exception {
        FileImporter importer = null;
        String fileExt = spec.getFileExtension();
        if (!StringUtils.isBlank(fileExt)) {
            fileExt = fileExt.toLowerCase();
	        if (OFXFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
	            importer = new OFXFileImporter(ui, spec);
	        } 
	        else if (QIFFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
	            importer = new QIFFileImporter(ui, spec);
	        }
	        else if (TextFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
	            importer = new TextFileImporter(ui, spec);
	        }
        }
        return importer;
    }
}
