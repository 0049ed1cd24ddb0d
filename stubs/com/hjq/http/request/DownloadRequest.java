package com.hjq.http.request;

import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestHandler;
import com.hjq.http.exception.NullBodyException;
import com.hjq.http.exception.ResponseException;
import com.hjq.http.listener.OnDownloadListener;
import com.hjq.http.model.HttpMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Stand-in for EasyHttp's DownloadRequest: writes the response body of a URL to a file, reporting progress in percent. */
public final class DownloadRequest extends HttpRequest<DownloadRequest> {

    private HttpMethod mMethod = HttpMethod.GET;
    private File mFile;
    private String mUrl;
    private OnDownloadListener mListener;

    public DownloadRequest(LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    public DownloadRequest method(HttpMethod method) {
        mMethod = method;
        return this;
    }

    public DownloadRequest file(File file) {
        mFile = file;
        return this;
    }

    public DownloadRequest url(String url) {
        mUrl = url;
        return this;
    }

    public DownloadRequest listener(OnDownloadListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    Request createRequest(String url, Map<String, Object> params) {
        return new Request.Builder().url(url)
                .method(mMethod.name(), mMethod == HttpMethod.GET ? null : new FormBody.Builder().build()).build();
    }

    public void start() {
        IRequestHandler handler = EasyConfig.getInstance().getHandler();
        post(() -> mListener.onDownloadStart(mFile));
        handler.downloadStart(this, mFile);
        Call call;
        try {
            call = EasyConfig.getInstance().getClient().newCall(createRequest(mUrl, null));
        } catch (Exception e) {
            fail(handler, e);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new ResponseException("responseCode: " + r.code() + ", message: " + r.message(), r);
                    }
                    ResponseBody body = r.body();
                    if (body == null) {
                        throw new NullBodyException("The response body is empty");
                    }
                    write(body);
                    handler.downloadSucceed(DownloadRequest.this, r, mFile);
                    post(() -> mListener.onDownloadSuccess(mFile));
                    post(() -> mListener.onDownloadEnd(mFile));
                } catch (Exception e) {
                    fail(handler, e);
                }
            }

            @Override
            public void onFailure(Call c, IOException e) {
                fail(handler, e);
            }
        });
    }

    private void write(ResponseBody body) throws IOException {
        File parent = mFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        long total = body.contentLength();
        long done = 0;
        int last = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(mFile)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != last) {
                    last = progress;
                    post(() -> mListener.onDownloadProgressChange(mFile, progress));
                }
            }
        }
    }

    private void fail(IRequestHandler handler, Exception e) {
        Exception error = handler.downloadFail(this, e);
        post(() -> mListener.onDownloadFail(mFile, error));
        post(() -> mListener.onDownloadEnd(mFile));
    }
}
