/*
 * Tests how OfflineDataService checks downloaded offline data, plus the Decompress unzipper. Each
 * data set is a folder under DalmenoDirectory's path with a list.md5sum naming its files and
 * hashes; writeData builds one such folder. runUntilStopped drives a service by calling
 * onStartCommand and idling the main looper until the service stops itself. Statuses are read back
 * through OfflineDataProgress.
 */
package com.dalmeno.rc1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dalmeno.rc1.models.DataStatus;
import com.dalmeno.rc1.utils.DalmenoDirectory;
import com.dalmeno.rc1.utils.Decompress;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataServiceTest {

    /** Starts the service as the system does and lets its background work and broadcasts run until it stops itself. */
    public static void runUntilStopped(Service service, Intent intent) throws InterruptedException {
        service.onStartCommand(intent, 0, 1);
        // Polls up to 500 times, 10 ms apart, about 5 s in all, so a service that never stops
        // fails the assertion instead of hanging.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            TimeUnit.MILLISECONDS.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the service finished its work", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void checkKeepsOfflineDataThatMatchesItsListAndDeletesTheRest() throws Exception {
        File root = DalmenoDirectory.getInstance().getPath();
        // aa.part gets its real MD5, while bb.part and cc get hashes that do not match their
        // content.
        writeData(new File(root, "aa.part"), "map", "map data", null);
        writeData(new File(root, "bb.part"), "map", "map data", "0123456789abcdef0123456789abcdef");
        writeData(new File(root, "cc"), "graph", "graph data", "fedcba9876543210fedcba9876543210");

        Intent check = new Intent(RuntimeEnvironment.getApplication(), OfflineDataService.class).setAction(OfflineDataService.ACTION_CHECK);
        runUntilStopped(Robolectric.buildService(OfflineDataService.class, check).create().get(), check);

        OfflineDataProgress progress = OfflineDataProgress.of(RuntimeEnvironment.getApplication());
        // A .part folder whose files match its list is renamed to its code and marked AVAILABLE.
        assertEquals(DataStatus.AVAILABLE, progress.getDataStatus("aa"));
        assertTrue(new File(root, "aa/map").isFile());
        assertFalse(new File(root, "aa.part").exists());

        // A hash mismatch deletes the data and marks it NOT_DOWNLOADED, both for a .part folder
        // and for a finished one.
        assertEquals(DataStatus.NOT_DOWNLOADED, progress.getDataStatus("bb"));
        assertFalse(new File(root, "bb.part").exists());
        assertEquals(DataStatus.NOT_DOWNLOADED, progress.getDataStatus("cc"));
        assertFalse(new File(root, "cc").exists());
    }

    @Test
    public void checkOfOneCodeWithoutDataLeavesItAndOfflineModeAlone() throws Exception {
        // dd holds valid data marked AVAILABLE and offline mode is on, while ee is marked
        // DOWNLOADING but has no files.
        writeData(new File(DalmenoDirectory.getInstance().getPath(), "dd"), "map", "map data", null);
        Preferences.of(RuntimeEnvironment.getApplication()).setOffline(true);
        OfflineDataProgress progress = OfflineDataProgress.of(RuntimeEnvironment.getApplication());
        progress.setStatus("dd", DataStatus.AVAILABLE);
        progress.setStatus("ee", DataStatus.DOWNLOADING);

        // The "code" extra limits the check to ee.
        Intent check = new Intent(RuntimeEnvironment.getApplication(), OfflineDataService.class)
                .setAction(OfflineDataService.ACTION_CHECK_AVAILABLE_DATA).putExtra("code", "ee");
        runUntilStopped(Robolectric.buildService(OfflineDataService.class, check).create().get(), check);
        // The check leaves ee's DOWNLOADING status and offline mode unchanged.
        assertEquals(DataStatus.DOWNLOADING, progress.getDataStatus("ee"));
        assertTrue(Preferences.of(RuntimeEnvironment.getApplication()).isOffline());
        // Removes dd's files and resets both statuses, so the data and statuses set up here do not
        // carry into other checks.
        DalmenoDirectory.getInstance().deleteOfflineData("dd");
        progress.setStatus("dd", DataStatus.NOT_DOWNLOADED);
        progress.setStatus("ee", DataStatus.NOT_DOWNLOADED);
    }

    @Test
    public void requestArrivingAsTheWorkEndsIsHandedToTheNextRun() throws Exception {
        Intent check = new Intent(RuntimeEnvironment.getApplication(), OfflineDataService.class).setAction(OfflineDataService.ACTION_CHECK_AVAILABLE_DATA);
        OfflineDataService service = Robolectric.buildService(OfflineDataService.class, check).create().get();
        List<Runnable> background = new ArrayList<>();
        // The executor only collects tasks, so the test decides when the background work runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        service.onStartCommand(check, 0, 1);
        // the background work runs out of requests; its end waits for the main thread
        background.get(0).run();
        // Runs the first collected task on the test thread, so its end stays queued for the main
        // looper. Then a second request for "ff" arrives with start id 2, before the main thread
        // has handled that end.
        service.onStartCommand(new Intent(check).putExtra("code", "ff"), 0, 2);
        // Once the queued end runs, the service stops itself and hands "ff" on by starting a new
        // run with it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("ff", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("code"));
    }

    @Test
    public void packageWithFilesInFoldersItDoesNotListUnpacks() throws Exception {
        File zip = new File(DalmenoDirectory.getInstance().getPath(), "gg.zip");
        // The package holds a single one-byte entry inside a folder, graph, that no entry of its
        // own declares.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("graph/nodes"));
            out.write(1);
        }
        File target = new File(DalmenoDirectory.getInstance().getPath(), "gg.part");
        // Unpacking must create the graph folder on its way to writing nodes.
        new Decompress(zip, target).unzip();
        assertTrue(new File(target, "graph/nodes").isFile());
        // Removes the package and the unpacked folder after the check.
        zip.delete();
        DalmenoDirectory.getInstance().deleteUnpackedOfflineData("gg");
    }

    /** Writes one file and a list.md5sum naming it with the given hash, or its real MD5 when the hash is null. */
    private static void writeData(File dir, String name, String content, String hash) throws Exception {
        // Writes into the folder, creating it if needed.
        dir.mkdirs();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        write(new File(dir, name), bytes);
        if (hash == null)
            hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // Each list line is "<hash> <name>".
        write(new File(dir, "list.md5sum"), (hash + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // FileOutputStream replaces any earlier content of the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
