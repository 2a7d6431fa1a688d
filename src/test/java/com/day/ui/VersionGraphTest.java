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

    private static final Pattern VERSION = Pattern.compile("class=\"version[^>]*>([^<]*)</td>");

    private final Session session = WebApp.session();

    private final VersionManager versions = session.getWorkspace().getVersionManager();

    VersionGraphTest() throws Exception {
    }

    private Node versionable(String name) throws Exception {
        Node node = session.getRootNode().addNode(name);
        node.addMixin("mix:versionable");
        session.save();
        return node;
    }

    private String draw(Node node, String onSelectVersion) throws Exception {
        WebApp.Page page = new WebApp.Page();
        VersionGraph graph = new VersionGraph(versions.getVersionHistory(node.getPath()).getRootVersion(), node);
        graph.setOnSelectVersion(onSelectVersion);
        graph.draw(page.context());
        return page.text();
    }

    @Test
    void laysOutBranchesAndMerges() throws Exception {
        String path = versionable("versioned").getPath();
        Version first = versions.checkin(path);
        versions.checkout(path);
        versions.checkin(path);
        // 1.2 is checked in on a clone in a second workspace
        session.getWorkspace().createWorkspace("other");
        Session other = session.getRepository().login(new SimpleCredentials("admin", "admin".toCharArray()), "other");
        other.getWorkspace().clone("default", path, path, false);
        VersionManager otherVersions = other.getWorkspace().getVersionManager();
        otherVersions.checkout(path);
        Version merged = otherVersions.checkin(path);
        other.logout();
        // the branch 1.0.0 from 1.0, then the merge of 1.2 into it
        versions.restore(first, true);
        versions.checkout(path);
        versions.checkin(path);
        versions.checkout(path);
        versions.merge(path, "other", true);
        versions.doneMerge(path, merged);
        Version merge = versions.checkin(path);
        versions.getVersionHistory(path).addVersionLabel("1.0", "first", false);

        String html = draw(session.getNode(path), "pick");
        List<List<String>> rows = new ArrayList<>();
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
        assertEquals(List.of(List.of("jcr:rootVersion"), List.of("1.0 (first)"), List.of("1.1", "1.0.0"),
                List.of("1.2"), List.of("1.3")), rows, html);
        assertInOrder(html,
                "onClick=\"pick(this, '" + first.getIdentifier() + "', '1.0');\">1.0 (first)</td>"
                        + "<td rowspan=\"2\">&nbsp;</td><td style=\"border-bottom: solid 1px black;\">",
                ">1.2</td><td rowspan=\"2\">&nbsp;</td><td style=\"border-right: solid 1px black;\">",
                "<td rowspan=\"2\" colspan=\"5\" class=\"version vBase\" onClick=\"pick(this, '"
                        + merge.getIdentifier() + "', '1.3');\">1.3</td>");
    }

    @Test
    void addsTheNewVersionOfACheckedOutNode() throws Exception {
        Node node = versionable("draft");
        versions.checkin(node.getPath());
        versions.checkout(node.getPath());
        assertInOrder(draw(node, "pick"), "class=\"version vPred\" onClick=\"pick(this, '",
                "<td style=\"border-right: solid 1px black;\">",
                "<td rowspan=\"2\" colspan=\"2\" class=\"version vNew\">new</td>");
    }
}
