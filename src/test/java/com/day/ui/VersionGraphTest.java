/*
 * Tests the HTML table that VersionGraph draws for a version history. Each version is a cell with
 * class "version", and rowspans plus bordered cells lay out branches and merges. Clicking a cell
 * calls the given JavaScript function with the version's identifier and name. The tests make a
 * branch by restoring an older version and checking in. They make a merge by checking in on a
 * clone in another workspace, merging that workspace, marking the merge done and checking in.
 * versionRows reduces the HTML to the version names of each table row, so a layout can be compared
 * as nested lists.
 */
package com.day.ui;

import static com.day.ui.NodeTreeTest.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.junit.jupiter.api.Test;

class VersionGraphTest {

    /**
     * Captures the text of a td whose class begins with "version", up to the next tag. For
     * example, class="version vBase" onClick="...">1.3</td> gives "1.3".
     */
    private static final Pattern VERSION = Pattern.compile("class=\"version[^>]*>([^<]*)</td>");

    private final Session session = WebApp.session();

    private final VersionManager versions = session.getWorkspace().getVersionManager();

    VersionGraphTest() throws Exception {
    }

    private Node versionable(String name) throws Exception {
        // Each test uses its own node name because the repository is shared by the whole run.
        Node node = session.getRootNode().addNode(name);
        node.addMixin("mix:versionable");
        session.save();
        return node;
    }

    private String draw(Node node, String onSelectVersion) throws Exception {
        WebApp.Page page = new WebApp.Page();
        // The graph is drawn from the root version. The node is passed as well, which the expected
        // vBase, vPred and vNew cells depend on.
        VersionGraph graph = new VersionGraph(versions.getVersionHistory(node.getPath()).getRootVersion(), node);
        graph.setOnSelectVersion(onSelectVersion);
        graph.draw(page.context());
        return page.text();
    }

    /**
     * Checks the node at path in and out on a clone in a new workspace, from the version from
     * (or from the clone's base version when it is null), count times.
     * @return the last version checked in
     */
    private Version checkinOnClone(String workspace, String path, Version from, int count) throws Exception {
        // The repository lasts for the whole run, so each call needs a workspace name that no
        // other test uses, such as "other" or "branch".
        session.getWorkspace().createWorkspace(workspace);
        Session other = session.getRepository().login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
        // The clone keeps the node's identifier, so the copy in the new workspace shares the
        // version history of the original.
        other.getWorkspace().clone("default", path, path, false);
        VersionManager otherVersions = other.getWorkspace().getVersionManager();
        if (from != null) {
            // Restoring first makes the following check-ins branch off from that version rather
            // than from the clone's base version.
            otherVersions.restore(from, true);
        }
        Version version = null;
        for (int i = 0; i < count; i++) {
            otherVersions.checkout(path);
            version = otherVersions.checkin(path);
        }
        other.logout();
        return version;
    }

    /** @return the names of the versions in each row of the graph that has versions */
    private static List<List<String>> versionRows(String html) {
        List<List<String>> rows = new ArrayList<>();
        // Only rows with at least one version cell are kept, so connector rows drop out of the
        // comparison.
        for (String row : html.split("<tr>")) {
            List<String> cells = new ArrayList<>();
            Matcher m = VERSION.matcher(row);
            while (m.find()) {
                cells.add(m.group(1));
            }
            if (!cells.isEmpty()) {
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void laysOutBranchesAndMerges() throws Exception {
        String path = versionable("versioned").getPath();
        // Checking in creates 1.0. Checking out and in again creates 1.1, and the clone's check-in
        // then adds 1.2 after 1.1.
        Version first = versions.checkin(path);
        versions.checkout(path);
        versions.checkin(path);
        // 1.2 is checked in on a clone in a second workspace
        Version merged = checkinOnClone("other", path, null, 1);
        // the branch 1.0.0 from 1.0, then the merge of 1.2 into it
        versions.restore(first, true);
        versions.checkout(path);
        // Checking in after restoring 1.0, which already has the successor 1.1, creates the branch
        // version 1.0.0.
        versions.checkin(path);
        versions.checkout(path);
        versions.merge(path, "other", true);
        // Marking 1.2 as merged adds it as a second predecessor of the next version, 1.3.
        versions.doneMerge(path, merged);
        Version merge = versions.checkin(path);
        // Labels are shown after the name, so 1.0 appears as "1.0 (first)".
        versions.getVersionHistory(path).addVersionLabel("1.0", "first", false);

        String html = draw(session.getNode(path), "pick");
        assertEquals(List.of(List.of("jcr:rootVersion"), List.of("1.0 (first)"), List.of("1.1", "1.0.0"),
                List.of("1.2"), List.of("1.3")), versionRows(html), html);
        // 1.0 is followed by a bottom-bordered cell that leads to its branch, and 1.2 by a
        // right-bordered cell that leads down to the merge. 1.3 is the base version, spanning five
        // columns with class vBase.
        assertInOrder(html,
                "onClick=\"pick(this, '" + first.getIdentifier() + "', '1.0');\">1.0 (first)</td>"
                        + "<td rowspan=\"2\">&nbsp;</td><td style=\"border-bottom: solid 1px black;\">",
                ">1.2</td><td rowspan=\"2\">&nbsp;</td><td style=\"border-right: solid 1px black;\">",
                "<td rowspan=\"2\" colspan=\"5\" class=\"version vBase\" onClick=\"pick(this, '"
                        + merge.getIdentifier() + "', '1.3');\">1.3</td>");
    }

    @Test
    void movesTheBranchesOfAMergeThatIsMovedDown() throws Exception {
        String path = versionable("merged").getPath();
        // 1.0 and 1.1 are created here. The clone then restores 1.0 and checks in twice, creating
        // 1.0.0 and 1.0.1.
        Version first = versions.checkin(path);
        versions.checkout(path);
        versions.checkin(path);
        // the longer branch 1.0.0, 1.0.1 is checked in on a clone in a second workspace
        Version branched = checkinOnClone("branch", path, first, 2);
        // 1.2 merges 1.0.1 into 1.1 and is moved down to the row of 1.0.1; its successor 1.3
        // branches to 1.4 and 1.3.0
        versions.checkout(path);
        versions.merge(path, "branch", true);
        versions.doneMerge(path, branched);
        versions.checkin(path);
        versions.checkout(path);
        // This check-in creates 1.3. 1.4 follows, and restoring 1.3 then makes the next check-in
        // 1.3.0.
        Version branching = versions.checkin(path);
        versions.checkout(path);
        versions.checkin(path);
        versions.restore(branching, true);
        versions.checkout(path);
        versions.checkin(path);

        String html = draw(session.getNode(path), "pick");
        assertEquals(List.of(List.of("jcr:rootVersion"), List.of("1.0"), List.of("1.1", "1.0.0"), List.of("1.0.1"),
                List.of("1.2"), List.of("1.3"), List.of("1.4", "1.3.0")), versionRows(html), html);
        // The bottom-bordered cell after 1.3 is the line to its branch 1.3.0.
        assertInOrder(html, ">1.3</td><td rowspan=\"2\">&nbsp;</td><td style=\"border-bottom: solid 1px black;\">");
    }

    @Test
    void addsTheNewVersionOfACheckedOutNode() throws Exception {
        Node node = versionable("draft");
        versions.checkin(node.getPath());
        versions.checkout(node.getPath());
        // After the check-in of 1.0, the checked-out node's base version 1.0 is expected as vPred,
        // with a "new" cell marked vNew below it.
        assertInOrder(draw(node, "pick"), "class=\"version vPred\" onClick=\"pick(this, '",
                "<td style=\"border-right: solid 1px black;\">",
                "<td rowspan=\"2\" colspan=\"2\" class=\"version vNew\">new</td>");
    }
}
