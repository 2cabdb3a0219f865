/*
 * Follows window insets animations for the owner's node list. onStart records which sides each
 * animation changes, onProgress turns those records into per-side interpolated fractions, and
 * onPrepare and onEnd raise and lower each node's depth. Only animations whose type mask overlaps
 * 0x207, the same bits as the 519 passed to getInsets, are tracked.
 */
package app.ui;

import android.graphics.RectF;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsAnimationCompat.BoundsCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.insets.SystemBarStateMonitor;

import common.UnhandledElements;

import graphics.InsetValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class InsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {
   public final SystemBarStateMonitor owner;
   /**
    * Maps each tracked animation to the side flags set in onStart; onEnd removes the entry.
    */
   public final HashMap flagsByAnimation;

   public InsetsAnimationCallback(SystemBarStateMonitor owner) {
      // DISPATCH_MODE_STOP keeps these animations from being dispatched on to child views.
      super(DISPATCH_MODE_STOP);
      this.owner = owner;
      this.flagsByAnimation = new HashMap();
   }

   @Override
   public final void onEnd(WindowInsetsAnimationCompat animation) {
      ArrayList nodes = this.owner.nodes;
      if ((animation.getTypeMask() & 0x207) != 0) {
         this.flagsByAnimation.remove(animation);
         for (int i = nodes.size() - 1; i >= 0; i--) {
            WindowInsetsNode node = (WindowInsetsNode) nodes.get(i);
            int depth = node.depth;
            // Depth counts overlapping running animations. The walk throws only when this end
            // brings a positive depth to zero and the node has children.
            boolean wasRunning = depth > 0;
            depth--;
            node.depth = depth;
            if (wasRunning && depth == 0) {
               ArrayList children = node.children;
               int last = children.size() - 1;
               if (last >= 0) {
                  throw UnhandledElements.elementFailure(last, children);
               }
            }
         }
      }
   }

   @Override
   public final void onPrepare(WindowInsetsAnimationCompat animation) {
      ArrayList nodes = this.owner.nodes;
      if ((animation.getTypeMask() & 0x207) != 0) {
         for (int i = nodes.size() - 1; i >= 0; i--) {
            ((WindowInsetsNode) nodes.get(i)).depth++;
         }
      }
   }

   @Override
   public final WindowInsetsCompat onProgress(WindowInsetsCompat insets, List animations) {
      ArrayList nodes = this.owner.nodes;
      // Each side starts at 1 and stays at 1 unless a tracked animation moves it. The loop runs
      // from the last animation, so a lower index writes last and wins: with animations [A, B]
      // both moving the top, top gets A's fraction.
      RectF fractions = new RectF(1.0F, 1.0F, 1.0F, 1.0F);
      for (int i = animations.size() - 1; i >= 0; i--) {
         WindowInsetsAnimationCompat animation = (WindowInsetsAnimationCompat) animations.get(i);
         Integer flags = (Integer) this.flagsByAnimation.get(animation);
         if (flags != null) {
            int sides = flags;
            float fraction = animation.getInterpolatedFraction();
            if ((sides & 1) != 0) {
               fractions.left = fraction;
            }
            if ((sides & 2) != 0) {
               fractions.top = fraction;
            }
            if ((sides & 4) != 0) {
               fractions.right = fraction;
            }
            if ((sides & 8) != 0) {
               fractions.bottom = fraction;
            }
         }
      }
      // The combined value is not kept, and the insets are returned unchanged.
      InsetValues.combine(insets.getInsets(519), insets.getInsets(64));
      for (int i = nodes.size() - 1; i >= 0; i--) {
         ArrayList children = ((WindowInsetsNode) nodes.get(i)).children;
         int last = children.size() - 1;
         if (last >= 0) {
            throw UnhandledElements.elementFailure(last, children);
         }
      }
      return insets;
   }

   @Override
   public final BoundsCompat onStart(WindowInsetsAnimationCompat animation, BoundsCompat bounds) {
      if ((animation.getTypeMask() & 0x207) != 0) {
         InsetValues upper = bounds.getUpperBound();
         InsetValues lower = bounds.getLowerBound();
         // bit flags of the sides that change: 1 left, 2 top, 4 right, 8 bottom
         int sides;
         if (upper.left != lower.left) {
            sides = 1;
         } else {
            sides = 0;
         }
         if (upper.top != lower.top) {
            sides |= 2;
         }
         if (upper.right != lower.right) {
            sides |= 4;
         }
         // Example: with upper top 50 and bottom 100, both lower values 0, and equal left and
         // right, sides becomes 2 | 8 = 10.
         int changed = upper.bottom != lower.bottom ? sides | 8 : sides;
         this.flagsByAnimation.put(animation, changed);
      }
      return bounds;
   }
}
