package com.zalnezo.webview.android.geckoview;

import java.util.Map;

/**
 * settings interface
 */
public interface ISettings<T> {

    /**
     * parse map into ISettings
     *
     * @param value parameters
     * @return the settings
     */
    ISettings<T> parse(Map<String, Object> value);

    /**
     * convert to map
     *
     * @return the settings
     */
    Map<String, Object> toMap();

    /**
     * get ZalnezoWebView real settings
     *
     * @param zalnezoWebView instance
     * @return settings
     */
    Map<String, Object> getRealSettings(T zalnezoWebView);

}
