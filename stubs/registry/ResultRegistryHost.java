// Stand-in for androidx.activity's ActivityResultRegistryOwner (not served), under the name that
// the tree gives it: its registry, which registers a contract and its callback under a key and
// gives the launcher.
package registry;

import androidx.fragment.app.J_2;

import mediapicker.PickerLauncher;

public interface ResultRegistryHost {
    Registry getActivityResultRegistry();

    interface Registry {
        PickerLauncher register(String key, J_2 contract, Object callback);
    }
}
