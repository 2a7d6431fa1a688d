/*
 * Tests two things: the edit rows that NodeDefView and PropertyDefView draw when no declaring type
 * name is given, and the option lists that MVControl builds from a NodeTypeTree. In edit rows,
 * each multi-valued field is an MVControl. Its draw writes one field per stored value, plus a
 * blank field when the control is multiple or has no value, and the expected field sequences trace
 * exactly that. The options helper calls MVControl.draw, which walks the tree through drawLevel
 * and drawItem. It indents each type by one &nbsp;&nbsp; per nesting level and marks the current
 * value as selected.
 */
package com.day.ui;

import static com.day.ui.NodeTreeTest.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;

import org.junit.jupiter.api.Test;

class MVControlTest {

    private final Session session = WebApp.session();

    private final WebApp.Page page = new WebApp.Page();

    private final NodeTypeView view = new NodeTypeView(session, "/crx", page.context());

    MVControlTest() throws Exception {
    }

    /**
     * Takes a path relative to the stored node type definitions, such as
     * "ui:folder/jcr:propertyDefinition".
     */
    private Node definition(String path) throws RepositoryException {
        return session.getNode("/jcr:system/jcr:nodeTypes/" + path);
    }

    @Test
    void drawsTheEditRowOfAChildNodeDefinition() throws Exception {
        // The child definition of nt:unstructured has name *, required type nt:base and default
        // type nt:unstructured. The stored value nt:base gets a list with no empty option, because
        // allowEmpty is off for stored values. Because the control is multiple, a blank list
        // follows with its empty option selected. In that list, nt:unstructured sits one level
        // under nt:base, so it carries one &nbsp;&nbsp;.
        new NodeDefView(view).drawNodeDef(definition("nt:unstructured/jcr:childNodeDefinition"), null, 0);
        String html = page.text();
        assertInOrder(html, "name=\"nd_name\" value=\"*\">",
                // the required type, then a blank list to add one
                "<select name=\"nd_requiredPrimaryTypes\"><option value=\"mix:created\">mix:created",
                "<option value=\"nt:base\" selected>nt:base",
                "<option value=\"nt:unstructured\">&nbsp;&nbsp;nt:unstructured", "</select><br>",
                "<select name=\"nd_requiredPrimaryTypes\"><option value=\"\" selected>", "</select><br></td>",
                // the default type, which may be empty
                "<select name=\"nd_defaultPrimaryType\"><option value=\"\">",
                "<option value=\"nt:unstructured\" selected>&nbsp;&nbsp;nt:unstructured", "</select><br></td>",
                "<option value=\"VERSION\" selected>", "name=\"nd_sameNameSibs\" value=\"true\" checked>",
                "alt=\"Ok\"", "alt=\"Cancel\"", "alt=\"Delete\"");
    }

    @Test
    void drawsTheEditRowOfAPropertyDefinition() throws Exception {
        // ui:kind stores defaults a and b, so the list shows two filled fields plus a blank one.
        // Its constraints a, b and c give four fields. Every field carries the 100px width that
        // the css_width property sets.
        new PropertyDefView(view).drawPropertyDef(definition("ui:folder/jcr:propertyDefinition"), null, 0);
        String html = page.text();
        assertInOrder(html, "name=\"pd_name\" value=\"ui:kind\">", "<option value=\"STRING\" selected>",
                "<td><input type=\"text\" name=\"pd_defaultValue\" value=\"a\" style=\"width:100px\"><br>"
                        + "<input type=\"text\" name=\"pd_defaultValue\" value=\"b\" style=\"width:100px\"><br>"
                        + "<input type=\"text\" name=\"pd_defaultValue\" value=\"\" style=\"width:100px\"><br></td>",
                "<td><input type=\"text\" name=\"pd_valueConstraint\" value=\"a\" style=\"width:100px\"><br>"
                        + "<input type=\"text\" name=\"pd_valueConstraint\" value=\"b\" style=\"width:100px\"><br>"
                        + "<input type=\"text\" name=\"pd_valueConstraint\" value=\"c\" style=\"width:100px\"><br>"
                        + "<input type=\"text\" name=\"pd_valueConstraint\" value=\"\" style=\"width:100px\"><br></td>",
                "name=\"pd_multiple\" value=\"true\" checked>", "alt=\"Delete\"");
    }

    @Test
    void drawsBlankFieldsForANewDefinition() throws Exception {
        // With a null node, no control has values, so each draw writes exactly one blank field.
        new NodeDefView(view).drawNodeDef((Node) null, null, 0);
        new PropertyDefView(view).drawPropertyDef((Node) null, null, 1);
        String html = page.text();
        // Splitting on a string gives one more part than the string has occurrences. For example,
        // "x name y" split on "name" gives 2 parts, which means 1 list.
        assertEquals(1, html.split("name=\"nd_requiredPrimaryTypes\"").length - 1, html);
        assertInOrder(html, "<select name=\"nd_requiredPrimaryTypes\"><option value=\"\" selected>",
                "<select name=\"nd_defaultPrimaryType\"><option value=\"\" selected>",
                "onClick=\"doAction('setChildNodeDef', '')\">",
                "<td><input type=\"text\" name=\"pd_defaultValue\" value=\"\" style=\"width:100px\"><br></td>",
                "onClick=\"doAction('setPropertyDef', '')\">");
        // For a new definition, only the Ok action is expected: its doAction targets
        // setChildNodeDef or setPropertyDef with an empty path, and there is neither Cancel nor
        // Delete.
        assertFalse(html.contains("alt=\"Cancel\"") || html.contains("alt=\"Delete\""), html);
    }

    /** the list of node types that a control draws from the tree */
    private String options(NodeTypeTree tree) throws Exception {
        // A single-valued control with no values runs drawField once, with "" and withEmpty true.
        // The list therefore starts with a selected empty option, followed by the tree's types.
        MVControl control = new MVControl("type", "NodeType", false);
        control.setNodeTypes(tree);
        WebApp.Page list = new WebApp.Page();
        control.draw(list.context());
        return list.text();
    }

    @Test
    void listsTheNodeTypesThatTheTreeAllows() throws Exception {
        NodeTypeTree tree = new NodeTypeTree(session);
        // With the mixin filter, mix:versionable is expected one level deep and nt:base not at
        // all.
        tree.setFilter(NodeTypeTree.FILTER_MIXIN);
        String html = options(tree);
        assertTrue(html.contains("<option value=\"mix:versionable\">&nbsp;&nbsp;mix:versionable<"), html);
        assertFalse(html.contains("nt:base"), html);

        tree = new NodeTypeTree(session);
        tree.setFilter(NodeTypeTree.FILTER_PRIMARY);
        html = options(tree);
        assertTrue(html.contains("<option value=\"nt:unstructured\">&nbsp;&nbsp;nt:unstructured<"), html);
        assertFalse(html.contains("mix:"), html);

        // only the types that descend from all required types
        NodeTypeManager types = session.getWorkspace().getNodeTypeManager();
        tree = new NodeTypeTree(session);
        // Only types that descend from both required types are expected. ui:folder appears at the
        // top and ui:document under it. nt:file and nt:hierarchyNode are left out because they do
        // not descend from mix:referenceable.
        tree.addRequiredTypes(new NodeType[] {types.getNodeType("nt:hierarchyNode"), types.getNodeType("mix:referenceable")});
        html = options(tree);
        assertInOrder(html, "<option value=\"ui:folder\">ui:folder<", "<option value=\"ui:document\">&nbsp;&nbsp;ui:document<");
        assertFalse(html.contains("nt:file") || html.contains("nt:hierarchyNode"), html);

        tree = new NodeTypeTree(session);
        // The test expects draw to fail with a RepositoryException whose message starts with
        // "Incompatible required types".
        tree.addRequiredTypes(new NodeType[] {types.getNodeType("nt:file"), types.getNodeType("nt:folder")});
        // The lambda below needs an effectively final variable, and tree is reassigned, hence this
        // copy.
        NodeTypeTree incompatible = tree;
        assertTrue(assertThrows(RepositoryException.class, () -> options(incompatible)).getMessage()
                .startsWith("Incompatible required types"));

        tree = new NodeTypeTree(session);
        // In flat mode, no option is indented. The fake type ui:none is expected after the
        // registered types, although it is not registered.
        tree.setFlat(true);
        tree.addFakeType("ui:none");
        html = options(tree);
        assertInOrder(html, "<option value=\"nt:unstructured\">nt:unstructured<", "<option value=\"ui:none\">ui:none<");
    }
}
