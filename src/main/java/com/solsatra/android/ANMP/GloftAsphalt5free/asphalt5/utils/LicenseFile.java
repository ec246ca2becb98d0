/*
 * Reads or rewrites a file at a fixed path, keeping the last opened stream so close can release
 * it.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A licence file, read and written from its start. Each read or write opens the file anew, so the
 * same object can write after it was closed.
 */
public class LicenseFile {
    private final String path;

    /**
     * The stream that read or write opened last.
     */
    private Closeable stream;

    public LicenseFile(String path) {
        this.path = path;
    }

    public int read(byte[] buffer) throws IOException {
        // Each read opens the file again at its start and fills up to buffer.length bytes. It
        // returns the count, or -1 for an empty file.
        FileInputStream in = new FileInputStream(this.path);
        this.stream = in;
        return in.read(buffer);
    }

    public void write(byte[] buffer) throws IOException {
        // FileOutputStream truncates the file, so write replaces its whole contents with buffer.
        FileOutputStream out = new FileOutputStream(this.path);
        this.stream = out;
        out.write(buffer);
    }

    /**
     * The stream is cleared after closing, so a second close does nothing.
     */
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
    }
}
