// Stand-in for androidx.activity's ActivityResultLauncher (not served), under the name that the
// tree gives it.
package mediapicker;

public interface PickerLauncher {
    void launch(PickRequest request);
}
