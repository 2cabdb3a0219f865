// Stand-in for sentry-android-core's ViewHierarchyEventProcessor (an AAR, not served as a jar):
// the two helpers that the tree calls, under the names it calls them by. b describes one view as
// a node; a adds the nodes of a view group's children, depth first.
package io.sentry.android.core;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import io.sentry.internal.viewhierarchy.ViewHierarchyExporter;
import io.sentry.protocol.ViewHierarchyNode;

import java.util.ArrayList;
import java.util.List;

public final class ViewHierarchyEventProcessor {
    private ViewHierarchyEventProcessor() {}

    public static ViewHierarchyNode b(View view) {
        ViewHierarchyNode node = new ViewHierarchyNode();
        node.setRenderingSystem("android_view_system");
        node.setType(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                node.setIdentifier(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException generatedId) {
                // A generated id names no resource, so the node has no identifier.
            }
        }
        node.setX((double) view.getX());
        node.setY((double) view.getY());
        node.setWidth((double) view.getWidth());
        node.setHeight((double) view.getHeight());
        node.setAlpha((double) view.getAlpha());
        int visibility = view.getVisibility();
        node.setVisibility(visibility == View.VISIBLE ? "visible" : visibility == View.INVISIBLE ? "invisible" : "gone");
        return node;
    }

    /** An exporter that takes a view describes its children itself. */
    public static void a(View view, ViewHierarchyNode node, List<ViewHierarchyExporter> exporters) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        for (ViewHierarchyExporter exporter : exporters) {
            if (exporter.export(node, view)) {
                return;
            }
        }
        ViewGroup group = (ViewGroup) view;
        List<ViewHierarchyNode> children = new ArrayList<>(group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ViewHierarchyNode childNode = b(child);
            children.add(childNode);
            a(child, childNode, exporters);
        }
        node.setChildren(children);
    }
}
