/*
 * Lets the Alipay types cross a Flutter message channel. writeValue puts a one-byte tag, 129 to
 * 132, before each Alipay value and then writes the value's code or field list, and
 * readValueOfType turns the same tag back into that type. The two methods must agree on every tag,
 * so a tag changed on one side has to change on the other.
 */
package alipay;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The Pigeon codec of the AlipayAppPayHostApi channels: the standard codec, plus its enum as its
 * code and its data classes as their field lists.
 */
@SuppressWarnings("unchecked")
public final class AlipayPigeonCodec extends StandardMessageCodec {
    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            // Java bytes are signed, so the tag written as 129 is read back as -127; the (byte)
            // cast makes each case match what stream.write(129) put on the wire.
            case (byte) 129: {
                Object code = readValue(buffer);
                // A null code stays null, and so does a code that no constant carries, because
                // ofRaw returns null for it instead of throwing.
                return code == null ? null : AlipayEnvironment.converter.ofRaw(((Number) code).intValue());
            }
            case (byte) 130:
                return AlipaySdkRequest.fromList((ArrayList<Object>) readValue(buffer));
            case (byte) 131:
                return AlipaySdkResult.fromList((ArrayList<Object>) readValue(buffer));
            case (byte) 132:
                return AlipaySdkCapabilities.fromList((ArrayList<Object>) readValue(buffer));
            default:
                // Any other tag is one of the standard codec's own types.
                return super.readValueOfType(type, buffer);
        }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof AlipayEnvironment) {
            stream.write(129);
            writeValue(stream, ((AlipayEnvironment) value).code);
        } else if (value instanceof AlipaySdkRequest) {
            stream.write(130);
            writeValue(stream, ((AlipaySdkRequest) value).toList());
        } else if (value instanceof AlipaySdkResult) {
            stream.write(131);
            writeValue(stream, ((AlipaySdkResult) value).toList());
        } else if (value instanceof AlipaySdkCapabilities) {
            stream.write(132);
            writeValue(stream, ((AlipaySdkCapabilities) value).toList());
        } else {
            super.writeValue(stream, value);
        }
    }
}
