/*
 * Tests the full page that a NodeTree writes for the repository root, and provides the row and
 * assertInOrder helpers used by the other UI tests. draw sets OpenNode and SelectedNode to /a/b as
 * request parameters, so every node on the path from the root to /a/b is open and the rest are
 * closed. The plain tree draws nodes only. The property tree adds a leaf row for each property,
 * with a shortened display of its value.
 */
package com.day.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NodeTreeTest {

    /** the start of the row of a node or property */
    static String row(String tree, String path, String state) {
        // Gives the start of the div of a row, whose id is "tree:path" and whose state class is
        // nOpen, nClosed or nLeaf.
        return "<div id=\"" + tree + ":" + path + "\" class=\"node " + state + "\"";
    }

    /** draws a tree of the repository opened at /a/b, with /a/b selected */
    static String draw(NodeTree tree) throws Exception {
        WebApp.Page page = new WebApp.Page("OpenNode", "/a/b", "SelectedNode", "/a/b");
        tree.draw(page.context(), WebApp.session().getRootNode());
        return page.text();
    }

    /**
     * Each part is searched from one character past the start of the previous match, so the parts
     * must appear in order but may overlap. For example, in "ab" the parts "ab" and "b" match at 0
     * and then at 1.
     */
    static void assertInOrder(String html, String... parts) {
        int at = -1;
        for (String part : parts) {
            at = html.indexOf(part, at + 1);
            assertTrue(at >= 0, part + " in order in " + html);
        }
    }

    @Test
    void drawsTheNodesOpenAlongThePath() throws Exception {
        // The stylesheets, the script and the createTree call are expected to be built from the
        // context path /crx and the provider's simple class name.
        String html = draw(new NodeTree("plain"));
        assertInOrder(html,
                "<link rel=\"stylesheet\" href=\"/crx/ui/default.css\"",
                "<link rel=\"stylesheet\" href=\"/crx/ui/nodetree.css\"",
                "<script src=\"/crx/ui/nodetree.js\"></script>",
                "var tree=NodeTree.createTree(\"plain\", \"DefaultNodeTreeHTMLProvider\", \"/crx/ui/nodetree/level.html\");",
                "tree.setSelectedNode(\"/a/b\");",
                "<div class=\"nodeTree\" id=\"NodeTree_plain\">" + row("plain", "/", "nOpen"),
                // the root orders its children: /z was added first
                row("plain", "/z", "nClosed"),
                row("plain", "/a", "nOpen"),
                // a ui:folder does not: its children are sorted by name
                row("plain", "/a/b", "nOpen"), "class=\"nodeName nnSelected\">b</span>",
                "<div class=\"subNodes snOpen\">",
                row("plain", "/a/c", "nClosed"),
                "<div class=\"subNodes snClosed\"></div>");
        // The default provider draws no property rows, so there is no leaf row and no row for
        // /a/title.
        assertFalse(html.contains("nLeaf"), html);
        assertFalse(html.contains("plain:/a/title"), html);
    }

    @Test
    void drawsThePropertiesWithShortenedValues() throws Exception {
        String html = draw(new NodeTree("props", PropertyNodeTreeHTMLProvider.class));
        assertTrue(html.contains("NodeTree.createTree(\"props\", \"PropertyNodeTreeHTMLProvider\""), html);
        assertInOrder(html, row("props", "/a", "nOpen"),
                row("props", "/a/title", "nLeaf"), "<span class=\"nodeValue\">&nbsp;&nbsp;A title</span>");
        // A multi-valued property is shown with its values joined by ", ", and a binary property
        // as [binary].
        assertInOrder(html, row("props", "/a/tags", "nLeaf"), "&nbsp;&nbsp;x, y</span>");
        assertInOrder(html, row("props", "/a/data", "nLeaf"), "&nbsp;&nbsp;[binary]</span>");
        // The 41-character value is cut to its first 37 characters, followed by "...".
        assertInOrder(html, row("props", "/a/long", "nLeaf"),
                "&nbsp;&nbsp;0123456789012345678901234567890123456...</span>");
        assertInOrder(html, row("props", "/a/b", "nOpen"), row("props", "/a/b/jcr:primaryType", "nLeaf"),
                row("props", "/a/c", "nClosed"));
    }
}
