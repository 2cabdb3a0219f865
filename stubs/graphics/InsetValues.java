// Stand-in for androidx.core's Insets (not served), under the name that the tree gives it: four
// insets, the smaller of two per side, and equality.
package graphics;

public final class InsetValues {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private InsetValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static InsetValues of(android.graphics.Insets insets) {
        return new InsetValues(insets.left, insets.top, insets.right, insets.bottom);
    }

    /** Insets.min: the smaller value of each side. */
    public static InsetValues combine(InsetValues a, InsetValues b) {
        return new InsetValues(Math.min(a.left, b.left), Math.min(a.top, b.top),
                Math.min(a.right, b.right), Math.min(a.bottom, b.bottom));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InsetValues)) {
            return false;
        }
        InsetValues other = (InsetValues) o;
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
    }

    @Override
    public int hashCode() {
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
