/*
 * Runs offline-data maintenance jobs in the background: each supported start intent is queued, and
 * a single AsyncTask drains the queue and reconciles disk contents with the recorded statuses. A
 * job first resets stale statuses, then, depending on its action, verifies unpacked and available
 * data, checks download results and unpacks verified packages. Every status change is followed by
 * an ACTION_OFFLINE_DATA_PROGRESS_UPDATED broadcast so listeners can refresh. An optional "code"
 * extra limits a job to one package; without it all packages are processed.
 */
package com.dalmeno.rc1.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalmeno.domain.OfflineData;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.models.DataStatus;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.Downloader;
import com.dalmeno.rc1.utils.DalmenoDirectory;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class OfflineDataService extends Service {

    public static final String ACTION_CHECK_PACKAGES = "com.dalmeno.offlinedata.CHECK_PACKAGES";
    public static final String ACTION_CHECK_AVAILABLE_DATA = "com.dalmeno.offlinedata.CHECK_AVAILABLE_DATA";
    public static final String ACTION_CHECK = "com.dalmeno.offlinedata.CHECK";
    public static final String ACTION_UPDATE = "com.dalmeno.offlinedata.UPDATE";

    /**
     * Action and "code" extra of the job being processed, written from the background thread
     * before each job runs.
     */
    private String activeAction, activeCode;
    /**
     * Set on the main thread when the task is started and never cleared in this class, so this
     * instance's task is started once and later intents only join the queue.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final Queue<Intent> queue = new ConcurrentLinkedQueue<Intent>();

    public OfflineDataService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null action throws here because switching on a null String fails; actions other than the
     * three checks, ACTION_UPDATE included, are dropped without queuing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case ACTION_CHECK:
            case ACTION_CHECK_PACKAGES:
            case ACTION_CHECK_AVAILABLE_DATA:
                // Queued before the running check so a task already draining the queue can still
                // pick up this job in its poll loop.
                queue.add(intent);
                if (!isRunning.get()) {
                    isRunning.set(true);
                    offlineDataInvestigator.execute();
                }
                break;
            default:
        }
        return START_NOT_STICKY;
    }

    private AsyncTask<Void, Void, Void> offlineDataInvestigator = new AsyncTask<Void, Void, Void>() {

        // Resets a status to NOT_DOWNLOADED when the files it implies are gone, e.g. a code marked
        // UNPACKING whose package no longer exists; other statuses are left as recorded, and flush
        // persists the result.
        private void offlineDataProgressCheck() {
            OfflineDataProgress odp = OfflineDataProgress.of(OfflineDataService.this);
            for (String code : odp.getCodes()) {
                DataStatus status = odp.getDataStatus(code);
                switch (status) {
                    case AVAILABLE:
                    case VERIFYING:
                        if (!DalmenoDirectory.getInstance().isAvailableOfflineDataExists(code))
                            odp.setStatus(code, DataStatus.NOT_DOWNLOADED);
                        break;
                    case UNPACKING:
                        if (!DalmenoDirectory.getInstance().isPackageExists(code))
                            odp.setStatus(code, DataStatus.NOT_DOWNLOADED);
                        break;
                    case VERIFYING_PACKAGE:
                        if (!DalmenoDirectory.getInstance().isDownloadedPackageExists(code))
                            odp.setStatus(code, DataStatus.NOT_DOWNLOADED);
                        break;
                }
            }
            odp.flush();
        }

        // Verifies freshly unpacked data and promotes it to available data, or deletes it on
        // failure.
        private void unpackedDataCheck(String code) {
            String[] unpackCheck = new String[0];
            String[] unpackedCodes = DalmenoDirectory.getInstance().getUnpackedOfflineData();
            // Sorted because binarySearch below needs ascending order; a non-negative result means
            // the code was found.
            Arrays.sort(unpackedCodes);
            OfflineDataProgress odp = OfflineDataProgress.of(OfflineDataService.this);

            if (code != null) {//обновляем конкретный пакет оффлайн-данных
                if(Arrays.binarySearch(unpackedCodes, code) > -1)
                    unpackCheck = new String[] { code };
            } else unpackCheck = DalmenoDirectory.getInstance().getUnpackedOfflineData();

            for (String unpackedCode : unpackCheck) {
                odp.setStatus(unpackedCode, DataStatus.VERIFYING);
                sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                if (DalmenoDirectory.getInstance().verifyUnpackedOfflineData(unpackedCode)) {
                    // Any existing available copy is deleted before the unpacked copy is promoted,
                    // so the verified unpacked data replaces it, which is how an update lands.
                    DalmenoDirectory.getInstance().deleteOfflineData(unpackedCode);
                    DalmenoDirectory.getInstance().makeOfflineDataAvailable(unpackedCode);
                    odp.setStatus(unpackedCode, DataStatus.AVAILABLE);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                } else {
                    DalmenoDirectory.getInstance().deleteUnpackedOfflineData(unpackedCode);
                    odp.setStatus(unpackedCode, DataStatus.NOT_DOWNLOADED);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                }
            }
        }

        // Verifies each available data set; on success it may mark it UPDATE_AVAILABLE when online
        // and signed in, and on failure it deletes the data.
        private void availableDataCheck(String code) {
            OfflineDataProgress odp = OfflineDataProgress.of(OfflineDataService.this);
            String[] availableCodes;
            boolean isDataAvailable = false;

            if (code != null) //обновляем конкретный пакет оффлайн-данных
                availableCodes = Arrays.asList(DalmenoDirectory.getInstance().getAvailableOfflineData()).contains(code) ? new String[] { code } : new String[0];
            else availableCodes = DalmenoDirectory.getInstance().getAvailableOfflineData();

            for (String availableCode : availableCodes) {
                odp.setStatus(availableCode, DataStatus.VERIFYING);
                sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                if (DalmenoDirectory.getInstance().verifyOfflineData(availableCode)) {
                    odp.setStatus(availableCode, DataStatus.AVAILABLE);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                    // проверяем на наличие обновлений доступных оффлайн данных
                    if(AppService.isOnline(OfflineDataService.this, null) && User.isSignedIn()) {
                        // Compares the hash recorded for this code with the server through
                        // OfflineData.web, a network call on this background thread.
                        String hash = DalmenoDirectory.getInstance().getDataInfoFor(availableCode).getHash();
                        boolean isUpdateAvailable = OfflineData.web(availableCode).isUpdateAvailable(hash).toDomain();
                        if(isUpdateAvailable) {
                            odp.setStatus(availableCode, DataStatus.UPDATE_AVAILABLE);
                            sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                        }
                    }
                    isDataAvailable = true;
                } else {
                    DalmenoDirectory.getInstance().deleteOfflineData(availableCode);
                    odp.setStatus(availableCode, DataStatus.NOT_DOWNLOADED);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                }
            }

            // isDataAvailable alone is not enough when a single code was checked, so the directory
            // is listed again: e.g. checking code "A" that is absent leaves isDataAvailable false,
            // but if other data exists the length is above zero and offline mode stays on.
            if (!isDataAvailable && DalmenoDirectory.getInstance().getAvailableOfflineData().length == 0)
                Preferences.of(OfflineDataService.this).setOffline(false);
        }

        // Returns true with the status still VERIFYING_PACKAGE; the caller handles success, and a
        // failed package is deleted here.
        private boolean verifyDownloadedPackage(String code) {
            OfflineDataProgress odp = OfflineDataProgress.of(OfflineDataService.this);
            odp.setStatus(code, DataStatus.VERIFYING_PACKAGE);
            sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
            if(DalmenoDirectory.getInstance().verifyDownloadedPackage(code)) {
                return true;
            } else {
                DalmenoDirectory.getInstance().deleteDownloadedPackage(code);
                odp.setStatus(code, DataStatus.NOT_DOWNLOADED);
                sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                return false;
            }
        }

        private void unpackPackage(String code) {
            OfflineDataProgress odp = OfflineDataProgress.of(OfflineDataService.this);
            odp.setStatus(code, DataStatus.UNPACKING);
            sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
            // A successful unpack is verified at once for this code only, which moves it to
            // AVAILABLE or NOT_DOWNLOADED.
            if(DalmenoDirectory.getInstance().unpack(code)) {
                // незабываем проверить распакованные данные
                unpackedDataCheck(code);
            } else {
                DalmenoDirectory.getInstance().deletePackage(code);
                odp.setStatus(code, DataStatus.NOT_DOWNLOADED);
                sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
            }
        }

        // проверяем загруженные пакеты, затем распаковываем доступные
        private void packagesCheck(String code) {
            String[] availablePackages, availableCodes;
            String[] downloadedPackages = DalmenoDirectory.getInstance().getDownloadedPackages();
            Arrays.sort(downloadedPackages);
            if (code != null) { //проверяем 1 пакет оффлайн-данных
                if(Arrays.binarySearch(downloadedPackages, code) > -1)
                    downloadedPackages = new String[] { code };
                else downloadedPackages = new String[0];
            }
            
            for (String downloadedPackage : downloadedPackages) {
                DalmenoDirectory.DataInfoHolder dataInfo = DalmenoDirectory.getInstance().getDataInfoFor(downloadedPackage);
                // A missing data-info entry or a download id of -1 or less means no download is
                // tracked, so the package file is removed.
                if (dataInfo == null || dataInfo.getCode() <= -1) {
                    DalmenoDirectory.getInstance().deleteDownloadedPackage(downloadedPackage);
                    OfflineDataProgress.of(OfflineDataService.this).setStatus(downloadedPackage, DataStatus.NOT_DOWNLOADED);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                    continue;
                }
                long downloadCode = dataInfo.getCode();
                // Status of the download with this id, compared against DownloadManager status
                // constants.
                final int status = Downloader.of(OfflineDataService.this).checkStatus(downloadCode);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (verifyDownloadedPackage(downloadedPackage))
                            DalmenoDirectory.getInstance().makePackageVerified(downloadedPackage);
                        // обновляем статус загрузки
                        DalmenoDirectory.getInstance().updateDataInfo(downloadedPackage, -1L);
                        DalmenoDirectory.getInstance().flushDataInfo();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        DalmenoDirectory.getInstance().deleteDownloadedPackage(downloadedPackage);
                        OfflineDataProgress.of(OfflineDataService.this).setStatus(downloadedPackage, DataStatus.NOT_DOWNLOADED);
                        sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                        // обновляем статус загрузки
                        DalmenoDirectory.getInstance().updateDataInfo(downloadedPackage, -1L);
                        DalmenoDirectory.getInstance().flushDataInfo();
                        break;
                    // подразумеваем другой случай - пакет загружается и не требует проверку
                }
            }

            availablePackages = DalmenoDirectory.getInstance().getAvailablePackages();
            availableCodes = DalmenoDirectory.getInstance().getAvailableOfflineData();

            // Both arrays are sorted for the binary searches that follow.
            Arrays.sort(availablePackages);
            Arrays.sort(availableCodes);

            if(code != null) { //проверяем 1 пакет оффлайн-данных
                if(Arrays.binarySearch(availablePackages, code) > -1)
                    availablePackages = new String[] { code };
                else availablePackages = new String[0];
            }
            for(String availablePackage: availablePackages) {
                // A code that already has available data is being updated rather than first
                // installed, so it is marked UPDATING before unpacking.
                if(Arrays.binarySearch(availableCodes, availablePackage) > -1) { /* если оффлайн-данные с таким кодом уже
                                                                                    имеются и есть пакет с обновлениями*/
                    OfflineDataProgress.of(OfflineDataService.this).setStatus(availablePackage, DataStatus.UPDATING);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_PROGRESS_UPDATED));
                }
                unpackPackage(availablePackage);
            }
        }

        // offlineDataProgressCheck runs first so statuses left by interrupted work are reset
        // before any check sets new ones.
        private void doJob(String action, String code) {
            offlineDataProgressCheck();

            switch (action) {
                case ACTION_CHECK:
                    // For a full check, unpacked data is promoted before available data is
                    // verified, so promoted data is checked again, including the update lookup,
                    // before packages are processed.
                    unpackedDataCheck(code);
                    availableDataCheck(code);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_AVAILABILITY_CHECKED));
                    packagesCheck(code);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_PACKAGES_CHECKED));
                    break;
                case ACTION_CHECK_PACKAGES:
                    packagesCheck(code);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_PACKAGES_CHECKED));
                    break;
                case ACTION_CHECK_AVAILABLE_DATA:
                    availableDataCheck(code);
                    sendBroadcast(new Intent(OfflineDataProgress.ACTION_OFFLINE_DATA_AVAILABILITY_CHECKED));
                    break;
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            Intent job;
            // Polls until the queue is empty, so jobs queued while earlier ones run are handled in
            // this same pass, one at a time in arrival order.
            while((job = queue.poll()) != null) {
                OfflineDataService.this.activeAction = job.getAction();
                // A missing extra yields null, which makes each check process every package.
                OfflineDataService.this.activeCode = job.getStringExtra("code");
                doJob(activeAction, activeCode);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // stopSelf ends this instance; startService below resends each leftover job, which
            // reaches a new instance with its own queue and task.
            stopSelf();
            // requests that came after the last one was taken go to the service's next run
            Intent job;
            while ((job = queue.poll()) != null)
                startService(job);
        }

    };

}
