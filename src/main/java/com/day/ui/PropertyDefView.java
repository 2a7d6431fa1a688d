/*
 * Writes HTML table rows describing JCR property definitions into the JSP writer of a parent
 * NodeTypeView, reusing its icon, link and node type rendering. One row form reads a
 * PropertyDefinition from a node type and is always read-only. The other reads a repository node
 * whose properties (jcr:name, jcr:requiredType and so on) hold a definition, and renders either a
 * clickable read-only row or, when no declaring type name is given, a row of form inputs. Header,
 * rows with rising count, then footer each emit only table rows, so they go between the parent's
 * drawBegin and drawEnd.
 */
package com.day.ui;

import com.day.crx.i18n.Dictionary;
import com.day.text.Text;
import com.day.util.jcr.Values;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.OnParentVersionAction;
import javax.servlet.jsp.JspWriter;

/**
 * Renders property definition details
 *
 */
public class PropertyDefView {

    /**
     * property type constants
     */
    public static final String[] PROPERTY_TYPES = new String[] {
        "undefined", "String", "Binary", "Long", "Double",
        "Date", "Boolean", "Name", "Path", "Reference"};
    /**
     * the parent NodeTypeView
     */
    private final NodeTypeView parent;
    /**
     * current dictionary
     */
    private final Dictionary dict = Dictionary.getCurrent();

    /**
     * Creates a new <code>PropertyDefView</code> instance.
     *
     * @param parent the parent NodeTypeView
     */
    public PropertyDefView(NodeTypeView parent) {
        // The parent supplies the writer, docroot, page context and node type rendering; this view
        // keeps no writer of its own.
        this.parent = parent;
    }

    public void drawTableHeader()
            throws IOException {
        // Uses the localized default title and an empty description.
        drawTableHeader(dict.msg("crex.property_definitions.tit"), "");
    }

    public void drawTableHeader(String title)
            throws IOException {
        drawTableHeader(title, "");
    }

    public void drawTableHeader(String title, String description)
            throws IOException {
        JspWriter out = parent.getOut();
        // Emits a title row and a label row whose ten columns line up with the cells written by
        // both drawPropertyDef methods; each label's hover text comes from the dictionary.
        out.print("<tr><th title=\""+description+"\" class=\"listTitle\" colspan=\"11\">"+Text.escapeXml(title)+"</th></tr>\n" +
        "<tr><th class=\"firstCol\" title=\"" +
        dict.msg("crex.property_definition_name.txt") +
        "\">" + dict.msg("crex.name.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.required_type.tit") +
        "\">" + dict.msg("crex.req_type.tit") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.default_value.tit") +
        "\">" + dict.msg("crex.default.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.value_contraints.tit") +
        "\">" + dict.msg("crex.constraint.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.onparentversion.lab") +
        "\">" + dict.msg("crex.opv.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.autocreate.lab") +
        "\">" + dict.msg("crex.ac.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.mandatory.lab") +
        "\">" + dict.msg("crex.man.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.protected.lab") +
        "\">" + dict.msg("crex.prot.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.multivalued.lab") +
        "\">" + dict.msg("crex.mul.lab") + "</th>\n" +
        "<th title=\"" + dict.msg("crex.declaring_nodetype.tit") +
        "\" >" + dict.msg("crex.decl_node_type.txt") + "</th>\n" +
        "</tr>");
    }

    /**
     * Renders one read-only row for a definition as seen from node type nt, colouring and bolding
     * cells by how the definition relates to nt.
     */
    public void drawPropertyDef(NodeType nt, PropertyDefinition pd, int count)
            throws IOException, RepositoryException {
        JspWriter out = parent.getOut();

        // Residual definitions have no name and are shown as "*", matching how the comparator in
        // NodeTypeView sorts them.
        String name = pd.getName() == null ? "*" : pd.getName();
        String ntName = nt == null ? "" : nt.getName();
        String piName = nt == null ? "" : nt.getPrimaryItemName();
        // Stays null when the definition reports no declaring type, which then never matches
        // ntName below.
        String declNodeTypeName = pd.getDeclaringNodeType() == null ? null : pd.getDeclaringNodeType().getName();

        // check if definition has been declared here
        String style = "";
        // Greys inherited definitions: viewing my:file, a definition declared by nt:base gets
        // color:#888888. A null nt gives an empty ntName, so every row is greyed.
        if (!ntName.equals(declNodeTypeName)) {
            style = style + "color:#888888;";
        }

        // check if this definition is the primary item
        if (name.equals(piName)) {
            // Bold marks the primary item; a greyed primary item gets both rules, giving
            // color:#888888;font-weight:bold;.
            style = style + "font-weight:bold;";
        }

        if (style.length() > 0) {
            // Only wrapped when non-empty, so rows with no styling carry no empty style attribute.
            style = " style=\"" + style + "\"";
        }

        Value[] defValues = pd.getDefaultValues();
        String defVal = "";
        if (defValues != null) {
            for (int j = 0; j < defValues.length; j++) {
                // Several default values are each escaped and joined with <br>; a failing
                // getString throws RepositoryException out of this method.
                defVal += (j>0?"<br>":"") + Text.escapeXml(defValues[j].getString());
            }
        }

        // Even counts get the zebra class, so callers number rows 0, 1, 2 to alternate shading
        // starting with a striped row.
        if (count % 2 == 0) {
            out.print("<tr class=\"zebra\">");
        } else {
            out.print("<tr>");
        }

        out.print("<td class=\"firstCol\"" + style + ">");
        out.print(Text.escapeXml(name));
        out.print("</td>");

        out.print("<td" + style + ">");
        parent.drawPropertyType(pd.getRequiredType());
        out.print("</td>");

        out.print("<td" + style + ">");
        out.print(defVal);
        out.print("</td>");

        out.print("<td" + style + ">");
        printValues(out, pd.getValueConstraints());
        out.print("</td>");

        out.print("<td" + style + ">");
        // The numeric on-parent-version code is printed as its name.
        out.print(OnParentVersionAction.nameFromValue(pd.getOnParentVersion()));
        out.print("</td>");

        out.print("<td" + style + ">");
        out.print(pd.isAutoCreated() ? "X" : "-");
        out.print("</td>");

        out.print("<td" + style + ">");
        out.print(pd.isMandatory() ? "X" : "-");
        out.print("</td>");

        out.print("<td" + style + ">");
        out.print(pd.isProtected() ? "X" : "-");
        out.print("</td>");

        out.print("<td" + style + ">");
        out.print(pd.isMultiple() ? "X" : "-");
        out.print("</td>");

        out.print("<td class=\"lastCol\"" + style + ">");
        // The parent prints nothing for a null declaring type and wraps the name in a link when a
        // link href is set.
        parent.drawNodeType(pd.getDeclaringNodeType());
        out.print("</td>");

        out.print("</tr>");
    }

    /**
     * A null declaringNodeTypeName selects edit mode with pd_* form fields; otherwise the row is
     * read-only and clicking it calls the page's doAction('edit', path). Missing properties fall
     * back to the defaults passed to Values.getProperty.
     */
    public void drawPropertyDef(Node node, String declaringNodeTypeName, int count)
            throws IOException, RepositoryException {
        JspWriter out = parent.getOut();
        boolean edit = declaringNodeTypeName == null;
        // An empty path marks a definition not yet stored and hides the Cancel and Delete buttons
        // at the end of the row.
        String path = node == null ? "" : node.getPath();
        String style = "";
        // In read-only mode node must not be null, since its path is read here without a check.
        String action = edit ? "" : " onClick=\"javascript:doAction('edit', '" + Text.escapeXml(node.getPath()) + "')\"";
        boolean isAutoCreate = Values.getProperty(node, "jcr:autoCreated", false);
        boolean isMandatory = Values.getProperty(node, "jcr:mandatory", false);
        // The primary item name comes from the parent node, not from the definition node itself.
        String piName = node == null ? ""
                : Values.getProperty(node.getParent(), "jcr:primaryItemName", "");
        boolean isProtected = Values.getProperty(node, "jcr:protected", false);
        boolean isMultiple = Values.getProperty(node, "jcr:multiple", false);

        String name = Values.getProperty(node, "jcr:name", "*");

        // Only read-only rows can be bold; edit rows are never styled, and this form never greys
        // inherited definitions.
        if (!edit) {
            // check if this definition is the primary item
            if (name.equals(piName)) {
                style = style + "font-weight:bold;";
            }
        }

        if (style.length() > 0) {
            style = " style=\"" + style + "\"";
        }

        if (count % 2 == 0) {
            // Same parity rule as the other row form, with the edit click handler attached to the
            // whole row.
            out.print("<tr" + action + " class=\"zebra\">");
        } else {
            out.print("<tr" + action + ">");
        }

        out.print("<td class=\"firstCol\"" + style + ">");
        if (edit) {
            out.print("<input title=\"");
            out.print(dict.msg("crex.property_definition_name.txt"));
            out.print("\" type=\"text\" name=\"pd_name\" value=\"" + Text.escapeXml(name) + "\">");
        } else {
            out.print(Text.escapeXml(name));
        }
        out.print("</td>");

        String type = Values.getProperty(node, "jcr:requiredType", "");
        out.print("<td" + style + ">");
        if (edit) {
            out.print("<select title=\"");
            out.print(dict.msg("crex.required_type.tit"));
            out.print("\" name=\"pd_type\">");
            for (int i = 0; i < PROPERTY_TYPES.length; i++) {
                // Matching ignores case while option values are upper case, so a stored "Long"
                // selects the LONG option and submits LONG.
                String selected = PROPERTY_TYPES[i].equalsIgnoreCase(type)
                        ? " selected" : "";
                out.print("<option value=\"" + PROPERTY_TYPES[i].toUpperCase() + "\"" + selected + ">" + PROPERTY_TYPES[i].toUpperCase());
            }
            out.print("</select>");
        } else {
            // The stored type string goes to the parent, which picks the icon and escapes the
            // text.
            parent.drawPropertyType(type);
        }
        out.print("</td>");

        out.print("<td" + style + ">");
        if (edit) {
            // Draws a multi-value input named pd_defaultValue, seeded with the stored defaults or
            // an empty array, through the parent's page context.
            MVControl mv = new MVControl("pd_defaultValue", "String", true);
            mv.setValues(Values.getProperty(node, "jcr:defaultValues", new String[] {}));
            mv.setAllowEmpty(true);
            mv.setProperty("css_width", "100");
            mv.draw(parent.getPageContext());
        } else {
            // Read-only defaults are escaped and stacked with <br>.
            printValues(out, Values.getProperty(node, "jcr:defaultValues", new String[] {}));
        }
        out.print("</td>");

        out.print("<td" + style + ">");
        if (edit) {
            // Same control as for default values, named pd_valueConstraint.
            MVControl mv = new MVControl("pd_valueConstraint", "String", true);
            mv.setValues(Values.getProperty(node, "jcr:valueConstraints", new String[] {}));
            mv.setProperty("css_width", "100");
            mv.setAllowEmpty(true);
            mv.draw(parent.getPageContext());
        } else {
            printValues(out, Values.getProperty(node, "jcr:valueConstraints", new String[] {}));
        }
        out.print("</td>");

        String onVers = Values.getProperty(node, "jcr:onParentVersion", "");
        out.print("<td" + style + ">");
        if (edit) {
            out.print("<select title=\"");
            out.print(dict.msg("crex.onparentversion.lab"));
            out.print("\" name=\"pd_onParentVersion\">");
            for (int i = 0; i < NodeTypeView.ON_VERSION_ACTIONS.length; i++) {
                // Unlike the type list, matching here is case-sensitive; a stored value not in
                // ON_VERSION_ACTIONS marks no option, so the browser shows the first one, COPY.
                String selected = NodeTypeView.ON_VERSION_ACTIONS[i].equals(onVers)
                        ? " selected" : "";
                out.print("<option value=\"" + NodeTypeView.ON_VERSION_ACTIONS[i] + "\"" + selected + ">"
                        + NodeTypeView.ON_VERSION_ACTIONS[i]);
            }
            out.print("</select>");
        } else {
            out.print(Text.escapeXml(onVers));
        }
        out.print("</td>");

        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"");
            out.print(dict.msg("crex.autocreate.lab"));
            // A checkbox submits "true" only when checked; an unchecked box sends no pd_autoCreate
            // parameter at all.
            out.print("\" type=\"checkbox\" name=\"pd_autoCreate\" "
                    + "value=\"true\" " + (isAutoCreate ? "checked" : "") + ">");
        } else {
            out.print(isAutoCreate ? "X" : "-");
        }
        out.print("</td>");

        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"");
            out.print(dict.msg("crex.mandatory.lab"));
            out.print("\" type=\"checkbox\" name=\"pd_mandatory\" "
                    + "value=\"true\" " + (isMandatory ? "checked" : "") + ">");
        } else {
            out.print(isMandatory ? "X" : "-");
        }
        out.print("</td>");

        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"");
            out.print(dict.msg("crex.protected.lab"));
            out.print("\" type=\"checkbox\" name=\"pd_protected\" "
                    + "value=\"true\" " + (isProtected ? "checked" : "") + ">");
        } else {
            out.print(isProtected ? "X" : "-");
        }
        out.print("</td>");

        out.print("<td" + style + ">");
        if (edit) {
            out.print("<input title=\"");
            out.print(dict.msg("crex.multi_valued.tit"));
            out.print("\" type=\"checkbox\" name=\"pd_multiple\" "
                    + "value=\"true\" " + (isMultiple ? "checked" : "") + ">");
        } else {
            out.print(isMultiple ? "X" : "-");
        }
        out.print("</td>");

        out.print("<td class=\"lastCol\"" + style + ">");
        if (edit) {
            // The Ok button is always shown and submits setPropertyDef with the node path, which
            // is empty for a new definition.
            out.print("<img class=\"button\" alt=\"Ok\" src=\"" + parent.getDocroot()
                    + "/imgs/icons/check.gif\" onClick=\"doAction('setPropertyDef', '"
                    + Text.escapeXml(path) + "')\">");
            // Cancel and Delete only make sense for a stored definition, so they need a non-empty
            // path.
            if (!path.equals("")) {
                out.print("<img class=\"button\" alt=\"Cancel\" src=\"" + parent.getDocroot()
                        + "/imgs/icons/delete.gif\" onClick=\"resetForm()\">");
                out.print("<img class=\"button\" alt=\"Delete\" src=\"" + parent.getDocroot()
                        + "/imgs/icons/garbage_empty.gif\" onClick=\"doAction('delete', '"
                        + Text.escapeXml(path) + "')\">");
            }
        } else {
            // Read-only rows show the declaring type name given by the caller, not one read from
            // the node.
            parent.drawNodeType(declaringNodeTypeName);
        }
        out.print("</td>");

        out.print("</tr>");
    }

    /**
     * Escapes each value and separates them with <br>; an empty array prints nothing.
     */
    private void printValues(JspWriter out, String[] values)
            throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                out.print("<br>");
            }
            out.print(Text.escapeXml(values[i]));
        }
    }

    public void drawTableFooter()
            throws IOException {
        JspWriter out = parent.getOut();
        // Closes the list with an empty footer row styled like the one in drawGeneralProperties.
        out.print("<tr><td class=\"listFooter\" colspan=\"11\">&nbsp;</td></tr>");
    }
}
