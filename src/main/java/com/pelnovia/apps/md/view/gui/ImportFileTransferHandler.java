/*
 * Accepts drag-and-drop of file lists and sends each dropped file whose extension is in
 * DRAGGABLE_EXTENSIONS to an import prompt. The prompt is an "importprompt" URL, carrying the
 * file's absolute path, shown through the main program. canImport admits any transfer that offers
 * the Java file-list flavor. importData then reads that list, skips files without a dot or with
 * another extension, and returns false only when the flavor is missing or reading the transfer
 * throws.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.URLUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Takes files dropped on the main window or the welcome window: each one whose extension can be
 * imported (moved out of AccountPanel, where it was a nested class, so the welcome window can use it).
 */
public class ImportFileTransferHandler extends TransferHandler {
  /**
   * Holds lowercase extensions without the dot, filled once at class load; "Bank.QFX" yields "qfx"
   * and matches.
   */
  private static ArrayList<String> DRAGGABLE_EXTENSIONS = new ArrayList<String>();
  static {
    DRAGGABLE_EXTENSIONS.addAll(Arrays.asList("qif","ofx","ofc","qfx"));
    DRAGGABLE_EXTENSIONS.addAll(Arrays.asList(ModuleLoader.FEATURE_MODULE_EXTENSIONS));
  }

  private final PelnoviaGUI mdGUI;

  private DataFlavor fileFlavor = DataFlavor.javaFileListFlavor;
  
  public ImportFileTransferHandler(PelnoviaGUI mdGUI) {
    super("text");
    this.mdGUI = mdGUI;
  }
  
  public boolean canImport(JComponent c, DataFlavor[] flavors) {
    if (hasFileFlavor(flavors)) 
      return true;
    return false;
  }
  
  private boolean hasFileFlavor(DataFlavor[] flavors) {
    for (int i=0; i<flavors.length; i++) {
      if (DataFlavor.javaFileListFlavor.equals(flavors[i]))
        return true;        
    }
    return false;
  }
  
  public int getSourceActions(JComponent c) {
    // Dragging out of the component is offered only as a copy.
    return COPY;
  }

  public boolean importData(JComponent c, Transferable t) {
    try {
      if (! canImport(c, t.getTransferDataFlavors())) {
        return false;
      }

      if (!hasFileFlavor(t.getTransferDataFlavors())) {
        return false;
      }
      
      List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
      File[] fileArray = (File[])files.toArray(new File[files.size()]);
      
      for (int i=0; i<fileArray.length; i++) {
        if (fileArray[i] != null) {
          File f = fileArray[i];
          String fileName = f.getName();
          // The last dot decides the extension, so "data.tar.gz" gives "gz"; a name ending in a
          // dot gives "" and is skipped.
          int dotIdx = fileName.lastIndexOf('.');
          if (dotIdx>=0) {
            String extension = fileName.substring(dotIdx+1).toLowerCase();
            if (DRAGGABLE_EXTENSIONS.contains(extension)) {
              Hashtable params = new Hashtable();
              params.put("file", f.getAbsolutePath());
              // One prompt is shown per matching file, in drop order; true is still returned when
              // none matched.
              mdGUI.getMain().showURL(URLUtil.getPelnoviaURL("importprompt", params));
            }
          }
        }
      }
      return true;
    } catch (Exception ex) {
      // Any exception is logged to standard error and the drop is refused.
      System.err.println("Error importing data: "+ex);
      ex.printStackTrace(System.err);
      return false;
    }
  }    
}
