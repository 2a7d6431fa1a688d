package com.day.ui;

import com.day.crx.j2ee.JCRExplorerServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jackrabbit.util.Text;

/**
 * <code>NodeTree</code> draws the node tree of an jcr repository into html
 * format. the composition of the path is the obligation of the implementation
 * {@link NodeTreeHTMLProvider}.
 */
public class NodeTree {

    /**
     * <code>PARAM_OPEN_NODE</code> the parameter name, that sets the open node.
     */
    public static final String PARAM_OPEN_NODE = "OpenNode";

    /**
     * <code>PARAM_SELECTED_NODE</code> the parameter name, that set the
     * selected node for this tree.
     */
    public static final String PARAM_SELECTED_NODE = "SelectedNode";

    /**
     * <code>providers</code> the providers instances for each provider class.
     */
    private static final HashMap providers = new HashMap();

    /**
     * <code>openNode</code> the path of the current, open node to expand
     * the whole tree to.
     */
    private String openNode = null;

    /**
     * <code>selectedNode</code> the current selected node.
     */
    private String selectedNode = null;

    /**
     * <code>onSelectNode</code> the callback javascript, to call on selection.
     */
    private String onSelectNode = "";

    /**
     * <code>levelURI</code> the url, pointing to the level.html
     */
    private String levelURI = "/ui/nodetree/level.html";

    /**
     * <code>provider</code> the html provider for this tree instance.
     */
    private final NodeTreeHTMLProvider provider;

    /**
     * <code>name</code> the tree name
     */
    private final String name;

    /**
     * <code>NodeTree(String)</code> creates a new node tree with the given name,
     *  using the {@link DefaultNodeTreeHTMLProvider}.
     * @param name tree name
     */
    public NodeTree(String name) {
        this(name, DefaultNodeTreeHTMLProvider.class);
    }

    /**
     * <code>NodeTree(String, Class)</code> creates a new node tree with the
     * given name and provider class.
     * @param name tree name
     * @param providerClass provider class
     */
    public NodeTree(String name, Class providerClass) {
        this.name = name;
        this.provider = NodeTree.getProvider(providerClass);
    }

    /**
     * <code>draw</code> draws the initial html view of this tree.
     * @param context jsp context
     * @param rootNode tree root (parent for all other nodes)
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if a repository error occurs
     */
    public void draw(PageContext context, Node rootNode) throws IOException, RepositoryException {
        String docroot = JCRExplorerServlet.getDocrootPrefix((HttpServletRequest) context.getRequest());
        JspWriter out = context.getOut();
        Map parameters = context.getRequest().getParameterMap();
        // take the values from the request parameters, if the properties are not set
        if (this.openNode == null) {
            this.openNode = parameters.containsKey(PARAM_OPEN_NODE) ?
                    ((String[]) parameters.get(PARAM_OPEN_NODE))[0] : "/";
        }
        if (this.selectedNode == null) {
            this.selectedNode = parameters.containsKey(PARAM_SELECTED_NODE) ?
                    ((String[]) parameters.get(PARAM_SELECTED_NODE))[0] : "";
        }
        out.println();
        // draw css + js
        out.println("<link rel=\"stylesheet\" href=\"" + docroot + "/ui/default.css\" type=\"text/css\" title=\"style\" />");
        out.println("<link rel=\"stylesheet\" href=\"" + docroot + "/ui/nodetree.css\" type=\"text/css\" title=\"style\" />");
        out.println("<script src=\"" + docroot + "/ui/nodetree.js\"></script>");
        // draw registration
        out.println("<script>");
        out.println("var tree=NodeTree.createTree(\"" + this.name  + "\", \"" +
                Text.getName(this.provider.getClass().getName(), '.') + "\", \"" + docroot + levelURI + "\");");
        if (!onSelectNode.equals("")) {
            out.println("tree.registerOnSelectNode(" + onSelectNode + ");");
        }
        out.println("tree.setSelectedNode(\"" + escapeJsString(selectedNode) + "\");");
        out.println("</script>");
        // draw root node
        out.print("<div class=\"nodeTree\" id=\"NodeTree_" + this.name + "\">");
        this.provider.drawNode(context, this.name, rootNode, openNode, selectedNode);
        this.provider.drawSubNodes(context, this.name, rootNode, openNode, selectedNode);
        out.println("</div>");
    }

    /**
     * Escapes a value for use inside a double quoted javascript string
     * within a script block.
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * <code>getProvider(String)</code> gets an existing provider for the given
     * provider class.
     * @param className provider class name
     * @return the provider or null, if no provider has been added yet for this class
     */
    public static synchronized NodeTreeHTMLProvider getProvider(String className) {
        return (NodeTreeHTMLProvider) providers.get(className);
    }

    /**
     * <code>getProvider(Class)</code> gets one provider instance, by looking up
     * the internal hashmap with the currently registered providers and
     * instantiates, adds and returns a new instance for the given clazz.
     * @param clazz provider class
     * @return a specific provider instance
     * @throws IllegalArgumentException if the given instance could not be
     * instantiated (eg. because of security conditions)
     */
    public static synchronized NodeTreeHTMLProvider getProvider(Class clazz) {
        String className = Text.getName(clazz.getName(), '.');
        NodeTreeHTMLProvider provider = (NodeTreeHTMLProvider) providers.get(className);
        if (provider == null) {
            try {
                provider = (NodeTreeHTMLProvider) clazz.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(e.toString());
            }
            providers.put(className, provider);
        }
        return provider;
    }

    /**
     * <code>getIdFromPath(String, String)</code> gets the element id for a
     * specific node on the given path and the given tree name.
     * @param treeName tree name
     * @param path the path of the node to get the id from
     * @return the id name, that identifies the parent on the current page
     *         for the given path, unique in this scope.
     */
    public static String getIdFromPath(String treeName, String path) {
        return treeName + ":" + path;
    }

    /**
     * <code>getOnSelectNode()</code> gets the callback javascript, to call on
     * selection.
     * @return the callback
     */
    public String getOnSelectNode() {
        return onSelectNode;
    }

    /**
     * <code>setOnSelectNode(String)</code> sets the callback for ont select
     * node, that will be called on every node selection.
     * @param onSelectNode the callback js.
     */
    public void setOnSelectNode(String onSelectNode) {
        this.onSelectNode = onSelectNode;
    }

    /**
     * <code>getOpenNode()</code> gets the path of the current, open node to
     * expand.
     * @return the path of the open node
     */
    public String getOpenNode() {
        return openNode;
    }

    /**
     * <code>setOpenNode()</code> sets the path of the current, open node.
     * @param openNode the absolute path to the node, to open
     */
    public void setOpenNode(String openNode) {
        this.openNode = openNode;
    }

    /**
     * <code>getSelectedNode()</code> gets the path of the current,
     * selected node.
     * @return the nodes absolute path
     */
    public String getSelectedNode() {
        return selectedNode;
    }

    /**
     * <code>setSelectedNode()</code> sets the path of the current, selected node.
     * @param selectedNode the absolute path to the node, to use for selection.
     */
    public void setSelectedNode(String selectedNode) {
        this.selectedNode = selectedNode;
    }

}
