/*
 * Wraps another input stream and reports read progress to a PelnoviaUI status line as bytes pass
 * through. Both read methods count bytes and call updateUI once more than updateIncrement bytes
 * have built up since the last report. Close clears the status and then closes the wrapped stream.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.view.PelnoviaUI;

import java.io.IOException;
import java.io.InputStream;

public class ProgressMonitorInputStream extends InputStream {
    private int totalSize;
    private int readSoFar = 0;
    private int sinceLastUpdate;
    private int updateIncrement;
    private String task;
    private PelnoviaUI ui;
    private boolean isClosed = false;
    private InputStream in;

    public ProgressMonitorInputStream(String task, PelnoviaUI ui, InputStream in, int size) {
        // The default increment is size/15 rounded, so 3000 bytes gives 200 and about 15 reports;
        // sizes under 8 round to 0, so every read reports.
        this(task, ui, in, size, (int) Math.round((double) size / (double) 15));
    }

    public ProgressMonitorInputStream(String task, PelnoviaUI ui, InputStream in, int size, int updateIncrement) {
        this.task = task;
        this.ui = ui;
        this.in = in;
        this.totalSize = size;
        this.updateIncrement = updateIncrement;
    }

    public int read() throws IOException {
        int r = this.in.read();
        if(r < 0)
            return r;
        this.readSoFar++;
        this.sinceLastUpdate++;
        // The test is strictly greater, so with an increment of 200 the report fires on the 201st
        // byte.
        if(this.sinceLastUpdate > this.updateIncrement) {
            this.updateUI();
            this.sinceLastUpdate = 0;
        }

        return r;
    }

    public int read(byte[] buf, int offset, int length) throws IOException {
        int r = this.in.read(buf, offset, length);
        if(r < 0)
            return r;
        this.readSoFar += r;
        this.sinceLastUpdate += r;
        if(this.sinceLastUpdate > this.updateIncrement) {
            this.updateUI();
            this.sinceLastUpdate = 0;
        }

        return r;
    }

    public void close() throws IOException {
        // Set before updateUI so the final report clears the status to an empty task and 0.0.
        this.isClosed = true;
        if(this.readSoFar < this.totalSize)
            this.readSoFar = this.totalSize;
        this.updateUI();
        this.in.close();
    }

    private final void updateUI() {
        try {
            if(this.isClosed)
                this.ui.setStatus("", 0.0D);
            else if(this.totalSize > 0)
                this.ui.setStatus(this.task, (float) this.readSoFar / (float) this.totalSize);
            else
                this.ui.setStatus(this.task, 1.0D);
        } catch (Throwable t) {
            // UI failures are printed and never reach the reader of the stream.
            t.printStackTrace(System.err);
        }

    }
}
