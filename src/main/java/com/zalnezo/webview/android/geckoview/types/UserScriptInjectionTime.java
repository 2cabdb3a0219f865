/*
 * The constant order is the index Dart sends, so reordering constants changes which time an index
 * selects.
 */
package com.zalnezo.webview.android.geckoview.types;

/** When a user script runs in a document; Dart sends the index. */
public enum UserScriptInjectionTime {
    AT_DOCUMENT_START,
    AT_DOCUMENT_END,
    AT_DOCUMENT_IDLE
}
