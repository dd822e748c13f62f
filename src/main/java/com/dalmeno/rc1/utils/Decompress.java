/*
 * Extracts every entry of a zip archive into a target directory, which the constructor creates if
 * needed. Each entry name is checked by entryFile, which compares canonical paths and throws an
 * IOException for any name that resolves outside the target directory. Files written before such
 * an entry stay on disk.
 */
package com.dalmeno.rc1.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private File zipFile;
    private File location;

    public Decompress(File zipFile, File location) {
        this.zipFile = zipFile;
        this.location = location;
        dirChecker("");
    }

    public void unzip() throws Exception {

        FileInputStream fin = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(fin);
        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
            Log.v("Decompress", "Unzipping " + ze.getName());

            if(ze.isDirectory()) {
                // The returned file is discarded; the call is made only for its path check.
                entryFile(ze.getName());
                dirChecker(ze.getName());
            } else {
                // A fresh 256 KiB buffer is allocated for each file entry.
                byte[] buffer = new byte[256 * 1024];
                int len;
                File out = entryFile(ze.getName());
                out.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(out);
                // read returns -1 at the end of the current entry, not the whole archive.
                while ((len = zin.read(buffer)) > -1)
                    fout.write(buffer, 0, len);
                zin.closeEntry();
                fout.close();
            }
        }
        zin.close();
    }

    private File entryFile(String name) throws IOException {
        File f = new File(location, name);
        String base = location.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/out2 from passing the prefix test
        // for base /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = f.getCanonicalPath();
        // An entry that resolves to the base directory itself, such as "./", is allowed.
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return f;
    }

    private void dirChecker(String dir) {
        File f = new File(location, dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

}
