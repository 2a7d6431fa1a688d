package com.day.ui;

import javax.jcr.Property;
import javax.servlet.jsp.PageContext;

/**
 * The default implementation of the {@link NodeTreeHTMLProvider} interface:
 * it draws the nodes alone, like the {@link PropertyNodeTreeHTMLProvider}
 * but without the property rows.
 */
public class DefaultNodeTreeHTMLProvider extends PropertyNodeTreeHTMLProvider {

    /**
     * <code>drawProperty</code> draws nothing: this tree has no property rows.
     */
    @Override
    public void drawProperty(PageContext context, String treeName, Property prop, String selectedProperty) {
    }
}
