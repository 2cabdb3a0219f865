/*
 * Drives the payment plug-in's host API through Dart-side messages on a MainActivity engine under
 * Robolectric. Each test sends a method under the API prefix and waits up to 2 s for the reply
 * list: a success holds one value, and an error starts with its code. The tests cover
 * capabilities, registration, refused requests, and the one-payment gate across detach and
 * reattach.
 */
package alipay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.zalnezo.browser.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPluginTest {
    private static final String API = "dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.";
    private FlutterEngineWrapper engine;

    // MainActivity registers the plug-in on its engine.
    @Before
    public void start() {
        // pump advances the main looper 2 ms per run, so replies posted there can arrive while the
        // test waits.
        DartSide.pump = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        Robolectric.buildActivity(MainActivity.class).setup();
        engine = FlutterEngineWrapper.latest;
    }

    private DartSide.Reply send(String method, Object argument) {
        // An argument is sent as a one-element list, and a null argument is sent as no message at
        // all.
        return engine.dart.send(API + method, argument == null ? null : Arrays.asList(argument));
    }

    private static AlipaySdkRequest order(String order, AlipayEnvironment environment) {
        // Every request uses the operation id op-1, which the expected results echo back.
        return new AlipaySdkRequest("op-1", order, environment, true);
    }

    private static Object code(DartSide.Reply reply) {
        return ((List<?>) reply.await(2000).value).get(0);
    }

    @Test
    public void capabilities() {
        assertEquals(List.of(new AlipaySdkCapabilities(false)), send("capabilities", null).await(2000).value);
    }

    @Test
    public void registerApp() {
        assertEquals(Arrays.asList((Object) null), send("registerApp", "123456").await(2000).value);
    }

    @Test
    public void payAnswersTheSdkResult() {
        assertEquals(List.of(new AlipaySdkResult("op-1", "6001")),
                send("pay", order("app_id=1&biz=x", AlipayEnvironment.ONLINE)).await(2000).value);
    }

    @Test
    public void refusedRequests() {
        // A non-numeric app id and a blank order are invalid, and a sandbox order gives an
        // environment mismatch. Once the activity is detached, pay is unavailable.
        assertEquals("alipay_invalid_request", code(send("registerApp", "12a4")));
        assertEquals("alipay_invalid_request", code(send("pay", order(" ", AlipayEnvironment.ONLINE))));
        assertEquals("alipay_environment_mismatch", code(send("pay", order("o", AlipayEnvironment.SANDBOX))));
        engine.detachFromActivity();
        assertEquals("alipay_unavailable", code(send("pay", order("o", AlipayEnvironment.ONLINE))));
    }

    @Test
    public void onePaymentAtATime() {
        Activity activity = engine.activity;
        // first is left pending, so the gate stays held and a second pay is answered busy at once.
        DartSide.Reply first = send("pay", order("o", AlipayEnvironment.ONLINE));
        assertEquals("alipay_busy", code(send("pay", order("o", AlipayEnvironment.ONLINE))));
        engine.detachFromActivity();
        // Detaching answers the pending payment right away, before its worker finishes.
        assertEquals("alipay_host_detached", code(first));
        // The worker's late outcome frees the gate and leaves the answer alone.
        long end = System.currentTimeMillis() + 2000;
        // Pumps until the gate's current holder clears, for at most 2 s, so the worker's late
        // outcome is processed before the answer is checked again.
        while (AlipayPlugin.paymentGate.getCurrent().get() != null && System.currentTimeMillis() < end) {
            DartSide.pump.run();
        }
        assertEquals("alipay_host_detached", code(first));
        // After reattaching, the freed gate lets a new payment through, and it gets the SDK
        // result.
        engine.attachToActivity(activity);
        assertEquals(List.of(new AlipaySdkResult("op-1", "6001")),
                send("pay", order("o", AlipayEnvironment.ONLINE)).await(2000).value);
    }
}
