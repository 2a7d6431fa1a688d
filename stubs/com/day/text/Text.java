/*
 * Small stand-in for the outside class com.day.text.Text: only the member that
 * the sources call.
 */
package com.day.text;

/**
 * Text utilities.
 */
public class Text {

    /**
     * Escapes the text for use in XML and HTML content and attribute values:
     * &amp; &lt; &gt; &quot; and ' become entities.
     * @param text the text, may be null
     * @return the escaped text, "" for null
     */
    public static String escapeXml(String text) {
        return text == null ? "" : org.apache.jackrabbit.util.Text.encodeIllegalXMLCharacters(text);
    }
}
