/*
 * Subclasses the androidx FileProvider unchanged and adds an authority suffix constant.
 */
package com.zalnezo.webview.android.geckoview;

import androidx.core.content.FileProvider;

/**
 * ZalnezoWebViewFileProvider
 */
public class ZalnezoWebViewFileProvider extends FileProvider {
    final static public String fileProviderAuthorityExtension = "zalnezo_webview_android.fileprovider";
}
