// Stand-in for androidx.activity's photo picker request values (not served), under the name that
// the tree gives it: the picker's default mode.
package media;

public final class DefaultPickerMode {
    public static final DefaultPickerMode INSTANCE = new DefaultPickerMode();

    private DefaultPickerMode() {}
}
