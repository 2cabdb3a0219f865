/*
 * Applies window insets in one of two ways chosen by kind. Kind 0 keeps the owner monitor's stored
 * insets up to date, and any other kind pads a content view by the system window's top and bottom
 * insets. The insets are returned as they came in and never consumed.
 */
package app.ui;

import android.view.View;

import androidx.core.view.insets.SystemBarStateMonitor;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import com.alipay.sdk.app.H5PayActivity;

import common.UnhandledElements;

import graphics.InsetValues;

import java.util.ArrayList;

public final class InsetsListener implements OnApplyWindowInsetsListener {
	public final int kind;
	public final Object target;

	public InsetsListener(final Object target, final int kind) {
		super();
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		int kind = this.kind;
		Object target = this.target;
		// Kind 0 expects a SystemBarStateMonitor target and any other kind a View; a mismatch fails the cast.
		switch (kind) {
			case 0: {
				SystemBarStateMonitor owner = (SystemBarStateMonitor) target;
				ArrayList nodes = owner.nodes;
				InsetValues visible = insets.getInsets(519);
				InsetValues combined = InsetValues.combine(visible, insets.getInsets(64));
				InsetValues combinedIgnoringVisibility = InsetValues.combine(insets.getInsetsIgnoringVisibility(519), insets.getInsetsIgnoringVisibility(64));
				// The stored pair is replaced, and the nodes walked, only when either combined
				// value differs. The walk throws for any node that has children.
				if (!combined.equals(owner.insets) || !combinedIgnoringVisibility.equals(owner.insetsIgnoringVisibility)) {
					owner.insets = combined;
					owner.insetsIgnoringVisibility = combinedIgnoringVisibility;
					for (int i = nodes.size() - 1; i >= 0; i--) {
						ArrayList children = ((WindowInsetsNode) nodes.get(i)).children;
						int last = children.size() - 1;
						if (last >= 0) {
							throw UnhandledElements.elementFailure(last, children);
						}
					}
				}
				return insets;
			}
			default: {
				View content = (View) target;
				int payFlag = H5PayActivity.z;
				// Left and right padding are set to 0, replacing any padding the view had.
				content.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
				return insets;
			}
		}
	}
}
