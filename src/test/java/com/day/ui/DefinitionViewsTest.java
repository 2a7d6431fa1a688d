/*
 * Checks the HTML that PropertyDefView and NodeDefView write into one shared page, both for
 * definitions read from node types and for definitions stored as nodes under
 * /jcr:system/jcr:nodeTypes. Each test draws rows (with a header and a footer where needed), reads
 * the page text once, and matches fragments with assertInOrder, so the expected strings must
 * follow the order in which they were written. The fields give each test its own page and a
 * NodeTypeView bound to it under the context path /crx. The session and the ui: test node types
 * come from WebApp.
 */
package com.day.ui;

import static com.day.ui.NodeTreeTest.assertInOrder;

import javax.jcr.Session;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.PropertyDefinition;

import org.junit.jupiter.api.Test;

class DefinitionViewsTest {

    private final Session session = WebApp.session();

    private final NodeTypeManager types = session.getWorkspace().getNodeTypeManager();

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh page and page.text()
     * holds only that test's output.
     */
    private final WebApp.Page page = new WebApp.Page();

    private final NodeTypeView view = new NodeTypeView(session, "/crx", page.context());

    /**
     * Declared only so the field initializers, which can throw checked exceptions, compile.
     */
    DefinitionViewsTest() throws Exception {
    }

    @Test
    void listsThePropertyDefinitionsOfAType() throws Exception {
        // In WebApp's type definitions, ui:folder makes ui:kind its primary item, with defaults a,
        // b and constraints a, b, c. It also inherits jcr:created through its supertypes.
        NodeType folder = types.getNodeType("ui:folder");
        PropertyDefView defs = new PropertyDefView(view);
        defs.drawTableHeader();
        PropertyDefinition[] pds = folder.getPropertyDefinitions();
        for (int i = 0; i < pds.length; i++) {
            // Rows are drawn in the order getPropertyDefinitions returns them, and each row gets
            // its loop index.
            defs.drawPropertyDef(folder, pds[i], i);
        }
        defs.drawTableFooter();
        String html = page.text();
        // The inherited jcr:created row is expected in grey (#888888), between the header and the
        // footer. Both the title and the footer span 11 columns.
        assertInOrder(html, "class=\"listTitle\" colspan=\"11\">Property Definitions</th>",
                "<th title=\"Declaring node type\" >Declared in</th>\n</tr>",
                "<td class=\"firstCol\" style=\"color:#888888;\">jcr:created</td>",
                "<td class=\"listFooter\" colspan=\"11\">");
        // the primary item, declared here
        assertInOrder(html, "<td class=\"firstCol\" style=\"font-weight:bold;\">ui:kind</td>",
                "&nbsp;STRING</td><td style=\"font-weight:bold;\">a<br>b</td><td style=\"font-weight:bold;\">a<br>b<br>c</td>"
                        + "<td style=\"font-weight:bold;\">COPY</td>");
    }

    @Test
    void listsTheChildNodeDefinitionsOfAType() throws Exception {
        NodeDefView defs = new NodeDefView(view);
        defs.drawTableHeader();
        NodeType document = types.getNodeType("ui:document");
        NodeDefinition[] nds = document.getChildNodeDefinitions();
        for (int i = 0; i < nds.length; i++) {
            defs.drawNodeDef(document, nds[i], i);
        }
        NodeType file = types.getNodeType("nt:file");
        // Passing nt:file as the type makes nt:file's own jcr:content definition a declared row in
        // the same table. The [0] assumes nt:file has at least one child node definition.
        defs.drawNodeDef(file, file.getChildNodeDefinitions()[0], 1);
        defs.drawTableFooter();
        String html = page.text();
        assertInOrder(html, "class=\"listTitle\" colspan=\"11\">Child Node Definitions</th>",
                "<td class=\"listFooter\" colspan=\"11\">");
        // The residual * definition is inherited from ui:folder, so its name cell is grey.
        assertInOrder(html, "<td class=\"firstCol\" style=\"color:#888888;\">*</td>");
        // ui:content is declared by ui:document itself, so its name cell has no style. Its
        // required type nt:base and its default ui:folder come from the type definitions.
        assertInOrder(html, "<td class=\"firstCol\">ui:content</td>", "&nbsp;nt:base<br></td>", "&nbsp;ui:folder</td>");
        // the primary item of nt:file
        assertInOrder(html, "<td class=\"firstCol\" style=\"font-weight:bold;\">jcr:content</td>");
    }

    @Test
    void drawsReadOnlyRowsOfStoredDefinitions() throws Exception {
        // getNode with a name that has no index returns the first same-name sibling. The
        // assertions expect these to be the ui:kind and ui:content definitions.
        String folder = "/jcr:system/jcr:nodeTypes/ui:folder/jcr:propertyDefinition";
        String document = "/jcr:system/jcr:nodeTypes/ui:document/jcr:childNodeDefinition";
        // With a declaring type name, rows are drawn read-only, each with an 'edit' action on the
        // stored node's path. With null, MVControlTest gets edit fields instead. The expected
        // output puts class="zebra" on the row drawn with index 0 and not on the row drawn with
        // index 1.
        new PropertyDefView(view).drawPropertyDef(session.getNode(folder), "ui:folder", 1);
        new NodeDefView(view).drawNodeDef(session.getNode(document), "ui:document", 0);
        assertInOrder(page.text(),
                "<tr onClick=\"javascript:doAction('edit', '" + folder + "')\">"
                        + "<td class=\"firstCol\" style=\"font-weight:bold;\">ui:kind</td>",
                "a<br>b</td>", "a<br>b<br>c</td>", "&nbsp;ui:folder</td></tr>",
                "<tr onClick=\"javascript:doAction('edit', '" + document + "')\" class=\"zebra\">"
                        + "<td class=\"firstCol\">ui:content&nbsp;</td>",
                "&nbsp;nt:base<br></td>", "&nbsp;ui:folder</td>", "&nbsp;ui:document</td></tr>");
    }
}
