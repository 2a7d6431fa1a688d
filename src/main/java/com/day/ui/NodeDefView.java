/*
 * Renders the child node definition table of a node type page as HTML, writing through the JSP
 * writer of the owning NodeTypeView. Callers write a header, then one row per definition, then a
 * footer. A row comes either from a registered NodeDefinition, always read-only, or from a
 * repository node holding jcr:* definition properties, which is read-only when a declaring type
 * name is given and an input form otherwise. Cells holding node type names are drawn by the parent
 * view, and all labels come from the dictionary captured at construction.
 */
package com.day.ui;

import com.day.crx.i18n.Dictionary;
import com.day.util.jcr.Values;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.OnParentVersionAction;
import javax.servlet.jsp.JspWriter;

import org.apache.jackrabbit.util.Text;

/**
 * <code>NodeDefView</code> draws an overview of a item definition or
 * instance.
 */
public class NodeDefView {

    /**
     * the parent of this definition view.
     */
    private final NodeTypeView parent;

    /**
     * the user locale dictionary
     */
    private final Dictionary dict;

    /**
     * creates a new view for the given parent. the current dictionary is
     * initialized.
     * @param parent node type view
     */
    public NodeDefView(NodeTypeView parent) {
        // The parent supplies the writer, page context, docroot and node type tree, and draws the
        // node type cells.
        this.parent = parent;
        // Labels are looked up in this dictionary on every call; it is not fetched again later.
        this.dict = Dictionary.getCurrent();
    }

    /**
     * draws a table header specific for node definitions.
     * @throws IOException if an I/O error occurs
     */
    public void drawTableHeader() throws IOException {
        // The default title is the localized child node definitions caption, with an empty
        // tooltip.
        drawTableHeader(dict.msg("crex.child_node_definitions.txt"), "");
    }

    public void drawTableHeader(String title) throws IOException {
        drawTableHeader(title, "");
    }

    /**
     * Only the title text is XML-encoded here; the description is placed into the title attribute
     * as given.
     */
    public void drawTableHeader(String title, String description) throws IOException {
        JspWriter out = parent.getOut();
        // The column order here (name, required types, default type spanning two columns,
        // on-parent-version, auto-created, mandatory, protected, same-name siblings, declaring
        // type) must match the cell order written by both drawNodeDef methods.
        out.print("<tr><th title=\"" + description + "\" class=\"listTitle\" colspan=\"11\">"
                + Text.encodeIllegalXMLCharacters(title) + "</th></tr>\n"
                + "<tr><th class=\"firstCol\" title=\"" + dict.msg("crex.childnode_definition_name.txt")
                + "\">" + dict.msg("crex.name.lab") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.required_node_types.txt") + "\">"
                + dict.msg("crex.req_node_types.txt") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.default_node_type.txt") + "\""
                + "colspan=\"2\">"
                + dict.msg("crex.def_node_type.txt")
                + "</th>\n"
                + "<th title=\"" + dict.msg("crex.onparentversion.lab") + "\">"
                + dict.msg("crex.opv.lab") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.autocreate.lab") + "\">"
                + dict.msg("crex.ac.lab") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.mandatory.lab") + "\">"
                + dict.msg("crex.man.lab") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.protected.lab") + "\">"
                + dict.msg("crex.prot.lab") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.same_name_siblings.txt") + "\">"
                + dict.msg("crex.sns.lab") + "</th>\n"
                + "<th title=\"" + dict.msg("crex.declaring_nodetype.tit") + "\" >"
                + dict.msg("crex.decl_node_type.txt") + "</th>\n"
                + "</tr>"
        );
    }

    /**
     * draws the table footer.
     * @throws IOException if an I/O error occurs
     */
    public void drawTableFooter() throws IOException {
        JspWriter out = parent.getOut();
        // Closes the table with an empty footer cell that spans the same eleven columns as the
        // title row.
        out.print("<tr><td class=\"listFooter\" colspan=\"11\">&nbsp;</td></tr>");
    }

    /**
     * draw an row from a NodeDefinition.
     * @param nt node type, that declares the node definition
     * @param nd node definition, to draw
     * @param count row number, for zebra table
     * @throws IOException if an I/O error occurs
     */
    public void drawNodeDef(NodeType nt, NodeDefinition nd, int count) throws IOException {
        JspWriter out = parent.getOut();
        // A definition with a null name is shown as "*".
        String name = nd.getName() == null ? "*" : nd.getName();
        // With no node type given, the primary item name is empty, so no row is bolded.
        String piName = (nt == null) ? "" : nt.getPrimaryItemName();
        String declNodeTypeName = (nd.getDeclaringNodeType() == null) ? null : nd.getDeclaringNodeType().getName();
        String style = "";
        // A row is greyed when nt is null or when another type declares the definition, for
        // example nt named A and a definition declared by B.
        if (nt == null || !nt.getName().equals(declNodeTypeName)) {
            style += "color:#888888;";
        }
        // A bold row marks the definition whose name equals the type's primary item name.
        if (name.equals(piName)) {
            style += "font-weight:bold;";
        }
        // The style attribute is built only when some style applies, so plain cells get no empty
        // style="" attribute.
        if (style.length() > 0) {
            style = " style=\"" + style + "\"";
        }
        // Even counts get the zebra class; counts 0, 2 and 4 are shaded and 1 and 3 are not.
        if (count % 2 == 0) {
            out.print("<tr class=\"zebra\">");
        } else {
            out.print("<tr>");
        }
        out.print("<td class=\"firstCol\"" + style + ">");
        out.print(Text.encodeIllegalXMLCharacters(name));
        out.print("</td>");
        out.print("<td" + style + ">");
        // The parent view renders the list of required type names, with null as the second
        // argument.
        parent.drawNodeTypes(nd.getRequiredPrimaryTypes(), null);
        out.print("</td>");
        out.print("<td colspan=\"2\"" + style + ">");
        parent.drawNodeType(nd.getDefaultPrimaryType());
        out.print("</td>");
        out.print("<td" + style + ">");
        // Turns the integer on-parent-version constant into its name, as COPY or VERSION.
        out.print(OnParentVersionAction.nameFromValue(nd.getOnParentVersion()));
        out.print("</td>");
        out.print("<td" + style + ">");
        // Each boolean flag is shown as X when set and - otherwise.
        out.print(nd.isAutoCreated() ? "X" : "-");
        out.print("</td>");
        out.print("<td" + style + ">");
        out.print(nd.isMandatory() ? "X" : "-");
        out.print("</td>");
        out.print("<td" + style + ">");
        out.print(nd.isProtected() ? "X" : "-");
        out.print("</td>");
        out.print("<td" + style + ">");
        out.print(nd.allowsSameNameSiblings() ? "X" : "-");
        out.print("</td>");
        out.print("<td class=\"lastCol\"" + style + ">");
        // The declaring type goes in the last cell; this is the type that the greying check above
        // compares with nt.
        parent.drawNodeType(nd.getDeclaringNodeType());
        out.print("</td>");
        out.print("</tr>");
    }

    /**
     * draw an table row using the given node as data backend.
     * @param node to use as backend
     * @param declaringNodeTypeName name of the node type, that declares the given node, this allows to check, if the node is inherited
     * @param count row number
     * @throws IOException if an error occurs
     * @throws RepositoryException if a repository error occurs
     */
    public void drawNodeDef(Node node, String declaringNodeTypeName, int count) throws IOException, RepositoryException {
        JspWriter out = parent.getOut();
        // A null declaring type name switches the row to an editable form; otherwise the row is
        // read-only and shows that name in its last cell.
        boolean edit = declaringNodeTypeName == null;
        // A null node gives an empty path, which later hides the cancel and delete buttons.
        String path = node == null ? "" : node.getPath();
        String style = "";
        // In read-only mode, a click on the row calls doAction('edit', path); the path is escaped
        // because it sits in a single-quoted JS string inside a double-quoted attribute.
        String action = edit ? "" : " onClick=\"javascript:doAction('edit', '" + escapeJsAttribute(node.getPath()) + "')\"";
        // Each flag is read with false passed as the default value.
        boolean isAutoCreate = Values.getProperty(node, "jcr:autoCreated", false);
        boolean isMandatory  = Values.getProperty(node, "jcr:mandatory", false);
        // The primary item name is read from the node's parent, so bolding depends on the
        // enclosing definition node.
        String piName    = node == null ? "" : Values.getProperty(node.getParent(), "jcr:primaryItemName", "");
        boolean isProtected  = Values.getProperty(node, "jcr:protected", false);
        boolean isSNS        = Values.getProperty(node, "jcr:sameNameSiblings", false);
        // A missing jcr:name shows as "*", as in the other drawNodeDef method.
        String name = Values.getProperty(node, "jcr:name", "*");
        // Only read-only rows are bolded; this variant never greys a row.
        if (!edit && name.equals(piName)) {
            style += "font-weight:bold;";
        }
        if (style.length() > 0) {
            style = " style=\"" + style + "\"";
        }
        if (count % 2 == 0) {
            out.print("<tr" + action + " class=\"zebra\">");
        } else {
            out.print("<tr" + action + ">");
        }
        out.print("<td class=\"firstCol\"" + style + ">");
        if (edit) {
            // The form field is named nd_name, and its value is XML-encoded so that it stays
            // inside the attribute.
            out.print("<input title=\"" + dict.msg("crex.childnode_definition_name.txt") + "\" type=\"text\" name=\"nd_name\" value=\"" + Text.encodeIllegalXMLCharacters(name) + "\">");
        } else {
            out.print(Text.encodeIllegalXMLCharacters(name));
        }
        out.print("&nbsp;</td>");
        // An empty array is the default, so a missing property yields an empty control or list
        // rather than null.
        String[] reqPrimTypes = Values.getProperty(node, "jcr:requiredPrimaryTypes", new String[0]);
        out.print("<td" + style + ">");
        if (edit) {
            // The required types use a multi-value control fed with the node type tree; the
            // default type below passes a one-element array and allows an empty value.
            MVControl mv = new MVControl("nd_requiredPrimaryTypes", "NodeType", true);
            mv.setValues(reqPrimTypes);
            mv.setNodeTypes(parent.getNodeTypeTree());
            mv.draw(parent.getPageContext());
        } else {
            parent.drawNodeTypes(reqPrimTypes, null);
        }
        out.print("</td>");
        String defPrimaryType = Values.getProperty(node, "jcr:defaultPrimaryType", "");
        out.print("<td colspan=\"2\"" + style + ">");
        if (edit) {
            MVControl mv = new MVControl("nd_defaultPrimaryType", "NodeType", false);
            mv.setValues(new String[]{defPrimaryType});
            mv.setAllowEmpty(true);
            mv.setNodeTypes(parent.getNodeTypeTree());
            mv.draw(parent.getPageContext());
        } else if (!defPrimaryType.equals("")) {
            parent.drawNodeType(defPrimaryType);
        }
        out.print("</td>");
        String onVers = Values.getProperty(node, "jcr:onParentVersion", "");
        out.print("<td" + style + ">");
        if (edit) {
            out.print("<select title=\"" + dict.msg("crex.onparentversion.lab") + "\" name=\"nd_onParentVersion\">");
            // The options come from NodeTypeView.ON_VERSION_ACTIONS, and only the option equal to
            // the stored value is marked selected.
            for (int i=0; i<NodeTypeView.ON_VERSION_ACTIONS.length; i++) {
                String selected = NodeTypeView.ON_VERSION_ACTIONS[i].equals(onVers) ? " selected" : "";
                out.print("<option value=\"" + NodeTypeView.ON_VERSION_ACTIONS[i] + "\"" + selected + ">" + NodeTypeView.ON_VERSION_ACTIONS[i]);
            }
            out.print("</select>");
        } else {
            out.print(Text.encodeIllegalXMLCharacters(onVers));
        }
        out.print("</td>");
        out.print("<td" + style + ">");
        if (edit) {
            // Each checkbox submits "true" only when it is ticked.
            out.print("<input title=\"" + dict.msg("crex.autocreate.lab.0") + "\" type=\"checkbox\" name=\"nd_autoCreate\" value=\"true\" " + (isAutoCreate ? "checked" : "") + ">");
        } else {
            out.print(isAutoCreate ? "X" : "-");
        }
        out.print("</td>");
        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"" + dict.msg("crex.mandatory.lab") + "\" type=\"checkbox\" name=\"nd_mandatory\" value=\"true\" " + (isMandatory ? "checked" : "") + ">");
        } else {
            out.print(isMandatory ? "X" : "-");
        }
        out.print("</td>");
        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"" + dict.msg("crex.protected.lab") + "\" type=\"checkbox\" name=\"nd_protected\" value=\"true\" " + (isProtected ? "checked" : "") + ">");
        } else {
            out.print(isProtected ? "X" : "-");
        }
        out.print("</td>");
        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"" + dict.msg("crex.same_name_siblings.txt") + "\" type=\"checkbox\" name=\"nd_sameNameSibs\" value=\"true\" " + (isSNS ? "checked" : "") + ">");
        } else {
            out.print(isSNS ? "X" : "-");
        }
        out.print("</td>");
        out.print("<td class=\"lastCol\"" + style + ">");
        if (edit) {
            // The OK button sends setChildNodeDef with the node path, which is empty for a row
            // that has no node.
            out.print("<img class=\"button\" alt=\"" + dict.msg("crex.ok.lab") + "\" ");
            out.print("src=\"" + parent.getDocroot() + "/imgs/icons/check.gif\" ");
            out.print("onClick=\"doAction('setChildNodeDef', '" + escapeJsAttribute(path) + "')\"");
            out.print(">");
            // Cancel and delete are offered only for an existing node, that is, when the path is
            // not empty.
            if (!path.equals("")) {
                out.print("<img class=\"button\" alt=\"" + dict.msg("crex.cancel.lab") + "\" ");
                out.print("src=\"" + parent.getDocroot() + "/imgs/icons/delete.gif\" ");
                out.print("onClick=\"resetForm()\"");
                out.print(">");
                out.print("<img class=\"button\" alt=\"" + dict.msg("crex.delete.lab") + "\" ");
                out.print("src=\"" + parent.getDocroot() + "/imgs/icons/garbage_empty.gif\" ");
                out.print("onClick=\"doAction('delete', '" + escapeJsAttribute(path) + "')\"");
                out.print(">");
            }
        } else {
            // In read-only mode the last cell shows the declaring type name passed in by the
            // caller.
            parent.drawNodeType(declaringNodeTypeName);
        }
        out.print("</td>");
        out.print("</tr>");
    }

    /**
     * Escapes a value for use inside a single quoted javascript string
     * within a double quoted html attribute.
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeJsAttribute(String value) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; a'b becomes a\'b, and a line break becomes \n.
        String js = value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        // XML encoding is applied after the JS escaping because the result sits inside an HTML
        // attribute.
        return Text.encodeIllegalXMLCharacters(js);
    }

}
