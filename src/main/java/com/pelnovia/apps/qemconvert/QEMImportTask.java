/*
 * Runs a file import as a FutureTask whose callable opens the input through the SQLite JDBC
 * driver, picks a converter and runs its import steps in order, posting progress at 0, 20, 40, 60,
 * 80 and 100 percent to a ProgressWindow. Failures inside the import's try block become a failed
 * ImportResult rather than an exception. When the task completes, done sends the final message to
 * the window and reveals its OK button, closing the window itself on success.
 */
package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class QEMImportTask extends FutureTask<com.pelnovia.apps.qemconvert.ImportResult> {

  private final ProgressWindow _progressBar;

  QEMImportTask(final File inputFile, final RootAccount root, final ProgressWindow progressBar) {
    super(new Callable<ImportResult>() {
      @Override
      public ImportResult call() throws Exception {
        return runQemImport(inputFile, root, progressBar);
      }
    });

    _progressBar = progressBar;
  }

  @Override
  protected void done() {
    // get does not block here because done runs after completion; an exception thrown by the
    // callable arrives as ExecutionException.
    try {
      ImportResult result = get();
      String message = getFinalMessage(result);
      System.err.println(message);
      // The final message is shown with a full bar, then the null update reveals the OK panel; on
      // failure the window stays open for the user to read it.
      _progressBar.progressUpdate(new ProgressData(message, 	false, 100, 100));
      _progressBar.progressUpdate(null);
      if (result.success())
        _progressBar.buttonPressed(0);
    } catch (InterruptedException e) {
      System.err.println("Import task was interrupted.");
    } catch (ExecutionException e) {
      String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
      System.err.println("Import task error: " + message);
    }

  }

  private static String getFinalMessage(ImportResult result) {
    StringBuilder sb = new StringBuilder();
    // For example, a success yields "Success: Import complete. Pelnovia will now load the new
    // file."
    if (result.success()) {
      sb.append("Success: ");
      sb.append(result.getMessage());
    } else {
      sb.append("Conversion failed: ");
      sb.append(result.getMessage());
    }
    return sb.toString();
  }

  private static ImportResult runQemImport(final File inputFile, final RootAccount tempRoot, final ProgressWindow progressBar) {

    File qemFile = getSqlFile(inputFile);

    System.err.println("Importing QEM file: " + qemFile.getAbsolutePath());
    Connection conn = null;

    try {
      progressBar.progressUpdate(new ProgressData(" Preparing to import Quicken Essentials for Mac file... ", 	false, 100, 0));

      // Loading the SQLite driver class lets DriverManager resolve the jdbc:sqlite: URL built from
      // the file's absolute path; if the class is absent, the import ends with the library
      // message.
      Class.forName("org.sqlite.JDBC");
      StringBuilder connectionString = new StringBuilder("jdbc:sqlite:");
      connectionString.append(qemFile.getAbsolutePath());
      conn = DriverManager.getConnection(connectionString.toString());

      IQemConvert converter = QEMConverterFactory.getConverter(conn, tempRoot);
      // Returning here still passes through finally, so the connection is closed.
      if (converter == null)
        return new ImportResult(false, "Could not recognize file format");

      progressBar.progressUpdate(new ProgressData("  Importing Accounts  ", 	false, 100, 20));
      converter.importAccountTypes(conn);
      converter.importAccounts(conn);

      progressBar.progressUpdate(new ProgressData("  Importing payees  ", 	false, 100, 40));
      converter.importPayees(conn);

      progressBar.progressUpdate(new ProgressData("  Importing categories  ", 	false, 100, 60));
      converter.importCategories(conn);

      progressBar.progressUpdate(new ProgressData("  Importing transactions  ", 	false, 100, 80));
      // Transactions are the only step that is handed the window itself.
      converter.importTransactions(conn, progressBar);
      progressBar.progressUpdate(new ProgressData("  Finishing import  ", 	false, 100, 100));
      converter.importBudgets(conn);

      converter.doPostImportTasks();
    } catch (ClassNotFoundException e) {
      System.err.println("Unable to locate required import library.");
      e.printStackTrace();
      return new ImportResult(false, "Unable to locate required import library.");
    } catch (SQLException e) {
      System.err.println("Unable to read input file.");
      e.printStackTrace();
      return new ImportResult(false, "Unable to read the selected file: " + inputFile.getAbsolutePath());
    } catch (Throwable e) {
      System.err.println("Unexpected error during import.");
      e.printStackTrace();
      return new ImportResult(false, "Unexpected error during import of file: " + inputFile.getAbsolutePath());
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return new ImportResult(true, "Import complete. Pelnovia will now load the new file.");
  }

  private static File getSqlFile(final File inputFile) {
    // If the user selected the bundle, use the "data" file inside it
    StringBuilder sb = new StringBuilder(inputFile.getAbsolutePath());
    sb.append(File.separator);
    sb.append("data");
    // For example, /x/Book.quickendata yields /x/Book.quickendata/data, which is used only when it
    // exists.
    File result = new File(sb.toString());
    if (result.exists())
      return result;
    else // Otherwise assume the user selected the real file inside the bundle.
      return inputFile;

  }
}
