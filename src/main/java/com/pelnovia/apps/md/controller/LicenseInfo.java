package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Keeps track of license info loading and validation 
 */
public class LicenseInfo
{
  private boolean isUpgradeable = false;
  private boolean isRegistered = false;
  private StreamTable licenseInfo;
  private Main main = null;
  

  public LicenseInfo(Main main)
  {
    this.main = main;
    
    isRegistered = false;
    licenseInfo = new StreamTable();
    
    if(!isRegistered)
    {
      // If the license has not been found thus far, check if it's
      // specified in the user's settings.
      loadUserLicenseInfo();
    }

    if(!isRegistered)
    {
      // See if a license file is specified in the etc directory of this
      // jar file.
      loadJarLicenseInfo( "/com/pelnovia/apps/md/etc/" );
    }
    
    if ( !isRegistered )
        {
        loadJarLicenseInfo( "/com/seanreilly/apps/pelnovia/etc/" );
        }
  }


    public String getLicenseKey()
        {
        UserPreferences prefs = main.getPreferences();

                                                        // fall back to the legacy keys as necessary
        return prefs.getSetting( "gen.lic_key2011", prefs.getSetting( "gen.lic_key2010", prefs.getSetting( "gen.lic_key2004", prefs.getSetting( "gen.lic_key", null ) ) ) );
        }
    

  /**
   * Performs detection of whether a license key has been specified by the user.
   */
  private final void loadUserLicenseInfo()
  {
    try
    {
      String licenseKey = getLicenseKey();
      
      if(licenseKey == null)
      {
        isRegistered = false;
        isUpgradeable = false;
        return;
      }

      isRegistered = verify2011Key(licenseKey);
      if(!isRegistered)
        isUpgradeable = verify2010Key(licenseKey) || verifyPre2008Key(licenseKey) || verify2008Key(licenseKey);
    }
    catch(Throwable t)
    {
      if(Main.DEBUG) System.err.println("exception loading user license info: "+t);
    }
  }
  
  /**
   * <p>Checks if a license file is stored inside the Jar file itself. If we find one, check its hash
   * against the hash located in its accompanying hash file, and finally verify whether any
   * included registration information is valid.</p>
   */
  private final void loadJarLicenseInfo( String infoPath )
  {
    try
    {
      // First, locate and load the licensefile. If no licensefile is found,
      // we stay in unregistered mode.
      InputStream in = getClass().getResourceAsStream(infoPath + "license.info");
      if(in == null) return;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int r;
      while(0 <= (r = in.read(buf)))
      {
        bout.write(buf, 0, r);
      }
      in.close();
      buf = bout.toByteArray();
      licenseInfo.readFrom(new ByteArrayInputStream(buf));
      
      // Find the real hash of the loaded file, which we examine later
      MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update( Main.k1 );
      md5.update(buf);
      byte hash[] = md5.digest();
      md5.reset();

        md5.update( Main.k2 );
      md5.update(buf);
      byte hash2[] = md5.digest();
      md5.reset();

        md5.update( Main.k3 );
        md5.update(buf);
      byte hash3[] = md5.digest();
      md5.reset();

        md5.update( Main.k4 );
        md5.update(buf);
      byte hash4[] = md5.digest();

      // Try to locate a hash file; fail if no hash is found.
      byte buf2[] = new byte[hash.length];
      in = getClass().getResourceAsStream(infoPath + "license.hash");
      if(in == null) throw new Exception("license file not found ");
      int b, idx = 0;
      while(0 <= (b =in.read()) && idx < buf2.length) buf2[idx++] = (byte)b;
      
      // Now compare the hash in the hash file with the real hash.
      // If not matching, the licensefile was not accompanied with the correct hash file,
      // which might indicate someone changing the licensefile manually.
      if(Arrays.equals(buf2, hash4))
      {
        isRegistered = true;
      }
      else if(Arrays.equals(buf2, hash3) || Arrays.equals(buf2, hash2) || Arrays.equals(buf2, hash))
      {
        isUpgradeable = true;
      }
    }
    catch(Throwable t)
    {
      if(Main.DEBUG) System.err.println("exception loading license info: "+t);
    }
  }

  public boolean isRegistered()
  {
    return isRegistered;
  }
  
  /**
   * Sets a key for this installation. If the key is valid, it is saved
   * in the preferences and true is returned.
   */
  public boolean setRegistrationKey(String key)
  {
      boolean isOldKey = verifyPre2008Key( key );
      if ( isOldKey )
          {
          String strippedKey = StringUtils.stripNonNumbers( StringUtils.fieldIndex( key, '-', 0 ), '.' );
          double keyVal = StringUtils.parseRate( strippedKey, '.' );
          if ( keyVal > 202128 && keyVal < 202700 )
              {
              isUpgradeable = true;
              isRegistered = false;
              return false;
              }
          }

          
          
    if (! verify2010Key( key ) && ! verify2011Key( key ) )
      {
      return false;
      }
    
    isRegistered = true;
    
    main.getPreferences().setSetting("gen.lic_key2011", key);

    try
    {
      main.savePreferences();
    }
    catch(Throwable t)
    {
    }
    
    return true;
  }

    private boolean verifyPre2008Key( String key )
         {
        String id = StringUtils.fieldIndex( key, '-', 0 );
        String verifyPart = StringUtils.fieldIndex( key, '-', 1 );
    
        try
          {
          MessageDigest md5 = MessageDigest.getInstance( "MD5" );
              md5.update( Main.k1 );
          md5.update( StringUtils.decodeHex( id ) );
          byte hash[] = md5.digest();
          String hashStr = StringUtils.encodeHex( hash, false ).substring( 0, 8 );
          return hashStr.equals( verifyPart );
          } 
        catch ( Exception e )
          {
          System.err.println( "License Hash error: " + e );
          return false;
          }
        }
  
    private boolean verify2008Key(String key)
        {
        String id = StringUtils.fieldIndex( key, '-', 0 );
        String verifyPart = StringUtils.fieldIndex( key, '-', 1 );

        try
          {
          MessageDigest md5 = MessageDigest.getInstance( "MD5" );
              md5.update( Main.k2 );
          md5.update( StringUtils.decodeHex( id ) );
          byte hash[] = md5.digest();
          String hashStr = StringUtils.encodeHex( hash, false ).substring( 0, 8 );
          return hashStr.equals( verifyPart );
          } 
        catch ( Exception e )
          {
          System.err.println("License Hash error: " + e );
          return false;
          }
        }

    private boolean verify2011Key( String key )
        {
        String id = StringUtils.fieldIndex( key, '-', 0 );
        String verifyPart = StringUtils.fieldIndex( key, '-', 1 );
    
        try
          {
          MessageDigest md5 = MessageDigest.getInstance( "MD5" );    
              md5.update( Main.k4 );
          md5.update( StringUtils.decodeHex( id ) );
          byte hash[] = md5.digest();
          String hashStr = StringUtils.encodeHex( hash, false ).substring( 0, 8 );
          boolean registered = hashStr.equals( verifyPart );
          if ( registered )
              {
              return true;
              }
          } 
        catch ( Exception e )
          {
          System.err.println( "License Hash error: " + e );
          }
        
                                                          // is it a valid 2010 key?
        if ( verify2010Key( key ) )
            {
            return true;
            }

                                                          // older keys are only accepted with these prefixes
        if ( !( key.startsWith("AAPL") || key.startsWith("R") ) )
            {
            return false;
            }
                            
        return verify2008Key( key ) || verifyPre2008Key( key );
        }
    
  private boolean verify2010Key(String key)
      {
      String id = StringUtils.fieldIndex( key, '-', 0 );
      String verifyPart = StringUtils.fieldIndex( key, '-', 1 );
    
      try
        {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );    
            md5.update( Main.k3 );
        md5.update( StringUtils.decodeHex( id ) );
        byte hash[] = md5.digest();
        String hashStr = StringUtils.encodeHex( hash, false ).substring( 0, 8 );
        boolean registered = hashStr.equals( verifyPart );
        if ( !registered )
            {
            return false;
            }
        return true;
        } 
        catch ( Exception e )
        {
        System.err.println( "License Hash error: " + e );
        return false;
        }
      }
    
}
