/*
 * Coroutine body that downloads a URL with a GET request and returns the response body as bytes.
 * ws and wss URLs are rewritten to http and https first. A failed status, a missing body or an
 * IOException gives an empty array, and the IOException case is logged with the URL.
 */
package obderix.cache;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import android.util.Log;

import kotlin.jvm.functions.Function2;

import java.io.IOException;

import kotlinx.coroutines.CoroutineScope;

public final class UrlBytesReader extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    public final UrlSource request;

    public UrlBytesReader(UrlSource request, Continuation continuation) {
        super(2, continuation);
        this.request = request;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((UrlBytesReader) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new UrlBytesReader(this.request, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // A new client is built on every call, so no connection pool is shared between downloads.
        OkHttpClient httpClient = new OkHttpClient(httpClientBuilder);
        Request.Builder requestBuilder = new Request.Builder();
        UrlSource requestInfo = this.request;
        String url = requestInfo.url;
        // WebSocket schemes are fetched over plain HTTP(S)
        if (StringsKt.startsWith(url, "ws:", true)) {
            url = "http:".concat(url.substring(3));
        } else if (StringsKt.startsWith(url, "wss:", true)) {
            url = "https:".concat(url.substring(4));
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, and that exception is
        // not caught below.
        HttpUrl httpUrl = HttpUrl.get(url);
        requestBuilder.url(httpUrl);
        requestBuilder.method("GET", null);
        Request httpRequest = requestBuilder.build();
        // The response is closed on every path, so its connection goes back to the pool.
        try (Response response = httpClient.newCall(httpRequest).execute()) {
            ResponseBody responseBody = response.body();
            // A non-2xx status, for example 404, returns an empty array, the same as a transport
            // failure.
            if (response.isSuccessful() && responseBody != null) {
                return responseBody.bytes();
            }
            return new byte[0];
        } catch (IOException e) {
            // The log shows the URL as first given, before any scheme rewrite.
            Log.w("Obderix", "reading file from " + requestInfo.url + " failed");
            return new byte[0];
        }
    }
}
