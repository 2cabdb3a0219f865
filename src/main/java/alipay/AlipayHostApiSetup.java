package alipay;

import A5.l_2;

/**
 * Single shared instance; setUp takes it only as a receiver.
 */
public final class AlipayHostApiSetup {
  public static final AlipayHostApiSetup INSTANCE = new AlipayHostApiSetup();
  // Lazily created codec shared by all channels
  public static final Q4.g_2 messageCodec;

  static {
    // Built once per class load and shared by all three channels.
    K4.f_2 codecFactory = new K4.f_2(5);
    messageCodec = new Q4.g_2(codecFactory);
  }

  // Registers the handlers of the host API channels, or clears them when the API is null
  public static void setUp(
      AlipayHostApiSetup alipayHostApiSetup,
      E4.f_2 binaryMessenger,
      AlipayPlugin alipayHostApi) {
    // With an empty suffix, names get no trailing dot, e.g. "...AlipayAppPayHostApi.pay".
    String suffix = "";
    String channelSuffix = "." + suffix;
    if (suffix.length() <= 0) {
      channelSuffix = "";
    }
    Q4.g_2 codec = messageCodec;
    l_2 basicMessageChannel =
        new l_2(
            binaryMessenger,
            c5.a.y(
                "dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.capabilities",
                channelSuffix),
            (E4.l_2) codec.getValue(),
            null,
            3);
    // Each channel gets its own handler index; keep the index paired with its channel name.
    if (alipayHostApi != null) {
      basicMessageChannel.L(new AlipayMessageHandler(alipayHostApi, 0));
    } else {
      // A null handler detaches the channel from a previously registered API.
      basicMessageChannel.L(null);
    }
    l_2 basicMessageChannel2 =
        new l_2(
            binaryMessenger,
            c5.a.y(
                "dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.registerApp",
                channelSuffix),
            (E4.l_2) codec.getValue(),
            null,
            3);
    if (alipayHostApi != null) {
      basicMessageChannel2.L(new AlipayMessageHandler(alipayHostApi, 1));
    } else {
      basicMessageChannel2.L(null);
    }
    l_2 basicMessageChannel3 =
        new l_2(
            binaryMessenger,
            c5.a.y("dev.flutter.pigeon.browser_flutter.AlipayAppPayHostApi.pay", channelSuffix),
            (E4.l_2) codec.getValue(),
            null,
            3);
    if (alipayHostApi != null) {
      basicMessageChannel3.L(new AlipayMessageHandler(alipayHostApi, 2));
    } else {
      basicMessageChannel3.L(null);
    }
  }
}
