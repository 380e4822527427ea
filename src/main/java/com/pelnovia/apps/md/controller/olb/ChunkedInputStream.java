package com.pelnovia.apps.md.controller.olb;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of an HTTP/1.1 response sent with "Transfer-Encoding: chunked" and hands on
 * only the data, without the chunk framing. Each chunk is a hexadecimal size line (an optional
 * ";extension" is ignored), CRLF, that many bytes, CRLF. A chunk of size 0 ends the body; the
 * trailer lines after it are read up to the blank line and dropped. The end of the body reads
 * as -1 even if the socket stays open.
 */
public class ChunkedInputStream extends InputStream {
  private InputStream in;
  /** bytes left in the current chunk */
  private int chunkLeft = 0;
  private boolean eof = false;

  public ChunkedInputStream(InputStream in) {
    this.in = in;
  }

  /**
   * Reads one line of the framing, up to LF; a trailing CR is dropped. Returns null at the end of
   * the underlying stream.
   */
  private String readLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    while (true) {
      int b = in.read();
      if (b < 0) {
        return (sb.length() > 0) ? sb.toString() : null;
      }
      if (b == '\n') break;
      sb.append((char) b);
    }
    int len = sb.length();
    if (len > 0 && sb.charAt(len - 1) == '\r') {
      sb.setLength(len - 1);
    }
    return sb.toString();
  }

  /**
   * Moves to the next chunk when the current one is used up. Returns false at the end of the
   * body.
   */
  private boolean nextChunk() throws IOException {
    if (eof) return false;
    if (chunkLeft > 0) return true;
    String line = readLine();
    // the CRLF that closes the previous chunk's data comes first
    while (line != null && line.trim().length() == 0) {
      line = readLine();
    }
    if (line == null) {
      throw new IOException("Unexpected end of chunked HTTP body");
    }
    int semi = line.indexOf(';');
    if (semi >= 0) {
      line = line.substring(0, semi);
    }
    int size;
    try {
      size = Integer.parseInt(line.trim(), 16);
    } catch (NumberFormatException e) {
      throw new IOException("Invalid chunk size in HTTP body: " + line);
    }
    if (size <= 0) {
      // last chunk: skip any trailer headers up to the blank line
      String trailer = readLine();
      while (trailer != null && trailer.length() > 0) {
        trailer = readLine();
      }
      eof = true;
      return false;
    }
    chunkLeft = size;
    return true;
  }

  public int read() throws IOException {
    if (!nextChunk()) return -1;
    int b = in.read();
    if (b < 0) {
      throw new IOException("Unexpected end of chunked HTTP body");
    }
    chunkLeft--;
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) return 0;
    if (!nextChunk()) return -1;
    int r = in.read(buf, off, Math.min(len, chunkLeft));
    if (r < 0) {
      throw new IOException("Unexpected end of chunked HTTP body");
    }
    chunkLeft -= r;
    return r;
  }

  public int available() throws IOException {
    if (eof) return 0;
    return Math.min(chunkLeft, in.available());
  }

  public void close() throws IOException {
    in.close();
  }
}
