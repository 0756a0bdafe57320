package com.belvenix.util;

import com.belvenix.io.ISCFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers (on commons-io).
 */
public class IOUtil {

    public static long copyStreams(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here. The count is a long, so copies over 2 GB are counted
        // correctly.
        return IOUtils.copyLarge(in, out);
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    public static String readerToString(Reader reader) throws IOException {
        return IOUtils.toString(reader);
    }

    /** A file name from the prefix that no other process or thread of this JVM uses at once. */
    public static String threadSafeTmpFileName(String prefix) {
        // Distinct among threads alive at the same time. A thread id can be reused after its
        // thread ends, and then the name repeats.
        return prefix + "." + ProcessHandle.current().pid() + "." + Thread.currentThread().getId();
    }

    /** writes a Reader (then closed), each element of a List, or any other object's text */
    public static void addOutput(Writer out, Object output) throws IOException {
        if (output instanceof Reader) {
            Reader reader = (Reader) output;
            try {
                copyCharacterStreams(reader, out);
            } finally {
                // The reader is closed even when the copy fails.
                reader.close();
            }
        } else if (output instanceof List) {
            // Nested Lists are flattened depth-first. A null element writes nothing.
            for (Iterator i = ((List) output).iterator(); i.hasNext();) addOutput(out, i.next());
        } else if (output != null) {
            out.write(output.toString());
        }
    }

    /** as addOutput(Writer, Object), in the platform charset */
    public static void addOutput(OutputStream out, Object output) throws IOException {
        // The writer is flushed but not closed, so out stays open for the caller.
        Writer writer = new OutputStreamWriter(out);
        addOutput(writer, output);
        writer.flush();
    }

    public static void copyCharacterStreams(Reader in, Writer out) throws IOException {
        IOUtils.copyLarge(in, out);
    }

    /** writes content (UTF-8) to a temporary file that then replaces the file */
    public static void atomicWrite(String content, ISCFile file) throws IOException {
        OutputStream out = new AtomicFileOutputStream(new File(file.getPath()));
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closed in finally so the file handle is released when the write fails too.
            out.close();
        }
    }
}
