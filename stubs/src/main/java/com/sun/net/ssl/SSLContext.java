/*
 * Wraps the JDK's javax.net.ssl.SSLContext: init keeps only the key managers that already
 * implement javax.net.ssl.KeyManager, passes javax.net.ssl trust managers on as they are, adapts
 * old X509TrustManagers, drops any other trust managers, and then initialises the wrapped context,
 * whose socket factory getSocketFactory returns.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the old JSSE package com.sun.net.ssl (removed from the JDK; no registry serves it).
 * Hands on to the JDK's javax.net.ssl.SSLContext; old-style X509TrustManagers are adapted to the
 * javax.net.ssl interface (a chain they do not trust is refused with a CertificateException).
 */
public class SSLContext {
  private final javax.net.ssl.SSLContext context;

  private SSLContext(javax.net.ssl.SSLContext context) {
    this.context = context;
  }

  public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
  }

  public final void init(KeyManager[] km, TrustManager[] tm, SecureRandom random)
    throws KeyManagementException
  {
    javax.net.ssl.KeyManager[] keyManagers = null;
    if (km != null) {
      java.util.List<javax.net.ssl.KeyManager> list = new java.util.ArrayList<>();
      for (KeyManager k : km) {
        if (k instanceof javax.net.ssl.KeyManager) {
          list.add((javax.net.ssl.KeyManager)k);
        }
      }
      keyManagers = list.toArray(new javax.net.ssl.KeyManager[0]);
    }
    javax.net.ssl.TrustManager[] trustManagers = null;
    if (tm != null) {
      java.util.List<javax.net.ssl.TrustManager> list = new java.util.ArrayList<>();
      for (TrustManager t : tm) {
        javax.net.ssl.TrustManager adapted = adapt(t);
        if (adapted != null) {
          list.add(adapted);
        }
      }
      trustManagers = list.toArray(new javax.net.ssl.TrustManager[0]);
    }
    context.init(keyManagers, trustManagers, random);
  }

  public final SSLSocketFactory getSocketFactory() {
    return context.getSocketFactory();
  }

  private static javax.net.ssl.TrustManager adapt(TrustManager tm) {
    if (tm instanceof javax.net.ssl.TrustManager) {
      return (javax.net.ssl.TrustManager)tm;
    }
    if (!(tm instanceof X509TrustManager)) {
      return null;
    }
    final X509TrustManager old = (X509TrustManager)tm;
    return new javax.net.ssl.X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!old.isClientTrusted(chain)) {
          throw new CertificateException("Client certificate chain not trusted");
        }
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!old.isServerTrusted(chain)) {
          throw new CertificateException("Server certificate chain not trusted");
        }
      }

      public X509Certificate[] getAcceptedIssuers() {
        return old.getAcceptedIssuers();
      }
    };
  }
}
