package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpsHelper2 extends HttpsHelper {

  // resource path of a CA certificate store
  private static final String CERT_RSRC = "com/pelnovia/apps/md/controller/cert/cacerts";

  private static SecureRandom secureRandom = null;

  private boolean initialized = false;
  private SSLSocketFactory factory = null;
  private TrustManager trustManager = null;

  public final Socket getSSLSocket(String host, int port) throws Exception {
    initSSL();

    if (port == -1)
      port = 443; // default https

    if (Main.DEBUG)
      System.err.println("Connecting to " + host);
    
    main.getPreferences();
    
    Socket sock = getProxyConnection(host, port);
    
    SSLSocket sslSock = (SSLSocket) factory.createSocket(sock, host, port, true);
    SSLParameters params = sslSock.getSSLParameters();
    params.setEndpointIdentificationAlgorithm("HTTPS");
    sslSock.setSSLParameters(params);
    return sslSock;
  }
  
  private final void initSSL() throws Exception {
    if (initialized)
      return;
    if (Main.DEBUG) System.err.println("Initializing SSL");

    // hack to load and install SSL provider class
    Provider p;

    // the first is the JSSE provider
    p = (Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance();
    Security.removeProvider(p.getName());
    Security.addProvider(p);

    // the second is the ABA Provider
    p = (Provider) Class.forName("au.net.aba.crypto.provider.ABAProvider").newInstance();
    Security.removeProvider(p.getName());
    Security.addProvider(p);

    // grab the SSLContext
    SSLContext sslcontext = SSLContext.getInstance("SSL");

    // to save memory usage, only create a single SecureRandom instance for all connections
    if (secureRandom == null) {
      synchronized (getClass()) {
        if (secureRandom == null) {
          secureRandom = new SecureRandom();
          // this will cause the generator to seed itself, which is slow.
          // do this the first time an OFX connection is made
          byte[] buf = new byte[4];
          secureRandom.nextBytes(buf);
        }
      }
    }

    // initialize it with the trust manager
    sslcontext.init(null, new TrustManager[] { getTrustManager() }, secureRandom);

    // get a socket factory which uses the new truststore
    factory = sslcontext.getSocketFactory();
    
    initialized = true;
  }

  private final synchronized TrustManager getTrustManager() {
    if (trustManager != null)
      return trustManager;

    trustManager = new CustomX509TrustManager();
    return trustManager;
  }

  private final class CustomX509TrustManager implements X509TrustManager {

    // Digital Certificates, in X.509 format, which are accepted as trusted roots.
    // Since we trust these certificates, we will also "trust"
    // any certificate for which one of these certificates is in the signing chain
    private X509Certificate[] rootCACerts = new X509Certificate[0];

    private final void loadCert(String certFile) {
      try {
        // load the new certificate from a resource
        CertificateFactory certFact = CertificateFactory.getInstance("X.509");

        // expand the caCerts list to store this certificate
        X509Certificate[] newCACerts = new X509Certificate[rootCACerts.length + 1];
        System.arraycopy(rootCACerts, 0, newCACerts, 0, rootCACerts.length);

        // load the new certificate
        InputStream is = getClass().getClassLoader().getResourceAsStream(certFile);
        X509Certificate cert;
        try {
          cert = (X509Certificate) certFact.generateCertificate(is);
        }
        finally {
          if (is != null)
            is.close();
        }
        newCACerts[newCACerts.length - 1] = cert;
        rootCACerts = newCACerts;
      }
      catch (Exception e) {
        if (Main.DEBUG) {
          System.err.println("Error loading certificate: "+e);
          e.printStackTrace(System.err);
        }
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return rootCACerts;
    }
    private final boolean isCertTrusted(X509Certificate subjectCert) {
      // check validity
      try {
        subjectCert.checkValidity();
      }
      catch (Exception e) {
        if (Main.DEBUG) {
          System.err.println("Certificate validity check failed: "+e);
          e.printStackTrace(System.err);
        }
        return false;
      }

      // so, any certificate can be trusted. all we need is a path to the CA.
      // just check the list of "blessed" CAs
      for (int i=rootCACerts.length-1; i>=0; i--) {
        // all we compare is encoded form
        if (subjectCert.equals(rootCACerts[i])) {
          // we've arrived at a CA. we're good
          return true;
        }
      }

      return false;
    }

    public boolean isClientTrusted(X509Certificate[] certChain) {
      return isServerTrusted(certChain);
    }
    
    public boolean isServerTrusted(X509Certificate[] certChain) {

      if (certChain == null || certChain.length < 1)
        return false;

      // we make the assumption that certChain[0] is the certificate
      // of the server, and each cert should be in a chain indicating
      // all the way back to the trusted root CA cert
      for (int i=0; i<certChain.length; i++) {
        X509Certificate subjectCert = certChain[i];
        
        if (subjectCert == null)
          return false;

        // every certificate on the path must be within its validity period
        try {
          subjectCert.checkValidity();
        }
        catch (Exception e) {
          if (Main.DEBUG) {
            System.err.println("Certificate validity check failed: "+e);
            e.printStackTrace(System.err);
          }
          return false;
        }
  
        // see if the CA is already trusted
        if (isCertTrusted(subjectCert))
          return true;
  
        if (i == certChain.length - 1) {
          // we've arrived at the end of the cert chain with an untrusted cert
          // this *may* be okay, but we probably should notify the user
          if (Main.DEBUG)
            saveCert(subjectCert, i); // in debug mode, we save the cert so we can add it easily
          if (Main.DEBUG)
            System.err.println("!! Warning: rejecting an untrusted cert !!");
          return false;
        }
  
        // otherwise, we haven't yet found an exit cert. we're just some untrusted
        // chain somewhere along the cert path.
        // let's see if we can verify the certificate using the next intermediate
        // in the chain
        Certificate issuerCert = certChain[i+1];
        if (issuerCert == null)
          return false;
  
        // make sure we didn't just get a base64-encoded non-certificate
        issuerCert.getPublicKey();
  
        try {
          subjectCert.verify(issuerCert.getPublicKey());
        }
        catch (Exception e) {
          if (Main.DEBUG) {
            System.err.println("  exception verifying certificate: "+e);
            e.printStackTrace(System.err);
          }
          return false;
        }
  
        // the subject certificate was validly signed by the issuer certificate.
        // is the issuer certificate kosher?
        if (Main.DEBUG)
          saveCert(subjectCert, i); // in debug mode, we save the cert so we can add it easily
      }
        
      if (Main.DEBUG)
        System.err.println("   Should have never gotten this far in verifyCert");
      return false;
    }

    private void saveCert(X509Certificate subjectCert, int depth) {
        // this is a certificate we don't know about. print it for posterity
        try {
          String fileName = "unknown_cert_"+depth+".der";
          System.err.println("Saving certificate: "+depth);
          System.err.println("    subject: "+subjectCert.getSubjectDN());
          System.err.println("     issuer: "+subjectCert.getIssuerDN());
          System.err.println("  not after: "+subjectCert.getNotAfter());
          System.err.println(" not before: "+subjectCert.getNotBefore());
          System.err.println("   filename: "+fileName);
          FileOutputStream out = new FileOutputStream(fileName);
          out.write(subjectCert.getEncoded());
          out.close();
        }
        catch (Exception e2) {
          System.err.println("Error writing unknown cert to file: "+e2);
        }
    }

    public CustomX509TrustManager() {
      String fmt = "com/pelnovia/apps/md/etc/cert/{0}";
      loadCert(MessageFormat.format(fmt, new Object[]
          {"thawte_root_serverbasic.der"}));
      loadCert(MessageFormat.format(fmt, new Object[] {"verisign_class3_pca.der"}));
      loadCert(MessageFormat.format(fmt, new Object[] {"verisign_ofx_pca.der"}));
      loadCert(MessageFormat.format(fmt, new Object[] {"equifax_secure.der"}));
    }
  }
}
