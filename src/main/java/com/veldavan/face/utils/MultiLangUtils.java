/*
 * Looks up strings in the customer's language. customerLanguage stores the language from the
 * params in ToygerConfig; getLanguageValue caches each string by language, group and resource id,
 * and localizedResources rebuilds the localized Resources only when the language changes.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 多语言: 文案取自客户指定语言 (ext_params_key_languageFromApp) 的资源, 未指定时取默认资源
 */
public class MultiLangUtils {

    private static final Map<String, String> sLanMap = new HashMap<String, String>();
    private static Resources sLanResources;
    private static String sResourcesLan;

    public static void customerLanguage(Map<String, Object> params, String from) {
        Object lan = params == null ? null : params.get("ext_params_key_languageFromApp");
        // Non-string or empty values leave the earlier customer language in place.
        if (lan instanceof String && !TextUtils.isEmpty((String) lan)) {
            ToygerConfig.getInstance().setCustomerLan((String) lan);
            RecordService.getInstance().recordEvent(2, "customerLanguage", "from", from, "language", (String) lan);
        }
    }

    /**
     * 预先准备客户语言的资源
     */
    public static void preload(Context context) {
        if (context != null) {
            localizedResources(context);
        }
    }

    public static synchronized String getLanguageValue(Context context, String group, int resId) {
        if (context == null) {
            // A null context falls back to ToygerConfig's context.
            context = ToygerConfig.getInstance().getContext();
        }
        // The language is part of the key, so after a switch strings are looked up again; for
        // language "en", group "tip" and id 42 the key is "en|tip|42".
        String key = ToygerConfig.getInstance().getCustomerLan() + "|" + group + "|" + resId;
        String value = sLanMap.get(key);
        if (value == null) {
            value = localizedResources(context).getString(resId);
            sLanMap.put(key, value);
        }
        return value;
    }

    public static synchronized void resetLanMap() {
        sLanMap.clear();
    }

    private static synchronized Resources localizedResources(Context context) {
        String lan = ToygerConfig.getInstance().getCustomerLan();
        if (TextUtils.isEmpty(lan)) {
            // With no customer language the default resources are returned and nothing is cached.
            return context.getResources();
        }
        if (sLanResources == null || !lan.equals(sResourcesLan)) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            // Underscores become hyphens to form a language tag, so "zh_CN" becomes "zh-CN".
            configuration.setLocale(Locale.forLanguageTag(lan.replace('_', '-')));
            sLanResources = context.createConfigurationContext(configuration).getResources();
            sResourcesLan = lan;
        }
        return sLanResources;
    }
}
