/*
 * Picks the converter for an open SQLite connection by asking the 1.5 converter first and then the
 * 1.4 one. It returns the first one that reports compatibility, or null.
 */
package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.model.RootAccount;

import java.sql.Connection;

public class QEMConverterFactory {

  public static IQemConvert getConverter(Connection conn, RootAccount rootAccount) {
    String errorMessage = "(none)";
    try {
      errorMessage = "Error attempting version 1.5 detection";
      IQemConvert converter = new QEMConverter15(rootAccount);
      if (converter.isCompatible(conn)) {
        System.err.println("Detected version 1.5 source file");
        return converter;
      }
      errorMessage = "Error attempting version 1.4 detection";
      converter = new QEMConverter14(rootAccount);
      if (converter.isCompatible(conn)) {
        System.err.println("Detected version 1.4 source file");
        return converter;
      }
    } catch (Exception e) {
      // errorMessage names the stage that threw; any exception ends detection with null, so a
      // failure during the 1.5 check skips the 1.4 check.
      System.err.println(errorMessage);
    }
    return null;
  }

}
