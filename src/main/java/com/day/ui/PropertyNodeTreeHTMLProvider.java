package com.day.ui;

import com.day.crx.j2ee.JCRExplorerServlet;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jackrabbit.util.Text;

/**
 * An implementation of the {@link NodeTreeHTMLProvider} interface for properties.
 */
public class PropertyNodeTreeHTMLProvider implements NodeTreeHTMLProvider {
    public void drawLevel(PageContext context, String treeName, Node parentNode,
                          String openNode, String selectedNode)
            throws IOException, RepositoryException {

        PropertyIterator piter = parentNode.getProperties();
        while (piter.hasNext()) {
            drawProperty(context, treeName, piter.nextProperty(), selectedNode);
        }

        if (!parentNode.getPrimaryNodeType().hasOrderableChildNodes()) {
            // re-arrange nodes by name, same-name siblings by their index
            NodeIterator children = parentNode.getNodes();
            TreeMap map = new TreeMap();
            while (children.hasNext()) {
                Node node = children.nextNode();
                map.put(node.getName() + "\u0000" + String.format("%010d", node.getIndex()), node);
            }
            Iterator iter = map.values().iterator();
            while (iter.hasNext()) {
                Node node = (Node) iter.next();
                drawNode(context, treeName, node, openNode, selectedNode);
                drawSubNodes(context, treeName, node, openNode, selectedNode);
            }
        } else {
            // leave in original order
            NodeIterator children = parentNode.getNodes();
            while (children.hasNext()) {
                Node node = children.nextNode();
                drawNode(context, treeName, node, openNode, selectedNode);
                drawSubNodes(context, treeName, node, openNode, selectedNode);
            }
        }
    }

    public void drawProperty(PageContext context, String treeName, Property prop, String selectedProperty)
            throws IOException, RepositoryException {

        String docroot = JCRExplorerServlet.getDocrootPrefix((HttpServletRequest) context.getRequest());

        JspWriter out = context.getOut();
        String path = prop.getPath();
        String id = NodeTree.getIdFromPath(treeName, path);

        boolean isOpen = false;
        boolean isSelected = selectedProperty.equals(path);
        boolean hasChildren = false;
        String value = "";
        if (prop.getDefinition().isMultiple()) {
            String delim = "";
            Value[] values = prop.getValues();
            for (int i = 0; i < values.length; i++) {
                value += delim + getDisplayValue(values[i]);
                delim = ", ";
            }
        } else {
            value = getDisplayValue(prop.getValue());
        }
        String imageSrc = prop.isModified()
                ? "/imgs/icons/folder_edit.gif"
                : prop.isNew()
                ? "/imgs/icons/folder_new.gif"
                : JCRExplorerServlet.getPTIcon(prop.getDefinition().getRequiredType());

        String title = prop.getName();
        if (path.equals("/")) {
            title = "/";
        }

        String nodeClass = "node " + (hasChildren ? (isOpen ? "nOpen" : "nClosed") : "nLeaf");
        String nameClass = "nodeName" + (isSelected ? " nnSelected" : "");
        out.write("<div id=\"" + id + "\" class=\"" + nodeClass + "\" onClick=\"NodeTree.toggleNode('" + Text.encodeIllegalXMLCharacters(treeName) + "', this, event)\">");
        out.write("<span class=\"nodeItem\" onClick=\"NodeTree.selectNode('" + Text.encodeIllegalXMLCharacters(treeName) + "', this, true, event)\">");
        out.write("<img class=\"nodeIcon\" src=\"" + docroot + imageSrc + "\" border=\"0\">");
        out.write("<span onMouseEnter=\"NodeTree.addClass(this, 'nnHover')\" onMouseLeave=\"NodeTree.removeClass(this, 'nnHover')\" class=\"" + nameClass + "\">" + Text.encodeIllegalXMLCharacters(title) + "</span>");
        out.write("</span>");
        out.write("<span class=\"nodeValue\">&nbsp;&nbsp;");
        out.write(Text.encodeIllegalXMLCharacters(value));
        out.write("</span>");
        out.write("</div>");
    }

    public void drawNode(PageContext context, String treeName, Node node, String openNode, String selectedNode)
            throws IOException, RepositoryException {

        String docroot = JCRExplorerServlet.getDocrootPrefix((HttpServletRequest) context.getRequest());

        JspWriter out = context.getOut();
        String path = node.getPath();
        String id = NodeTree.getIdFromPath(treeName, path);

        boolean isOpen = Text.isDescendantOrEqual(path, openNode);
        boolean isSelected = selectedNode.equals(path);
        boolean hasChildren = true;
        String imageSrc = node.isModified()
                ? "/imgs/icons/folder_edit.gif"
                : node.isNew()
                ? "/imgs/icons/folder_new.gif"
                : JCRExplorerServlet.getNTIcon(node.getPrimaryNodeType());

        String title = node.getName();
        if (path.equals("/")) {
            title = "/";
        }

        String nodeClass = "node " + (hasChildren ? (isOpen ? "nOpen" : "nClosed") : "nLeaf");
        String nameClass = "nodeName" + (isSelected ? " nnSelected" : "");
        out.write("<div id=\"" + id + "\" class=\"" + nodeClass + "\" onClick=\"NodeTree.toggleNode('" + Text.encodeIllegalXMLCharacters(treeName) + "', this, event)\">");
        out.write("<span class=\"nodeItem\" onClick=\"NodeTree.selectNode('" + Text.encodeIllegalXMLCharacters(treeName) + "', this, true, event)\">");
        out.write("<img class=\"nodeIcon\" src=\"" + docroot + imageSrc + "\" border=\"0\">");
        out.write("<span onMouseEnter=\"NodeTree.addClass(this, 'nnHover')\" onMouseLeave=\"NodeTree.removeClass(this, 'nnHover')\" class=\"" + nameClass + "\">" + Text.encodeIllegalXMLCharacters(title) + "</span>");
        out.write("</span>");
        out.write("</div>");
    }

    public void drawSubNodes(PageContext context, String treeName, Node node, String openNode, String selectedNode)
            throws IOException, RepositoryException {

        JspWriter out = context.getOut();
        String path = node.getPath();
        boolean isOpen = Text.isDescendantOrEqual(path, openNode);

        if (isOpen) {
            out.write("<div class=\"subNodes snOpen\">");
            drawLevel(context, treeName, node, openNode, selectedNode);
            out.write("</div>");
        } else {
            out.write("<div class=\"subNodes snClosed\"></div>");
        }
    }

    //--------------------------------------------------------< private >---
    private String getDisplayValue(Value val) throws RepositoryException {
        if (val.getType() != PropertyType.BINARY) {
            String str = val.getString();
            if (str.length() > 40) {
                str = str.substring(0, 37) + "...";
            }
            return str;
        } else {
            return "[binary]";
        }
    }
}
