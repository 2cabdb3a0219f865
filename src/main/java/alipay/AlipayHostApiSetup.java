/*
 * Binds three Flutter message channels for the payment host API: capabilities, registerApp and
 * pay. All three share one lazily built codec. Each channel either gets a PaymentHandler wrapping
 * the plugin, or has its handler removed when the plugin is null. The plugin calls setUp with
 * itself when attached to the engine and with null when detached, so the channels only answer
 * while an engine is attached.
 */
package alipay;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class AlipayHostApiSetup {
  public static final AlipayHostApiSetup INSTANCE = new AlipayHostApiSetup();
  // Lazily created codec shared by all channels
  public static final Lazy messageCodec;

  static {
    // The codec is built on first use of getValue, which happens in the first setUp call, and
    // every channel reuses that one instance.
    messageCodec = LazyKt.lazy(new AlipayCodecInitializer(5));
  }

  // Registers the handlers of the host API channels, or clears them when the API is null
  public static void setUp(
      AlipayHostApiSetup alipayHostApiSetup,
      BinaryMessenger binaryMessenger,
      AlipayPlugin alipayHostApi) {
    // With a non-empty suffix such as "x", channel names would end in ".x"; with the empty suffix
    // used here, the check below resets channelSuffix to "" so the names carry no trailing dot.
    String suffix = "";
    String channelSuffix = "." + suffix;
    if (suffix.length() <= 0) {
      channelSuffix = "";
    }
    BasicMessageChannel basicMessageChannel =
        new BasicMessageChannel(
            binaryMessenger,
            Intrinsics.stringPlus(
                "dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.capabilities",
                channelSuffix),
            (MessageCodec) messageCodec.getValue(),
            null);
    // Each channel's handler is built with a distinct index: 0 for capabilities, 1 for registerApp
    // and 2 for pay.
    if (alipayHostApi != null) {
      basicMessageChannel.setMessageHandler(new PaymentHandler(alipayHostApi, 0));
    } else {
      // A null handler unregisters the channel, so later messages on it from Dart reach no plugin
      // code.
      basicMessageChannel.setMessageHandler(null);
    }
    BasicMessageChannel basicMessageChannel2 =
        new BasicMessageChannel(
            binaryMessenger,
            Intrinsics.stringPlus(
                "dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.registerApp",
                channelSuffix),
            (MessageCodec) messageCodec.getValue(),
            null);
    if (alipayHostApi != null) {
      basicMessageChannel2.setMessageHandler(new PaymentHandler(alipayHostApi, 1));
    } else {
      basicMessageChannel2.setMessageHandler(null);
    }
    BasicMessageChannel basicMessageChannel3 =
        new BasicMessageChannel(
            binaryMessenger,
            Intrinsics.stringPlus("dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.pay", channelSuffix),
            (MessageCodec) messageCodec.getValue(),
            null);
    if (alipayHostApi != null) {
      basicMessageChannel3.setMessageHandler(new PaymentHandler(alipayHostApi, 2));
    } else {
      basicMessageChannel3.setMessageHandler(null);
    }
  }
}
