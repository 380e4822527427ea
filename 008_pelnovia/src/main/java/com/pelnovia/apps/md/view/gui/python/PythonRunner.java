/*
 * A Swing panel that lets the user open, create, edit and run Python script files through Jython,
 * and run short snippets, with all interpreter output shown in a read-only console. The
 * constructor builds actions whose callbacks call the private methods here. The fields `file`,
 * `isEditing`, `dirty` and `isRunning` hold the shared state that `updateButtons` and
 * `updateScriptEditorStatus` turn into enabled actions and into whether the editor or the snippet
 * panel is shown. A one-second Swing timer keeps calling `updateScriptEditorStatus`, which reloads
 * the editor whenever the file on disk is newer than the last load or save. Scripts and snippets
 * run on their own threads and write through `ConsoleWriter`, which buffers text and appends it on
 * the event thread.
 */
package com.pelnovia.apps.md.view.gui.python;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.admin.KeyAdmin;
import com.pelnovia.apps.md.controller.PythonExtension;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.bot.PythonInterface;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.PyVersionInfo;
import org.python.util.PythonInterpreter;

/**
 * The layout has a button row on top, a vertical split with the editor or snippet panel above the
 * console, and a bottom bar holding the clear-console button.
 */
public class PythonRunner extends JPanel {

  private PelnoviaGUI mdGUI;

  private JLabel filenameLabel;

  private JTextArea pythonConsoleOutputArea;

  private JTextArea editorArea;
  private JScrollPane editorScroller;

  private JTextArea snippetArea;
  private JScrollPane snippetScroller;
  private JPanel snippetPanel;

  private JPanel editorPanel;

  private Timer updateEditorTimer;

  /**
   * The current script, or null when none is chosen; it is set by `openScript`, by `createScript`
   * or from the saved preference in the constructor, and nearly every status method reads it.
   */
  private File file;
  /**
   * Resetting this to zero makes the next `updateScriptEditorStatus` reload the file, because any
   * real timestamp is larger than zero.
   */
  private long lastFileModification = 0; // the file modification time of the last file we saved or loaded

  private JButton newScriptButton;
  private MDAction newScriptAction;
  private JButton openScriptButton;
  private MDAction openScriptAction;
  private MDAction editScriptAction;
  private JButton editScriptButton;
  private MDAction saveAction;
  private MDAction clearConsoleAction;
  private MDAction packageExtAction;
  private MDAction runSnippetAction;
  private MDAction clearSnippetAction;
  private MDAction loadDevSite;
  private MDAction loadSampleSnippetAction;

  private MDAction runAction;
  /**
   * True while the editor panel is shown in place of the snippet panel; `updateScriptEditorStatus`
   * forces it to false whenever no existing file is set.
   */
  private boolean isEditing = false;
  /**
   * Set only while a file script's thread runs; it disables the run, open and new actions in
   * `updateButtons`.
   */
  private boolean isRunning = false;

  /**
   * Shared by file runs, snippet runs and outside callers of `getConsoleWriter`, so all of their
   * output lands in the same console.
   */
  private PrintWriter consoleWriter;

  /**
   * The interpreter used by the latest run; snippets reuse it, `startScript` replaces it, and
   * `stopScript` closes it and sets it back to null.
   */
  private PythonInterpreter python = null;
  private PythonInterface moneybotInterface = null; // real implementation which does things

  private final String basicScript = "print('Hello world')";


  public PythonRunner(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    final MDStrings strings = mdGUI.strings();

    JPanel topPanel = new JPanel(new GridBagLayout());
    JPanel botPanel = new JPanel(new GridBagLayout());
    JPanel scriptOrSnippetPnl = new JPanel(new GridBagLayout());

    filenameLabel = new JLabel("...");
    String tmp;

    // The buttons kept in fields are those whose actions other methods enable or disable; the
    // remaining actions get anonymous buttons further down.
    openScriptButton = new JButton(openScriptAction = MDAction.make(strings.open_script).callback(e -> openScript()));
    newScriptButton = new JButton(newScriptAction = MDAction.make(strings.new_script).callback(e -> createScript()));
    editScriptButton = new JButton(editScriptAction = MDAction.make(strings.edit_script).callback(e -> editScript()));
    saveAction = MDAction.make(strings.save).callback(e -> saveScript());
    runAction = MDAction.make(strings.run_script).callback(e -> toggleScriptExecution());
    packageExtAction = MDAction.make(strings.create_extension).callback(e -> packageScriptAsExtension());
    // The snippet text is read when the button is clicked, not when the action is built.
    runSnippetAction = MDAction.make(strings.run_snippet).callback(e -> runSnippet(snippetArea.getText()));
    clearConsoleAction = MDAction.make(strings.clear_console_output).callback(e -> pythonConsoleOutputArea.setText(""));
    loadSampleSnippetAction = MDAction.make(strings.load_sample_snippet).callback(e -> {
      snippetArea.setText(getSampleScriptAsString("simple_developer_console_snippet_code.py"));
      snippetArea.grabFocus();
    });
    clearSnippetAction = MDAction.make(strings.clear_snippet).callback(e -> {
      snippetArea.setText("");
      snippetArea.grabFocus();
    });
    loadDevSite = MDAction.make(strings.load_dev_api).callback(e -> mdGUI.getMain().showURL(strings.load_dev_api_site));

    String welcomeMessage;
    // Jython's version info is read from the static system state, so no interpreter is needed to
    // build the banner.
    PyVersionInfo pyVersion = PySystemState.version_info;
    welcomeMessage = String.format("---------------------------------------------------------------------------------------------------\n"
      + "Welcome to the interactive development console for Pelnovia %s(%s)\n"
      + "Java version: %s, Jython version: %s.%s.%s(%s), running on %s(%s) %s(%s)\n"
      + "Use the variable 'pelnovia' to access Pelnovia's API...\n"
      + "example: 'pelnovia.getUI()' for the GUI, and 'pelnovia.getCurrentAccountBook()' for the dataset\n"
      + "---------------------------------------------------------------------------------------------------\n",
      mdGUI.getMain().getVersion(), mdGUI.getMain().getBuild(),
      System.getProperty("java.version"), pyVersion.major, pyVersion.minor, pyVersion.micro, pyVersion.releaselevel, System.getProperty("os.name"), System.getProperty("os.version"),
      System.getProperty("os.arch"), Platform.architecture());

    pythonConsoleOutputArea = new JTextArea(welcomeMessage);
    pythonConsoleOutputArea.setEditable(false);
    pythonConsoleOutputArea.setFont(mdGUI.getFonts().code);

    // All interpreter output goes through this writer; `ConsoleWriter` queues the text and appends
    // it on the event thread.
    consoleWriter = new PrintWriter(new ConsoleWriter(pythonConsoleOutputArea));

    editorArea = new JTextArea();
    editorArea.setTabSize(2);
    editorArea.setLineWrap(false);
    editorArea.setFont(mdGUI.getFonts().code);
    // Edits in the editor and the snippet area both go to the application's shared undo manager.
    editorArea.getDocument().addUndoableEditListener(mdGUI.getUndoManager());
    editorScroller = new JScrollPane(editorArea);

    snippetArea = new JTextArea("print 'Hello world'");
    snippetArea.setTabSize(2);
    snippetArea.setLineWrap(false);
    snippetArea.setFont(mdGUI.getFonts().code);
    snippetArea.getDocument().addUndoableEditListener(mdGUI.getUndoManager());
    snippetScroller = new JScrollPane(snippetArea);
    snippetPanel = new JPanel(new GridBagLayout());
    snippetPanel.add(new JLabel(mdGUI.getStr("python_snippet") + ":"), GridC.getc(0, 0).wx(1).west().leftInset(8));
    snippetPanel.add(new JButton(runSnippetAction), GridC.getc(1, 0));
    snippetPanel.add(new JButton(loadSampleSnippetAction), GridC.getc(2, 0));
    snippetPanel.add(new JButton(clearSnippetAction), GridC.getc(3, 0));
    snippetPanel.add(new JButton(loadDevSite), GridC.getc(4, 0));
    snippetPanel.add(snippetScroller, GridC.getc(0, 1).fillboth().colspan(5));
    // The strut shares the scroller's grid cell and carries its weight, so the cell grows with the
    // panel and never drops below 100 pixels high.
    snippetPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 1).wxy(1, 1));

    topPanel.add(openScriptButton, GridC.getc(0, 0));
    topPanel.add(newScriptButton, GridC.getc(1, 0));
    topPanel.add(filenameLabel, GridC.getc(2, 0).fillx().insets(4, 12, 4, 12));
    // The same trick in the horizontal direction: the strut in the label's cell takes the extra
    // width, so the label column stretches.
    topPanel.add(Box.createHorizontalStrut(16), GridC.getc(2, 0).wx(1));
    topPanel.add(editScriptButton, GridC.getc(3, 0));
    topPanel.add(new JButton(runAction), GridC.getc(4, 0));

    editorPanel = new JPanel(new GridBagLayout());
    editorPanel.add(editorScroller, GridC.getc(0, 0).fillboth());
    editorPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 0).wxy(1, 1));
    editorPanel.add(new JButton(saveAction), GridC.getc(0, 1).east());

    scriptOrSnippetPnl.add(editorPanel, GridC.getc(0, 0).wxy(1, 1).fillboth());
    scriptOrSnippetPnl.add(snippetPanel, GridC.getc(0, 1).wxy(1, 1).fillboth().topInset(12));

    botPanel.add(new JScrollPane(pythonConsoleOutputArea), GridC.getc(0, 2).fillboth());
    botPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 2).wxy(1, 1));


    add(topPanel, GridC.getc(0, 0).wx(1).wy(0).fillx().north());
    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitPane.setOneTouchExpandable(false);
    // This is a client property read by the macOS Aqua look and feel to draw a thick divider;
    // other look and feels ignore it.
    splitPane.putClientProperty("JSplitPane.style", "thick");
    splitPane.setContinuousLayout(true);
    splitPane.setTopComponent(scriptOrSnippetPnl);
    splitPane.setBottomComponent(botPanel);
    // A weight of 0.5 shares any extra height evenly between the script area and the console.
    splitPane.setResizeWeight(0.5d);

    add(splitPane, GridC.getc(0, 1).wxy(1, 1).fillboth());
    JPanel bottomBar = new JPanel(new GridBagLayout());
    bottomBar.add(new JButton(clearConsoleAction), GridC.getc(0, 0).east());
    add(bottomBar, GridC.getc(0, 2).wxy(0, 0).fillboth());

    // A minimum width of 16 lets the label shrink when a long path doesn't fit, so it does not
    // force the panel to grow wider.
    filenameLabel.setMinimumSize(new Dimension(16, filenameLabel.getPreferredSize().height));

    // Restores the last used script; a path that no longer exists or can't be read leaves `file`
    // null.
    tmp = mdGUI.getPreferences().getSetting("gen.python_default_file", null);
    if (!StringUtils.isEmpty(tmp)) {
      File f = new File(tmp);
      if (f.exists() && f.canRead()) {
        // the last used script still exists and is readable
        lastFileModification = 0;
        file = f;
      }
    }
    // These calls set the label, the enabled states and the visible panel for the restored file
    // before the listener and the timer are attached.
    filenameWasUpdated();
    updateScriptEditorStatus();

    // Any change marks the editor dirty, including the `setText` used to load a file;
    // `updateScriptEditorStatus` calls `resetDirty` right after loading to undo that.
    editorArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        setDirty();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        setDirty();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        setDirty();
      }
    });

    // Fires every 1000 ms on the event thread to pick up outside changes to the script file and to
    // correct which panel is visible; it keeps running until `goneAway` stops it.
    updateEditorTimer = new Timer(1000, MDAction.make().callback(e -> updateScriptEditorStatus()));
    updateEditorTimer.start();
  }

  /**
   * Deferred to the event queue so it runs after any pending work, then puts the caret after the
   * last character of the snippet.
   */
  public void focusOnSnippetArea() {
    SwingUtilities.invokeLater(() -> {
      snippetArea.setCaretPosition(snippetArea.getDocument().getLength());
      snippetArea.grabFocus();
    });
  }

  /**
   * Binds the interface as `moneybot` at once if an interpreter already exists; otherwise
   * `runSnippet` binds it when it first takes an interpreter.
   */
  @Deprecated
  public void setMoneybotInterface(PythonInterface moneybotInterface) {
    this.moneybotInterface = moneybotInterface;
    if (moneybotInterface != null && python != null) {
      python.set("moneybot", moneybotInterface);
    }
  }

  public PrintWriter getConsoleWriter() {
    return consoleWriter;
  }

  /**
   * True once the editor text has changed since the last load or save; it is mirrored to the save
   * action and to the window.
   */
  private boolean dirty = false;

  private void resetDirty() {
    dirty = false;
    // `Window.documentModified` is the macOS root-pane property that marks the window as having
    // unsaved changes.
    getRootPane().putClientProperty("Window.documentModified", dirty);
    saveAction.setEnabled(false);
  }

  private void setDirty() {
    dirty = true;
    getRootPane().putClientProperty("Window.documentModified", dirty);
    saveAction.setEnabled(true);
  }

  /**
   * Returns false when the user cancels the save prompt, so the caller can keep the panel open.
   */
  public boolean goingAway() {
    return promptToSaveChanges();
  }

  /**
   * With no file, clears the label and the macOS `Window.documentFile` property and leaves editing
   * mode; with a file, shows its path and refreshes the editor state.
   */
  public void filenameWasUpdated() {
    File f = file;
    if (f == null) {
      filenameLabel.setText("");
      if (Platform.isOSX()) {
        JRootPane pane = getRootPane();
        if (pane != null) {
          pane.putClientProperty("Window.documentFile", null);
        }
      }
      setScriptEditorMode(false);
      editScriptAction.setEnabled(false);
    } else {
      filenameLabel.setText(f.getAbsolutePath());
      editScriptAction.setEnabled(true);
      updateScriptEditorStatus();
    }
  }

  /**
   * Asks about unsaved edits first, then shows a load dialog that lists only `.py` files;
   * cancelling either step changes nothing.
   */
  private void openScript() {
    if (!promptToSaveChanges()) {
      return;
    }
    FileDialog fwin = mdGUI.getFileChooser(AwtUtil.getFrame(this), mdGUI.getStr("open_script_title"),
      FileDialog.LOAD, (dir, name) -> name != null && name.endsWith(".py"),
      Collections.singletonList("gen.python_dir"));

    fwin.setFile("pelnovia_script.py");
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();

    // `FileDialog` returns null for the file or the directory when the user cancels.
    if ((fileName == null) || (dirName == null)) {
      return;
    }

    File f = new File(dirName, fileName);
    // A zero timestamp forces the new file to be read into the editor on the next status update,
    // and the console is cleared for it.
    lastFileModification = 0;
    file = f;
    pythonConsoleOutputArea.setText("");
    filenameWasUpdated();
    updateScriptEditorStatus();

    UserPreferences prefs = mdGUI.getPreferences();
    prefs.setSetting("gen.python_dir", dirName);
    prefs.setSetting("gen.python_default_file", f.getAbsolutePath());
    updateButtons();
  }

  /**
   * Recomputes the label and the enabled actions from `file`, `isRunning`, `isEditing` and
   * `dirty`; it is called at the start and end of each run.
   */
  private void updateButtons() {
    File f = file;
    filenameLabel.setText(f == null ? mdGUI.strings().select_or_create_script : f.getAbsolutePath());
    // For example, a readable file with no run in progress enables Run; while a script thread
    // runs, Run, Open and New are all disabled.
    runAction.setEnabled(!isRunning && f != null && f.canRead());
    openScriptAction.setEnabled(!isRunning);
    newScriptAction.setEnabled(!isRunning);
    // Save needs editing mode, a writable file and unsaved changes, all at once.
    saveAction.setEnabled(isEditing && f != null && f.canWrite() && dirty);
    updateScriptEditorStatus();
  }

  /**
   * Beeps and stops when there is no readable script; any exception in the later steps is shown in
   * an error dialog.
   */
  private void packageScriptAsExtension() {
    File scriptFile = file;
    if (scriptFile == null || !scriptFile.canRead()) {
      mdGUI.beep();
      return;
    }

    // 1 - strip the extension off of the script file for the module name...
    String moduleID = scriptFile.getName();
    // The name is cut at the first dot, so `report.v2.py` gives `report`; `dotIdx > 0` keeps a
    // name that starts with a dot, such as `.tool`, whole.
    int dotIdx = moduleID.indexOf('.');
    if (dotIdx > 0) {
      moduleID = moduleID.substring(0, dotIdx);
    }
    // 2 - Create a StreamTable of properties (like in the manifest)
    StreamTable metadata = new StreamTable();

    // 3 - Create a temporary location for the module
    ArrayList<String> filesToSign = new ArrayList<String>();
    try {
      File tmpDir = File.createTempFile("moneydanceext", "");
      tmpDir.mkdirs();
      // 4 - Copy the script file
      IOUtils.copyFile(scriptFile, new File(""));

      // 5 - Sign the module
      KeyAdmin.signModule(null, "0", moduleID, filesToSign.toArray(new String[filesToSign.size()]), metadata, mdGUI);
    } catch (Exception e) {
      mdGUI.showErrorMessage(e);
    }
  }

  /**
   * Only starts a script; if one is already running it beeps instead of stopping it.
   */
  private void toggleScriptExecution() {
    if (isRunning) {
      mdGUI.beep();
    } else {
      startScript();
    }
  }

  /**
   * Closes the interpreter and clears the field so the next snippet takes a new one; the `finally`
   * clears `isRunning` even if `close` throws.
   */
  private void stopScript() {
    try {
      python.close();
      python = null;
    } catch (Exception e) {
      e.printStackTrace(System.err);
    } finally {
      isRunning = false;
      updateButtons();
    }
  }

  /**
   * Returns true when the caller may go on: there are no unsaved edits, or the user chose Yes (the
   * script is saved first) or No. It returns false on Cancel or when the dialog is closed.
   */
  private boolean promptToSaveChanges() {
    if (isEditing && dirty) {
      int result = JOptionPane.showConfirmDialog(editorPanel, mdGUI.getStr("save_changes_question"), mdGUI.getStr("please_confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
      if (result == JOptionPane.YES_OPTION) {
        saveScript();
      } else if (result == JOptionPane.NO_OPTION) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Reuses the interpreter left by the last script or snippet, so its variables carry over between
   * runs. The first call takes one from the main app and sends its output to the console. Later
   * calls only refresh the pelnovia variables.
   */
  public void runSnippet(String script) {
    try {
      // The snippet runs on its own thread so a long one doesn't block the event thread;
      // `isRunning` is left alone, so snippet runs don't disable the other actions.
      new Thread("Python Snippet Runner") {
        public void run() {
          try {

            String scriptCode = script;

            // A local copy, because the field can be replaced by another run while this one uses
            // the interpreter.
            PythonInterpreter p = python;
            if (p == null) {
              p = mdGUI.getMain().getPythonInterpreter();
              python = p;

              p.setErr(consoleWriter);
              p.setOut(consoleWriter);
              if (moneybotInterface != null) {
                p.set("moneybot", moneybotInterface);
              }
            } else {
              mdGUI.getMain().initializePythonPelnoviaVariables(p);
            }

            consoleWriter.println("Beginning snippet at " + new Date() + "\n");
            // Clears the `__file__` that an earlier file run may have left in the shared
            // interpreter.
            p.set("__file__", null); // snippets have no backing file
            p.exec(scriptCode);
            consoleWriter.println("\nFinished running snippet normally at " + new Date());
            consoleWriter.flush();
          } catch (Throwable t) {
            System.err.println("Error running script: " + t);
            consoleWriter.print("Error running script: " + t);
            t.printStackTrace();
          } finally {
            try {
              consoleWriter.flush();
            } catch (Throwable e) {
            }
            updateButtons();
          }
        }
      }.start();
    } finally {
      updateButtons();
    }
  }


  /**
   * Asks about unsaved edits, clears the console and beeps if no file is set. `isRunning` is set
   * before the thread starts, so the run buttons are disabled at once.
   */
  private void startScript() {
    if (!promptToSaveChanges()) {
      return;
    }

    pythonConsoleOutputArea.setText("");
    if (file == null) {
      mdGUI.beep();
      return;
    }

    try {
      isRunning = true;
      updateButtons();

      new Thread("Python Runner") {
        public void run() {
          try {
            // The interpreter from the main app is stored in `python`, so later snippets reuse it
            // and can see the script's globals.
            PythonInterpreter p = mdGUI.getMain().getPythonInterpreter();
            python = p;

            p.setErr(consoleWriter);
            p.setOut(consoleWriter);
            // Gives the script its own absolute path, so it can find files stored next to it.
            p.set("__file__", file.getAbsolutePath());

            consoleWriter.println("Beginning file " + file.getAbsolutePath() + " at " + new Date() + "\n");
            // Runs the whole file on this worker thread and returns only when the script ends or
            // throws.
            p.execfile(file.getAbsolutePath());
            consoleWriter.println("\nFinished running normally at " + new Date());
            consoleWriter.flush();

            // A script that leaves a global named pelnovia_extension is offered for installation
            // as a runtime extension.
            PyObject extensionObj = p.get("pelnovia_extension");
            if (extensionObj != null) {
              // For example, `Report.PY` is lowercased to `report.py`, and cutting the last three
              // characters gives the ID `report`.
              String extensionID = file.getName().toLowerCase();
              if (extensionID.endsWith(".py")) {
                extensionID = extensionID.substring(0, extensionID.length() - 3);
              }
              consoleWriter.write("Script contained an extension object: " + extensionObj);
              // The prompt shows a dialog, so it is handed to the event thread instead of running
              // here.
              SwingUtilities.invokeLater(new ExtensionPrompter(p, extensionObj, extensionID, file));
            }

            isRunning = false;

          } catch (Throwable t) {
            System.err.println("Error running script: " + t);
            consoleWriter.print("Error running script: " + t);
            t.printStackTrace();
          } finally {
            try {
              consoleWriter.flush();
            } catch (Throwable e) {
            }
            // Clears the flag on both success and failure, so the run actions become available
            // again.
            isRunning = false;
            updateButtons();
          }
        }
      }.start();
    } finally {
      updateButtons();
    }
  }

  /**
   * Runs on the event thread: it asks the user, points the interpreter at a class loader over the
   * script's folder, and installs the extension object with fixed metadata.
   */
  private class ExtensionPrompter implements Runnable {
    private PythonInterpreter python;
    private PyObject extensionObject;
    private String extensionID;
    private File scriptFile;

    ExtensionPrompter(PythonInterpreter interpreter, PyObject extObj, String extensionID, File scriptFile) {
      this.python = interpreter;
      this.extensionObject = extObj;
      this.extensionID = extensionID;
      this.scriptFile = scriptFile;
    }

    public void run() {
      if (!mdGUI.askQuestion(getRootPane(), mdGUI.getStr("install_extension_from_script_q"))) {
        return;
      }
      ClassLoader classloader = getClass().getClassLoader();
      try {
        // Adds the script's folder in front of this class's loader; if the URL can't be built, the
        // parent loader is used alone.
        classloader = new URLClassLoader(new URL[]{scriptFile.getParentFile().toURI().toURL()}, classloader);
      } catch (MalformedURLException e) {
        System.err.println("Error creating classloader for extension folder: " + e + "; script: " + scriptFile.getAbsolutePath());
      }

      // The interpreter's system state gets the same loader, so imports from the script see the
      // same classes as the extension.
      python.getSystemState().setClassLoader(classloader);
      StreamTable metadata = new StreamTable();
      metadata.put("id", extensionID);
      metadata.put("extension_type", "python");
      metadata.put("module_build", "1");
      metadata.put("minbuild", "3069");
      metadata.put("vendor", "Pelnovia Extension Developer");
      // The only values that vary are `id`, taken from the script's file name, and `module_name`,
      // built from the object's string form.
      metadata.put("module_name", String.format("Runtime Extension: '%s'", extensionObject.toString()));
      metadata.put("module_desc", "This extension was loaded in the Python Runner");

      PythonExtension pythonExtension = new PythonExtension(classloader, metadata, python);
      pythonExtension.installRuntimeExtension(mdGUI.getMain(), extensionID, metadata, classloader, extensionObject);
    }
  }

  private void setScriptEditorMode(boolean enableEditing) {
    isEditing = enableEditing;
    updateScriptEditorStatus();
  }

  /**
   * Synchronized because the timer, the save and the user actions all call it. Editing needs a
   * file that still exists: if the file is deleted while editing, `enableEditing` is false, the
   * snippet panel comes back and `isEditing` is cleared.
   */
  private synchronized void updateScriptEditorStatus() {
    File f = file;
    editScriptAction.setEnabled(f != null && f.exists());
    boolean enableEditing = f != null && f.exists() && isEditing;
    // show either the editor or the snippet panel, depending on the editing state
    if (enableEditing && !editorPanel.isVisible()) {
      editorPanel.setVisible(true);
      snippetPanel.setVisible(false);
      validate();
    } else if (!enableEditing && (editorPanel.isVisible())) {
      editorPanel.setVisible(false);
      snippetPanel.setVisible(true);
      validate();
    }

    isEditing = enableEditing;
    // The same action switches its label between closing and opening the editor.
    editScriptAction.setLabelString(isEditing ? mdGUI.strings().close_edit_script : mdGUI.strings().edit_script);
    if (!enableEditing) {
      return;
    }

    long currentTimestamp = f.lastModified();
    // Reloads only when the file on disk is newer; right after `saveScript` the times are equal,
    // so a save is not read back.
    if (currentTimestamp > lastFileModification) {
      // the file changed since it was last loaded or saved, so reload it
      try {
        // Read as UTF-8, the same encoding that `saveScript` writes.
        byte[] scriptBytes = IOUtils.readFully(new FileInputStream(f));
        String scriptString = new String(scriptBytes, StandardCharsets.UTF_8);
        editorArea.setText(scriptString);
        // `setText` fired document events that called `setDirty`, so the flag is cleared after the
        // load.
        resetDirty();
        lastFileModification = currentTimestamp;
      } catch (IOException e) {
        mdGUI.showErrorMessage(e);
        System.err.println("error reading script from file: " + e);
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Switches editing mode; turning it on shows the editor only if `updateScriptEditorStatus` finds
   * an existing file.
   */
  private void editScript() {
    setScriptEditorMode(!isEditing);
  }

  /**
   * Beeps when there is no file or the editor is not open. It writes the text as UTF-8, records
   * the new modification time so the timer won't reload it, and clears `dirty`.
   */
  private synchronized void saveScript() {
    File f = file;
    if (f == null || !isEditing) {
      mdGUI.beep();
      return;
    }

    FileOutputStream out = null;
    try {
      OutputStreamWriter writer = new OutputStreamWriter(out = new FileOutputStream(f), StandardCharsets.UTF_8);
      writer.write(editorArea.getText());
      writer.flush();
      writer.close();
      lastFileModification = f.lastModified();
      resetDirty();
    } catch (IOException e) {
      // On failure the stream is closed if it was opened; `dirty` stays set, so Save stays
      // enabled.
      if (out != null) {
        try {
          out.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
      mdGUI.showErrorMessage(e);
    }
    updateScriptEditorStatus();
  }

  /**
   * Stops the one-second timer; without this call it keeps firing against the panel after the
   * panel is gone.
   */
  public void goneAway() {
    updateEditorTimer.stop();
  }

  /**
   * Loads a bundled script from the classpath under `/python/` and joins its lines with `\n`. On
   * any failure it logs the error, writes it to the console and returns a one-line `print` script,
   * so callers always get text they can run.
   */
  private String getSampleScriptAsString(String scriptName) {
    String scriptAsString;
    try {
      scriptAsString = String.join("\n", IOUtils.readlines(this.getClass().getResourceAsStream("/python/" + scriptName)));
    } catch (Exception e) {
      String errMsg = "Error: unable to load bundled sample script: " + e;
      AppDebug.ALL.log(errMsg, e);
      consoleWriter.println(errMsg);
      scriptAsString = "print('Sorry - could not load sample script (review console)')";
      e.printStackTrace((PrintWriter) consoleWriter);
    }
    return scriptAsString;
  }

  /**
   * Asks about unsaved edits, loads the template, then shows a save dialog for a `.py` file;
   * cancelling leaves everything as it was.
   */
  private void createScript() {
    if (!promptToSaveChanges()) {
      return;
    }
    String newScript = getSampleScriptAsString("new_script_template.py");
    FileDialog fwin = mdGUI.getFileChooser(AwtUtil.getFrame(PythonRunner.this),
      mdGUI.getStr("open_script_title"), FileDialog.SAVE,
      (dir, name) -> (name != null) && name.endsWith(".py"), Collections.singletonList("gen.python_dir"));
    fwin.setFile("pelnovia_script.py");
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if ((fileName == null) || (dirName == null)) {
      return;
    }

    File f = new File(dirName, fileName);
    try {
      FileWriter fw = new FileWriter(f);
      fw.write(newScript);
      fw.close();
    } catch (IOException e) {
      // If the template can't be written, the error is reported and the current file and
      // preferences stay unchanged.
      mdGUI.reportError("Error writing script template to file " + f.getAbsolutePath(), e);
      return;
    }

    // A zero timestamp makes the status update load the new template into the editor when editing
    // mode is on.
    lastFileModification = 0;
    file = f;
    updateScriptEditorStatus();
    filenameWasUpdated();

    UserPreferences prefs = mdGUI.getPreferences();
    prefs.setSetting("gen.python_dir", dirName);
    prefs.setSetting("gen.python_default_file", f.getAbsolutePath());
  }

  /**
   * A `Writer` that collects text from any thread in a `StringBuilder`; the writer is also the
   * `Runnable` queued to drain that text into the text area on the event thread.
   */
  private class ConsoleWriter extends Writer implements Runnable {

    private JTextArea textArea;
    private final StringBuilder sb = new StringBuilder();

    ConsoleWriter(JTextArea area) {
      textArea = area;
    }

    public void write(char[] cbuf, int off, int len) {
      if (textArea == null) {
        return;
      }
      // The lock is needed because scripts write on worker threads while `run` drains the buffer
      // on the event thread.
      synchronized (sb) {
        sb.append(cbuf, off, len);
      }
      // Each write queues one drain; drains that find the buffer already empty return early, so
      // many writes can end up as a single append.
      SwingUtilities.invokeLater(this);
    }

    public void flush() {
      SwingUtilities.invokeLater(this);
    }

    /**
     * Detaching the text area makes later writes do nothing; closing also clears `isRunning` and
     * refreshes the buttons.
     */
    public void close() {
      textArea = null; // don't leak memory
      isRunning = false;
      updateButtons();
    }

    public void run() {
      // Appending and emptying happen under one lock, so no text written between the two steps is
      // lost.
      synchronized (sb) {
        if (sb.length() <= 0) {
          return;
        }
        JTextArea textArea = this.textArea;
        if (textArea != null) {
          textArea.append(sb.toString());
        }
        sb.setLength(0);
      }
    }
  }

}
