/*
 * Wraps the FileDownloader library behind one shared instance that holds one listener at a time.
 * download stores the caller's listener and starts a task whose events all reach the single
 * internal callback, which forwards each event to the current listener if one is set. Because the
 * listener field is shared, a later download or setListener call redirects the events of every
 * running task to the new listener. clearListener silences those events without stopping the
 * downloads.
 */
package ir.zalredor.lookobook.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.FileDownloadListener;

public class DownloadHelper {

    /**
     * Read by every callback method; while it is null, events are dropped.
     */
    private DownloadListener listener;

    /**
     * One callback object serves every task, which is what lets pauseDownload reach all of them at
     * once.
     */
    private FileDownloadListener callback = new FileDownloadListener() {
        @Override
        protected void blockComplete(BaseDownloadTask baseDownloadTask) throws Throwable {
            // Only blockComplete and connected call the base implementation before forwarding; the
            // other events go straight to the listener.
            super.blockComplete(baseDownloadTask);

            if (listener != null)
                listener.onBlockComplete(baseDownloadTask);
        }

        @Override
        protected void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            if (listener != null)
                listener.onPending(baseDownloadTask, soFarBytes, totalBytes);
        }

        @Override
        protected void connected(BaseDownloadTask baseDownloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.connected(baseDownloadTask, etag, isContinue, soFarBytes, totalBytes);

            if (listener != null)
                listener.onConnected(baseDownloadTask, etag, isContinue, soFarBytes, totalBytes);
        }

        @Override
        protected void error(BaseDownloadTask baseDownloadTask, Throwable e) {
            if (listener != null)
                listener.onError(baseDownloadTask, e);
        }

        @Override
        protected void completed(BaseDownloadTask baseDownloadTask) {
            if (listener != null)
                listener.onCompleted(baseDownloadTask);
        }

        @Override
        protected void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            if (listener != null)
                listener.onProgress(baseDownloadTask, soFarBytes, totalBytes);
        }

        @Override
        protected void warn(BaseDownloadTask baseDownloadTask) {
            if (listener != null)
                listener.onWarn(baseDownloadTask);
        }

        @Override
        protected void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            if (listener != null)
                listener.onPaused(baseDownloadTask, soFarBytes, totalBytes);
        }

        @Override
        protected void started(BaseDownloadTask baseDownloadTask) {
            if (listener != null)
                listener.onStarted(baseDownloadTask);
        }
    };

    /**
     * The instance is created on the first getInstance call, and class initialisation guarantees
     * it is created only once, even across threads.
     */
    private static final class InstanceHolder {
        private static final DownloadHelper INSTANCE = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * The current listener is replaced before the task starts, so events from any earlier download
     * that is still running now reach this listener as well. FileDownloader writes the file to
     * path.
     */
    public void download(String url, String path, DownloadListener listener) {
        this.listener = listener;
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setListener(callback).start();
    }

    /**
     * Pauses every task started with the shared callback, not just the most recent one.
     */
    public void pauseDownload() {
        FileDownloader.getImpl().pause(callback);
    }

    /**
     * Stops forwarding without pausing anything; the downloads keep running and their events are
     * discarded.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Implementers must supply every method. Each one receives the FileDownloadListener event of
     * the matching name, with the same arguments.
     */
    public interface DownloadListener {
        void onBlockComplete(BaseDownloadTask baseDownloadTask);
        void onPending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes);
        void onConnected(BaseDownloadTask baseDownloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes);
        // Error
        void onError(BaseDownloadTask baseDownloadTask, Throwable e);
        // Download completed
        void onCompleted(BaseDownloadTask baseDownloadTask);
        // Progress
        void onProgress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes);
        void onWarn(BaseDownloadTask baseDownloadTask);
        // Pause
        void onPaused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes);
        void onStarted(BaseDownloadTask baseDownloadTask);
    }

}
