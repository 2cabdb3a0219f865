/*
 * Defines the messages for one screenshot call from Flutter to the host. The request has an
 * optional region and target width. The returned frame holds raw pixel bytes with their size, row
 * stride and pixel format. PigeonCodec writes each type as a one-byte tag followed by its field
 * list and rebuilds it with fromList when reading. setUp registers a handler on the capture
 * channel. Each incoming message is unpacked in onCaptureMessage and passed to the api's capture
 * method, whose NullableResult callback sends the reply.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/** Generated class from Pigeon. */
@SuppressWarnings({"unused", "unchecked", "CodeBlock2Expr", "RedundantSuppression"})
public class WebViewScreenshot {
  // Builds the three-element error reply in code, message and details order. A FlutterError keeps
  // its own three values. Any other Throwable uses its toString as the code, its simple class name
  // as the message, and its cause plus full stack trace as the details. For example, new
  // IllegalStateException("x") gives "java.lang.IllegalStateException: x",
  // "IllegalStateException", then "Cause: null, Stacktrace: ...".
  @NonNull
  public static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      // getCause may be null, and string concatenation then prints the word null.
      errorList.add(
        "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  // Exception that carries a chosen code and details beside its message, so wrapError can send
  // them as they are instead of deriving them from the exception class.
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. */
    public final Object details;

    /**
     * message is stored by RuntimeException and read back through getMessage in wrapError; code
     * and details are kept exactly as passed.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  // Marks builder setters whose returned builder may be dropped. With CLASS retention the mark is
  // recorded in class files but not kept by the VM at run time.
  @Retention(RetentionPolicy.CLASS)
  @Target(ElementType.METHOD)
  public @interface CanIgnoreReturnValue {}

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static final class ScreenshotRequest {
    /**
     * Optional; a null region is stored, listed and read back as null.
     */
    private @Nullable ScreenshotRegion region;

    public @Nullable ScreenshotRegion getRegion() {
      return region;
    }

    public void setRegion(@Nullable ScreenshotRegion setterArg) {
      this.region = setterArg;
    }

    private @Nullable Double targetWidth;

    public @Nullable Double getTargetWidth() {
      return targetWidth;
    }

    public void setTargetWidth(@Nullable Double setterArg) {
      this.targetWidth = setterArg;
    }

    /**
     * Required: the setter rejects null, so build and fromList throw IllegalStateException when
     * this value is missing.
     */
    private @NonNull Boolean afterScreenUpdates;

    public @NonNull Boolean getAfterScreenUpdates() {
      return afterScreenUpdates;
    }

    public void setAfterScreenUpdates(@NonNull Boolean setterArg) {
      // Both build and fromList go through this setter, so this check alone enforces the required
      // field on both paths.
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"afterScreenUpdates\" is null.");
      }
      this.afterScreenUpdates = setterArg;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ScreenshotRequest that = (ScreenshotRequest) o;
      // region and targetWidth use null-tolerant Objects.equals because either may be null;
      // afterScreenUpdates is compared by value.
      return Objects.equals(region, that.region)
          && Objects.equals(targetWidth, that.targetWidth)
          && afterScreenUpdates.equals(that.afterScreenUpdates);
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields that equals compares, so equal requests share a hash.
      return Objects.hash(region, targetWidth, afterScreenUpdates);
    }

    /**
     * Collects fields without checks; the required afterScreenUpdates is only validated when build
     * calls the instance setter.
     */
    public static final class Builder {

      private @Nullable ScreenshotRegion region;

      @CanIgnoreReturnValue
      public @NonNull Builder setRegion(@Nullable ScreenshotRegion setterArg) {
        this.region = setterArg;
        return this;
      }

      private @Nullable Double targetWidth;

      @CanIgnoreReturnValue
      public @NonNull Builder setTargetWidth(@Nullable Double setterArg) {
        this.targetWidth = setterArg;
        return this;
      }

      /**
       * Kept nullable so an unset value can reach build, which then throws.
       */
      private @Nullable Boolean afterScreenUpdates;

      @CanIgnoreReturnValue
      public @NonNull Builder setAfterScreenUpdates(@NonNull Boolean setterArg) {
        this.afterScreenUpdates = setterArg;
        return this;
      }

      /**
       * A builder with no afterScreenUpdates throws IllegalStateException here, while an unset
       * region or targetWidth simply stays null.
       */
      public @NonNull ScreenshotRequest build() {
        ScreenshotRequest pigeonReturn = new ScreenshotRequest();
        pigeonReturn.setRegion(region);
        pigeonReturn.setTargetWidth(targetWidth);
        pigeonReturn.setAfterScreenUpdates(afterScreenUpdates);
        return pigeonReturn;
      }
    }

    /**
     * The order region, targetWidth, afterScreenUpdates is the wire order that fromList reads by
     * index, so the two methods must change together.
     */
    public @NonNull ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(3);
      toListResult.add(region);
      toListResult.add(targetWidth);
      toListResult.add(afterScreenUpdates);
      return toListResult;
    }

    /**
     * A shorter list throws IndexOutOfBoundsException and a wrong element type throws
     * ClassCastException. Element 0 is already a ScreenshotRegion because the codec decodes its
     * nested 130 tag before this runs.
     */
    public static @NonNull ScreenshotRequest fromList(@NonNull ArrayList<Object> list) {
      ScreenshotRequest pigeonResult = new ScreenshotRequest();
      Object region = list.get(0);
      pigeonResult.setRegion((ScreenshotRegion) region);
      Object targetWidth = list.get(1);
      pigeonResult.setTargetWidth((Double) targetWidth);
      Object afterScreenUpdates = list.get(2);
      pigeonResult.setAfterScreenUpdates((Boolean) afterScreenUpdates);
      return pigeonResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static final class ScreenshotRegion {
    /** Horizontal position. */
    private @NonNull Double x;

    public @NonNull Double getX() {
      return x;
    }

    public void setX(@NonNull Double setterArg) {
      // This check and the matching ones for y, width and height make every coordinate required
      // for both build and fromList.
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"x\" is null.");
      }
      this.x = setterArg;
    }

    /** Vertical position. */
    private @NonNull Double y;

    public @NonNull Double getY() {
      return y;
    }

    public void setY(@NonNull Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"y\" is null.");
      }
      this.y = setterArg;
    }

    private @NonNull Double width;

    public @NonNull Double getWidth() {
      return width;
    }

    public void setWidth(@NonNull Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"width\" is null.");
      }
      this.width = setterArg;
    }

    private @NonNull Double height;

    public @NonNull Double getHeight() {
      return height;
    }

    public void setHeight(@NonNull Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"height\" is null.");
      }
      this.height = setterArg;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ScreenshotRegion that = (ScreenshotRegion) o;
      // Double.equals compares bit patterns, so 0.0 and -0.0 count as different and NaN equals
      // NaN, unlike a primitive == comparison.
      return x.equals(that.x) && y.equals(that.y) && width.equals(that.width) && height.equals(that.height);
    }

    @Override
    public int hashCode() {
      // Hashes the same four values that equals compares.
      return Objects.hash(x, y, width, height);
    }

    /**
     * Accepts nulls; validation happens only when build passes the values through the instance
     * setters.
     */
    public static final class Builder {

      private @Nullable Double x;

      @CanIgnoreReturnValue
      public @NonNull Builder setX(@NonNull Double setterArg) {
        this.x = setterArg;
        return this;
      }

      private @Nullable Double y;

      @CanIgnoreReturnValue
      public @NonNull Builder setY(@NonNull Double setterArg) {
        this.y = setterArg;
        return this;
      }

      private @Nullable Double width;

      @CanIgnoreReturnValue
      public @NonNull Builder setWidth(@NonNull Double setterArg) {
        this.width = setterArg;
        return this;
      }

      private @Nullable Double height;

      @CanIgnoreReturnValue
      public @NonNull Builder setHeight(@NonNull Double setterArg) {
        this.height = setterArg;
        return this;
      }

      /**
       * Throws IllegalStateException for the first unset value, checked in x, y, width, height
       * order.
       */
      public @NonNull ScreenshotRegion build() {
        ScreenshotRegion pigeonReturn = new ScreenshotRegion();
        pigeonReturn.setX(x);
        pigeonReturn.setY(y);
        pigeonReturn.setWidth(width);
        pigeonReturn.setHeight(height);
        return pigeonReturn;
      }
    }

    /**
     * Wire order is x, y, width, height, matching the indices fromList reads.
     */
    public @NonNull ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(4);
      toListResult.add(x);
      toListResult.add(y);
      toListResult.add(width);
      toListResult.add(height);
      return toListResult;
    }

    /**
     * Each element must already decode as a Double: another type throws ClassCastException and a
     * null throws IllegalStateException from its setter.
     */
    public static @NonNull ScreenshotRegion fromList(@NonNull ArrayList<Object> list) {
      ScreenshotRegion pigeonResult = new ScreenshotRegion();
      Object x = list.get(0);
      pigeonResult.setX((Double) x);
      Object y = list.get(1);
      pigeonResult.setY((Double) y);
      Object width = list.get(2);
      pigeonResult.setWidth((Double) width);
      Object height = list.get(3);
      pigeonResult.setHeight((Double) height);
      return pigeonResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static final class ScreenshotFrame {
    /** Frame bytes. */
    private @NonNull byte[] pixels;

    /**
     * Returns the stored array itself, so changes made through it show up in this frame.
     */
    public @NonNull byte[] getPixels() {
      return pixels;
    }

    public void setPixels(@NonNull byte[] setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"pixels\" is null.");
      }
      // Keeps the caller's array by reference rather than copying it.
      this.pixels = setterArg;
    }

    /** Frame width. */
    private @NonNull Long width;

    public @NonNull Long getWidth() {
      return width;
    }

    public void setWidth(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"width\" is null.");
      }
      this.width = setterArg;
    }

    /** Frame height. */
    private @NonNull Long height;

    public @NonNull Long getHeight() {
      return height;
    }

    public void setHeight(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"height\" is null.");
      }
      this.height = setterArg;
    }

    /** Bytes per row. */
    private @NonNull Long rowBytes;

    /**
     * In both formats each pixel has four 8-bit channels, so an unpadded row 100 pixels wide spans
     * 400 bytes.
     */
    public @NonNull Long getRowBytes() {
      return rowBytes;
    }

    public void setRowBytes(@NonNull Long setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"rowBytes\" is null.");
      }
      this.rowBytes = setterArg;
    }

    /** Pixel layout of the frame bytes. */
    private @NonNull ScreenshotPixelFormat format;

    public @NonNull ScreenshotPixelFormat getFormat() {
      return format;
    }

    public void setFormat(@NonNull ScreenshotPixelFormat setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"format\" is null.");
      }
      this.format = setterArg;
    }

    /** Whether rgb channels are pre-multiplied with alpha in the frame buffer. */
    private @NonNull Boolean premultipliedAlpha;

    public @NonNull Boolean getPremultipliedAlpha() {
      return premultipliedAlpha;
    }

    public void setPremultipliedAlpha(@NonNull Boolean setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"premultipliedAlpha\" is null.");
      }
      this.premultipliedAlpha = setterArg;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ScreenshotFrame that = (ScreenshotFrame) o;
      // pixels is compared by content with Arrays.equals, since the array's own equals would only
      // match the same array object.
      return Arrays.equals(pixels, that.pixels)
          && width.equals(that.width)
          && height.equals(that.height)
          && rowBytes.equals(that.rowBytes)
          && format.equals(that.format)
          && premultipliedAlpha.equals(that.premultipliedAlpha);
    }

    @Override
    public int hashCode() {
      // Objects.hash would hash the array by identity, so pixels is left out here and folded in
      // below with Arrays.hashCode to agree with the content comparison in equals.
      int pigeonVar_result = Objects.hash(width, height, rowBytes, format, premultipliedAlpha);
      // Combines as 31 times the hash of the other five fields plus the content hash of the
      // pixels.
      pigeonVar_result = 31 * pigeonVar_result + Arrays.hashCode(pixels);
      return pigeonVar_result;
    }

    /**
     * Accepts nulls for every field; build rejects any that are still unset.
     */
    public static final class Builder {

      private @Nullable byte[] pixels;

      @CanIgnoreReturnValue
      public @NonNull Builder setPixels(@NonNull byte[] setterArg) {
        this.pixels = setterArg;
        return this;
      }

      private @Nullable Long width;

      @CanIgnoreReturnValue
      public @NonNull Builder setWidth(@NonNull Long setterArg) {
        this.width = setterArg;
        return this;
      }

      private @Nullable Long height;

      @CanIgnoreReturnValue
      public @NonNull Builder setHeight(@NonNull Long setterArg) {
        this.height = setterArg;
        return this;
      }

      private @Nullable Long rowBytes;

      @CanIgnoreReturnValue
      public @NonNull Builder setRowBytes(@NonNull Long setterArg) {
        this.rowBytes = setterArg;
        return this;
      }

      private @Nullable ScreenshotPixelFormat format;

      @CanIgnoreReturnValue
      public @NonNull Builder setFormat(@NonNull ScreenshotPixelFormat setterArg) {
        this.format = setterArg;
        return this;
      }

      private @Nullable Boolean premultipliedAlpha;

      @CanIgnoreReturnValue
      public @NonNull Builder setPremultipliedAlpha(@NonNull Boolean setterArg) {
        this.premultipliedAlpha = setterArg;
        return this;
      }

      /**
       * Throws IllegalStateException at the first unset field, checked in pixels, width, height,
       * rowBytes, format, premultipliedAlpha order.
       */
      public @NonNull ScreenshotFrame build() {
        ScreenshotFrame pigeonReturn = new ScreenshotFrame();
        pigeonReturn.setPixels(pixels);
        pigeonReturn.setWidth(width);
        pigeonReturn.setHeight(height);
        pigeonReturn.setRowBytes(rowBytes);
        pigeonReturn.setFormat(format);
        pigeonReturn.setPremultipliedAlpha(premultipliedAlpha);
        return pigeonReturn;
      }
    }

    /**
     * format stays an enum in this list, and the codec writes it with its own 129 tag when the
     * list is serialized.
     */
    public @NonNull ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<>(6);
      toListResult.add(pixels);
      toListResult.add(width);
      toListResult.add(height);
      toListResult.add(rowBytes);
      toListResult.add(format);
      toListResult.add(premultipliedAlpha);
      return toListResult;
    }

    /**
     * Reads the six positions in toList order; format is already an enum because the codec decodes
     * its 129 tag before this runs.
     */
    public static @NonNull ScreenshotFrame fromList(@NonNull ArrayList<Object> list) {
      ScreenshotFrame pigeonResult = new ScreenshotFrame();
      Object pixels = list.get(0);
      pigeonResult.setPixels((byte[]) pixels);
      Object width = list.get(1);
      pigeonResult.setWidth((Long) width);
      Object height = list.get(2);
      pigeonResult.setHeight((Long) height);
      Object rowBytes = list.get(3);
      pigeonResult.setRowBytes((Long) rowBytes);
      Object format = list.get(4);
      pigeonResult.setFormat((ScreenshotPixelFormat) format);
      Object premultipliedAlpha = list.get(5);
      pigeonResult.setPremultipliedAlpha((Boolean) premultipliedAlpha);
      return pigeonResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public enum ScreenshotPixelFormat {
    /**
     * RGBA8888 goes over the wire as 0 and BGRA8888 as 1.
     */
    RGBA8888(0),
    BGRA8888(1);

    /**
     * readValueOfType maps an index back by position in values(), so each index must equal the
     * constant's declaration position.
     */
    final int index;

    private ScreenshotPixelFormat(int index) {
      this.index = index;
    }
  }

  /** Codec that writes and reads the screenshot types with their own type tags. */
  public static class PigeonCodec extends StandardMessageCodec {
    /**
     * Single shared instance; the private constructor prevents others, and getCodec returns this
     * one.
     */
    public static final PigeonCodec INSTANCE = new PigeonCodec();

    private PigeonCodec() {}

    @Override
    public Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      // Tags 129 to 132 belong to this codec; any other tag falls through to the built-in
      // StandardMessageCodec types.
      switch (type) {
        case (byte) 129:
          {
            Object value = readValue(buffer);
            // An index of 1 becomes values()[1], which is BGRA8888; an index outside 0 to 1 throws
            // ArrayIndexOutOfBoundsException.
            return value == null ? null : ScreenshotPixelFormat.values()[((Long) value).intValue()];
          }
        case (byte) 130:
          // Each nested type is read as its field list and rebuilt by fromList, so a payload that
          // is not a list fails inside fromList.
          return ScreenshotRegion.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 131:
          return ScreenshotRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 132:
          return ScreenshotFrame.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    public void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // These types are checked before delegating, because StandardMessageCodec has no encoding
      // for them and would reject them.
      if (value instanceof ScreenshotPixelFormat) {
        stream.write(129);
        // Writes the 129 tag and then the index as a plain integer; for BGRA8888 that integer is
        // 1.
        writeValue(stream, value == null ? null : ((ScreenshotPixelFormat) value).index);
      } else if (value instanceof ScreenshotRegion) {
        stream.write(130);
        // The elements of toList are written recursively through this same method, so a region
        // inside a request gets its own 130 tag.
        writeValue(stream, ((ScreenshotRegion) value).toList());
      } else if (value instanceof ScreenshotRequest) {
        stream.write(131);
        writeValue(stream, ((ScreenshotRequest) value).toList());
      } else if (value instanceof ScreenshotFrame) {
        stream.write(132);
        writeValue(stream, ((ScreenshotFrame) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Callback for a non-null result value. */
  public interface Result<T> {
    void success(@NonNull T result);

    void error(@NonNull Throwable error);
  }

  /** Callback for a nullable result value. */
  public interface NullableResult<T> {
    /**
     * A null result is allowed; onCaptureMessage then replies with a list holding one null.
     */
    void success(@Nullable T result);

    void error(@NonNull Throwable error);
  }

  /** Callback for a call without a result value. */
  public interface VoidResult {
    void success();

    void error(@NonNull Throwable error);
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface WebViewScreenshotHostApi {
    /**
     * Captures a screenshot as raw pixels.
     */
    void capture(@NonNull ScreenshotRequest request, @NonNull NullableResult<ScreenshotFrame> result);

    /** The codec used by WebViewScreenshotHostApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      // Returning the shared codec makes the channel encode and decode with tags 129 to 132.
      return PigeonCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `WebViewScreenshotHostApi` to handle messages through the
     * `binaryMessenger`.
     */
    @SuppressWarnings("UnnecessaryLambda")
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable WebViewScreenshotHostApi api) {
      // An empty suffix keeps the base channel name unchanged.
      setUp(binaryMessenger, "", api);
    }

    static void setUp(@NonNull BinaryMessenger binaryMessenger, @NonNull String messageChannelSuffix, @Nullable WebViewScreenshotHostApi api) {
      // A non-empty suffix is joined with a dot, so the suffix "main" gives a name ending in
      // "capture.main"; an empty suffix adds nothing.
      messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : ".".concat(messageChannelSuffix);
      {
        // Messages reach this handler only when they are sent on exactly this name, which is the
        // base path plus the suffix.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                Intrinsics.stringPlus("dev.flutter.pigeon.zalnezo_webview.WebViewScreenshotHostApi.capture", messageChannelSuffix),
                getCodec(),
                null);
        // Handler kind 3 reaches the screenshot branch of PigeonHandlerListener.onMessage. A null api
        // passes null instead of a handler.
        if (api != null) {
          channel.setMessageHandler(new PigeonHandlerListener(api, 3));
        } else {
          // Setting a null handler removes any handler registered earlier under this channel name.
          channel.setMessageHandler(null);
        }
      }
    }

    /**
     * PigeonHandlerListener's default branch calls this, and it forwards the call unchanged to
     * onCaptureMessage.
     */
    static void handleMessage(WebViewScreenshotHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      onCaptureMessage(api, message, reply);
    }

    /** Runs a capture for the request in the message and replies with the frame or the wrapped error. */
    private static void onCaptureMessage(WebViewScreenshotHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      // wrapped starts empty and success inserts the frame at index 0, so a success reply is a
      // one-element list; an error reply is instead the three-element list from wrapError.
      ArrayList<Object> wrapped = new ArrayList<>();
      // The message is the argument list already decoded by PigeonCodec, so element 0 arrives as a
      // ScreenshotRequest rather than a raw list.
      ArrayList<Object> args = (ArrayList<Object>) message;
      ScreenshotRequest requestArg = (ScreenshotRequest) args.get(0);
      // The callback keeps its own references to wrapped and reply, so capture may complete it
      // after onCaptureMessage has returned.
      NullableResult<ScreenshotFrame> resultCallback =
          new NullableResult<ScreenshotFrame>() {
            @Override
            public void success(ScreenshotFrame result) {
              wrapped.add(0, result);
              reply.reply(wrapped);
            }

            @Override
            public void error(Throwable error) {
              ArrayList<Object> wrappedError = wrapError(error);
              reply.reply(wrappedError);
            }
          };
      // Errors reach Flutter only when capture calls error; an exception thrown by capture itself
      // propagates out of this method instead.
      api.capture(requestArg, resultCallback);
    }
  }
}
