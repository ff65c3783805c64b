package ir.zalredor.lookobook.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import ir.zalredor.lookobook.utils.FileDownloader;
import com.liulishuo.filedownloader.i_2;

public class DownloadHelper {

    private DownloadListener listener;

    private i_2 callback = new i_2() {
        @Override
        protected void a(BaseDownloadTask baseDownloadTask) {
            super.a(baseDownloadTask);

            if (listener != null)
                listener.onBlockComplete(baseDownloadTask);
        }

        @Override
        protected void a(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            if (listener != null)
                listener.onPending(baseDownloadTask, soFarBytes, totalBytes);
        }

        @Override
        protected void a(BaseDownloadTask baseDownloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.a(baseDownloadTask, etag, isContinue, soFarBytes, totalBytes);

            if (listener != null)
                listener.onConnected(baseDownloadTask, etag, isContinue, soFarBytes, totalBytes);
        }

        @Override
        protected void a(BaseDownloadTask baseDownloadTask, Throwable e) {
            if (listener != null)
                listener.onError(baseDownloadTask, e);
        }

        @Override
        protected void b(BaseDownloadTask baseDownloadTask) {
            if (listener != null)
                listener.onCompleted(baseDownloadTask);
        }

        @Override
        protected void b(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            if (listener != null)
                listener.onProgress(baseDownloadTask, soFarBytes, totalBytes);
        }

        @Override
        protected void c(BaseDownloadTask baseDownloadTask) {
            if (listener != null)
                listener.onWarn(baseDownloadTask);
        }

        @Override
        protected void c(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            if (listener != null)
                listener.onPaused(baseDownloadTask, soFarBytes, totalBytes);
        }

        @Override
        protected void d(BaseDownloadTask baseDownloadTask) {
            if (listener != null)
                listener.onRetry(baseDownloadTask);
        }
    };

    private static final class InstanceHolder {
        private static final DownloadHelper INSTANCE = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(String url, String path, DownloadListener listener) {
        this.listener = listener;
        FileDownloader.a().a(url)
                .a(path)
                .a(callback).c();
    }

    public void unbindListener() {
        FileDownloader.a().a(callback);
    }

    public void clearListener() {
        listener = null;
    }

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
        void onRetry(BaseDownloadTask baseDownloadTask);
    }

}
