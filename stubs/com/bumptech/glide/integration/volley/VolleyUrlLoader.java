// Stand-in for com.bumptech.glide.integration.volley.VolleyUrlLoader (Glide's volley-integration
// 1.x, which no Maven registry serves).
package com.bumptech.glide.integration.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Lets Glide fetch URLs through a Volley RequestQueue: each load is a GET request for the URL's
 * bytes, waited for on Glide's own thread and handed back as a stream.
 */
public class VolleyUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    private final RequestQueue mRequestQueue;

    public VolleyUrlLoader(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
        return new VolleyStreamFetcher(mRequestQueue, url);
    }

    /**
     * Builds loaders that all use the given queue.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final RequestQueue mRequestQueue;

        /**
         * Only a queue can be passed here, unlike Glide's Factory, which also takes a Context and
         * then uses a shared queue of its own.
         */
        public Factory(RequestQueue requestQueue) {
            mRequestQueue = requestQueue;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new VolleyUrlLoader(mRequestQueue);
        }

        @Override
        public void teardown() {
        }
    }

    private static class VolleyStreamFetcher implements DataFetcher<InputStream> {
        private final RequestQueue mRequestQueue;
        private final GlideUrl mUrl;
        private final RequestFuture<byte[]> mFuture = RequestFuture.newFuture();

        VolleyStreamFetcher(RequestQueue requestQueue, GlideUrl url) {
            mRequestQueue = requestQueue;
            mUrl = url;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            BytesRequest request = new BytesRequest(mUrl, priority, mFuture);
            mFuture.setRequest(request);
            mRequestQueue.add(request);
            return new ByteArrayInputStream(mFuture.get());
        }

        @Override
        public void cleanup() {
        }

        @Override
        public String getId() {
            return mUrl.getCacheKey();
        }

        /**
         * Cancels the request, and fails the wait in loadData, which a cancelled request would
         * otherwise never end.
         */
        @Override
        public void cancel() {
            mFuture.cancel(true);
            mFuture.onErrorResponse(new VolleyError("Request cancelled"));
        }
    }

    private static class BytesRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        // Request has a nested Priority of its own, so Glide's is named in full here.
        private final com.bumptech.glide.Priority mPriority;
        private final Map<String, String> mHeaders;

        BytesRequest(GlideUrl url, com.bumptech.glide.Priority priority, RequestFuture<byte[]> future) {
            super(Method.GET, url.toStringUrl(), future);
            mListener = future;
            mPriority = priority;
            mHeaders = url.getHeaders();
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        public Priority getPriority() {
            switch (mPriority) {
                case IMMEDIATE:
                    return Priority.IMMEDIATE;
                case HIGH:
                    return Priority.HIGH;
                case LOW:
                    return Priority.LOW;
                default:
                    return Priority.NORMAL;
            }
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }
    }
}
