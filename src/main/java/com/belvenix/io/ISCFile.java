package com.belvenix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A file named by a filesystem path or by a class loader resource URL. Paths under the
 * "__USE_CONTAINER__" marker name servlet-container resources, which have no file here: such a
 * file does not exist.
 */
public class ISCFile {

    protected File file;
    protected URL url;

    protected ISCFile(File file, URL url) {
        this.file = file;
        this.url = url;
    }

    public static ISCFile newInstance(String path) throws IOException {
        // A null or container path gives an instance with neither file nor URL: exists() is false
        // and getInputStream() throws FileNotFoundException.
        return new ISCFile(path == null || isUnresolvedContainer(path) ? null : new File(path), null);
    }

    /** A null URL, a resource that was not found, gives a file that does not exist. */
    public static ISCFile newInstance(URL url) throws IOException {
        // file: URLs become Files, so the write, delete and lastModified methods work on them;
        // other URLs can only be read.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                // toURI decodes escapes such as %20. The getPath() fallback keeps them, so "a%20b"
                // stays as written.
                return new ISCFile(new File(url.toURI()), null);
            } catch (Exception e) {
                return new ISCFile(new File(url.getPath()), null);
            }
        }
        return new ISCFile(null, url);
    }

    public boolean exists() {
        // A URL-backed file counts as existing without being opened.
        return file != null ? file.exists() : url != null;
    }

    public String getCanonicalPath() throws IOException {
        // Gives "null" when there is neither file nor URL.
        return file != null ? file.getCanonicalPath() : String.valueOf(url);
    }

    public InputStream getInputStream() throws IOException {
        if (file != null) return new FileInputStream(file);
        if (url != null) return url.openStream();
        throw new FileNotFoundException("no such file");
    }

    /** Absolute, with "." and ".." resolved and forward slashes; container paths only get the slashes. */
    public static String canonicalizePath(String path) {
        if (path == null) return null;
        path = path.replace('\\', '/');
        // URLs and container paths must not be resolved as files, which would prefix the current
        // directory.
        if (isUnresolvedContainer(path) || path.indexOf("://") != -1) return path;
        try {
            // Canonicalizing can fail on I/O; the absolute path is then used, with "." and ".."
            // left in.
            return new File(path).getCanonicalPath().replace('\\', '/');
        } catch (IOException e) {
            return new File(path).getAbsolutePath().replace('\\', '/');
        }
    }

    /** Container I/O is not supported by this ISCFile: files are always on the file system. */
    public static boolean inContainerIOMode() {
        return false;
    }

    public String getPath() {
        return file != null ? file.getPath() : String.valueOf(url);
    }

    /**
     * Needs a file: on URL-backed or container instances this and the other file-only methods
     * throw NullPointerException.
     */
    public String getName() {
        return file.getName();
    }

    public String getParent() {
        return file.getParent();
    }

    public boolean isDirectory() {
        return file != null && file.isDirectory();
    }

    public boolean mkdir() {
        return file.mkdir();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    public boolean canRead() {
        return file != null && file.canRead();
    }

    public boolean canWrite() {
        return file != null && file.canWrite();
    }

    /** 0 for a missing file */
    public long lastModified() {
        // File.lastModified also gives 0 for a path that does not exist.
        return file != null ? file.lastModified() : 0;
    }

    public boolean setLastModified(long time) {
        return file.setLastModified(time);
    }

    public long length() {
        return file.length();
    }

    public boolean delete() {
        return file.delete();
    }

    /** Truncates the file. */
    public OutputStream getOutputStream() throws IOException {
        // FileOutputStream creates the file or empties an existing one.
        return new FileOutputStream(file);
    }

    /** The content as UTF-8 characters. */
    public Reader getReader() throws IOException {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }

    public static boolean isUnresolvedContainer(String path) {
        return path != null && path.indexOf("__USE_CONTAINER__") != -1;
    }

    /** The path with the container marker replaced by the web root (the webRoot setting). */
    public static String replaceUnresolvedContainer(String path) {
        // Every marker is replaced, with "." when webRoot is not set.
        return path.replace("__USE_CONTAINER__", com.belvenix.base.Config.getGlobal().getString("webRoot", "."));
    }
}
