/*
 * Answers Flutter method-channel calls for one of two channels, chosen by the integer id given at
 * construction: id 0 switches the activity's immersive fullscreen mode, and any other id handles
 * browser calls. Browser calls hand over the launch URL once, send the user to the default-browser
 * role request or to the default-apps settings screen, and open a downloaded file through a
 * content URI. Each call is answered with success, error or notImplemented, and failures in the
 * browser actions are reported as error codes rather than thrown.
 */
package app.crash

import android.app.role.RoleManager
import android.content.ClipData
import android.content.Intent
import android.provider.Settings
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale

import net.zalnezo.browser.MainActivity

class BrowserChannelHandler(private val activity: MainActivity, private val handlerId: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Id 0 serves the fullscreen channel; any other id serves the browser channel.
        when (handlerId) {
            // A null or non-Boolean argument falls through to notImplemented, the same reply an
            // unknown method name gets.
            0 -> if (call.method == "setFullscreen") (call.arguments as? Boolean)?.let {
                activity.immersive = it
                // immersive is assigned first, so applySystemUiMode runs after the new value is in
                // place.
                activity.applySystemUiMode()
                result.success(null)
            } ?: result.notImplemented() else result.notImplemented()
            else -> when (call.method) {
                "takeInitialUrl" -> {
                    val url = activity.initialUrl
                    // Clearing the field makes the URL a one-shot value: a second call returns
                    // null until initialUrl is set again.
                    activity.initialUrl = null
                    result.success(url)
                }
                "openDefaultBrowserSettings" -> try {
                    val roleManager = activity.getSystemService(RoleManager::class.java)
                    // The role request dialog is used only when the browser role exists on the
                    // device and this app does not already hold it; otherwise, including when the
                    // role service is missing, the general default-apps settings screen opens.
                    if (roleManager != null &&
                        roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER) &&
                        !roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)
                    ) {
                        activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER), 0)
                    } else {
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                    }
                    // Success only means a screen was launched, not that the user changed the
                    // default browser.
                    result.success(null)
                } catch (e: Exception) {
                    result.error("default_browser_settings_failed", e.message, null)
                }
                "openDownloadedFile" -> try {
                    // A missing path argument throws here and is answered as download_open_failed.
                    val path = requireNotNull(call.argument<String>("path"))
                    // canonicalFile resolves symlinks and dot segments, so FileProvider matches
                    // the real path against its configured roots; getUriForFile throws for a file
                    // outside them, which also ends in download_open_failed.
                    val file = File(path).canonicalFile
                    require(file.isFile) { "Downloaded file does not exist" }
                    val uri = FileProvider.getUriForFile(activity, activity.packageName + ".downloads", file)
                    // Example: report.PDF is lowercased to pdf and maps to application/pdf; an
                    // unknown or empty extension falls back to the generic binary type.
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
                        ?: "application/octet-stream"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, mimeType)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The clip carries the same URI, so the read grant applies through clipData as
                    // well as the data field.
                    intent.clipData = ClipData.newRawUri(file.name, uri)
                    activity.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("download_open_failed", e.message, null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
