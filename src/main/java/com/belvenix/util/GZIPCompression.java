package com.belvenix.util;

import com.belvenix.interfaces.ICompression;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The ICompression module (isc_interfaces.properties): plain gzip, whatever the mime type.
 */
public class GZIPCompression implements ICompression {

    public OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws IOException {
        // mimeType is ignored: every stream is gzipped, and closing it writes the gzip trailer.
        return new GZIPOutputStream(out);
    }
}
