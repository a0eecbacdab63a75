package com.zalsano.emerceupdate2voice.loaders;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Класс позволяет скачивать файлы по http с сохранением в заданный файл
 */

public class FilesLoader {

    /**
     * Message codes posted to the main thread for delegates.
     */
    private final static int MSG_TASK_SCHEDULED = 1;
    private final static int MSG_TASK_STARTED = 2;
    private final static int MSG_TASK_COMPLETED = 3;

    private static volatile FilesLoader instance;
    private final LinkedList<FileLoadTask> tasksQueue = new LinkedList<>();
    /**
     * Delegate callbacks run on the main looper, the same thread that registers delegates, so
     * delegateReferences needs no locking.
     */
    private final UiNotificationHandler notificationHandler = new UiNotificationHandler(Looper.getMainLooper());
    /**
     * Weak references let delegates be collected without unregistering; dead entries are skipped
     * and pruned on unregister.
     */
    private List<WeakReference<Delegate>> delegateReferences = new ArrayList<>();
    private final WorkerThread workerThread;

    public static FilesLoader getInstance() {
        // Small optimization to double check pattern. Eliminates synchronization
        // access on instantiated object.
        if (instance == null) {
            synchronized (FilesLoader.class) {
                if (instance == null) {
                    instance = new FilesLoader();
                }
            }
        }
        return instance;
    }

    private FilesLoader() {
        workerThread = new WorkerThread();
        workerThread.start();
    }

    /**
     * Queues a download unless one for the same fileEntityId is queued or running; duplicates are
     * silently dropped.
     */
    public void scheduleFileLoadTask(final FileLoadTask task) {
        // Check if file is currently in tasks list. If so do nothing
        boolean fileIsInQueue = false;
        boolean fileIsCurrentProcessing = false;
        // First, look up the queue
        synchronized (tasksQueue) {
            for (FileLoadTask t : tasksQueue) {
                if (t.getFileEntityId() == task.getFileEntityId()) {
                    fileIsInQueue = true;
                    break;
                }
            }
        }
        // If not found in the queue then look at the current processing task
        if (!fileIsInQueue) {
            // Checked outside the queue lock, so a task finishing between the two checks can be
            // scheduled again.
            fileIsCurrentProcessing = (workerThread.getCurrentExecutedTaskId() == task.fileEntityId);
        }
        // let thread do his work if necessary, otherwise let known about it
        if (!fileIsInQueue && !fileIsCurrentProcessing) {
            synchronized (tasksQueue) {
                tasksQueue.addLast(task);
                tasksQueue.notify();
                // also let UI noticed about it (in main thread)
                notificationHandler.sendMessage(notificationHandler.obtainMessage(MSG_TASK_SCHEDULED, new FileLoadTask(task)));
            }
        }
    }

    /**
     * Method check if loader already knows about task and (started its own processing or just waits)
     * @param taskId - fileEntityId
     */
    public boolean isTaskInProgress(int taskId) {
        boolean found = false;
        // to make sure thread pause not in its iteration
        synchronized (tasksQueue) {
            // First, find it in queue
            for (FileLoadTask task : tasksQueue) {
                if (task.getFileEntityId() == taskId) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            // Looks like task is not in queue, check's if it's currently running
            found = (workerThread.getCurrentExecutedTaskId() == taskId);
        }
        return found;
    }

    public void registerDelegate(Delegate delegate) {
        // Delegate list is only touched on the main thread; other threads fail fast.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }
        if (delegate != null) {
            WeakReference<Delegate> reference = new WeakReference<>(delegate);
            delegateReferences.add(reference);
        }
    }

    public void unregisterDelegate(Delegate delegate) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }
        if (delegate != null) {
            // remove all dead references and self at single iteration
            Set<WeakReference<Delegate>> itemsForDeletion = new HashSet<>(delegateReferences.size());
            for (WeakReference<Delegate> reference : delegateReferences) {
                Delegate d = reference.get();
                if (d != null && d == delegate) {
                    itemsForDeletion.add(reference);
                } else if (d == null) {
                    itemsForDeletion.add(reference);
                }
            }
            delegateReferences.removeAll(itemsForDeletion);
        }
    }

    /**
     * Worker method for pdf file load
     *
     * @param url        - url for target pdf file
     * @param resultFile - file where to save
     * @throws IOException
     */
    public static void loadFile(String url, File resultFile) throws IOException {
        // Downloads into a uniquely named temp file in the target directory, then copies it to
        // resultFile, so a failed download does not replace resultFile.
        long startTime = System.currentTimeMillis();
        // create temp file in the same dir
        File internalTempFile;
        do {
            internalTempFile = new File(resultFile.getParent(), UUID.randomUUID().toString());
        } while (internalTempFile.exists());

        // Prepare request headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "*/*");
        // Network or copy errors propagate; the temp file is removed either way.
        headers.put("Content-Type", "application/pdf");

        try {
            Network.downloadFile(internalTempFile, new NetworkRequest(url, null, NetworkRequest.Method.GET, headers));

            FilesUtils.copyFile(internalTempFile, resultFile, Long.MAX_VALUE);
        } finally {
            // Remove temp file
            internalTempFile.delete();
        }

        // keep the whole load at least 4 seconds long
        long time = System.currentTimeMillis() - startTime;
        // Pads the whole call to at least 4 seconds, e.g. a 1500 ms load sleeps 2500 ms.
        if (time < 4000) {
            try {
                Thread.sleep(4000 - time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public interface Delegate {
        // All methods passed file(page) entity id and download link
        void onTaskScheduled(int fileId, String url);

        void onTaskStarted(int fileId, String url);

        void onTaskCompleted(int fileId, boolean resultOK, String url);
    }

    public static class FileLoadTask {
        private int fileEntityId;
        private String fileEntityLink;
        private File localFile;

        public FileLoadTask(int fileEntityId, String fileEntityLink, File localFile) {
            this.fileEntityId = fileEntityId;
            this.fileEntityLink = fileEntityLink;
            this.localFile = localFile;
        }

        /**
         * Copy used for UI messages so the worker's task is not shared with the main thread.
         */
        private FileLoadTask(FileLoadTask task) {
            this.fileEntityId = task.fileEntityId;
            this.fileEntityLink = task.fileEntityLink;
            this.localFile = new File(task.localFile.getAbsolutePath());
        }

        /**
         * @return the fileEntityId
         */
        public int getFileEntityId() {
            return fileEntityId;
        }

        /**
         * @return the fileEntityLink
         */
        public String getFileEntityLink() {
            return fileEntityLink;
        }

        /**
         * @return the localFile
         */
        public File getFileEntityLocalName() {
            return localFile;
        }
    }

    private class UiNotificationHandler extends Handler {

        private UiNotificationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Iterator<WeakReference<Delegate>> iterator = new ArrayList<>(delegateReferences).iterator();
            while (iterator.hasNext()) {
                WeakReference<Delegate> reference = iterator.next();
                Delegate delegate = reference.get();
                if (delegate != null) {
                    FileLoadTask task;
                    switch (msg.what) {
                        case MSG_TASK_SCHEDULED:
                            task = (FileLoadTask) msg.obj;
                            delegate.onTaskScheduled(task.getFileEntityId(), task.getFileEntityLink());
                            break;
                        case MSG_TASK_STARTED:
                            task = (FileLoadTask) msg.obj;
                            delegate.onTaskStarted(task.getFileEntityId(), task.getFileEntityLink());
                            break;
                        case MSG_TASK_COMPLETED:
                            task = (FileLoadTask) msg.obj;
                            // msg.arg1 > 0 only for success
                            delegate.onTaskCompleted(task.getFileEntityId(), msg.arg1 > 0, task.getFileEntityLink());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Single background thread; downloads run one at a time in FIFO order.
     */
    private class WorkerThread extends Thread {
        private FileLoadTask mCurrentProcessingTask;

        /**
         * @return the currentExecutedTaskId
         */
        private int getCurrentExecutedTaskId() {
            // Returns -1 when idle; reading under the queue lock keeps it consistent with
            // scheduling checks.
            synchronized (tasksQueue) {
                return (mCurrentProcessingTask != null ? mCurrentProcessingTask.getFileEntityId() : -1);
            }
        }

        @Override
        public void run() {
            // Never exits; interrupts while waiting are logged and waiting resumes.
            while (true) {
                FileLoadTask task;
                synchronized (tasksQueue) {
                    while (tasksQueue.isEmpty()) {
                        try {
                            tasksQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    task = tasksQueue.removeFirst();
                    // save currentProcessingTask
                    mCurrentProcessingTask = task;
                }
                // Let UI known that we have task to execute
                notificationHandler.sendMessage(notificationHandler.obtainMessage(MSG_TASK_STARTED, new FileLoadTask(task)));

                // Ok, do the job
                boolean result = true;
                try {
                    FilesLoader.loadFile(task.getFileEntityLink(), task.getFileEntityLocalName());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (tasksQueue) {
                    mCurrentProcessingTask = null;
                }
                // Let UI know about result
                notificationHandler.sendMessage(notificationHandler.obtainMessage(MSG_TASK_COMPLETED, result ? 1 : 0, 0, new FileLoadTask(task)));
            }
        }
    }
}
