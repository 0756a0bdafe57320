package com.belvenix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message looked up by key in a resource bundle, in the locale asked for.
 */
public class LocaleMessage {
    private String bundleName;
    private String key;

    /** The message in that locale; the key if the bundle or key is missing. */
    public String getMessage(Locale locale) {
        try {
            // getBundle falls back along the locale chain to the base bundle before throwing
            // MissingResourceException.
            return ResourceBundle.getBundle(bundleName, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
