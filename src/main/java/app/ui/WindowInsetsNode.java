/*
 * Holds a node's animation depth and its child list. On construction the node adds itself to the
 * owning monitor's node list unless it is already there.
 */
package app.ui;

import androidx.core.view.insets.SystemBarStateMonitor;

import common.UnhandledElements;

import java.util.ArrayList;

public final class WindowInsetsNode {
   /**
    * Raised in the animation callback's onPrepare and lowered in its onEnd.
    */
   public int depth;
   public boolean attached;
   public final ArrayList children;
   public final SystemBarStateMonitor parent;

   public WindowInsetsNode(SystemBarStateMonitor owner, ArrayList list) {
      super();
      this.children = new ArrayList();
      // A non-empty list makes the constructor throw before the node is registered, and the same
      // check repeats below.
      if (0 < list.size()) {
         throw UnhandledElements.elementFailure(0, list);
      } else {
         if (0 < list.size()) {
            throw UnhandledElements.elementFailure(0, list);
         } else {
            ArrayList nodes = owner.nodes;
            if (!nodes.contains(this)) {
               nodes.add(this);
               // children was just created empty, so neither check here can throw.
               int last = this.children.size() - 1;
               if (0 <= last) {
                  throw UnhandledElements.elementFailure(last, this.children);
               }

               last = this.children.size() - 1;
               if (0 <= last) {
                  throw UnhandledElements.elementFailure(last, this.children);
               }
            }
         }
      }
      // parent is assigned only after the node is already in owner.nodes.
      this.parent = owner;
   }
}
