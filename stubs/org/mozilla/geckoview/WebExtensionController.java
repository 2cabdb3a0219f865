// Stand-in for GeckoView (not served): installs, lists, enables and removes the runtime's web
// extensions. A package's manifest.json describes each one: read from the app's assets for a
// built-in extension at resource://android/assets/<folder>/, or from the zip of an .xpi file. No
// extension script runs.
package org.mozilla.geckoview;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";

    private final GeckoRuntime runtime;
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();
    private PromptDelegate promptDelegate;

    WebExtensionController(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public interface PromptDelegate {
        default GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(WebExtension extension,
                String[] permissions, String[] origins, String[] dataCollectionPermissions) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onUpdatePrompt(WebExtension extension, String[] newPermissions,
                String[] newOrigins, String[] newDataCollectionPermissions) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onOptionalPrompt(WebExtension extension, String[] permissions,
                String[] origins, String[] dataCollectionPermissions) {
            return null;
        }
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    private static byte[] read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JSONObject manifest(byte[] bytes) throws Exception {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /** The built-in extension at uri, installed once under id; later calls answer the same one. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        synchronized (installed) {
            WebExtension existing = installed.get(id);
            // Here an id that is already installed is answered as it is, even for another uri or a
            // changed version, while GeckoView reinstalls a built-in extension whose version has
            // changed.
            if (existing != null) {
                return GeckoResult.fromValue(existing);
            }
            try {
                if (!uri.startsWith(ASSETS)) {
                    throw new IllegalArgumentException("A built-in extension must be in the app's assets: " + uri);
                }
                String folder = uri.substring(ASSETS.length()).replaceAll("/+$", "");
                AssetManager assets = runtime.context.getAssets();
                JSONObject manifest = manifest(read(assets.open(folder + "/manifest.json")));
                WebExtension extension = new WebExtension(id, uri, true, manifest,
                        path -> read(assets.open(folder + "/" + path)));
                installed.put(id, extension);
                return GeckoResult.fromValue(extension);
            } catch (Exception error) {
                return GeckoResult.fromException(error);
            }
        }
    }

    /**
     * Installs the .xpi at a file URI. The manifest must name the extension's id
     * (browser_specific_settings.gecko.id). The prompt delegate, when set, is asked first; the
     * install fails unless it grants the permissions.
     */
    public GeckoResult<WebExtension> install(String uri, String installationMethod) {
        WebExtension extension;
        // This stub ignores installationMethod and works only with a file URI, because new
        // File(URI) rejects any other scheme and the failure comes back as a failed result;
        // GeckoView also installs from an https URL.
        try (ZipFile archive = new ZipFile(new File(URI.create(uri)))) {
            ZipEntry entry = archive.getEntry("manifest.json");
            if (entry == null) {
                throw new IOException("The package has no manifest.json");
            }
            JSONObject manifest = manifest(read(archive.getInputStream(entry)));
            JSONObject settings = manifest.optJSONObject("browser_specific_settings");
            settings = settings != null ? settings : manifest.optJSONObject("applications");
            JSONObject gecko = settings == null ? null : settings.optJSONObject("gecko");
            String id = gecko == null ? "" : gecko.optString("id", "");
            if (id.isEmpty()) {
                throw new IllegalArgumentException("The package's manifest names no extension id");
            }
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (ZipEntry file : Collections.list(archive.entries())) {
                if (!file.isDirectory()) {
                    files.put(file.getName(), read(archive.getInputStream(file)));
                }
            }
            extension = new WebExtension(id, uri, false, manifest, path -> {
                byte[] bytes = files.get(path);
                if (bytes == null) {
                    throw new IOException("No " + path + " in the package");
                }
                return bytes;
            });
        } catch (Exception error) {
            return GeckoResult.fromException(error);
        }
        PromptDelegate prompt = promptDelegate;
        GeckoResult<WebExtension.PermissionPromptResponse> answer = prompt == null
                ? GeckoResult.fromValue(new WebExtension.PermissionPromptResponse(true, false, false))
                : prompt.onInstallPromptRequest(extension, extension.metaData.requiredPermissions,
                        extension.origins, new String[0]);
        if (answer == null) {
            return GeckoResult.fromException(new IllegalStateException("The install was cancelled"));
        }
        return answer.then(response -> {
            if (response == null || !Boolean.TRUE.equals(response.isPermissionsGranted)) {
                throw new IllegalStateException("The install was cancelled");
            }
            WebExtension result = extension.withFlags(true, Boolean.TRUE.equals(response.isPrivateModeGranted));
            synchronized (installed) {
                installed.put(result.id, result);
            }
            return GeckoResult.fromValue(result);
        });
    }

    public GeckoResult<List<WebExtension>> list() {
        synchronized (installed) {
            return GeckoResult.fromValue(new ArrayList<>(installed.values()));
        }
    }

    private GeckoResult<WebExtension> replace(WebExtension extension, boolean enabled, boolean allowedInPrivateBrowsing) {
        synchronized (installed) {
            if (!installed.containsKey(extension.id)) {
                return GeckoResult.fromException(new IllegalStateException("Extension is not installed: " + extension.id));
            }
            WebExtension result = extension.withFlags(enabled, allowedInPrivateBrowsing);
            installed.put(result.id, result);
            return GeckoResult.fromValue(result);
        }
    }

    public GeckoResult<WebExtension> enable(WebExtension extension, int source) {
        // This stub ignores source, so any enable undoes any disable, while GeckoView keeps app
        // and user disables apart and enable clears only the given source's.
        return replace(extension, true, extension.metaData.allowedInPrivateBrowsing);
    }

    public GeckoResult<WebExtension> disable(WebExtension extension, int source) {
        return replace(extension, false, extension.metaData.allowedInPrivateBrowsing);
    }

    public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension extension, boolean allowed) {
        return replace(extension, extension.metaData.enabled, allowed);
    }

    public GeckoResult<Void> uninstall(WebExtension extension) {
        synchronized (installed) {
            if (installed.remove(extension.id) == null) {
                return GeckoResult.fromException(new IllegalStateException("Extension is not installed: " + extension.id));
            }
            return GeckoResult.fromValue(null);
        }
    }

    /** Which tab is active only matters to extension scripts, which don't run here. */
    public void setTabActive(GeckoSession session, boolean active) {
    }
}
