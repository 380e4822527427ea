package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the old JSSE package com.sun.net.ssl (removed from the JDK; no registry serves it).
 * The old trust manager API: answers yes or no for a peer's certificate chain.
 */
public interface X509TrustManager extends TrustManager {
  public boolean isClientTrusted(X509Certificate[] chain);

  public boolean isServerTrusted(X509Certificate[] chain);

  public X509Certificate[] getAcceptedIssuers();
}
