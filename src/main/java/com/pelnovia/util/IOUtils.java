package com.pelnovia.util;

import com.pelnovia.apps.md.controller.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *   Utility class for IO operations
 * 
 */
public class IOUtils {
 /**
  * Copies the file or folder contents to the given destination.
  * @param src - the file to copy
  * @param dest - the destination path
  */
 public static void copy(File src, File dest) throws IOException {
   // Anything not a regular file, including a missing path, goes to copyFolder.
   if (src.isFile()) {
     copyFile(src, dest);
   } else {
     copyFolder(src, dest);
   }
 }

 /**
  * Deletes a file or folder.
  *
  */
  public static void delete(File file) throws IOException {
    // Missing paths also go to deleteFolder, which rejects them with IllegalArgumentException.
    if (file.isFile()) {
      deleteFile(file);
    } else {
      deleteFolder(file);
    }
  }

  /**
    * copies file to new file copy
    */
   public static void copyFile(File fromFile, File toFile) throws IOException {

          
       // create an empty byte array buffer ....
       byte[]             buf = new byte[1024];

       // create empty file and channel handles ...
       FileInputStream     in = null;
       FileOutputStream   out = null;
       int                  r = 0;

       // wrap in try to ensure cleanup ....
       try {

           in  = new FileInputStream(fromFile);
           // An existing destination is truncated and overwritten.
           out = new FileOutputStream(toFile);

           // read the from file into the buffer ...
           while ((r = in.read(buf, 0, buf.length)) >= 0) {

               // write from the buffer to the to-file ...
               out.write(buf, 0, r);
           }
       }

       // catch any errors ...
       catch (IOException ex) {
           // Copy errors are printed and then rethrown to the caller.
           System.err.println("I/O error when copyng file " + fromFile + " to: " + toFile);
           ex.printStackTrace(System.err);
           throw ex;

       // close outstanding I/O streams ...
       } finally {
           // Each cleanup step has its own try, so one failure does not skip the rest.
           try { if (in != null) in.close();  } catch (IOException e) { }
           try { if (out != null) out.flush(); } catch (IOException e) {}
           // Forces written bytes to the device before close.
           try { if (out != null) out.getFD().sync(); } catch (IOException e) {}
           try { if (out != null) out.close(); } catch (IOException e) { }
       }
   }

  
 /**
  * Copies a file or folder contents (all files and sub-folders) to the given
  * destination folder.
  *
  * @param src - the file to copy
  * @param dest - the destination path
  */
 public static void copyFolder(File src, File dest) throws IOException {
   if(src == null || dest == null){
     return;
   }
   if (src.isDirectory()) {
     // if directory not exists, create it
     if ( !dest.exists()) {
       // mkdir creates only the last path component, so dest's parent must already exist.
       boolean res = dest.mkdir();
       if(!res){
         IOException ex = new IOException("Couldn't create directory " + dest.getAbsolutePath());
         Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
         throw ex;
       }
     }

     // list all the directory contents
     String files[] = src.list();
     // list returns null when the directory cannot be read.
     if (files == null) {
       throw new IOException("Could not list files in " + src);
     }

     // Each entry recurses, so nested folders are recreated under dest.
     for (String file : files) {
       // construct the src and dest file structure
       File srcFile = new File(src, file);
       File destFile = new File(dest, file);
       
       // recursive copy
       copyFolder(srcFile, destFile);
     }
   } else {
     // if file, then copy it
     // Use bytes stream to support all file types
     copyFile(src, dest);
   }
 }
  
  
  /**
   * Deletes a folder and its files recursively.
   * Throws an exception on the first file that can't be deleted; a folder
   * that can't be deleted is only logged.
   */
  public static void deleteFolder(File folder) throws IOException {
    // Both a missing path and a regular file are rejected.
    if (!folder.exists() || !folder.isDirectory()) {
      throw new IllegalArgumentException("Expected a folder");
    }
    File[] files = folder.listFiles();
    // listFiles returns null when the directory cannot be read.
    if (files == null) {
      throw new IOException("Could not list files in" + folder);
    }

    for (File file : files) {
      // Subfolders are emptied and removed before their parent is deleted.
      if (file.isDirectory()) {
         deleteFolder(file);
      } else {
        if (!file.delete()) {
            // A file that vanished meanwhile gives FileNotFoundException, and one still present
            // gives IOException.
            if (!file.exists()) {
                throw new FileNotFoundException("File does not exist: " + file);
            } else {
                throw new IOException("Unable to delete file: " + file);
            }
        }
      }
    }

    // Only logged, so the method can return normally with the folder still present.
    if(!folder.delete()){
      Logger.getLogger(IOUtils.class.getName()).log(Level.WARNING, "Could not delete folder: {0}", folder);
    }
  }
  
  //Delete a file or folder.
  public static void deleteFile(File file) throws IOException{
    // The directory is emptied first so the delete below can remove it.
    if(file.isDirectory()){
      deleteFolder(file);
    }
    if (!file.delete()) {
        // Deletion is deferred to JVM exit, so the file may still exist after this returns.
        file.deleteOnExit();
    }
  }
  
  //Renames all files having oldName in the dir to newName.
  public static void renameFilesMatching(String oldName, String newName, File dir) {
    for (File file : dir.listFiles()) {
      if (file.getName().contains(oldName)) {
        // Every occurrence is replaced, e.g. "a" to "o" turns "banana" into "bonono". Only direct
        // children of dir are renamed.
        String destName = file.getName().replace(oldName, newName);
        File destination = new File(file.getParentFile(), destName);
        file.renameTo(destination);
      }
    }
  }
  
  /**
   * Copies the contents of one directory to another one 
   */
  public static void copyDirectoryContents(final File src, final File dst) throws IOException {
    if (src == null || dst == null) {
      throw new IllegalArgumentException("Parameters can't be null");
    }
    // Only src's children are copied, and src itself is not recreated. dst must already exist,
    // since nested copies create one level at a time.
    File[] files = src.listFiles();
    if (files == null) {
      throw new IOException("Could not list files in " + src);
    }
    for (File file : files) {
      File newPath = new File(dst, file.getName());
      IOUtils.copy(file, newPath);
    }
  }

  /**
   * Indicates whether a directory is empty or not
   * @param dir the directory to test
   */
  public static boolean isDirectoryEmpty(File dir){
    // A null or missing directory counts as not empty.
    return (dir != null
            && dir.isDirectory()
            && dir.listFiles().length == 0);
  }
  
}
