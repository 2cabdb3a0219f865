// Stand-in for androidx.core's FileProvider (not served): content URIs for files under the roots
// that the provider's FILE_PROVIDER_PATHS meta-data names.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Unlike androidx, openFile and attachInfo are not overridden, so no file is served and the
 * provider is not checked for being unexported and granting URI permissions.
 */
public class FileProvider extends ContentProvider {
    /**
     * The paths are parsed again on every call; androidx caches them per authority.
     */
    private static Map<String, File> roots(Context context, String authority) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) {
                throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            }
            for (int type; (type = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base;
                switch (xml.getName()) {
                    case "root-path": base = new File("/"); break;
                    case "files-path": base = context.getFilesDir(); break;
                    case "cache-path": base = context.getCacheDir(); break;
                    case "external-path": base = android.os.Environment.getExternalStorageDirectory(); break;
                    case "external-files-path": base = context.getExternalFilesDir(null); break;
                    case "external-cache-path": base = context.getExternalCacheDir(); break;
                    default: continue;
                }
                String path = xml.getAttributeValue(null, "path");
                if (base != null) {
                    roots.put(xml.getAttributeValue(null, "name"), (path == null ? base : new File(base, path)).getCanonicalFile());
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // The first containing root in XML order wins; androidx picks the longest matching root.
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) {
                String relative = path.substring(Math.min(path.length(), rootPath.length() + (rootPath.endsWith("/") ? 0 : 1)));
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(relative, "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // androidx derives a MIME type from the file's extension instead.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // androidx returns a cursor of display name and size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // androidx deletes the file instead of throwing.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
