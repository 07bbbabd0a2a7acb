/*
 * Looks up UI text by key in a per-locale JSON map read from the mod's classpath assets, loading
 * each locale once on first use and caching it.
 */
package org.braretec.tunnelyP2p.i18n;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.braretec.tunnelyP2p.TunnelyP2p;
import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Translations from assets/tunnelyp2p/lang/&lt;locale&gt;.json, the locale taken from the config.
 */
public final class I18n {
    /**
     * Cache of locale to texts, also holding empty maps for locales whose file is missing or
     * unreadable, so those are not retried; access goes through the synchronized language method
     * because HashMap is not thread-safe.
     */
    private static final Map<String, Map<String, String>> LANGUAGES = new HashMap<>();

    private I18n() {}

    /**
     * The text for the key in the configured locale, or the key itself when none matches.
     */
    public static String t(String key) {
        // The locale is read from the config on every call, so a changed locale takes effect at
        // the next lookup.
        return language(TunnelConfig.getInstance().locale).getOrDefault(key, key);
    }

    private static synchronized Map<String, String> language(String locale) {
        return LANGUAGES.computeIfAbsent(locale, I18n::load);
    }

    private static Map<String, String> load(String locale) {
        // For example a locale of en_us resolves to /assets/tunnelyp2p/lang/en_us.json from the
        // classpath root.
        String path = "/assets/" + TunnelyP2p.MOD_ID + "/lang/" + locale + ".json";
        try (InputStream in = I18n.class.getResourceAsStream(path)) {
            if (in != null) {
                Map<String, String> texts = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
                if (texts != null) return texts;
            }
        } catch (Exception ignored) {
        }
        return new HashMap<>();
    }
}
