/*
 * An OkHttp interceptor that lets the request through first and then logs it together with the
 * response status; the level given at construction decides whether bodies are added.
 */
package sr.pago.sdk.services;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import sr.pago.sdk.utils.Logger;

/**
 * Logs each API call: its method, URL and status, and in DEVELOPMENT its request and response bodies too.
 */
public class LogginInterceptor implements Interceptor {
    private static final String TAG = "LogginInterceptor";

    public enum Level {
        DEVELOPMENT, PRODUCTION
    }

    private final Level level;

    public LogginInterceptor(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Proceeding first makes the status code available for the log line.
        Response response = chain.proceed(request);
        String line = request.method() + " " + request.url() + " -> " + response.code();
        if (level == Level.DEVELOPMENT) {
            Buffer body = new Buffer();
            // A request without a body, such as a GET, logs an empty line in its place.
            if (request.body() != null) {
                request.body().writeTo(body);
            }
            // peekBody reads a copy, so the response returned below still has its body unread;
            // Long.MAX_VALUE puts no cap on the copied size.
            line += "\n" + body.readUtf8() + "\n" + response.peekBody(Long.MAX_VALUE).string();
        }
        Logger.logDebug(TAG, line);
        return response;
    }
}
