package com.belvenix.interfaces;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A gzip stream's data is complete only once the returned stream is closed.
 */
public interface ICompression {

    /** A stream that gzips into out, header already written. */
    OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws IOException;
}
