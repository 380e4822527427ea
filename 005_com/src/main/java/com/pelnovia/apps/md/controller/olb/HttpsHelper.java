/*
 * Base for classes that make SSL sockets; subclasses supply the two getSSLSocket variants. init
 * stores the Main instance and then runs the initHelper hook, so init must be called before the
 * proxy preferences can be used. Socket setup follows the user preferences: a direct TCP socket,
 * or an HTTP CONNECT tunnel through the configured proxy.
 */
package com.pelnovia.apps.md.controller.olb;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class HttpsHelper {
    protected Main main = null;

    public final void init(Main main) throws Exception {
        this.main = main;
        initHelper();
    }

    /**
     * Does nothing here; subclasses may override it to set up state once main is set.
     */
    public void initHelper() throws Exception { }
    
    public abstract Socket getSSLSocket(String host, int port) throws IOException;
    
    public abstract Socket getSSLSocket(String host, int port, Socket socket) throws IOException;

    /**
     * If main is null or net.use_proxy is off, this opens a direct socket with a 120000 ms (two
     * minute) read timeout.
     */
    public final Socket getProxyConnection(String host, int port) throws IOException {
        if (this.main != null) {
            UserPreferences userPreferences = this.main.getPreferences();
            if (userPreferences.getBoolSetting("net.use_proxy", false)) {
                String proxyHost = userPreferences.getSetting("net.proxy_host", "127.0.0.1");
                int proxyPort = userPreferences.getIntSetting("net.proxy_port", 80);
                String proxyUser = null;
                String proxyPass = null;
                // Without net.auth_proxy the user and password stay null, so the tunnel request
                // carries no Proxy-Authorization header.
                if (userPreferences.getBoolSetting("net.auth_proxy", false)) {
                    proxyUser = userPreferences.getSetting("net.proxy_user", "");
                    proxyPass = userPreferences.getSetting("net.proxy_pass", "");
                }
                return getProxyConnection(host, port, proxyHost, proxyPort, proxyUser, proxyPass);
            }
        } 
        Socket s = new Socket(host, port);
        s.setSoTimeout(120000);
        return s;
    }

    /** Opens a tunnel to host:port through the given HTTP proxy using the CONNECT method */
    public final Socket getProxyConnection(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPass) throws IOException {
        // The proxy socket gets a longer 300000 ms (five minute) read timeout than the direct
        // connection.
        Socket socket = new Socket(proxyHost, proxyPort);
        socket.setSoTimeout(300000);
        OutputStream outputStream = socket.getOutputStream();
        StringBuffer stringBuffer = (new StringBuffer("CONNECT ")).append(host).append(':').append(port).append(" HTTP/1.0\r\n");
        // Basic auth sends the base64 of "user:pass"; both values must be non-null.
        if (proxyUser != null && proxyPass != null)
            stringBuffer.append("Proxy-Authorization: Basic ").append(StringUtils.base64Encode(proxyUser + ":" + proxyPass)).append("\r\n"); 
        stringBuffer.append("\r\n");
        outputStream.write(stringBuffer.toString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
        String statusLine = dataInputStream.readLine();
        StringUtils.fieldIndex(statusLine, ' ', 0).trim();
        // The second space-separated field of the status line is the code; for "HTTP/1.0 200
        // Connection established" it is "200".
        int responseCode = Integer.parseInt(StringUtils.fieldIndex(statusLine, ' ', 1).trim());
        // Any code other than 200, for example 407, closes the proxy socket before throwing, so
        // nothing leaks.
        if (responseCode != 200) {
            socket.close();
            throw new IOException("Got error response from proxy: " + statusLine); 
        }
        String line;
        // Reading up to the blank line consumes the rest of the proxy reply, so the returned
        // socket's stream starts at the tunnelled host's bytes.
        while ((line = dataInputStream.readLine()) != null && line.trim().length() > 0)
            System.err.println("additional proxy response header: " + line);
        return socket;
    }
    
}
