package com.pelnovia.apps.qemconvert;

import com.apple.eio.FileManager;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Frame;
import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

public class Qem2MdConvert {

  /**
   * Imports the selected QEM data into a temporary root object that can be returned for further processing by the caller.
   * <p>
   * Do not run in headless mode!
   * 
   * @param mdGUI
   *          The {@link PelnoviaGUI} instance from the Pelnovia context that called for this import.
   * @param qemFile
   *          The data entity selected by the user to import from.
   * @return The {@link RootAccount} object containing the results of the import if it succeeded, otherwise null.
   */
  public static RootAccount importQEMData(PelnoviaGUI mdGUI, File qemFile) {
    new Qem2MdConvert();

    // Initialize a progress bar based UI. Give it no owner frame because we aren't generally called with the main Pelnovia frame
    // active.
    ProgressWindow progressBar = new ProgressWindow(null, qemFile, mdGUI);

    // Create a temporary root that the import fills in.
    RootAccount root = createEmptyRoot(mdGUI);

    // Configure the task to do the actual work.
    QEMImportTask importTask = new QEMImportTask(qemFile, root, progressBar);

    // Prepare for concurrent processing.
    ExecutorService _executor = Executors.newFixedThreadPool(1);

    // Schedule the import operation.
    _executor.submit(importTask);
    _executor.shutdown();

    // Show the progress window now.
    progressBar.setVisible(true);

    // Reached only after the modal window closes, because setVisible(true) on it blocks. That
    // happens when the import succeeds or the user presses OK. The wait below still polls in case
    // the task is not yet done.
    ImportResult result = waitForTaskToFinish(importTask);
    // The filled-in root goes back to the caller only on success. Failure or timeout yields null.
    return result != null && result.success() ? root : null;
  }

  /**
   * Imports the selected QEM data into the root account of book, a fresh account book that the
   * caller has set up with empty accounts.
   * <p>
   * Do not run in headless mode!
   *
   * @return book when the import succeeded, otherwise null.
   */
  public static AccountBook importQEMData(PelnoviaGUI mdGUI, AccountBook book, File qemFile) {
    ProgressWindow progressBar = new ProgressWindow(null, qemFile, mdGUI);

    QEMImportTask importTask = new QEMImportTask(qemFile, book.getRootAccount(), progressBar);

    ExecutorService _executor = Executors.newFixedThreadPool(1);
    _executor.submit(importTask);
    _executor.shutdown();

    // Blocks until the modal window closes.
    progressBar.setVisible(true);

    ImportResult result = waitForTaskToFinish(importTask);
    return result != null && result.success() ? book : null;
  }

  /**
   * Import the selected QEM data and report whether the import succeeded.
   * 
   * Do not call this if you think your code could run in headless mode!
   */
  private static boolean doConvert(File selectedQemFile, Frame owner, PelnoviaGUI mdGUI) {

    // Initialize a progress bar based UI owned by the given frame.
    ProgressWindow progressBar = new ProgressWindow(owner, selectedQemFile, mdGUI);

    // Create a temporary root that the import fills in.
    RootAccount root = createEmptyRoot(mdGUI);

    // Configure the task to do the actual work.
    QEMImportTask importTask = new QEMImportTask(selectedQemFile, root, progressBar);

    // Prepare for concurrent processing.
    ExecutorService _executor = Executors.newFixedThreadPool(1);

    // Schedule the import operation.
    _executor.submit(importTask);
    _executor.shutdown();

    // Show the progress window now.
    progressBar.setVisible(true);

    ImportResult result = waitForTaskToFinish(importTask);
    return result != null && result.success();
  }

  /**
   * Here a root account is created for use during the import. This account has nothing created under it and provides a storage
   * point for the currency table and editing methods in the inner functions.
   */
  private static RootAccount createEmptyRoot(PelnoviaGUI mdGUI) {
    // Builds the currency table from the localized default currency string. The new root uses that
    // table's base type as its base currency.
    CurrencyTable currencyTable = CurrencyTable.createDefaultTable(mdGUI.getStr("default_currency"));
    return new RootAccount(currencyTable.getBaseType(), currencyTable);
  }

  /**
   * Looks in the default document directory for bundle directories with names that might be Quicken files and returns a list of file
   * (directories) in it. Only return those quicken files that have a subdirectory called 'data'.
   * 
   * This method is not used in the current version of the import.
   */
  @SuppressWarnings("unused")
  private static File[] findQemFiles(String defaultDir) {

    if (defaultDir == null)
      return null;

    // First, make sure the default directory exists
    File docsFolder = new File(defaultDir);
    if (!docsFolder.exists() || !docsFolder.isDirectory()) {
      System.err.println("No documents directory found: " + defaultDir);
      // Try to fall back to the user's home directory
      defaultDir = System.getProperty("user.home");
      docsFolder = new File(defaultDir);
      if (!docsFolder.exists() || !docsFolder.isDirectory()) {
        System.err.println("No user home directory found: " + defaultDir);
        return null;
      }

    }

    System.err.println("Scanning " + docsFolder.getAbsolutePath() + " for QEM files...");

    return docsFolder.listFiles(new FileFilter() {
      @Override
      public boolean accept(File fileName) {
        String nameTest = fileName.getName().toLowerCase();
        if (nameTest.contains(".quickendata")) {
          StringBuilder sb = new StringBuilder(fileName.getAbsolutePath());
          sb.append(File.separator);
          sb.append("data");
          File inputFile = new File(sb.toString());
          return inputFile.exists();
        }
        return false;
      }
    });
  }

  /**
   * Locate and return the user's documents directory using the JVM in which this code is running. Falls back to the Documents
   * folder under the user's home directory if the lookup fails.
   * 
   * This method is not used in the current version of the import.
   */
  private static String documentsDirectory() {
    final short kUserDomain = (short) -32763;
    final String kDocumentsDirectory = "docs";

    try {
      /*
       * Use the 'docs' code to look up the user's documents directory.
       */
      String docsFolder = FileManager.findFolder(kUserDomain, getIntegerFromOsType(kDocumentsDirectory));

      if (docsFolder != null)
        return docsFolder;

    } catch (Throwable ignore) {
    }
    // Fail gracefully: guess it is the documents folder under the home directory
    return System.getProperty("user.home") + File.separator + "Documents";
  }

  /**
   * Converts the 4 byte string to the associated integer that is the 4 byte string drawn from the characters in the byte buffer laid
   * out as if each byte is the binary encoding of a character.
   * 
   * This method is not used in the current version of the import.
   */
  private static int getIntegerFromOsType(String typeStr) {
    if (typeStr != null && typeStr.length() == 4) {
      int type = 0;
      int t;
      byte[] bytes = typeStr.getBytes();
      for (int i = 0; i < 4; i++) {
        t = bytes[i];
        t = t & 0xFF;
        t <<= (3 - i) * 8;
        type |= t;
      }
      return type;
    }
    return 0;
  }

  private static void showError(String message) {
    JOptionPane.showMessageDialog(null, message, "Pelnovia Conversion", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Monitor the state of the {@link QEMImportTask} to see if it is done. Wait up to 5 minutes (ugh) for the import before giving up.
   */
  private static ImportResult waitForTaskToFinish(QEMImportTask importTask) {
    // Polls every 250 ms for about five minutes. 1000 * 60 * 5 = 300000 ms, and because the loop
    // also runs at 0, there are at most 1201 sleeps, about 300.25 s.
    try {
      long totalLength = 1000 * 60 * 5; // 5 Minutes
      while (!importTask.isDone() && totalLength >= 0) {
        Thread.sleep(250);
        totalLength -= 250;
      }
      // get() does not block here because the task is done.
      if (importTask.isDone())
        return importTask.get();
    } catch (InterruptedException ignore) {
      ignore.printStackTrace();
    } catch (ExecutionException ignore) {
      ignore.printStackTrace();
    }
    // A timeout, an interrupt or an execution error all end in this failure result, never null.
    return new ImportResult(false, "Error during conversion");
  }
}
