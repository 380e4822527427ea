/*
 * Checks for a newer release when run: it fetches /synch/<encoded product>/version.dct from the
 * host on port 80, parses it into a StreamTable and compares current_version with the version
 * given at construction. The outcome goes to the callback as current, outdated (with message,
 * description and feature list) or error.
 */
package com.pelnovia.util;

import java.net.URLEncoder;

public class VersionVerifier implements Runnable
{
  // up-to-date data from the version file
  String[] newFeatures = new String[0];
  /**
   * Set by run from the fetched table; stays 0.0 until then.
   */
  double newVersion = 0.0;
  double thisVersion = 0.0;
  String message = "";



  private String hostname;
  private String productName;
  private VersionVerifierCallback callback;
  HTTPCommunicator httpCommunicator;

  public VersionVerifier(
          HTTPCommunicator httpCommunicator,
          String aHostname,
          String anApplicationName,
          VersionVerifierCallback aCallback,
          double currentVersion)
  {
    this.httpCommunicator = httpCommunicator;
    this.hostname = aHostname;
    this.thisVersion = currentVersion;
    this.productName = anApplicationName;
    this.callback = aCallback;
  }

  public void run()
  {
    try
    {
      // URL-encoding the product name keeps spaces and symbols from breaking the request path.
      String message = httpCommunicator.getPageForRef(
              hostname,
              80,
              "/synch/" + URLEncoder.encode(productName) + "/version.dct" );

      // store version table
      final StreamTable messageTable = new StreamTable();
      messageTable.readFrom( message );

      // now check version dependencies
      newVersion = new Double( (String) messageTable.get("current_version")).doubleValue();
      // Equal versions count as current, e.g. 1.5 against 1.5.
      if( newVersion <= thisVersion )
      {
        // user is up to date
        callback.userHasCurrentVersion();
      }
      else
      {
        // user has old version
        message = (String) messageTable.get("message");
        final String description = (String) messageTable.get("version_description");
        // new_features must be a StreamVector of Strings; each element is copied into newFeatures,
        // which also stays in the field.
        final StreamVector vect = (StreamVector)messageTable.get("new_features");
        newFeatures = new String[vect.size()];
        for(int idx=0; idx < newFeatures.length; idx++ )
        {
          newFeatures[idx] = (String)vect.elementAt(idx);
        }
        callback.userHasOldVersion(message,description,newFeatures);
      }

    } catch( Exception e ) {
      callback.errorCheckingVersion(e.toString());
    }

  }
}
