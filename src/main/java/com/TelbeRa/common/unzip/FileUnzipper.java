package com.TelbeRa.common.unzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A utility which helps to extract files from Zip archives.
 */
public class FileUnzipper {

    public String zipFilePath;
    public String destDir;
    public InputStream inputStream;

    public FileUnzipper(String zipPath, String dest) {
        zipFilePath = zipPath;
        destDir = dest;
    }

    public FileUnzipper(InputStream inputStream, String dest) {
        this.inputStream = inputStream;
        destDir = dest;
    }

    public FileUnzipper(InputStream inputStream, String dest, boolean overrideExisting) {
        this.inputStream = inputStream;
        destDir = dest;
    }

    public final void ensureDirectory(String dirPathWithoutTrailingSlash) {
        // destDir is joined without a separator, so it must end with one. For example, "/data/x/"
        // + "a/b" gives "/data/x/a/b".
        File dir = new File(destDir + dirPathWithoutTrailingSlash);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    // Rejects entry names that would resolve outside the destination directory
    private boolean isInsideDestination(String entryName) throws IOException {
        String destPath = new File(destDir).getCanonicalPath();
        // Canonical paths resolve ".." and symlinks. For example, destDir "/d/" with entry "../x"
        // resolves to "/x" and is rejected.
        String targetPath = new File(destDir + entryName).getCanonicalPath();
        return targetPath.equals(destPath) || targetPath.startsWith(destPath + File.separator);
    }

    /**
     * Returns true once every entry is written, false when extraction failed or had no source.
     */
    public boolean unzip() {
        try {
            ZipInputStream zipInputStream;

            // A file path takes precedence over a stream. With neither set, nothing is extracted.
            if (null == zipFilePath) {
                if (null == inputStream) {
                    return false;
                } else {
                    zipInputStream = new ZipInputStream(inputStream);
                }
            } else {
                zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
            }
            ZipEntry zipEntry;

            ensureDirectory("");

            // An IOException on any entry ends the whole loop, leaves earlier files in place, and
            // returns false.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!isInsideDestination(zipEntry.getName())) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    ensureDirectory(zipEntry.getName());
                } else {
                    // Archives need not list a file's folders as entries of their own, so the parent
                    // folder is made here. An existing file is overwritten.
                    new File(destDir + zipEntry.getName()).getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(destDir + zipEntry.getName());
                    byte data[] = new byte[4096];
                    int count;

                    while ((count = zipInputStream.read(data)) > 0) {
                        fileOutputStream.write(data, 0, count);
                    }

                    zipInputStream.closeEntry();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }
            zipInputStream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
