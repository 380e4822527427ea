// Stand-in for the extensions server (https://extensions.example/synch/app/extensions.dct), which
// can't be had here. It builds one extension file (.mxt) at start, compiling the extension's source
// below against the program's classes on its class path, and serves on localhost:
//   /extensions.dct  the extension list (a StreamTable with "feature_modules")
//   /<id>.mxt        the extension file (unsigned, so the program's signature check warns)
// The program is pointed at it with -Dpelnovia.extension_list_url=http://localhost:<port>/extensions.dct.
// Run: java -cp pelnovia.jar:lib/* com.pelnovia.stubs.extensions.ExtensionServer [port]
package com.pelnovia.stubs.extensions;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class ExtensionServer {

  public static final String MODULE_ID = "acctcount";
  public static final String FEATURE_TEXT = "Count Transactions";

  /** The extension: registers one feature (a menu item) that shows how many transactions each account of the open file holds. */
  private static final String MODULE_SOURCE =
      "package com.pelnovia.modules.features." + MODULE_ID + ";\n"
    + "import com.pelnovia.apps.md.controller.FeatureModule;\n"
    + "import com.pelnovia.apps.md.model.*;\n"
    + "public class Main extends FeatureModule {\n"
    + "  public void init() { getContext().registerFeature(this, \"count\", null, \"" + FEATURE_TEXT + "\"); }\n"
    + "  public String getName() { return \"Transaction Counter\"; }\n"
    + "  public void invoke(String uri) {\n"
    + "    RootAccount root = getContext().getRootAccount();\n"
    + "    if (root == null) return;\n"
    + "    StringBuilder sb = new StringBuilder(\"Transactions: \" + root.getTransactionSet().getTransactionCount());\n"
    + "    javax.swing.JOptionPane.showMessageDialog(null, sb.toString(), getName() + \" (\" + uri + \")\", javax.swing.JOptionPane.INFORMATION_MESSAGE);\n"
    + "  }\n"
    + "}\n";

  private final HttpServer server;
  private final byte[] moduleFile;

  public ExtensionServer(int port) throws Exception {
    moduleFile = buildModuleFile();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body;
      int status = 200;
      if (path.equals("/extensions.dct")) {
        body = listText().getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/" + MODULE_ID + ".mxt")) {
        body = moduleFile;
      } else {
        status = 404;
        body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
      }
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
  }

  public int getPort() { return server.getAddress().getPort(); }

  public String getListURL() { return "http://localhost:" + getPort() + "/extensions.dct"; }

  public void stop() { server.stop(0); }

  /** The extension list: one entry per extension this server has. */
  private String listText() {
    StreamTable entry = metaInfo();
    entry.put("module_url", "http://localhost:" + getPort() + "/" + MODULE_ID + ".mxt");
    entry.put("module_size", String.valueOf(moduleFile.length / 1024 + 1) + " KB");
    StreamVector modules = new StreamVector();
    modules.addElement(entry);
    StreamTable list = new StreamTable();
    list.put("feature_modules", modules);
    return list.writeToString();
  }

  private static StreamTable metaInfo() {
    StreamTable meta = new StreamTable();
    meta.put("id", MODULE_ID);
    meta.put("name", "Transaction Counter");
    meta.put("desc", "Adds an Extensions menu item that counts the transactions of the open file.");
    meta.put("vendor", "Pelnovia stand-in");
    meta.put("module_build", "1");
    meta.put("minbuild", "800");
    return meta;
  }

  /** Compiles the extension and zips it with its meta_info.dict, as an extension file is laid out. */
  private static byte[] buildModuleFile() throws Exception {
    File dir = Files.createTempDirectory("ext-build").toFile();
    String pkgPath = "com/pelnovia/modules/features/" + MODULE_ID;
    File src = new File(dir, "src/" + pkgPath + "/Main.java");
    src.getParentFile().mkdirs();
    Files.write(src.toPath(), MODULE_SOURCE.getBytes(StandardCharsets.UTF_8));
    File classes = new File(dir, "classes");
    classes.mkdirs();
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac == null) throw new IllegalStateException("a JDK is needed to build the extension");
    int rc = javac.run(null, null, null, Arrays.asList("-nowarn", "-cp", System.getProperty("java.class.path"),
        "-d", classes.getPath(), src.getPath()).toArray(new String[0]));
    if (rc != 0) throw new IllegalStateException("the extension did not compile");
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bout)) {
      zip.putNextEntry(new ZipEntry(pkgPath + "/Main.class"));
      zip.write(Files.readAllBytes(new File(classes, pkgPath + "/Main.class").toPath()));
      zip.putNextEntry(new ZipEntry(pkgPath + "/meta_info.dict"));
      zip.write(metaInfo().writeToString().getBytes(StandardCharsets.UTF_8));
    }
    return bout.toByteArray();
  }

  public static void main(String[] args) throws Exception {
    ExtensionServer s = new ExtensionServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("extension list at " + s.getListURL());
  }
}
