package com.day.ui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jackrabbit.util.Text;

/**
 * <code>MVControl</code> draws the form fields of a value that may hold several
 * entries: text fields for "String" values, or lists of the node types of a
 * {@link NodeTypeTree} for "NodeType" values.
 */
public class MVControl implements NodeTypeTreeHTMLProvider {

    /** the name of the form fields */
    private final String name;
    /** the type of value: "String" or "NodeType" */
    private final String type;
    /** whether the control holds several values */
    private final boolean multiple;
    /** the current values */
    private String[] values = new String[0];
    /** whether an empty value may be chosen */
    private boolean allowEmpty;
    /** the display properties, such as "css_width" */
    private final HashMap properties = new HashMap();
    /** the node types to choose from */
    private NodeTypeTree nodeTypes;
    /** the value of the list being drawn */
    private String selected;
    /** the nesting depth of the node type being drawn */
    private int depth;

    /**
     * Creates a new control.
     * @param name the name of the form fields
     * @param type the type of value: "String" or "NodeType"
     * @param multiple whether the control holds several values
     */
    public MVControl(String name, String type, boolean multiple) {
        this.name = name;
        this.type = type;
        this.multiple = multiple;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setNodeTypes(NodeTypeTree nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    /**
     * Draws one field for each value, and a blank one to add a value if the
     * control is multiple or has no value.
     * @param context page context to draw into
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if the node types cannot be read
     */
    public void draw(PageContext context) throws IOException, RepositoryException {
        for (int i = 0; i < values.length; i++) {
            drawField(context, values[i], allowEmpty);
        }
        if (multiple || values.length == 0) {
            drawField(context, "", true);
        }
    }

    private void drawField(PageContext context, String value, boolean withEmpty)
            throws IOException, RepositoryException {
        JspWriter out = context.getOut();
        if (type.equals("NodeType")) {
            out.print("<select name=\"" + Text.encodeIllegalXMLCharacters(name) + "\">");
            if (withEmpty) {
                out.print("<option value=\"\"" + (value.equals("") ? " selected" : "") + ">");
            }
            selected = value;
            nodeTypes.draw(context, this);
            out.print("</select><br>");
        } else {
            String width = (String) properties.get("css_width");
            out.print("<input type=\"text\" name=\"" + Text.encodeIllegalXMLCharacters(name) + "\" value=\""
                    + Text.encodeIllegalXMLCharacters(value) + "\""
                    + (width == null ? "" : " style=\"width:" + Text.encodeIllegalXMLCharacters(width) + "px\"")
                    + "><br>");
        }
    }

    /**
     * Draws the node types below the given item, each indented under its supertype.
     */
    public void drawLevel(PageContext context, NodeTypeTree.Item item, int zebraIndex)
            throws IOException, RepositoryException {
        Iterator iter = item.getChildren();
        while (iter.hasNext()) {
            drawItem(context, (NodeTypeTree.Item) iter.next(), zebraIndex);
        }
    }

    /**
     * Draws the option of a node type, then the node types below it.
     */
    public void drawItem(PageContext context, NodeTypeTree.Item item, int zebraIndex)
            throws IOException, RepositoryException {
        String ntName = Text.encodeIllegalXMLCharacters(item.getName());
        context.getOut().print("<option value=\"" + ntName + "\"" + (item.getName().equals(selected) ? " selected" : "")
                + ">" + "&nbsp;&nbsp;".repeat(depth) + ntName);
        depth++;
        drawLevel(context, item, zebraIndex);
        depth--;
    }
}
