package com.bradania.android.sdk.speedtest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Server-sent event streams for the upload workers, on okhttp-sse.
 */
public class EventSources {

    public interface EventSource {
        void close();

        interface EventSourceListener {
            void onOpen(EventSource eventSource, Response response);

            void onMessage(EventSource eventSource, String id, String event, String message);

            void onComment(EventSource eventSource, String comment);

            boolean onRetryTime(EventSource eventSource, long retryInMillis);

            boolean onRetryError(EventSource eventSource, Throwable t, Response response);

            void onClosed(EventSource eventSource);

            Request onPreRetry(EventSource eventSource, Request originalRequest);
        }
    }

    public static class EventSourceFactory {
        /**
         * A read timeout of 0 disables it, which the long-lived event stream needs.
         */
        private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();

        public EventSource newEventSource(Request request, EventSource.EventSourceListener listener) {
            // The one-element array lets the close lambda reach the stream that is assigned after
            // the lambda is created.
            okhttp3.sse.EventSource[] stream = new okhttp3.sse.EventSource[1];
            EventSource source = () -> stream[0].cancel();
            stream[0] = okhttp3.sse.EventSources.createFactory(client).newEventSource(request, new okhttp3.sse.EventSourceListener() {
                @Override
                public void onOpen(okhttp3.sse.EventSource eventSource, Response response) {
                    listener.onOpen(source, response);
                }

                @Override
                public void onEvent(okhttp3.sse.EventSource eventSource, String id, String type, String data) {
                    // The SSE event type is passed on as the event argument.
                    listener.onMessage(source, id, type, data);
                }

                @Override
                public void onClosed(okhttp3.sse.EventSource eventSource) {
                    listener.onClosed(source);
                }

                @Override
                public void onFailure(okhttp3.sse.EventSource eventSource, Throwable t, Response response) {
                    // Every failure becomes onRetryError and its return value is ignored.
                    // onComment, onRetryTime and onPreRetry are never called from here.
                    listener.onRetryError(source, t, response);
                }
            });
            return source;
        }
    }
}
