/*
 * Holds application-wide constants, country-code lookups and the static locations of the data
 * folders. The directory and preferences-file fields start as null and are filled only by
 * initialiseDirectories, so every directory getter returns null until that method has run with a
 * PlatformHelper. getCountryName turns a two-letter code into its three-letter form through
 * TWO_LETTER_COUNTRY_MAP, then looks up the display name in COUNTRY_NAME_TABLE. The
 * newInstallation flag is shared state that only changes through its setter.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.util.Platform;

import java.io.File;
import java.util.Hashtable;

/**
 * Provides static definitions of common properties used by Pelnovia applications.
 * This provides locations of data folders and other static definitions.
 *
 * @seealso UserPreferences
 */
public class Common
    {
    public static final String ACCOUNT_BOOK_EXTENSION = ".pelnovia";
    public static final String ROOT_ACCOUNT_EXTENSION = ".mdinternal";

    /**
     * Evaluated once, when the class loads, so it reflects the platform at startup and cannot
     * change later.
     */
    public static final boolean isMac = Platform.isOSX();

    public static final byte QIF_MODE_TRANSFER = 0;
    public static final byte QIF_MODE_DOWNLOAD = 1;

    // QIF date format
    public static final byte QIF_FORMAT_AUTO = 0;
    public static final byte QIF_FORMAT_MMDDYY = 1;
    public static final byte QIF_FORMAT_DDMMYY = 2;
    public static final byte QIF_FORMAT_YYMMDD = 3;

    public static final int DEFAULT_SECURITY_DEC_PLACES = 4;

    public static final String PRINT_CHECKNUM_PREFIX = "{";
    public static final String PRINT_CHECKNUM_SUFFIX = "}";

    public static final String NEXT_CHECKNUM_PREFIX = "<";
    public static final String NEXT_CHECKNUM_SUFFIX = ">";

    public static final String LICENSE_RSRC = "/com/pelnovia/apps/md/etc/license.txt";
    public static final String HELP_RSRC = "/com/pelnovia/modules/features/palmsync/help_en.html";

    public static final String EXTENSION_LIST_URL =
        "http://vendor.example/synch/app/extensions.dct";
    public static final String EXTENSION_LIST_DEBUG_URL =
        "http://vendor.example/synch/app/extensions.dev";
    
    public static final String FMODULE_URI_PREFIX = "pelnovia:fmodule:";

    public static final String LOOKUP_FI_URL =
        "http://vendor.example/synch/app/fi2004.dict";
    public static final String LOOKUP_FI_SIG_URL =
        "http://vendor.example/synch/app/fi2004.sig";
    public static final String DEBUG_LOOKUP_FI_URL =
        "http://vendor.example/synch/app/debug/fi2004.dict";
    public static final String DEBUG_LOOKUP_FI_SIG_URL =
        "http://vendor.example/synch/app/debug/fi2004.sig";

    /**
     * All of these stay null until initialiseDirectories assigns them; the getters return them as
     * they are, with no lazy setup.
     */
    private static File rootDir = null, documentsRootDir = null, certDir = null;
    private static File featureModuleDir = null;
    private static File archiveDir = null, tempDir = null;
    private static boolean newInstallation = false;
    private static File preferencesFile = null;
    


    /**
     * These are the supported countries for OFX lookups.
     */
    public static final String[] OFX_COUNTRY_CODES =
        {
        "BEL",          // Belgium
        "CAN",          // Canada
        "CHE",          // Switzerland
        "DEU",          // Germany
        "ESP",          // Spain
        "FRA",          // France
        "GBR",          // Great Britain
        "ITA",          // Italy
        "NLD",          // Netherlands
        "USA",          // United States
        };


    /**
     * Both tables are filled once in the static block below and hold only String keys and values,
     * which the casts in getCountryName rely on.
     */
    public static final Hashtable TWO_LETTER_COUNTRY_MAP = new Hashtable();
    public static final Hashtable COUNTRY_NAME_TABLE = new Hashtable();

    static
        {
        COUNTRY_NAME_TABLE.put( "BEL", "Belgium" );
        COUNTRY_NAME_TABLE.put( "CAN", "Canada" );
        COUNTRY_NAME_TABLE.put( "CHE", "Switzerland" );
        COUNTRY_NAME_TABLE.put( "DEU", "Germany" );
        COUNTRY_NAME_TABLE.put( "ESP", "Spain" );
        COUNTRY_NAME_TABLE.put( "FRA", "France" );
        COUNTRY_NAME_TABLE.put( "GBR", "Great Britain" );
        COUNTRY_NAME_TABLE.put( "ITA", "Italy" );
        COUNTRY_NAME_TABLE.put( "NLD", "Netherlands" );
        COUNTRY_NAME_TABLE.put( "USA", "United States of America" );

        // Keys are upper-case and the lookup is case-sensitive, so "us" is not converted while
        // "US" becomes "USA"; "UK" and "GB" both lead to "GBR".
        TWO_LETTER_COUNTRY_MAP.put( "CA", "CAN" );
        TWO_LETTER_COUNTRY_MAP.put( "US", "USA" );
        TWO_LETTER_COUNTRY_MAP.put( "BE", "BEL" );
        TWO_LETTER_COUNTRY_MAP.put( "CH", "CHE" );
        TWO_LETTER_COUNTRY_MAP.put( "DE", "DEU" );
        TWO_LETTER_COUNTRY_MAP.put( "ES", "ESP" );
        TWO_LETTER_COUNTRY_MAP.put( "FR", "FRA" );
        TWO_LETTER_COUNTRY_MAP.put( "GB", "GBR" );
        TWO_LETTER_COUNTRY_MAP.put( "UK", "GBR" );      // convenience alias for GB
        TWO_LETTER_COUNTRY_MAP.put( "IT", "ITA" );
        TWO_LETTER_COUNTRY_MAP.put( "NL", "NLD" );
        }


    /**
     * Returns null for null input, otherwise a name or the trimmed code itself. Example: " US " is
     * trimmed to "US", mapped to "USA" and returns "United States of America"; "JP" has no mapping
     * and no name, so it comes back as "JP".
     */
    public static final String getCountryName( String val )
        {
        if ( val == null )
            {
            return null;
            }

        val = val.trim();
                                                // if it's a two-letter code rather
                                                //  than ISO 3-letter code convert that
        if ( ( val.length() == 2 ) && TWO_LETTER_COUNTRY_MAP.containsKey( val ) )
            {
            val = (String)TWO_LETTER_COUNTRY_MAP.get( val );
            }

        // Only three-letter keys exist in this table, so a code that missed the two-letter map can
        // only match if it is already three letters.
        Object result = COUNTRY_NAME_TABLE.get( val );

        if ( result == null )                         // represent unknowns with the raw code
            {
            return val;
            }

        // The stored values are Strings, so this just returns the name without a cast.
        return String.valueOf( result );
        }


    /**
     * Retrieves the root data directory where all of the application data files are stored.
     */
    public static File getDataRootDirectory()
        {
        // Same value as getRootDirectory; both read rootDir.
        return( getRootDirectory() );
        }

    
    public static File getRootDirectory()
        {
        return( rootDir );
        }


    public static File getDocumentsDirectory()
        {
        return( documentsRootDir );
        }


    public static File getCertificateDirectory()
        {
        return( certDir );
        }

    
    public static File getFeatureModulesDirectory()
        {
        return( featureModuleDir );
        }
    
    
    public static File getArchiveDirectory()
        {
        return( archiveDir );
        }

    public static File getTemporaryDirectory()
        {
        return( tempDir );
        }

    
    /**
     * Accessor for internal flag used to indicate that this is a new installation.
     */
    public static boolean isNewInstallation() 
        {
        return( newInstallation );
        }
    

    /** Sets whether this application is a new installation */
    public static void setNewInstallation( boolean val )
        {
        // Nothing in this class sets the flag itself, so it stays false unless a caller sets it.
        newInstallation = val;
        }


    /** Retrieves a File object referring to the preferences file */
    public static File getPreferencesFile()
        {
        return( preferencesFile );
        }


    /**
     * Must run before any directory getter is used. The root path supplies rootDir, the
     * preferences file and the fmodules, cert, tmp and archive subfolders, while the documents
     * folder comes from a separate helper path and may lie elsewhere.
     */
    public static void initialiseDirectories( PlatformHelper helper )
        {
        String path = helper.getRootPath();

        // new File(String) throws NullPointerException on a null path, so the helper must return a
        // non-null root path.
        rootDir = new File( path );
        preferencesFile = new File( path, "config.dict" );

        path = helper.getDocumentsPath();

        documentsRootDir = new File( path );
            featureModuleDir = new File( rootDir, "fmodules" );
            certDir = new File( rootDir, "cert" );

        tempDir = new File( rootDir, "tmp" );
        archiveDir = new File( rootDir, "archive" );

        // Each folder is created in its own try block, so an exception for one folder does not
        // stop the others. The boolean result of mkdirs is not checked, so a folder may still be
        // missing once this method returns.
        try
            {
            if ( ! documentsRootDir.exists() )
            	{
            		documentsRootDir.mkdirs();
            	}
            }
        catch ( Exception e )
            {
            }

        try
            {
            if ( ! featureModuleDir.exists() )
            	{
            		featureModuleDir.mkdirs();
            	}
            }
        catch ( Exception e )
            {
            }
        
        try
            {
            if ( ! archiveDir.exists() )
            	{
            		archiveDir.mkdirs();
            	}
            }
        catch ( Exception e )
            {
            }

        try
            {
            if ( ! tempDir.exists() )
            	{
            		tempDir.mkdirs();
            	}
            }
        catch ( Exception e )
            {
            }

            // Runs on every call, so anything left in tmp from earlier use is cleared. list()
            // returns null when the folder is missing or cannot be read, hence the null check.
            try
                {                                         // cleanup temp dir
                String[] files = tempDir.list();
                if ( files != null )
                    {
                    for ( int i = 0; i < files.length; i++ )
                        {
                        try
                            {
                            // File.delete returns false rather than throwing when it fails, for
                            // example on a non-empty subfolder, so such entries are left in place
                            // without the message below.
                            new File( tempDir, files[i] ).delete();
                            }
                        catch ( Exception e )
                            {
                            System.err.println( "Couldn't delete: " + files[i] );
                            }
                        }
                    }
                }
            catch ( Exception e )
                {
                }
            }
    }
