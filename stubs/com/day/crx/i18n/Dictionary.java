/*
 * Small stand-in for the outside class com.day.crx.i18n.Dictionary: only the
 * members that the sources call. The texts come from messages.properties,
 * which ships with the main code.
 */
package com.day.crx.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Gives the user interface texts by key.
 */
public class Dictionary {

    private static Dictionary current;

    private final Properties messages = new Properties();

    private Dictionary() {
        try (InputStream in = Dictionary.class.getResourceAsStream("/messages.properties")) {
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the dictionary of the current user
     */
    public static synchronized Dictionary getCurrent() {
        if (current == null) {
            current = new Dictionary();
        }
        return current;
    }

    /**
     * @param key message key
     * @return the text for the key, or the key itself if there is none
     */
    public String msg(String key) {
        return messages.getProperty(key, key);
    }
}
