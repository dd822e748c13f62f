/*
 * Manages an app folder on external storage that holds offline data, plus a list.md5sum index
 * mapping each name to an expected hash and an optional code. Entries move through file-name
 * stages: name.zip.part is checked against the indexed hash and renamed to name.zip, name.zip is
 * extracted into a name.part directory and deleted, and once that directory's own list.md5sum
 * matches its files it is renamed to name. The index is read into a map on the first get or update
 * call and is written back only by flushDataInfo. The shared instance caches the folder's File
 * after first use.
 */
package com.dalmeno.rc1.utils;

import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DalmenoDirectory {
    public static final String DALMENO_DIRECTORY_NAME = "Dalmeno";
    /**
     * Created eagerly when the class loads; the private constructor below makes this the only
     * instance.
     */
    private static DalmenoDirectory instance = new DalmenoDirectory();
    private File dalmenoDirectory;
    /**
     * Keyed by name; stays null until loadDataInfo runs, which every get and update call triggers
     * on first use.
     */
    private Map<String, DataInfoHolder> dataInfo;

    private DalmenoDirectory() {
    }

    public static DalmenoDirectory getInstance() {
        return instance;
    }

    /**
     * Returns null for a name that has no line in list.md5sum and has not been added by an update
     * call.
     */
    public DataInfoHolder getDataInfoFor(String name) {
        if (dataInfo == null)
            loadDataInfo();
        return dataInfo.get(name);
    }

    /**
     * Only changes entries already in the map; an unknown name returns null and adds nothing. Like
     * every update, the change stays in memory until flushDataInfo.
     */
    public DataInfoHolder updateDataInfo(String name, long code) {
        if (dataInfo == null)
            loadDataInfo();
        DataInfoHolder dataInfoHolder = getDataInfoFor(name);
        if (dataInfoHolder == null)
            return null;
        dataInfoHolder.setCode(code);
        dataInfo.put(name, dataInfoHolder);
        return dataInfoHolder;
    }

    public DataInfoHolder updateDataInfo(String name, String hash, long code) {
        // The two-argument overload creates a missing entry, so the holder here is never null and
        // setCode is safe to call.
        DataInfoHolder dataInfoHolder = updateDataInfo(name, hash);
        dataInfoHolder.setCode(code);
        return dataInfoHolder;
    }

    /**
     * Adds a new entry when the name is unknown; an existing entry keeps its code and only gets a
     * new hash.
     */
    public DataInfoHolder updateDataInfo(String name, String hash) {
        if (dataInfo == null)
            loadDataInfo();
        DataInfoHolder dataInfoHolder = getDataInfoFor(name);
        if (dataInfoHolder == null)
            dataInfoHolder = new DataInfoHolder();
        dataInfoHolder.setName(name);
        dataInfoHolder.setHash(hash);
        dataInfo.put(name, dataInfoHolder);
        return dataInfoHolder;
    }

    /**
     * This method writes information from dataInfo that has own hash table to the list.md5sum file
     */
    public synchronized void flushDataInfo() {
        File dataInfo = new File(getPath(), "list.md5sum");
        if (!dataInfo.exists())
            try {
                dataInfo.createNewFile();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }
        PrintWriter printWriter = null;
        try {
            // Opening the PrintWriter replaces the file's contents, so the whole index is
            // rewritten from the map in HashMap order on every flush.
            printWriter = new PrintWriter(dataInfo);
            // Reads the field directly, so the map must already have been loaded by a get or
            // update call.
            for (DataInfoHolder dataInfoHolder : this.dataInfo.values()) {
                printWriter.print(dataInfoHolder.getHash());
                printWriter.print(' ');
                printWriter.print(dataInfoHolder.getName());
                // A code of -1 means none. For example, hash abc, name maps and code 3 give the
                // line "abc maps 3", while code -1 gives "abc maps".
                if (dataInfoHolder.getCode() > -1) {
                    printWriter.print(' ');
                    printWriter.print(dataInfoHolder.getCode());
                }
                printWriter.println();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (printWriter != null)
                try {
                    printWriter.flush();
                    printWriter.close();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
        }
    }

    /**
     * This method loads information from list.md5sum file to the dataInfo hash table
     */
    private void loadDataInfo() {
        // The map is assigned before any file work, so even when the file cannot be created an
        // empty non-null map remains and later calls do not try to load again.
        dataInfo = new HashMap<>();
        File dataInfo = new File(getPath(), "list.md5sum");
        if (!dataInfo.exists())
            try {
                dataInfo.createNewFile();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataInfo)));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                try {
                    // Splits on each single whitespace character, so the fields must be separated
                    // by one space, as flushDataInfo writes them.
                    String[] s = line.split("\\s");
                    DataInfoHolder dataInfoHolder = new DataInfoHolder();
                    dataInfoHolder.setName(s[1]);
                    dataInfoHolder.setHash(s[0]);
                    if (s.length > 2)
                        dataInfoHolder.setCode(Long.valueOf(s[2]));
                    // A later line with the same name replaces the earlier one.
                    this.dataInfo.put(s[1], dataInfoHolder);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
        }
    }

    public File getPath() {
        if (dalmenoDirectory == null) {
            // Computed once and cached; the result of mkdir is ignored, so the returned File may
            // point to a folder that does not exist.
            dalmenoDirectory = new File(Environment.getExternalStorageDirectory(), DALMENO_DIRECTORY_NAME);
            try {
                if (!dalmenoDirectory.exists())
                    dalmenoDirectory.mkdir();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return dalmenoDirectory;
    }

    public File getOfflineDataDirectory(String name) {
        return new File(getPath(), name);
    }

    public File getOfflineDataPoi(String name) {
        return new File(getOfflineDataDirectory(name), "poi");
    }

    /**
     * Returns false when name.zip is absent; otherwise returns whether the recursive delete
     * succeeded.
     */
    public boolean deletePackage(String name) {
        File file = new File(getPath(), name + ".zip");
        if (file.exists())
            return deleteFile(file);
        return false;
    }

    public boolean deleteDownloadedPackage(String name) {
        File file = new File(getPath(), name + ".zip.part");
        if (file.exists())
            return deleteFile(file);
        return false;
    }

    /**
     * Turns a name.part directory into name; returns false when there is no .part entry, otherwise
     * the result of renameTo.
     */
    public boolean makeOfflineDataAvailable(String name) {
        File file = new File(getPath(), name + ".part");
        if (file.exists())
            return file.renameTo(new File(getPath(), name));
        return false;
    }

    public boolean makePackageVerified(String name) {
        File file = new File(getPath(), name + ".zip.part");
        if (file.exists())
            return file.renameTo(new File(getPath(), name + ".zip"));
        return false;
    }

    /**
     * This method will return directories with offline data
     * that are ready (not containing .part in name)
     *
     * @return - returns array of offline data names
     */
    public String[] getAvailableOfflineData() {
        return getOfflineData(false);
    }

    /**
     * With packed true it collects directories whose names contain .part, cut at the first .part;
     * with false it collects directories without .part. Plain files are skipped in both cases.
     */
    private String[] getOfflineData(boolean packed) {
        List<String> strings = new ArrayList<>();
        String[] fileArray = getPath().list();
        if (fileArray == null)
            return new String[0];
        for (String fileName : fileArray) {
            File f = new File(getPath(), fileName);
            if (!f.isDirectory())
                continue;
            if (packed) {
                if (f.getName().contains(".part")) {
                    // For example, a directory named maps.part yields maps.
                    String data = fileName.substring(0, fileName.indexOf(".part"));
                    strings.add(data);
                }
            } else {
                if (!f.getName().contains(".part"))
                    strings.add(fileName);
            }
        }
        return strings.toArray(new String[0]);
    }

    public String[] getUnpackedOfflineData() {
        return getOfflineData(true);
    }

    private String[] getFiles(String extension) {
        List<String> strings = new ArrayList<>();
        String[] fileArray = getPath().list();
        if (fileArray == null)
            return new String[0];
        for (String fileName : fileArray) {
            // For example, maps.zip with the extension .zip yields maps, while maps.zip.part does
            // not end in .zip and is left out.
            if (fileName.endsWith(extension))
                strings.add(fileName.substring(0, fileName.length() - extension.length()));
        }
        return strings.toArray(new String[0]);
    }

    public String[] getAvailablePackages() {
        return getFiles(".zip");
    }

    public String[] getDownloadedPackages() {
        return getFiles(".zip.part");
    }

    public boolean deleteUnpackedOfflineData(String name) {
        File file = new File(getPath(), name + ".part");
        if (file.exists())
            return deleteFile(file);
        return false;
    }

    public boolean deleteOfflineData(String name) {
        File file = new File(getPath(), name);
        if (file.exists())
            return deleteFile(file);
        return false;
    }

    /**
     * Deletes children depth-first before the directory itself and stops at the first child that
     * fails, so a failure can leave a partly emptied tree.
     */
    private boolean deleteFile(File file) {
        if (file == null)
            return false;
        if (file.isDirectory()) {
            String[] fileArray = file.list();
            for (int i = 0; i < fileArray.length; i++) {
                File child = new File(file, fileArray[i]);
                if (!deleteFile(child))
                    return false;
            }
        }
        return file.delete();
    }

    public boolean verifyDownloadedPackage(String name) {
        DataInfoHolder dataInfoHolder = getDataInfoFor(name);
        if (dataInfoHolder == null)
            return false;
        // Compares the hash stored in the index for this name with the file name.zip.part; a name
        // missing from the index counts as unverified.
        return MD5.checkMD5(dataInfoHolder.getHash(), new File(getPath(), name + ".zip.part"));
    }

    public boolean unpack(String name) {
        File file = new File(getPath(), name + ".zip");
        if (file.exists())
            try {
                // The archive is extracted into the name.part directory, and the zip is deleted
                // only if unzip returns without throwing. On failure the error is logged and the
                // zip is kept.
                new Decompress(file, new File(getPath(), name + ".part")).unzip();
                file.delete();
                return true;
            } catch (Throwable e) {
                Crashlytics.logException(e);
                return false;
            }
        return false;
    }

    public boolean verifyUnpackedOfflineData(String name) {
        File file = new File(getPath(), name + ".part");
        if (!file.exists() && file.isFile())
            return false;
        return verifyOfflineData(file);
    }

    public boolean verifyOfflineData(String name) {
        File file = new File(getPath(), name);
        if (!file.exists() && file.isFile())
            return false;
        return verifyOfflineData(file);
    }

    private boolean verifyOfflineData(File file) {
        // Resolves to the list.md5sum inside the data directory, not the index at the top of the
        // folder.
        File list = new File(file, "/list.md5sum");
        if (!list.exists())
            return false;
        Map<String, String> md5Holder = new HashMap<>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(list)));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                String[] s = line.split("\\s");

                // Maps each file name in the directory to its expected hash; a line without a
                // second field throws, is caught below, and makes the result false.
                md5Holder.put(s[1], s[0]);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        } finally {
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
        }

        try {
            // Every listed file must match its hash. A list with no lines passes, and files not in
            // the list are not checked.
            for (String name : md5Holder.keySet()) {
                if (!MD5.checkMD5(md5Holder.get(name), new File(file, name)))
                    return false;
            }
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * True for any file or directory with exactly this name, so it does not check that the entry
     * is a directory or complete.
     */
    public boolean isAvailableOfflineDataExists(String name) {
        return new File(getPath(), name).exists();
    }

    public boolean isPackageExists(String name) {
        return new File(getPath(), name + ".zip").exists();
    }

    public boolean isDownloadedPackageExists(String name) {
        return new File(getPath(), name + ".zip.part").exists();
    }

    /**
     * One index entry, holding the name, the expected hash, and a code that defaults to -1,
     * meaning none.
     */
    public static class DataInfoHolder {

        private String name;
        private long code = -1;
        private String hash;

        public DataInfoHolder() {
        }

        public DataInfoHolder(String name, long code, String hash) {
            this.name = name;
            this.code = code;
            this.hash = hash;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getCode() {
            return code;
        }

        public void setCode(long code) {
            this.code = code;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

    }
}
