/*
 * Tracks whether a surface has shown visible content for the current revision and settles one
 * waiter with that outcome. resetSurface bumps revision, which outdates earlier buffers, drawn
 * frames and confirmations; bufferConsumed records the surface when a pixel has non-zero alpha,
 * frameDrawn then marks the revision drawn, and isReady needs both. waitForContent installs a
 * waiter and first completes any previous one with false; a Confirmation that counts two newer
 * frames while nothing changes completes it with true. waiterGeneration separates successive
 * waiters, so a confirmation cannot finish a newer one.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import java.util.function.Consumer;

final class RenderedContentState {
  /**
   * Snapshots revision and waiterGeneration when created; any later change to either makes it
   * invalid for good.
   */
  public final class Confirmation {
    private final long expectedRevision = revision;
    private final long expectedWaiter = waiterGeneration;
    private final Object surface;
    private int frames;
    private boolean invalidated;
    /**
     * Starting at Long.MIN_VALUE lets the first observed frame count for any revision above it.
     */
    private long previousFrame = Long.MIN_VALUE;

    private Confirmation(Object surface) {
      this.surface = surface;
    }

    public boolean finish() {
      // Needs at least two distinct frames already counted and the same surface still valid;
      // drawable is taken as true here.
      if (frames < 2 || !isValid(surface, true)) {
        return false;
      }
      finishWait(true);
      return true;
    }

    public boolean isValid(Object currentSurface, boolean drawable) {
      return !invalidated
          && drawable
          && currentSurface == surface
          && hasWaiter()
          && waiterGeneration == expectedWaiter
          && revision == expectedRevision
          && isReady(surface);
    }

    /**
     * Only a frame revision strictly above the last one counts, so repeated callbacks for one
     * frame count once; revisions 5, 5, 6 give frames = 2 and return true. A failed check sets
     * invalidated, which is never reset.
     */
    public boolean observeFrame(long frameRevision, Object currentSurface, boolean drawable) {
      if (!isValid(currentSurface, drawable)) {
        invalidated = true;
        return false;
      }
      if (frameRevision > previousFrame) {
        previousFrame = frameRevision;
        frames += 1;
      }
      return frames >= 2;
    }
  }

  public static long revisionOf(RenderedContentState state) {
    return state.revision;
  }

  public static long waiterGenerationOf(RenderedContentState state) {
    return state.waiterGeneration;
  }

  /**
   * probePixels holds 32 * 32 = 1024 ints and is handed out as the same array on every call.
   */
  static final int PROBE_SIZE = 32;
  private boolean allowBlank;
  /**
   * -1 never equals revision, which starts at 0 and only grows, so isReady is false until
   * frameDrawn records a revision.
   */
  private long drawnRevision = -1;
  private final int[] probePixels = new int[PROBE_SIZE * PROBE_SIZE];
  private Object renderedSurface;
  private int requestId;
  private long revision;
  private Consumer<Boolean> waiter;
  private long waiterGeneration;

  public boolean allowsBlank() {
    return allowBlank;
  }

  public Confirmation beginConfirmation(Object surface) {
    if (!hasWaiter() || !isReady(surface)) {
      return null;
    }
    return new Confirmation(surface);
  }

  public void bufferConsumed(long bufferRevision, Object surface, int[] pixels) {
    // Buffers from an older revision, or without a surface, leave the state untouched.
    if (bufferRevision != revision || surface == null) {
      return;
    }

    // Content is cleared before the scan, so a null array or one whose pixels all have zero alpha
    // (top 8 bits of ARGB) leaves the surface without content; drawnRevision is reset too, so
    // frameDrawn must follow the buffer.
    renderedSurface = null;
    drawnRevision = -1;
    if (pixels == null) {
      return;
    }

    for (int pixel : pixels) {
      if ((pixel >>> 24) != 0) {
        renderedSurface = surface;
        return;
      }
    }
  }

  public void finishWait(boolean result) {
    // The generation is bumped even with no waiter, which invalidates every open Confirmation.
    waiterGeneration += 1;
    Consumer<Boolean> callback = waiter;
    // waiter is cleared before the callback runs, so a callback that calls waitForContent installs
    // a waiter that stays in place.
    waiter = null;
    if (callback != null) {
      callback.accept(result);
    }
  }

  public void frameDrawn(long drawnRevision, Object surface) {
    // Counts only when the same surface already has content for this revision, so bufferConsumed
    // must come before frameDrawn.
    if (drawnRevision == revision && hasContent(surface)) {
      this.drawnRevision = revision;
    }
  }

  public boolean hasContent(Object surface) {
    return surface != null && renderedSurface == surface;
  }

  public boolean hasWaiter() {
    return waiter != null;
  }

  public boolean isReady(Object surface) {
    return drawnRevision == revision && hasContent(surface);
  }

  public int[] probePixels() {
    return probePixels;
  }

  public int requestId() {
    return requestId;
  }

  public void resetSurface() {
    // drawnRevision is left as is but no longer matches the new revision, so isReady turns false
    // until a new buffer and frame arrive.
    revision += 1;
    renderedSurface = null;
  }

  public long revision() {
    return revision;
  }

  public void waitForContent(int requestId, boolean allowBlank, Consumer<Boolean> waiter) {
    // Any previous waiter is completed with false before the new request replaces it.
    finishWait(false);
    this.requestId = requestId;
    this.allowBlank = allowBlank;
    this.waiter = waiter;
  }
}
