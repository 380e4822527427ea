package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.MDException;

import java.net.Socket;

/**
 * With this helper every HTTPS connect fails, surfacing as an IOException from the connection.
 */
public class HttpsHelper1 extends HttpsHelper {

  // this helper provides no SSL support and always fails
  public final Socket getSSLSocket(String host, int port) throws Exception {
    throw new MDException(MDException.HTTPS_NOT_AVAILABLE);
  }
}
