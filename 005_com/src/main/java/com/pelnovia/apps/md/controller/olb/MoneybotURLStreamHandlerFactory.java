/*
 * Routes http and https URLs to this package's own connection classes and one extension-loader
 * scheme to ModuleURLHandler. It leaves about, jar, jrt, file and unknown protocols to the JVM by
 * returning null. initialize creates one shared instance and, when asked to install, registers it
 * with URL once, sets an accept-all CookieManager as the default and can turn on per-request log
 * files. Each connection gets a reference to the factory that made it. The static helpers here
 * supply default request headers, a fixed header ordering and log file names.
 */
package com.pelnovia.apps.md.controller.olb;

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
     * When true, the HTTPS handler prints each connection it opens to standard error.
     */
    public static boolean DEBUG = false;
    public static boolean DEBUG_STREAM = false;
    /**
     * Set by initialize from the http_log_all system property; while null, getDebugLogPath returns
     * null.
     */
    public static File REQUEST_LOG_BASE = null;
    public static final int MAX_REDIRECTS = 16;
    /**
     * Value of the DNT header added by setDefaultHeaders; setting it to null leaves the header
     * out.
     */
    public static String DEFAULT_DO_NOT_TRACK = "1";
    static String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    private final HttpURLConnectionHandler httpConnectionHandler;
    private final HttpsURLConnectionHandler httpsConnectionHandler;
    private final ModuleURLHandler moduleURLHandler;
    public static Proxy DEBUG_PROXY = null;
    private static final SimpleDateFormat logNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
    private List<MDCookie> cookies = new ArrayList<>();
    List<HttpCollectionListener> collectionListeners = new ArrayList<>();
    HttpCollectionListener defaultDownloadHandler = null;
    private static final Object INIT_LOCK = new Object();
    /**
     * Created at most once, inside INIT_LOCK, by initialize.
     */
    private static MoneybotURLStreamHandlerFactory singleton = null;
    /**
     * Keyed by lower-cased header name; names not in the map sort with defaultHeaderSortPriority
     * (200).
     */
    private static Map<String, Integer> headerSortPriorities = new HashMap<>();
    private static final Integer defaultHeaderSortPriority = 200;
    /**
     * URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so this flag
     * makes sure it runs only once.
     */
    private static boolean installed = false;
    // protocols left to the JVM's built-in handlers
    private static final Map<String,String> shortcuttableProtocols = Map.of("about", "", "jar", "", "jrt", "", "file", "" );

    static {
        // Each entry is 50 more than the one before: content-length 60, host 110, accept 160,
        // content-type 410, user-agent 460, connection 610. So an unlisted header (200) falls
        // between accept and accept-charset (210).
        int prefOrder = 10;
        int orderIncrement = 50;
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
     * The two handlers are created once here and returned by createURLStreamHandler for every
     * later URL of their protocol.
     */
    MoneybotURLStreamHandlerFactory() {
        this.httpConnectionHandler = new HttpURLConnectionHandler();
        this.httpsConnectionHandler = new HttpsURLConnectionHandler();
        this.moduleURLHandler = new ModuleURLHandler();
    }

    private static URLStreamHandler getDefaultURLStreamHandler(String protocol) {
        try {
            Method method = URL.class.getDeclaredMethod("getURLStreamHandler", String.class);
            method.setAccessible(true);
            return (URLStreamHandler)method.invoke(null, protocol);
        } catch (Exception e) {
            e.printStackTrace();

            // reflective access failed, so ask the installed handler providers instead
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            ServiceLoader<URLStreamHandlerProvider> sl = ServiceLoader.load(URLStreamHandlerProvider.class, cl);
            Iterator<URLStreamHandlerProvider> i = sl.iterator();

            while(i.hasNext()) {
                try {
                    URLStreamHandlerProvider nextProvider = i.next();
                    URLStreamHandler handler = nextProvider.createURLStreamHandler(protocol);
                    if (handler == null) {
                        continue;
                    }
                    return handler;
                } catch (ServiceConfigurationError sce) {
                    if (sce.getCause() instanceof SecurityException) {
                        continue;
                    }
                    throw sce;
                }
            }
            return null;
        }
    }

    /**
     * Creation uses a check outside the lock and a second check inside it. The install step always
     * runs under the lock, so concurrent installers register the factory once. A call with install
     * false only creates the instance, and a later call with install true still registers it.
     * Every call returns the same instance.
     */
    public static MoneybotURLStreamHandlerFactory initialize(boolean install) {
        if (singleton == null) {
            synchronized(INIT_LOCK) {
                if (singleton == null) {
                    singleton = new MoneybotURLStreamHandlerFactory();
                }
            }
        }
        synchronized(INIT_LOCK) {
            if (install && !installed) {
                // A null store gives CookieManager its default in-memory store; ACCEPT_ALL keeps
                // cookies from any domain.
                CookieManager.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                URL.setURLStreamHandlerFactory(singleton);
                // Any value names a log directory, which mkdirs creates along with its missing
                // parents.
                String debugLogPath = System.getProperty("http_log_all", null);
                if (debugLogPath != null) {
                    File logsDir = new File(debugLogPath);
                    logsDir.mkdirs();
                    REQUEST_LOG_BASE = logsDir;
                    System.err.println("Writing HTTP logs to " + logsDir.getAbsolutePath());
                }
                installed = true;
            }
        }
        return singleton;
    }

    public void setDefaultDownloadHandler(HttpCollectionListener defaultDownloadHandler) {
        this.defaultDownloadHandler = defaultDownloadHandler;
    }

    static void setDefaultHeaders(HttpURLConnection conn, int defaultPort) {
        URL url = conn.getURL();
        String hostStr = url.getHost();
        int port = url.getPort();
        boolean usesDefaultPort = port <= 0;
        hostStr = usesDefaultPort ? hostStr : hostStr + ":" + port;
        conn.setRequestProperty("Host", hostStr);
        conn.setRequestProperty("Accept-Encoding", "gzip, inflate");
        if (DEFAULT_DO_NOT_TRACK != null) {
            conn.setRequestProperty("DNT", DEFAULT_DO_NOT_TRACK);
        }
    }

    public void addCollectionListener(HttpCollectionListener newListener) {
        this.collectionListeners.add(newListener);
    }

    /**
     * List.remove drops only the first element equal to the argument, so a listener added twice
     * stays registered once.
     */
    public void removeCollectionListener(HttpCollectionListener listenerToRemove) {
        this.collectionListeners.remove(listenerToRemove);
    }

    /**
     * The protocol is lower-cased, so "HTTPS" matches. A new handler is made on each call instead
     * of reusing the fields. Other protocols go through the URL's own handler.
     */
    public URLConnection openConnection(URL url) throws IOException {
        String protocol = url.getProtocol().toLowerCase();
        if (protocol.equals("http")) {
            return (new HttpURLConnectionHandler()).openConnection(url);
        } else if (protocol.equals("https")) {
            return (new HttpsURLConnectionHandler()).openConnection(url);
        } else {
            return url.openConnection();
        }
    }

    /**
     * Returning null makes URL fall back to its built-in handler lookup, which is what the
     * protocols in shortcuttableProtocols and unknown protocols get.
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        protocol = protocol.toLowerCase();
        if (shortcuttableProtocols.containsKey(protocol)) {
            return null;
        }
        if (protocol.equals("http")) {
            return this.httpConnectionHandler;
        } else if (protocol.equals("https")) {
            return this.httpsConnectionHandler;
        } else if (protocol.equals("moneydanceextloader")) {
            return this.moduleURLHandler;
        }
        return null;
    }

    File getDebugLogPath(HttpURLConnection conn) {
        File logPath = REQUEST_LOG_BASE;
        if (logPath == null) {
            return null;
        } else {
            synchronized (logNameFormat) { logPath = new File(logPath, logNameFormat.format(new Date())); }
            URL url = conn.getURL();
            StringBuilder suffix = new StringBuilder();
            if (url != null) {
                suffix.append("-");
                suffix.append(conn.getRequestMethod());
                suffix.append("-");
                suffix.append(url.getHost());
                suffix.append("-");
                String safePath = StringUtils.stripNonFilenameSafeCharacters(url.getPath().replace("/", "_"));
                suffix.append(safePath);
                return new File(logPath.getParentFile(), logPath.getName() + suffix.toString());
            } else {
                // Without a URL, "invalid_url" is appended directly to the timestamp, with no
                // dash.
                return new File(logPath.getParentFile(), logPath.getName() + "invalid_url");
            }
        }
    }

    /**
     * Installs the factory, then fetches each argument URL through it, reads the whole body and
     * prints its byte count.
     */
    public static void main(String[] argv) throws Exception {
        initialize(true);

        for (String urlStr : argv) {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("accept-encoding", "gzip");
            InputStream in = conn.getInputStream();
            byte[] buf = IOUtils.readFully(in);
            System.err.println("read " + buf.length + " bytes from " + url);
        }

    }

    /**
     * Orders headers ascending by priority; equal priorities compare as 0. The values are small
     * positive ints, so the subtraction cannot overflow.
     */
    static Comparator<Header> headerComparator = new Comparator<Header>() {
        @Override
        public int compare(Header header1, Header header2) {
            String name1 = header1.name.toLowerCase();
            String name2 = header2.name.toLowerCase();
            Integer sortValue1 = MoneybotURLStreamHandlerFactory.headerSortPriorities.getOrDefault(name1, MoneybotURLStreamHandlerFactory.defaultHeaderSortPriority);
            Integer sortValue2 = MoneybotURLStreamHandlerFactory.headerSortPriorities.getOrDefault(name2, MoneybotURLStreamHandlerFactory.defaultHeaderSortPriority);
            return sortValue1.intValue() - sortValue2.intValue();
        }
    };

    /**
     * Only the proxy-less openConnection is overridden here, and it always passes a null proxy.
     */
    private class HttpURLConnectionHandler extends URLStreamHandler {
        public URLConnection openConnection(URL url) {
            return new HttpURLConnectionImpl(url, null, MoneybotURLStreamHandlerFactory.this);
        }
    }

    private class HttpsURLConnectionHandler extends URLStreamHandler {
        public URLConnection openConnection(URL url) {
            if (MoneybotURLStreamHandlerFactory.DEBUG) {
                System.err.println("opening connection with no proxy to " + url);
            }

            return new HttpsURLConnectionImpl(url, null, MoneybotURLStreamHandlerFactory.this);
        }

        /**
         * Called for URL.openConnection(Proxy); the proxy is handed to the connection, which
         * passes it on to its helper.
         */
        protected URLConnection openConnection(URL url, Proxy p) throws IOException {
            if (MoneybotURLStreamHandlerFactory.DEBUG) {
                System.err.println("opening connection with proxy " + p + " to " + url);
            }

            return new HttpsURLConnectionImpl(url, p, MoneybotURLStreamHandlerFactory.this);
        }
    }
}
