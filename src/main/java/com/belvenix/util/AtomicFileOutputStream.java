package com.belvenix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the target and moves it over the target on close(), so the
 * target keeps its old content, and can still be read, until the new content is complete.
 */
public class AtomicFileOutputStream extends OutputStream {

    protected File target;
    protected File temp;
    protected OutputStream out;
    protected boolean closed;

    public AtomicFileOutputStream(File target) throws IOException {
        this.target = target;
        File dir = target.getAbsoluteFile().getParentFile();
        // The temp file sits in the target's directory so the move stays on one file system.
        // createTempFile needs a prefix of at least 3 characters, so a shorter target name throws
        // IllegalArgumentException.
        this.temp = File.createTempFile(target.getName(), ".tmp", dir);
        this.out = new FileOutputStream(temp);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        if (closed) return;
        // closed is set before the move, so a second close does nothing even if the move failed.
        closed = true;
        // The temp file is closed before the move, so all written bytes are in it when it replaces
        // the target.
        out.close();
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The retry runs after any IOException from the atomic move, including
            // AtomicMoveNotSupportedException, and replaces the target without atomicity.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
