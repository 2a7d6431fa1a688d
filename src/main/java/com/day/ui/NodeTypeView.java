package com.day.ui;

import com.day.crx.i18n.Dictionary;
import com.day.crx.j2ee.JCRExplorerServlet;
import com.day.text.Text;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.ItemDefinition;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Renders nodetypes
 *
 */
public class NodeTypeView {

    /**
     * on parent version constants
     */
    public static final String[] ON_VERSION_ACTIONS = new String[] {"COPY",
            "VERSION", "INITIALIZE", "COMPUTE", "IGNORE", "ABORT"};
    public static final String PARAM_NODETYPE = "nodetype";
    /**
     * comparator for item definitions
     */
    public static final Comparator<ItemDefinition> ITEM_DEFINITION_COMPARATOR =
            new Comparator<ItemDefinition>() {
        // Residual definitions have a null name and sort as "*". Equal names with unequal
        // definitions are ordered by their hash codes, so a TreeSet keeps both rather than
        // dropping one as a duplicate. Only definitions that are equal to each other collapse
        // into one entry.
        public int compare(ItemDefinition o1, ItemDefinition o2) {
            String n1 = o1.getName() == null ? "*" : o1.getName();
            String n2 = o2.getName() == null ? "*" : o2.getName();
            if (n1.equals(n2)) {
                return o1.equals(o2) ? 0 : Integer.compare(o1.hashCode(), o2.hashCode());
            }
            return n1.compareTo(n2);
        }
    };
    /**
     * docroot
     */
    private final String docroot;
    /**
     * current dictionary
     */
    private final Dictionary dict = Dictionary.getCurrent();
    /**
     * corresponding page context
     */
    private PageContext context;
    /**
     * optional link parameter href
     */
    private String ntLinkHref;
    /**
     * optional link parameter name.
     * default = 'nodetype'
     */
    private String ntLinkParam = PARAM_NODETYPE;
    /**
     * the session this view is bound to
     */
    private final Session session;
    /**
     * the cached nodetype tree.
     */
    private NodeTypeTree nodeTypeTree;

    /**
     * Creates a new <code>NodeTypeView</code> instance.
     *
     * @param session the session
     * @param docroot the docroot
     * @param context the corresponding page context
     */
    public NodeTypeView(Session session, String docroot, PageContext context) {
        this.session = session;
        this.docroot = docroot;
        this.context = context;
    }

    /**
     * Returns the nodetype tree instance. Once retrieved it is cached.
     *
     * @return the nodetype tree
     */
    public NodeTypeTree getNodeTypeTree() {
        // Built on the first call and then reused for the lifetime of this view, so later changes
        // to registered node types are not picked up.
        if (nodeTypeTree == null) {
            nodeTypeTree = new NodeTypeTree(session);
        }
        return nodeTypeTree;
    }

    public PageContext getPageContext() {
        return context;
    }

    /**
     * Set the <code>href</code> attribute for links on node type names
     *
     * @param ntLinkHref link href
     */
    public void setNtLinkHref(String ntLinkHref) {
        this.ntLinkHref = ntLinkHref;
    }

    /**
     * Set the request parameter for links on node type names.
     * default = 'nodetype'
     *
     * @param ntLinkParam link parameter
     */
    public void setNtLinkParam(String ntLinkParam) {
        this.ntLinkParam = ntLinkParam;
    }

    /**
     * A null node type prints nothing.
     */
    public void drawNodeType(NodeType nt) throws IOException {
        if (nt != null) {
            drawNodeType(nt.getName());
        }
    }

    public String getDocroot() {
        return docroot;
    }

    /**
     * The link wraps both the icon and the name, and only when an href has been set. The node type
     * name is escaped in the query string; the href and the parameter name are printed as given.
     */
    public void drawNodeType(String nt) throws IOException {
        if (nt != null) {
            JspWriter out = getOut();
            if (ntLinkHref != null) {
                out.print("<a href=\"" + ntLinkHref + "?" + ntLinkParam + "=" + Text.escapeXml(nt) + "\">");
            }
            printNodeType(getOut(), docroot, nt);
            if (ntLinkHref != null) {
                out.print("</a>");
            }
        }
    }

    /**
     * Renders a nodetype name
     *
     * @param out    the jsp writer
     * @param docroot doc root
     * @param ntName name of the node type
     * @throws IOException if an i/o error occurs
     */
    public static void printNodeType(JspWriter out, String docroot, String ntName)
            throws IOException {
        // The icon path from the servlet is appended to the docroot, so the docroot must not end
        // in a way that breaks that concatenation.
        out.print("<img border=\"0\" align=\"middle\" src=\"" + docroot
                + JCRExplorerServlet.getNTIcon(ntName) + "\">&nbsp;"
                + Text.escapeXml(ntName));
    }

    /**
     * With declared == null every type is drawn normally. Otherwise types missing from declared
     * are greyed. For example, nts {A, B} with declared {A} draws A plain and B grey.
     */
    public void drawNodeTypes(NodeType[] nts, NodeType[] declared)
            throws IOException {
        HashSet<String> decl = new HashSet<String>();
        // Null and empty are not the same here: an empty declared array greys every entry, while
        // null greys none.
        if (declared != null) {
            for (NodeType aDeclared : declared) {
                decl.add(aDeclared.getName());
            }
        }

        JspWriter out = getOut();

        // The nts array must not be null.
        for (NodeType nt : nts) {
            if (declared != null && !decl.contains(nt.getName())) {
                out.print("<font color=\"#888888\">");
                drawNodeType(nt);
                out.print("</font><br>");
            } else {
                drawNodeType(nt);
                out.print("<br>");
            }
        }
    }

    public void drawNodeTypes(String[] nts, String[] declared)
            throws IOException {
        HashSet<String> decl = new HashSet<String>();
        if (declared != null) {
            decl.addAll(Arrays.asList(declared));
        }

        JspWriter out = getOut();

        for (String nt : nts) {
            if (declared != null && !decl.contains(nt)) {
                out.print("<font color=\"#888888\">");
                drawNodeType(nt);
                out.print("</font><br>");
            } else {
                drawNodeType(nt);
                out.print("<br>");
            }
        }
    }

    /**
     * The JCR name is upper-cased, e.g. PropertyType.STRING prints "STRING".
     */
    public void drawPropertyType(int pt) throws IOException {
        getOut().print("<img border=\"0\" align=\"middle\" src=\""
                + docroot + JCRExplorerServlet.getPTIcon(pt) + "\">&nbsp;"
                + PropertyType.nameFromValue(pt).toUpperCase());
    }

    /**
     * Unlike the int variant, the name is printed exactly as given, only escaped.
     */
    public void drawPropertyType(String pt) throws IOException {
        getOut().print("<img border=\"0\" align=\"middle\" src=\""
                + docroot + JCRExplorerServlet.getPTIcon(pt) + "\">&nbsp;"
                + Text.escapeXml(pt));
    }

    public void drawBegin() throws IOException {
        getOut().print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"100%\">");
    }

    public void drawEnd() throws IOException {
        getOut().print("</table>");
    }

    public JspWriter getOut() {
        return context.getOut();
    }

    public void drawGeneralProperties(NodeType nt) throws IOException {
        JspWriter out = getOut();

        out.print("<tr><th class=\"listTitle\" colspan=\"11\">");
        out.print(dict.msg("crex.node_type_attributes.txt"));
        out.print("</th></tr>");
        out.print("<tr><th class=\"firstCol\">");
        out.print(dict.msg("crex.name.lab"));
        out.print("</th><th colspan=\"10\">Value</th></tr>");

        out.print("<tr><td class=\"firstCol\">");
        out.print(dict.msg("crex.node_type_name.txt"));
        out.print("</td><td class=\"lastCol\" colspan=\"10\">");
        out.print(Text.escapeXml(nt.getName()));
        out.print("</td></tr>");

        out.print("<tr class=\"zebra\"><td class=\"firstCol\">");
        out.print(dict.msg("crex.mixin_node_type.txt"));
        out.print("</td><td class=\"lastCol\" colspan=\"10\">");
        out.print(nt.isMixin());
        out.print("</td></tr>");

        out.print("<tr><td class=\"firstCol\">");
        out.print(dict.msg("crex.orderable_child_nodes.txt.0"));
        out.print("</td><td class=\"lastCol\" colspan=\"10\">");
        out.print(nt.hasOrderableChildNodes());
        out.print("</td></tr>");

        out.print("<tr class=\"zebra\"><td class=\"firstCol\">");
        out.print(dict.msg("crex.primary_item_name.txt"));
        out.print("</td><td class=\"lastCol\" colspan=\"10\">");
        out.print(Text.escapeXml(nt.getPrimaryItemName()));
        out.print("</td></tr>");

        out.print("<tr><td class=\"firstCol\">");
        out.print(dict.msg("crex.supertypes.lab"));

        out.print("</td><td class=\"lastCol\" colspan=\"10\">");
        // Declared supertypes are listed first. Inherited ones follow, skipping names already
        // shown, so each supertype appears once.
        HashSet<String> declared = new HashSet<String>();
        NodeType[] declaredSupertypes = nt.getDeclaredSupertypes();
        for (NodeType declaredSupertype : declaredSupertypes) {
            String sName = declaredSupertype.getName();
            declared.add(sName);
            drawNodeType(sName);
            out.print("<br>");
        }

        NodeType[] inherited = nt.getSupertypes();
        for (NodeType anInherited : inherited) {
            String sName = anInherited.getName();
            if (!declared.contains(sName)) {
                drawNodeType(sName);
                out.print("<br>");
            }
        }
        out.print("</td></tr>");
        out.print("<tr><td class=\"listFooter\" colspan=\"11\">&nbsp;</td></tr>");
    }

    /**
     * Returns <code>true</code> if the repository supports the ability to
     * register user edited node types.
     *
     * @param ctx the servlet context.
     * @return <code>true</code> if the repository supports the ability
     *         to register user edited node types; <code>false</code> otherwise.
     */
    public static boolean canEdit(ServletContext ctx) {
        // A missing descriptor gives null here, which compares as false.
        return "true".equals(JCRExplorerServlet.getRepository(ctx).getDescriptor(
                "option.node.type.management.supported"));
    }

    /**
     * Small helper method to retrieve and sort all child node definitions for
     * <code>node</code>. This method returns the child node definitions defined
     * in the node's primary node type and all mixin node types.
     *
     * @param node The node.
     * @return sorted array of <code>NodeDefinition</code> objects.
     */
    public static NodeDefinition[] getAgregatedNodeDefs(Node node)
            throws RepositoryException {
        // Sorted by name, with residual definitions ("*") ahead of letters. A mixin definition
        // with the same name as a primary one is kept alongside it unless the two are equal.
        SortedSet<NodeDefinition> cDefs = new TreeSet<NodeDefinition>(ITEM_DEFINITION_COMPARATOR);
        NodeDefinition[] nd = node.getPrimaryNodeType().getChildNodeDefinitions();
        cDefs.addAll(Arrays.asList(nd));
        NodeType[] mixins = node.getMixinNodeTypes();
        for (NodeType mixin : mixins) {
            nd = mixin.getChildNodeDefinitions();
            cDefs.addAll(Arrays.asList(nd));
        }
        return cDefs.toArray(new NodeDefinition[cDefs.size()]);
    }

    /**
     * Small helper method to retrieve and sort all property definitions for
     * <code>node</code>. This method returns the property definitions defined
     * in the node's primary node type and all mixin node types.
     *
     * @param node The node.
     * @return sorted array of <code>PropertyDefinition</code> objects.
     */
    public static PropertyDefinition[] getAgregatedPropertyDefs(Node node)
            throws RepositoryException {
        // Same ordering and duplicate rule as the child node definitions above.
        SortedSet<PropertyDefinition> pDefs = new TreeSet<PropertyDefinition>(ITEM_DEFINITION_COMPARATOR);
        PropertyDefinition[] pd = node.getPrimaryNodeType().getPropertyDefinitions();
        pDefs.addAll(Arrays.asList(pd));
        NodeType[] mixins = node.getMixinNodeTypes();
        for (NodeType mixin : mixins) {
            pd = mixin.getPropertyDefinitions();
            pDefs.addAll(Arrays.asList(pd));
        }
        return pDefs.toArray(new PropertyDefinition[pDefs.size()]);
    }

}
