/*
 * On a configuration change, reads the container's background color and compares it with the one
 * stored on the shared SystemBarStateMonitor. When the color differs, it stores the new color and
 * walks that monitor's node list.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.insets.SystemBarStateMonitor;

import common.UnhandledElements;

import java.util.ArrayList;

public final class BackgroundColorView extends View {
   public final SystemBarStateMonitor owner;
   public final ViewGroup container;

   public BackgroundColorView(SystemBarStateMonitor owner, Context context, ViewGroup container) {
      super(context);
      this.owner = owner;
      this.container = container;
   }

   @Override
   public final void onConfigurationChanged(Configuration configuration) {
      SystemBarStateMonitor owner = this.owner;
      ArrayList nodes = owner.nodes;
      // A background that is missing or is not a ColorDrawable counts as color 0.
      Drawable background = this.container.getBackground();
      int color;
      if (background instanceof ColorDrawable) {
         color = ((ColorDrawable) background).getColor();
      } else {
         color = 0;
      }
      // The new color is stored before the walk, so it stays even if the walk throws. The walk
      // goes from the last node back, and any node with children throws the failure built from its
      // last child index.
      if (owner.backgroundColor != color) {
         owner.backgroundColor = color;
         for (int i = nodes.size() - 1; i >= 0; i--) {
            ArrayList children = ((WindowInsetsNode) nodes.get(i)).children;
            int last = children.size() - 1;
            if (last >= 0) {
               throw UnhandledElements.elementFailure(last, children);
            }
         }
      }
   }
}
