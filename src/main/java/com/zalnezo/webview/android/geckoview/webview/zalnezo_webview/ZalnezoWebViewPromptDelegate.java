/*
 * Bridges GeckoView's JavaScript alert, confirm, text and popup prompts to the channel delegate
 * held by the wrapping web view, turning each asynchronous channel callback into a GeckoResult
 * that the engine waits on. The alert, button and text handlers each create a pending result,
 * forward the current page URL and the prompt text to the channel, and complete the result from
 * whichever callback fires. If the view or its channel is missing, or the channel reports an error
 * or asks for default behaviour, the prompt is dismissed. The webView reference is shared by all
 * handlers and cleared by dispose, after which every prompt except popups is dismissed at once.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnezo.webview.android.geckoview.types.Disposable;
import com.zalnezo.webview.android.geckoview.types.JsAlertResponse;
import com.zalnezo.webview.android.geckoview.types.JsConfirmResponse;
import com.zalnezo.webview.android.geckoview.types.JsPromptResponse;
import com.zalnezo.webview.android.geckoview.webview.WebViewChannelDelegate;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public class ZalnezoWebViewPromptDelegate implements GeckoSession.PromptDelegate, Disposable {

    /**
     * Set by the constructor and nulled by dispose; each prompt handler checks it, and its channel
     * delegate, for null before forwarding anything.
     */
    public ZalnezoWebView webView;

    public ZalnezoWebViewPromptDelegate(ZalnezoWebView webView) {
        this.webView = webView;
    }

    @Override
    public void dispose() {
        // Once this is null, later alert, button and text prompts take the immediate dismiss
        // branch instead of reaching the channel.
        this.webView = null;
    }

    @Nullable
    @Override
    public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onAlertPrompt(@NonNull GeckoSession geckoSession, @NonNull AlertPrompt alertPrompt) {
        // Returned while still pending; the engine treats the prompt as unanswered until one of
        // the callback paths below completes it.
        GeckoResult<PromptResponse> result = new GeckoResult<>();
        if (webView == null || webView.channelDelegate == null) {
            result.complete(alertPrompt.dismiss());
        } else {
            webView.channelDelegate.onJsAlert(webView.getUrl(), alertPrompt.message, null, new WebViewChannelDelegate.JsAlertCallback() {
                @Override
                public void defaultBehaviour(@Nullable JsAlertResponse response) {
                    result.complete(alertPrompt.dismiss());

                }

                @Override
                public boolean nonNullSuccess(@NonNull JsAlertResponse response) {
                    // The response's content is ignored here, because an alert can only be
                    // dismissed.
                    result.complete(alertPrompt.dismiss());
                    return false;
                }
                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    // Errors go through defaultBehaviour so the pending result is still completed
                    // with a dismissal rather than left open forever.
                    defaultBehaviour(null);
                }
            });
        }
        return result;
    }

    @Nullable
    @Override
    public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onButtonPrompt(@NonNull GeckoSession geckoSession, @NonNull ButtonPrompt buttonPrompt) {
        GeckoResult<PromptResponse> result = new GeckoResult<>();
        if (webView == null || webView.channelDelegate == null) {
            result.complete(buttonPrompt.dismiss());
        } else {
            // A button prompt is surfaced to the channel as a JavaScript confirm dialog, with no
            // extra payload in the null argument.
            webView.channelDelegate.onJsConfirm(webView.getUrl(), buttonPrompt.message, null, new WebViewChannelDelegate.JsConfirmCallback() {
                @Override
                public void defaultBehaviour(@Nullable JsConfirmResponse response) {
                    result.complete(buttonPrompt.dismiss());
                }

                @Override
                public boolean nonNullSuccess(@NonNull JsConfirmResponse response) {
                    Integer action = response.getAction();
                    // Only action 0 confirms POSITIVE; a null action or any other value confirms
                    // NEGATIVE.
                    result.complete(action == null || action != 0 ? buttonPrompt.confirm(ButtonPrompt.Type.NEGATIVE) :buttonPrompt.confirm(ButtonPrompt.Type.POSITIVE));
                    return false;
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    defaultBehaviour(null);
                }
            });
        }
        return result;
    }

    @Nullable
    @Override
    public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onPopupPrompt(@NonNull GeckoSession geckoSession, @NonNull PopupPrompt popupPrompt) {
        // Popups are always allowed.
        return GeckoResult.fromValue(popupPrompt.confirm(AllowOrDeny.ALLOW));
    }

    @Nullable
    @Override
    public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onTextPrompt(@NonNull GeckoSession geckoSession, @NonNull TextPrompt textPrompt) {
        GeckoResult<PromptResponse> result = new GeckoResult<>();
        if (webView == null || webView.channelDelegate == null) {
            result.complete(textPrompt.dismiss());
        } else {
            // The prompt's default value is passed along so the receiver can prefill its input.
            webView.channelDelegate.onJsPrompt(webView.getUrl(), textPrompt.message, textPrompt.defaultValue, null, new WebViewChannelDelegate.JsPromptCallback() {
                @Override
                public boolean nonNullSuccess(@NonNull JsPromptResponse response) {
                    Integer action = response.getAction();
                    String value = response.getValue();
                    // The confirmed text falls back in order: the response value, then the
                    // prompt's default, then an empty string. For example, a null value with
                    // default "abc" confirms "abc".
                    if (value == null) value = textPrompt.defaultValue;
                    if (value == null) value = "";
                    // Action 0 confirms with the resolved value. A null or any other action
                    // dismisses the prompt, as Cancel would, and discards the value.
                    result.complete(action == null || action != 0 ? textPrompt.dismiss() : textPrompt.confirm(value));
                    return false;
                }

                @Override
                public void defaultBehaviour(@Nullable JsPromptResponse response) {
                    result.complete(textPrompt.dismiss());
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    // As with the other prompts, an error dismisses the prompt through
                    // defaultBehaviour so the result always completes.
                    defaultBehaviour(null);
                }
            });
        }
        return result;
    }
}
