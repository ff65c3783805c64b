/*
 * Sends JSON requests and multipart file uploads over OkHttp, blocking the calling thread until a
 * response arrives. sendRequest appends a relative path to the configured server root plus
 * "ws/v1/" and can add the stored account token, while uploadFile posts one file to a full URL.
 * Both return the response body on success and null otherwise. Exceptions go to handleError, which
 * picks one ApiCallback method from the exception type and the HTTP status.
 */
package ir.zalredor.lookobook.api;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ApiClient {

    /**
     * Computed once per instance, so a later change to the server_root setting only reaches
     * clients created afterwards.
     */
    private final String baseUrl = getServerRoot() + "ws/v1/";
    private final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    static final MediaType PNG_TYPE = MediaType.parse("image/png");
    /**
     * While null, handleError reports nothing and failures are only printed.
     */
    private ApiCallback callback;


    interface ApiCallback {

        void onOffline();

        void onError(int code, String message);

        void onServerError(int code, String message);

        void onClientError(int code, String message);

        void onUnknownError(int code, String message);

    }


    void setCallback(ApiCallback callback) {
        this.callback = callback;
    }


    /**
     * Must run off Android's main thread because execute() blocks. A null payload leaves the
     * builder at its default GET; otherwise the payload is POSTed as UTF-8 JSON.
     */
    String sendRequest(String url, boolean isPrivate, String payload) {
        String result = null;
        // Stays 0 if the exception comes before any response, such as a refused connection, which
        // then falls to onClientError.
        int code = 0;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request.Builder request = new Request.Builder();

            if (isPrivate) {
                request.header("Authorization", getAuthorization());
            }

            if (payload != null) {
                request.post(RequestBody.create(jsonType, payload));
            }

            request.url(baseUrl + url);

            Response response = client.newCall(request.build()).execute();

            code = response.code();

            if (response.isSuccessful()) {
                result = response.body().string();
            } else {
                // The error body becomes the exception message, which is later sent to analytics
                // and, for codes 460 to 499, to the callback.
                throw new Exception(response.body().string());
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleError(e, code);
        }

        return result;
    }


    /**
     * Unlike sendRequest, url is used without the baseUrl prefix and no Authorization header is
     * added, and the timeouts are 60 seconds. The form part is named "filedata" and takes the
     * current time in milliseconds as its file name.
     */
    String uploadFile(String url, String filePath, MediaType type) {
        String result = null;
        int code = 0;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("filedata", String.valueOf(System.currentTimeMillis()),
                            RequestBody.create(type, new File(filePath)))
                    .build();

            Request.Builder request = new Request.Builder()
                    .url(url)
                    .post(body);

            Response response = client.newCall(request.build()).execute();

            code = response.code();

            if (response.isSuccessful()) {
                result = response.body().string();
            } else {
                // A non-2xx upload just closes the response: no callback fires and null is
                // returned.
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleError(e, code);
        }

        return result;
    }


    /**
     * The server's root, "https://api.example/" unless the "server_root" setting (in its own
     * preferences file, "server", which logging out leaves alone) points elsewhere.
     */
    static String getServerRoot() {
        return new SettingsStore(App.getInstance(), "server").getString("server_root", "https://api.example/");
    }


    private String getAuthorization() {
        return AccountStore.getToken(App.getInstance().getApplicationContext());
    }


    // Network failures count as offline; the rest are sorted by HTTP status code
    private void handleError(Exception error, int code) {
        if (callback != null) {
            // Ranges are tested in this order, so 460 to 499 is taken before the general 4xx
            // branch. For example, 404 goes to onError with client_problem, 470 to onUnknownError
            // with the server's message, and 503 to onServerError. Anything else, code 0 included,
            // goes to onClientError.
            if (error instanceof UnknownHostException || error instanceof SocketTimeoutException) {
                callback.onOffline();
            } else if (code >= 460 && code <= 499) {
                AppUtils.sendAnalyticsEvent("EXCEPTION_460_499", error.getMessage());
                callback.onUnknownError(code, error.getMessage());
            } else if (code >= 500 && code < 600) {
                AppUtils.sendAnalyticsEvent("EXCEPTION_500_600", error.getMessage());
                callback.onServerError(code, App.getInstance().getString(R.string.server_problem));
            } else if (code >= 400 && code < 500) {
                AppUtils.sendAnalyticsEvent("EXCEPTION_400_500", error.getMessage());
                callback.onError(code, App.getInstance().getString(R.string.client_problem));
            } else {
                AppUtils.sendAnalyticsEvent("EXCEPTION", error.getMessage());
                callback.onClientError(code, App.getInstance().getString(R.string.unknown_problem));
            }
        }
    }

}
