/*
 * Small stand-in for the outside class com.day.util.jcr.Values: only the
 * members that the sources call.
 */
package com.day.util.jcr;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * Reads node properties as plain values, with a default for a missing one.
 */
public class Values {

    public static boolean getProperty(Node node, String name, boolean defaultValue)
            throws RepositoryException {
        Property prop = getProperty(node, name);
        return prop == null ? defaultValue : prop.getBoolean();
    }

    public static String getProperty(Node node, String name, String defaultValue)
            throws RepositoryException {
        Property prop = getProperty(node, name);
        return prop == null ? defaultValue : prop.getString();
    }

    /**
     * Gives all values of a multi-valued property, or the one value of a
     * single-valued one.
     */
    public static String[] getProperty(Node node, String name, String[] defaultValue)
            throws RepositoryException {
        Property prop = getProperty(node, name);
        if (prop == null) {
            return defaultValue;
        }
        if (!prop.isMultiple()) {
            return new String[] {prop.getString()};
        }
        Value[] values = prop.getValues();
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].getString();
        }
        return strings;
    }

    private static Property getProperty(Node node, String name) throws RepositoryException {
        return node != null && node.hasProperty(name) ? node.getProperty(name) : null;
    }
}
