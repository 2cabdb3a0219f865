package obderix.cache;

import A5.B_2;
import A5.l_2;
import A5.u_2;
import A5.v_2;
import A5.x_2;
import A5.z_2;

import Q4.j_2;

import android.util.Log;

import e5.p_2;

import java.io.IOException;

import p5.q_2;

/**
 * Coroutine step that downloads a URL with GET and returns the body bytes.
 */
public final class UrlBytesReader extends W4.f_2 implements p_2 {
    public final f2.a request;

    public UrlBytesReader(f2.a request, U4.f_2 continuation) {
        super(continuation);
        this.request = request;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        q_2 coroutineScope = (q_2) scope;
        return ((UrlBytesReader) e((U4.f_2) continuation, coroutineScope)).g(j_2.a);
    }

    @Override
    public final U4.f_2 e(U4.f_2 continuation, Object value) {
        return new UrlBytesReader(this.request, continuation);
    }

    @Override
    public final Object g(Object result) {
        n2.a.o(result);
        // A new client is built on every call.
        u_2 httpClientBuilder = new u_2();
        v_2 httpClient = new v_2(httpClientBuilder);
        l_2 requestBuilder = new l_2(1);
        f2.a requestInfo = this.request;
        String url = requestInfo.c;
        // WebSocket schemes are fetched over plain HTTP(S)
        if (n5.p_2.s(url, "ws:", true)) {
            url = "http:".concat(url.substring(3));
        } else if (n5.p_2.s(url, "wss:", true)) {
            url = "https:".concat(url.substring(4));
        }
        A5.q_2 httpUrlBuilder = new A5.q_2();
        httpUrlBuilder.c(null, url);
        requestBuilder.b = httpUrlBuilder.a();
        requestBuilder.H("GET");
        x_2 httpRequest = new x_2(requestBuilder);
        try {
            z_2 response = new E5.q_2(httpClient, httpRequest).b();
            B_2 responseBody = response.w;
            // Bytes are returned only when both checks pass; otherwise the result is empty, as on
            // an I/O error.
            if (response.H && responseBody != null) {
                return responseBody.e();
            }
            return new byte[0];
        } catch (IOException e) {
            // Logs the URL as given, before any scheme rewrite.
            Log.w("Obderix", "reading file from " + requestInfo.c + " failed");
            return new byte[0];
        }
    }
}
