/*
 * Tests NodeTypeView, which renders node type information: the attribute table of a type, the
 * lists of node types, the definitions aggregated from a node's primary type and mixins, and the
 * edit check. The output goes to a page created for each test and is checked with assertInOrder.
 * The ui: types come from WebApp. ui:folder declares nt:hierarchyNode and mix:referenceable as
 * supertypes, and nt:base and mix:created reach it through inheritance.
 */
package com.day.ui;

import static com.day.ui.NodeTreeTest.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.nodetype.ItemDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;

import org.junit.jupiter.api.Test;

class NodeTypeViewTest {

    private final Session session = WebApp.session();

    private final NodeTypeManager types = session.getWorkspace().getNodeTypeManager();

    private final WebApp.Page page = new WebApp.Page();

    private final NodeTypeView view = new NodeTypeView(session, "/crx", page.context());

    NodeTypeViewTest() throws Exception {
    }

    @Test
    void drawsTheGeneralProperties() throws Exception {
        // Each supertype link is expected to start with this href, followed by a nodetype
        // parameter.
        view.setNtLinkHref("/crx/nodetype.jsp");
        view.drawGeneralProperties(types.getNodeType("ui:folder"));
        String html = page.text();
        assertInOrder(html, "<th class=\"listTitle\" colspan=\"11\">Node Type Attributes</th>",
                "Node Type Name</td><td class=\"lastCol\" colspan=\"10\">ui:folder</td>",
                "Mixin Node Type</td><td class=\"lastCol\" colspan=\"10\">false</td>",
                "Orderable Child Nodes</td><td class=\"lastCol\" colspan=\"10\">false</td>",
                "Primary Item Name</td><td class=\"lastCol\" colspan=\"10\">ui:kind</td>",
                "Supertypes</td><td class=\"lastCol\" colspan=\"10\"><a href=\"/crx/nodetype.jsp?nodetype=",
                "<td class=\"listFooter\" colspan=\"11\">");
        // the declared supertypes first, then the inherited ones, each once
        String supertypes = html.substring(html.indexOf("Supertypes"));
        for (String type : new String[] {"nt:hierarchyNode", "mix:referenceable", "nt:base", "mix:created"}) {
            // Text follows the last link, so a split length of 2 means the type appears exactly
            // once.
            assertEquals(2, supertypes.split("&nbsp;" + type + "</a><br>").length, type + " once in " + html);
        }
        // The later of the two declared supertypes must come before the earlier of the two
        // inherited ones.
        assertTrue(Math.max(supertypes.indexOf("nt:hierarchyNode"), supertypes.indexOf("mix:referenceable"))
                < Math.min(supertypes.indexOf("nt:base"), supertypes.indexOf("mix:created")), html);
    }

    @Test
    void greysTheNodeTypesThatAreNotDeclared() throws Exception {
        NodeType base = types.getNodeType("nt:base");
        // The second array lists the declared types. nt:base is in it and drawn normally.
        // nt:folder is not, so it is wrapped in grey font.
        view.drawNodeTypes(new NodeType[] {base, types.getNodeType("nt:folder")}, new NodeType[] {base});
        // When types are given by name with null as the declared list, they are drawn without
        // grey.
        view.drawNodeTypes(new String[] {"nt:file"}, null);
        String html = page.text();
        assertInOrder(html, "&nbsp;nt:base<br><font color=\"#888888\"><img", "&nbsp;nt:folder</font><br><img",
                "&nbsp;nt:file<br>");
        assertFalse(html.contains("font color=\"#888888\"><img border=\"0\" align=\"middle\" src=\"/crx/imgs/icons/nt_nt_file"));
    }

    private static List<String> names(ItemDefinition[] definitions) {
        List<String> names = new ArrayList<>();
        for (ItemDefinition definition : definitions) {
            names.add(definition.getName());
        }
        return names;
    }

    @Test
    void aggregatesTheDefinitionsOfThePrimaryTypeAndTheMixins() throws Exception {
        // The node combines nt:unstructured with the ui:mixin test mixin, and it is saved before
        // its definitions are read.
        Node node = session.getRootNode().addNode("mixed", "nt:unstructured");
        node.addMixin("ui:mixin");
        session.save();
        // The two residual * property definitions (single and multiple) and jcr:primaryType come
        // from the primary type side. jcr:mixinTypes and ui:note come in with the mixin. The child
        // definitions are nt:unstructured's * and the mixin's ui:child.
        assertEquals(List.of("*", "*", "jcr:mixinTypes", "jcr:primaryType", "ui:note"),
                names(NodeTypeView.getAgregatedPropertyDefs(node)));
        assertEquals(List.of("*", "ui:child"), names(NodeTypeView.getAgregatedNodeDefs(node)));
    }

    @Test
    void allowsEditingWhereTheRepositoryManagesNodeTypes() {
        // The test expects editing to be allowed for the test servlet context.
        assertTrue(NodeTypeView.canEdit(WebApp.CONTEXT));
    }
}
