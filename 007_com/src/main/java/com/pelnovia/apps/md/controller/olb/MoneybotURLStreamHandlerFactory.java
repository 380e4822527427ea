/*
 * Provides the JVM-wide URL stream handler factory: http and https go to this package's connection
 * classes, one custom scheme goes to ModuleURLHandler, and every other scheme is left to the JDK.
 * initialize creates one shared instance. When asked to install, it also sets an accept-all
 * default CookieManager, registers the factory with URL and can turn on per-request log files.
 * Each connection object is built with this factory instance. The instance holds the collection
 * listeners and the default download handler. The file also supplies the shared header defaults,
 * the debug log naming and the header ordering comparator.
 */
package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.AppLogger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.ModuleURLHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.spi.URLStreamHandlerProvider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class MoneybotURLStreamHandlerFactory implements URLStreamHandlerFactory {
  /**
   * Both loggers are shared with CustomURLStreamHandlerFactory; the static block below switches
   * them off and keeps them out of any enable-all switch.
   */
  public static final AppLogger LOG = CustomURLStreamHandlerFactory.LOG;
  public static final AppLogger STREAM_LOG = CustomURLStreamHandlerFactory.STREAM_LOG;

  static {
    STREAM_LOG.setEnabled(false, false).setIncludeInEnableAll(false);
    LOG.setEnabled(false, false).setIncludeInEnableAll(false);
  }



  /**
   * Directory for per-request log files; null turns the logging off, and initialize sets it from
   * the http_log_all property.
   */
  public static File REQUEST_LOG_BASE = null;
  public static final int MAX_REDIRECTS = 16;



  private final HttpURLConnectionHandler httpConnectionHandler;
  private final HttpsURLConnectionHandler httpsConnectionHandler;
  private final ModuleURLHandler moduleURLHandler;

  public static java.net.Proxy DEBUG_PROXY = null;

  private static final SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");


  /**
   * Filled and emptied through addCollectionListener and removeCollectionListener.
   */
  List<HttpCollectionListener> collectionListeners = new ArrayList<HttpCollectionListener>();
  HttpCollectionListener defaultDownloadHandler = null;

  private static final Object INIT_LOCK = new Object();
  private static MoneybotURLStreamHandlerFactory singleton = null;

  static String DEFAULT_CONTENT_TYPE = "application/octet-stream";
  public static String DEFAULT_DO_NOT_TRACK = "1";

  /**
   * Lower numbers sort earlier in headerComparator; keys are lowercase header names.
   */
  private static Map<String, Integer> headerSortPriorities = new HashMap<>();

  /**
   * This is the priority level assigned to unrecognized http headers.
   */
  private static final Integer defaultHeaderSortPriority = 200;

  static {
    // Each put adds 50 first, so the values run 60 for content-length, 110 for host, 160 for
    // accept, 210 for accept-charset, and on up to 610 for connection. The default of 200
    // therefore places unrecognised headers after accept and before accept-charset.
    int prefOrder = 10;
    int orderIncrement = 50;
    // the order in which recognized request headers are sorted
    headerSortPriorities.put("content-length", prefOrder += orderIncrement);
    headerSortPriorities.put("host", prefOrder += orderIncrement);
    headerSortPriorities.put("accept", prefOrder += orderIncrement);
    headerSortPriorities.put("accept-charset", prefOrder += orderIncrement);
    headerSortPriorities.put("accept-encoding", prefOrder += orderIncrement);
    headerSortPriorities.put("accept-language", prefOrder += orderIncrement);
    headerSortPriorities.put("referer", prefOrder += orderIncrement);
    headerSortPriorities.put("content-type", prefOrder += orderIncrement);
    headerSortPriorities.put("user-agent", prefOrder += orderIncrement);
    headerSortPriorities.put("expect", prefOrder += orderIncrement);
    headerSortPriorities.put("cookie", prefOrder += orderIncrement);
    headerSortPriorities.put("connection", prefOrder += orderIncrement);
  }

  /**
   * URL.setURLStreamHandlerFactory throws an Error when called a second time in a JVM, so this
   * flag keeps repeated installs from reaching it.
   */
  private static boolean installed = false;


  /**
   * The two handlers are created once here and returned by every createURLStreamHandler call for
   * their scheme.
   */
  MoneybotURLStreamHandlerFactory() {
    this.httpConnectionHandler = new HttpURLConnectionHandler();
    this.httpsConnectionHandler = new HttpsURLConnectionHandler();
    this.moduleURLHandler = new ModuleURLHandler();
  }

  /** a hack to access the URLStreamHandler for unsupported protocols */
  private static URLStreamHandler getDefaultURLStreamHandler(String protocol) {
    try {
      Method method = URL.class.getDeclaredMethod("getURLStreamHandler", new Class<?>[] { String.class });
      method.setAccessible(true);
      return (URLStreamHandler)method.invoke(null, protocol);

    }
    catch(Exception e) {
      e.printStackTrace();
    }

    ClassLoader cl = ClassLoader.getSystemClassLoader();
    ServiceLoader<URLStreamHandlerProvider> sl = ServiceLoader.load(URLStreamHandlerProvider.class, cl);

    Iterator<URLStreamHandlerProvider> i = sl.iterator();

    while(i.hasNext()) {
      try {
        URLStreamHandlerProvider nextProvider = i.next();
        URLStreamHandler handler = nextProvider.createURLStreamHandler(protocol);
        if(handler == null) continue;
        return handler;
      }
      catch(ServiceConfigurationError sce) {
        if(sce.getCause() instanceof SecurityException) {
          continue;
        }

        throw sce;
      }
    }

    return null;
  }

  /**
   * Creates the single instance with a locked double check; install is a separate step, so calling
   * with false first and true later still installs.
   */
  public static MoneybotURLStreamHandlerFactory initialize(final boolean install) {
    if(singleton == null) {
      synchronized(INIT_LOCK) {
        if(singleton == null) singleton = new MoneybotURLStreamHandlerFactory();
      }
    }

    if (install && !installed) {
      // A null store gives CookieManager its default in-memory store, and ACCEPT_ALL keeps every
      // cookie regardless of origin.
      CookieManager.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
      URL.setURLStreamHandlerFactory(singleton);
      // The property value is taken as a directory path, which is created with its parents if
      // missing.
      String debugLogPath = System.getProperty("http_log_all", null);
      if(debugLogPath != null) {
        File logsDir = new File(debugLogPath);
        logsDir.mkdirs();
        REQUEST_LOG_BASE = logsDir;
        System.err.println("Writing HTTP logs to " + logsDir.getAbsolutePath());
      }

      installed = true;
    }

    return singleton;
  }

  public void setDefaultDownloadHandler(final HttpCollectionListener defaultDownloadHandler) {
    this.defaultDownloadHandler = defaultDownloadHandler;
  }

  /**
   * Sets a number of standard properties on the HTTP connection. We
   * use this to standardize the values used by Pelnovia.
   */
  static void setDefaultHeaders(final HttpURLConnection conn, final int defaultPort) {
    URL url = conn.getURL();
    String hostStr = url.getHost();
    int port = url.getPort();
    boolean usesDefaultPort = port <= 0;
    hostStr = usesDefaultPort ? hostStr : hostStr + ":" + port;
    conn.setRequestProperty("Host", hostStr);
    conn.setRequestProperty("Accept-Encoding", "gzip, inflate");

    // add the Do-Not-Track header
    if (DEFAULT_DO_NOT_TRACK != null) {
      conn.setRequestProperty("DNT", DEFAULT_DO_NOT_TRACK);
    }
  }

  public void addCollectionListener(final HttpCollectionListener newListener) {
    collectionListeners.add(newListener);
  }

  public void removeCollectionListener(final HttpCollectionListener listenerToRemove) {
    collectionListeners.remove(listenerToRemove);
  }

  /**
   * Opens http and https connections with our own handlers; any other protocol
   * is left to the standard java.net implementation, which means returning a
   * URLConnection that is not one of our own.
   */
  public URLConnection openConnection(final URL url) throws IOException {
    // Unlike createURLStreamHandler, this makes fresh handler objects for each call.
    String protocol = url.getProtocol().toLowerCase();
    if (protocol.equals("http")) return new HttpURLConnectionHandler().openConnection(url);
    if (protocol.equals("https")) return new HttpsURLConnectionHandler().openConnection(url);
    // otherwise - let the java standard implementation handle it
    return url.openConnection();
  }


  /** protocols that we cannot handle and should be passed to java standard implementation */
  private static final Map<String, String> shortcuttableProtocols = Map.of(
    "about", "",
    "jar", "",
    "jrt", "",
    "file", ""

  );

  /**
   * Returning null makes URL fall back to the JDK's own handler, so the shortcut map and the final
   * return both mean default handling; lowercasing makes the scheme match case-insensitive.
   */
  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    protocol = protocol.toLowerCase();
    if (shortcuttableProtocols.containsKey(protocol)) return null;
    if (protocol.equals("http")) return this.httpConnectionHandler;
    if (protocol.equals("https")) return this.httpsConnectionHandler;
    if(protocol.equals("moneydanceextloader")) return this.moduleURLHandler;

    return null;
  }

  File getDebugLogPath(final HttpURLConnection conn) {
    File logPath = REQUEST_LOG_BASE;
    if(logPath == null) return null;
    // The shared static SimpleDateFormat is not thread-safe, so each call formats with its own
    // clone.
    logPath = new File(logPath, ((SimpleDateFormat)logNameFormat.clone()).format(new Date()));
    URL url = conn.getURL();

    StringBuilder suffix = new StringBuilder();
    if(url != null) {
      suffix.append("-");
      suffix.append(conn.getRequestMethod());
      suffix.append("-");
      suffix.append(url.getHost());
      suffix.append("-");
      String safePath = StringUtils.stripNonFilenameSafeCharacters(url.getPath().replace("/", "_"));
      suffix.append(safePath);
      return new File(logPath.getParentFile(), logPath.getName() + suffix.toString());
    } else {
      return new File(logPath.getParentFile(), logPath.getName() + "invalid_url");
    }
  }


  /**
   * Passes the given proxy, or null when none is given, to each new https connection together with
   * this factory.
   */
  private class HttpsURLConnectionHandler extends URLStreamHandler {
    public HttpsURLConnectionHandler() {
    }


    @Override
    public URLConnection openConnection(final URL url) {
      LOG.log(()->"opening connection with no proxy to "+url);
      URLConnection moneybotURLConnection = new HttpsURLConnectionImpl(url, null, MoneybotURLStreamHandlerFactory.this);
      return moneybotURLConnection;
    }

    @Override
    protected URLConnection openConnection(final URL url, final Proxy p) throws IOException {
      LOG.log(()->"opening connection with proxy "+p+" to "+url);
      URLConnection moneybotURLConnection = new HttpsURLConnectionImpl(url, p, MoneybotURLStreamHandlerFactory.this);
      return moneybotURLConnection;
    }


  }


  /**
   * Only the single-argument openConnection is overridden, so the proxy variant keeps
   * URLStreamHandler's default, which throws UnsupportedOperationException.
   */
  private class HttpURLConnectionHandler extends URLStreamHandler {
    public HttpURLConnectionHandler() {
    }


    @Override
    public java.net.URLConnection openConnection(final URL url) {
      URLConnection moneybotURLConnection = new HttpURLConnectionImpl(url, null, MoneybotURLStreamHandlerFactory.this);
      return moneybotURLConnection;
    }
  }

  /**
   * Compares 2 headers matching their priority settings by name. Any unrecognized
   * header names will fall into the "default priority" level which will
   * always sort after the recognized http header names.
   */
  static Comparator<Header> headerComparator = new Comparator<Header>() {
    @Override
    public int compare(final Header header1, final Header header2) {
      // Names are lowercased to match the map keys; the priorities are small positive ints, so the
      // subtraction cannot overflow.
      String name1 = header1.name.toLowerCase();
      String name2 = header2.name.toLowerCase();
      Integer sortValue1 = headerSortPriorities.getOrDefault(name1, defaultHeaderSortPriority);
      Integer sortValue2 = headerSortPriorities.getOrDefault(name2, defaultHeaderSortPriority);
      return sortValue1-sortValue2;
    };
  };

  /**
   * Installs the factory, then fetches each command-line URL through it and prints how many bytes
   * were read.
   */
  public static void main(final String[] argv) throws Exception {
    initialize(true);

    for(String urlStr : argv) {
      URL url = new URL(urlStr);
      URLConnection conn = url.openConnection();
      conn.setRequestProperty("accept-encoding", "gzip");
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = IOUtils.readFully(in);
        System.err.println("read "+buf.length+" bytes from "+url);
      }
    }
  }
}
