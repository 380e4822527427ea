package com.pelnovia.apps.md.view

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.controller.AccountBookWrapper
import com.pelnovia.apps.md.controller.Main
import com.pelnovia.apps.md.controller.fileimport.FileImporter
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.security.SecretKeyCallback
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.apache.commons.lang3.StringEscapeUtils
import org.python.util.PythonInterpreter

/**
 * Abstract class which represents a user interface for Pelnovia.
 * Subclasses of this can be for a GUI or Command Line interface.
 */
abstract class PelnoviaUI(val main: Main) : MDResourceProvider {

  abstract fun go()

  /** Prepare an account book before it is opened.  */
  open fun prepareToOpenData(wrapper: AccountBookWrapper?): AccountBookWrapper? {
    // By default the wrapper is returned unchanged, null included; overrides may return a
    // different wrapper or null.
    return wrapper
  }

  /** Show an error message to the user. */
  abstract fun showErrorMessage(errorMessage: String?)

  /**
   * Builds an HTML fragment for an error: the escaped message in bold and, when Main.DEBUG is set,
   * the escaped stack trace.
   */
  fun getErrorMessageHTML(error: Throwable?): String {
    // A null error gives the fixed text "-null-" rather than an empty message or a failure.
    if (error == null) return "-null-"
    val sb = StringBuilder()
    // Escaping stops characters in the error text from being read as HTML markup inside the bold
    // tag.
    sb.append("<b>" + StringEscapeUtils.escapeHtml4(resources.getString(error)) + "</b>")
    if (Main.DEBUG) {
      val sw = StringWriter()
      val pw = PrintWriter(sw)
      error.printStackTrace(pw)
      // Flush so everything printed reaches the StringWriter before it is read.
      pw.flush()
      // The trace is escaped like the message, and tabs become four spaces, so indentation has a
      // fixed width inside the pre block.
      sb.append("<pre>").append(
        StringEscapeUtils.escapeHtml4(sw.toString()).replace("\t", "    ")
      ).append("\n</pre>\n")
    }
    return sb.toString()
  }

  /** Show an informational message to the user. */
  abstract fun showInfoMessage(message: String?)

  /**
   * Ask the user a question.  The user should be asked a Yes/No question via
   * some statement we phrase in the affirmative, which is passed as the question
   * parameter here.  The user should then be presented with Yes and No choices.
   * @param question  the question to ask the user, in the affirmative
   * @return true for "Yes", false for "No"
   */
  abstract fun askQuestion(question: String): Boolean

  /** Shut down the app, typically because of a user request.  */
  abstract fun shutdownApp(saveWorkspace: Boolean): Boolean

  /** Called once the application shutdown has completed.   */
  abstract fun shutdownCompleted()

  /**
   * The main app has fully loaded an account data file and wants the user interface to
   * update itself.  This function can return false to block the data file from being
   * handed off to the main app.
   *
   * @param account      the account book wrapper which represents the open data
   * @return true to allow this file to be opened, false to block the file being opened
   */
  abstract fun dataFileOpened(account: AccountBookWrapper?): Boolean

  /**
   * Ask the user for a filename.  If the user does not choose a file, return null.
   * @return the file chosen.
   */
  abstract fun askForAccountBookNameToSave(): File?

  /**
   * Show the import screen/window.
   * @param contextAccount     the account (if any) which serves as context for this import (if null,
   * any account the user wants is okay)
   */
  abstract fun showImportUI(importURI: String?, contextAccount: Account?)

  abstract fun importFile(fileURI: String)

  abstract fun showCOA(coaURI: String?)

  abstract fun showCategories(categoriesURI: String?)

  abstract fun showBudgetTool(restOfURI: String?)

  abstract fun showBudget(budgetKey: String?)

  abstract fun showReminders()

  abstract fun showUpcomingReminders()

  /**
   * newAccountSet defaults to false and contextAccount to null, so a one-argument call uses
   * neither.
   */
  abstract fun importFile(
    fileToImport: File, newAccountSet: Boolean = false, contextAccount: Account? = null
  )

  /// @return
  /// true if the user selected a valid account, false if the user cancelled the action
  abstract fun selectAccount(account: Account?): Boolean

  abstract fun importFiles(filesToImport: List<File>)

  abstract fun doNetSync()

  abstract fun showSearch()

  abstract fun showTxn(txn: AbstractTxn?)

  // show a register view focused on a particular transaction
  abstract fun showTxnFromURI(txnURI: String?)

  abstract fun showObject(syncRecord: SyncRecord)

  abstract fun editObject(obj: Any)

  abstract fun showMainView()

  abstract fun showReports()

  abstract fun showReport(info: ReportSpec?)
  abstract fun showAbout()
  abstract fun showPreferences()

  /** Obtain a passkey from the user.  */
  abstract fun getPassphrase(hint: String?): String?

  /** Obtain a passkey for a specific file.  */
  abstract fun getPassphrase(filename: String?, hint: String?): String?

  /**
   * Set the main status area to show a particular message.
   * @param status     the message
   * @param progress   how much of some activity is done
   */
  abstract fun setStatus(status: String?, progress: Double)

  /**
   * Show a particular URL in a web browser.
   * @param url       an HTTP or HTTPS url to a web page
   */
  abstract fun showInternetURL(url: String)

  /**
   * Obtain a SecretKeyCallback for an account book.
   * @param data       an account book file and its metadata
   */
  abstract fun getSecretKeyCallback(data: AccountBookWrapper?): SecretKeyCallback?

  /**
   * Ask the user for a snippet of input.
   *
   * @param fieldLabel        the label for the input field
   * @param fieldDescription  a description of the requested input
   * @param defaultValue      the initial value
   * @param isPassword        true to protect the user input (e.g. for a password)
   * @return the string the user entered, or null if the user cancelled input
   */
  abstract fun askForInput(
    fieldLabel: String?, fieldDescription: String?, defaultValue: String?, isPassword: Boolean
  ): String?

  abstract fun initializePythonInterpreter(python: PythonInterpreter)

  // called when the user has pressed the reset interpreter button
  abstract fun resetPythonInterpreter(python: PythonInterpreter)

  /**
   * Declared to throw any Exception, so Java callers must handle it; the result may also be null.
   */
  @Throws(Exception::class)
  abstract fun getFileImporter(fileToImport: File): FileImporter?
}
