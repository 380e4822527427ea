/*
 * Stand-in for the web server behind Pelnovia's applet (not part of the program). In applet mode
 * (PelnoviaApplet / MainApplet) the program reads and saves its data file and its preferences
 * through <codebase>/servlets/pelnovia.FileHandler; that servlet can't be had here, so this small
 * server on localhost does its work from its own folder:
 *
 *   GET  ...FileHandler?action=retrieve&file=NAME&username=U&passwd=P   returns the stored file
 *                                                                        (404 while none is stored)
 *   POST ...FileHandler?action=save&file=NAME&username=U&passwd=P       stores the request body
 *
 * Users and their passwords are the lines "username password" of DIR/users.txt; a wrong password
 * or an unknown user is refused (403). Each user's files are kept in DIR/files/<username>/.
 * The applet's code base is http://localhost:PORT/ (see AppletViewer).
 *
 *   java -cp pelnovia.jar com.pelnovia.stubs.filehandler.FileHandlerServer PORT DIR
 */
package com.pelnovia.stubs.filehandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileHandlerServer {
  public static final String PATH = "/servlets/pelnovia.FileHandler";

  private final File dir;
  private HttpServer server;

  public FileHandlerServer(File dir) {
    this.dir = dir;
  }

  /** starts serving on localhost at the given port (0: a free one); returns the port */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
      String action = q.get("action");
      String user = q.get("username");
      String file = q.get("file");
      if (!checkLogin(user, q.get("passwd"))) {
        reply(ex, 403, "refused: unknown user or wrong password\n");
        return;
      }
      // a plain file name only: each user's files stay in the user's own folder
      if (file == null || file.isEmpty() || file.contains("/") || file.contains("\\") || file.startsWith(".")) {
        reply(ex, 400, "bad file name\n");
        return;
      }
      File userDir = new File(new File(dir, "files"), user);
      File stored = new File(userDir, file);
      if ("retrieve".equals(action)) {
        if (!stored.isFile()) {
          reply(ex, 404, "no file " + file + " for " + user + "\n");
          return;
        }
        byte[] data = Files.readAllBytes(stored.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
          out.write(data);
        }
        System.err.println("retrieve " + user + "/" + file + ": " + data.length + " bytes");
      } else if ("save".equals(action)) {
        if (!"POST".equals(ex.getRequestMethod())) {
          reply(ex, 405, "save needs POST\n");
          return;
        }
        byte[] data;
        try (InputStream in = ex.getRequestBody()) {
          data = in.readAllBytes();
        }
        userDir.mkdirs();
        File tmp = new File(userDir, "." + file + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.err.println("save " + user + "/" + file + ": " + data.length + " bytes");
        reply(ex, 200, "saved " + file + " (" + data.length + " bytes)\n");
      } else {
        reply(ex, 400, "unknown action: " + action + "\n");
      }
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      reply(ex, 500, "error: " + e + "\n");
    } finally {
      ex.close();
    }
  }

  private boolean checkLogin(String user, String passwd) throws IOException {
    if (user == null || passwd == null) return false;
    File users = new File(dir, "users.txt");
    if (!users.isFile()) return false;
    List<String> lines = Files.readAllLines(users.toPath(), StandardCharsets.UTF_8);
    for (String line : lines) {
      String[] parts = line.trim().split("\\s+", 2);
      if (parts.length == 2 && parts[0].equals(user)) return parts[1].equals(passwd);
    }
    return false;
  }

  private static Map<String, String> parseQuery(String raw) {
    Map<String, String> q = new HashMap<String, String>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq <= 0) continue;
      q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static void reply(HttpExchange ex, int status, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: FileHandlerServer PORT DIR   (DIR/users.txt: lines 'username password')");
      System.exit(2);
    }
    File dir = new File(args[1]);
    int port = new FileHandlerServer(dir).start(Integer.parseInt(args[0]));
    System.err.println("FileHandler stand-in: http://localhost:" + port + PATH + " serving " + dir.getAbsolutePath());
  }
}
