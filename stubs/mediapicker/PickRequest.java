// Stand-in for androidx.activity's PickVisualMediaRequest (not served), under the name that the
// tree gives it: the media type, the most items and the picker's mode.
package mediapicker;

public final class PickRequest {
    public Object mediaType;
    public int maxItems;
    public Object pickerMode;
}
