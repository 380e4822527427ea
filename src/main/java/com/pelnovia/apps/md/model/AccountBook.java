package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.IOUtils;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Pelnovia {@code AccountBook} defines the metadata of a Pelnovia account book.</p>
 *
 * <p>This class itself can be used to create new account books. Once created this class can
 * be used to peek at some of the properties within an AccountBook, such as its name,
 * location and root account.</p>
 *
 */
public class AccountBook {
   /**
    * Fixed at 1.0. These are not read anywhere in this class.
    */
   private final int majorVersion = 1;
   private final int minorVersion = 0;
   private String name = null;
   private RootAccount rootAccount = null;
   private File rootDir;
   private List<File> attachments = new ArrayList<File>(2);
   private List<File> updates = new ArrayList<File>(2);

   /**
    * Returns a friendly name that can be used to create a new account book with.
    *
    * <p>The default names come from the "default_account_book_names" resource.
    * It will return one of these if not used. If all are used, it adds a number to the end
    * of the first one. For example, "Personal Finances 2".</p>
    * @return
    * A non null friendly name to use.
    */
   public static String getUnusedFriendlyFileName() {
      UserPreferences prefs = UserPreferences.getInstance();
      Resources resources = prefs.getResources();
      // The resource lists candidate names separated by '|'. For example, "A|B" yields two
      // candidates, tried in that order.
      String[] defaultBookNames = StringUtils.split(resources.getString("default_account_book_names"), '|');
      if(defaultBookNames == null || defaultBookNames.length < 1) {
         //If we didn't get any defaults just create "Personal Finances"
         defaultBookNames = new String[] { "Personal Finances" };
      }
      String defaultName = null;
      // The first default whose .pelnovia folder does not yet exist wins.
      for(String possibleName: defaultBookNames) {
         File possibleFile = getBookFileForName(possibleName);
         if(!possibleFile.exists()) {
            defaultName = possibleName;
            break;
         }
      }
      //Were all the defaults taken? Keep trying numbers up to 200
      for(int i = 2; i <= 200 && defaultName == null; i++) {
         String possibleName = defaultBookNames[0]+" "+i;
         File possibleFile = getBookFileForName(possibleName);
         if(!possibleFile.exists()) {
            defaultName = possibleName;
            break;
         }
      }
      //Decided to give up - give them the first one in their list if the computer still
      //can't come with a valid name
      if(defaultName == null) {
         // This name may belong to an existing book, so callers cannot assume the result is free.
         defaultName = defaultBookNames[0];
      }
      return defaultName;
   }

   /**
    * The folder for a new account book with an unused friendly name (see
    * getUnusedFriendlyFileName); it does not exist yet unless all names were taken.
    */
   public static File getUnusedFriendlyFile() {
      return getBookFileForName(getUnusedFriendlyFileName());
   }

   /**
    * The folder for a new account book named after the given base name, in the documents
    * directory, that does not exist yet: "base", else "base 2", "base 3", ...
    */
   public static File getUnusedFileNameWithBase(String baseName) {
      File possibleFile = getBookFileForName(baseName);
      for(int i = 2; possibleFile.exists(); i++) {
         possibleFile = getBookFileForName(baseName+" "+i);
      }
      return possibleFile;
   }

   /**
    * The account book kept in the given folder (created when it does not exist yet); it has no
    * root account until one is set or initializeNewEmptyAccounts is called.
    */
   public static AccountBook accountBookForFolder(File folder) {
      AccountBook book = new AccountBook();
      book.rootDir = folder;
      book.name = StringUtils.stripExtension(folder.getName());
      if(!folder.exists()) {
         book.createAccountBookStructure(folder);
      }
      return book;
   }

   /**
    * Gives this book a new, empty root account whose base currency is the given one (from the
    * default currency table).
    */
   public void initializeNewEmptyAccounts(String baseCurrencyID) {
      CurrencyTable currencyTable = CurrencyTable.createDefaultTable(baseCurrencyID);
      setRootAccount(new RootAccount(currencyTable.getBaseType(), currencyTable));
   }

   /**
    * The folder this book is kept in.
    */
   public File getRootFolder() {
      return rootDir;
   }

   /**
    * True if this book is kept in the documents directory (where books are known by name).
    */
   public boolean isWithinInternalStorage() {
      if(rootDir == null) return false;
      File parent = rootDir.getAbsoluteFile().getParentFile();
      return parent != null && parent.equals(Common.getDocumentsDirectory().getAbsoluteFile());
   }

   /**
    * Given a name, determine the file an account book would reside in
    * within the documents directory.
    * @param bookName
    * The name for the account book.
    * @return
    * The file object for the underlying account book. This may or may not exist.
    */
   public static File getBookFileForName(String bookName) {
      // Unsafe characters are removed first. Two names that differ only in such characters
      // therefore map to the same folder.
      bookName = StringUtils.stripNonFilenameSafeCharacters(bookName);

      String accountBookFolder = bookName+".pelnovia";
      return new File(Common.getDocumentsDirectory(), accountBookFolder);
   }

   /**
    * Constructs an <code>AccountBook</code> with no name or location.
    */
   public AccountBook() {}

   /**
    * Constructs an <code>AccountBook</code> in the documents directory using the name
    * of the Account Book.
    *
    * @param name
    * the name of the new {@code AccountBook}
    */
   public AccountBook(String name) {
      // AccountBookModel passes folder names that already end in ".pelnovia". The extension must
      // be stripped here before the suffix is appended again.
      this.name = StringUtils.stripExtension(name);
      rootDir = new File(Common.getDocumentsDirectory(), this.name+".pelnovia");

      // The root Account may not exist yet, but the directory
      // will exist.
      if(!rootDir.exists()) {
         createAccountBookStructure(rootDir);
      }
   }

   /**
    * Constructs a new <code>AccountBook</code> at the given location with a new
    * root account.
    *
    * @param rootDir
    * the location of the new {@code AccountBook}, which must not exist yet
    */
   public AccountBook(File rootDir, CurrencyTable currencyTable, String fileType) {
      // Refuses an existing location, so an existing book is never overwritten by a new root
      // account.
      if(rootDir.exists()) {
         throw new IllegalArgumentException("AccountBook already exists at location: "+rootDir);
      }
      this.rootDir = rootDir;
      name = StringUtils.stripExtension(this.rootDir.getName());
      createAccountBookStructure(this.rootDir);

      // The new account has no data file yet, so setRootAccount places it at <folder
      // name>.mdinternal inside rootDir.
      rootAccount = new RootAccount(currencyTable, fileType);
      setRootAccount(rootAccount);
   }

   /**
    * Retrieves the name of the <code>AccountBook</code>.
    *
    * @returns a string representation of the name of the account book.
    */
   public String getName() {
      return this.name;
   }

   /**
    * Requires a location. rootDir is null for a book made with the no-argument constructor.
    */
   public String getLocation() {
      return rootDir.getAbsolutePath();
   }

   /**
    * Returns the file holding the root account data of this {@code AccountBook}.
    */
   public File getRootAccountFile() {
      // Built from name, while setRootAccount builds it from the folder name. Both must agree for
      // sanityCheck to find the file.
      return new File(rootDir, name+".mdinternal");
   }

   /**
    * Sets the {@code RootAccount} for this {@code AccountBook}.
    *
    * If the root account has no data file yet, it is given one inside
    * this book's directory.
    *
    * @see #getRootAccount()
    */
   public void setRootAccount( RootAccount rootAccount ) {
      this.rootAccount = rootAccount;
      // A root account that already has a data file keeps it, even if that file lies outside
      // rootDir.
      if ( this.rootAccount.getDataFile() == null ) {
         String rootAccountName = StringUtils.stripExtension(this.rootDir.getName());
         this.rootAccount.setDataFile( new File( rootDir, rootAccountName+".mdinternal" ) );
      }
   }

   /**
    * Returns the {@code RootAccount} object held by this {@code AccountBook}.
    *
    * @see #setRootAccount(RootAccount)
    */
   public RootAccount getRootAccount() {
      return rootAccount;
   }

   /**
    * Creates the top level file structure needed for a {@code AccountBook} object to
    * exist at.
    *
    * @param rootDir
    * location to create the account book directory structure at.
    */
   protected void createAccountBookStructure(File rootDir) {
      try {
         // mkdir does nothing when the folder already exists. data must be created before its
         // attachments and updates subfolders.
         rootDir.mkdir();
         File dataDir = new File(rootDir,"data");
         dataDir.mkdir();
         File attachmentsDir = new File(dataDir,"attachments");
         attachmentsDir.mkdir();
         File updatesDir = new File(dataDir,"updates");
         updatesDir.mkdir();
      }
      catch (Exception ex) {
         // Any exception thrown while creating the folders is rethrown with the target path
         // attached.
         throw new IllegalArgumentException("Cannot create account book at: "
                                             +rootDir.getAbsolutePath(),ex);
      }

   }

   /**
    * Simply calls through to getName
    */
   public String toString() {
      return getName();
   }

   public void importRootAccount( File rootAccount ) throws IOException {
      // The copy takes the book's root account file name. For example, importing "old.dat" into
      // book "Home" writes "Home.mdinternal" into rootDir.
      IOUtils.copy( rootAccount, getRootAccountFile() );
   }

   /**
    * Convenience method to determine if an account book has been properly set up,
    * i.e. its directory and root account file exist.
    * @return
    * true if the book has been set up.
    */
   public boolean isValid() {
      return sanityCheck();
   }

   /**
    * The book must not be null.
    */
   public static boolean isValid(AccountBook book) {
      return book.isValid();
   }

   /**
    * Return false immediately if things are not as we
    * expect, otherwise continue to the root account file
    * @return
    * true if the book directory and root account file look right
    */
   private boolean sanityCheck() {
      /*
          - Name ends in ".pelnovia"
          - There is the ".mdinternal" file at the root of the AccountBook
       */
      File book = new File(getLocation());
      File rootAccountFile = getRootAccountFile();

      // The location must be an existing directory whose name ends in ".pelnovia".
      if( !book.exists() || !book.isDirectory() || !book.getName().endsWith(".pelnovia")) {
         return false;
      }

      // The book must also contain a regular file named <name>.mdinternal.
      if( !rootAccountFile.exists() || !rootAccountFile.isFile() || !rootAccountFile.getName().endsWith(".mdinternal")) {
         return false;
      }

      return true;
   }

}
