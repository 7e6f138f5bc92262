package dev.brivezo.plugin.core.panel.gcp;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Thin wrapper around a {@link ResourceBundle} for the GCP core-panel plugin.
 * Catalogs are loaded from {@code dev.brivezo.plugin.core.panel.gcp.messages[_xx].properties};
 * a missing key returns the bare key.
 *
 * <p>The active locale is set through {@link #use(Locale)} ({@code null} means
 * English). Switching the locale rebuilds the underlying {@link ResourceBundle};
 * the next {@link #tr(String)} call will use the new catalog.
 */
@Slf4j
public final class Messages {

    static final String BUNDLE = "dev.brivezo.plugin.core.panel.gcp.messages";

    /** No fallback to the JVM default locale. */
    private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static volatile Locale          locale = Locale.ENGLISH;
    /**
     * Loaded when the class initialises. With the no-fallback control, a locale without its own
     * catalog falls back to the base catalog, never to the JVM default.
     */
    private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

    private Messages() {}

    public static void use(Locale language) {
        Locale target = (language == null) ? Locale.ENGLISH : language;
        // The bundle is loaded before the locale is assigned, so if loading throws, both fields
        // keep their previous values.
        bundle = load(target);
        locale = target;
    }

    public static Locale locale() {
        return locale;
    }

    public static String tr(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("Missing message: {}", key);
            return key;
        }
    }

    public static String tr(String key, Object... args) {
        String pattern = tr(key);
        // With no arguments the pattern is returned as is, so quotes and braces in it are not
        // processed by MessageFormat.
        if (args == null || args.length == 0) return pattern;
        try {
            // Numbers and dates in the arguments are formatted for the active catalog locale, not
            // the JVM default.
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            log.warn("Malformed message {}: {}", key, e.getMessage());
            return pattern;
        }
    }

    static ResourceBundle load(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE, locale, Messages.class.getClassLoader(), NO_SYSTEM_FALLBACK);
    }
}
