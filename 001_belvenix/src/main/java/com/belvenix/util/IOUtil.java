package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Stream helpers.
 */
public class IOUtil {

    public static long copyStreams(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1; total += n) out.write(buffer, 0, n);
        return total;
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreams(in, out);
        return out.toByteArray();
    }

    public static String readerToString(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString();
    }

    /** A file name from the prefix that no other process or thread of this JVM uses at once. */
    public static String threadSafeTmpFileName(String prefix) {
        return prefix + "." + ProcessHandle.current().pid() + "." + Thread.currentThread().getId();
    }
}
