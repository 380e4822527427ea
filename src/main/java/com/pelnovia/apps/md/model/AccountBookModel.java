/*
 * Lists every entry in the documents directory whose name ends in ".pelnovia", builds an
 * AccountBook for each, and keeps only those that pass AccountBook.isValid. The count method runs
 * the same full scan again on every call.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class AccountBookModel {
   private static FilenameFilter fileFilter = new FilenameFilter() {
      public boolean accept( File dir, String name ) {
         return name.endsWith(".pelnovia");
      }
   };

   public static List<AccountBook> getAccountBooks() {
      File[] documents = Common.getDocumentsDirectory().listFiles(fileFilter);
      ArrayList<AccountBook> books = new ArrayList<AccountBook>(documents.length);
      for(File document: documents) {
         // The constructor strips ".pelnovia" from the folder name and appends it again, so the
         // book points back at this listed folder.
         AccountBook book = new AccountBook(document.getName());
         // Valid means the folder exists as a directory and holds its ".mdinternal" root account
         // file.
         if(book.isValid()) {
            books.add(book);
         }
      }
      return books;
   }

   public static int getAccountBooksCount() {
      List<AccountBook> books = getAccountBooks();
      return books != null ? books.size() : 0;
   }

}
