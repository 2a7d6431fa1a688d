/*
 * Draws the version history of a node as an HTML table in which versions sit on a grid of columns
 * and rows joined by border lines. The constructor copies the version tree into GraphNode objects,
 * adding a virtual "new" successor when the node is checked out, then splits the tree into Edges
 * (vertical runs of versions), pads edges so every copy of a merged version lands on the same row,
 * and places the edges on the grid. draw then turns each grid row into three table rows, three
 * cells per grid column. setOnSelectVersion must be called before draw for its value to appear in
 * the click handlers.
 */
package com.day.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jackrabbit.util.Text;

/**
 * <code>VersionGraph</code> lays out the versions of a version history on a
 * 2D grid and renders it as an HTML table.
 */
public class VersionGraph {

    HashSet nodes = new HashSet();
    GraphNode root;
    /**
     * Grid storage: each entry is a row list of GraphNodes indexed by column, filled lazily by
     * getRow and padded with empty nodes.
     */
    ArrayList rows = new ArrayList();
    /**
     * UUIDs of merge versions already visited by calcEdge; a later copy of one of them ends its
     * edge instead of repeating the successors.
     */
    HashSet merges = new HashSet();
    /**
     * Version UUIDs the checked-out node descends from; empty when the node is checked in, and
     * those versions get the vPred style.
     */
    HashSet virtualPreds = new HashSet();
    /**
     * Stays null when the node is checked in.
     */
    GraphNode virtualNode;
    /**
     * Every edge built by calcEdge, root edge first; adjustMerges scans them all for each merged
     * UUID.
     */
    LinkedList edges = new LinkedList();
    /**
     * UUID of the base version of a checked-in node, highlighted as vBase; left empty for a
     * checked-out node.
     */
    String baseVersion = "";
    /**
     * Name of a client-side function written into each selectable version's onClick, called with
     * the cell, the UUID and the name.
     */
    String onSelectVersion = "";

    public VersionGraph(Version rootVersion, Node node) throws RepositoryException {
        // A checked-out node gets a virtual successor whose predecessors come from
        // jcr:predecessors, falling back to the base version when that property is absent.
        if (node.isCheckedOut()) {
            if (node.hasProperty("jcr:predecessors")) {
                Value[] preds = node.getProperty("jcr:predecessors").getValues();
                for (int i=0; i<preds.length; i++) {
                    virtualPreds.add(preds[i].getString());
                }
            } else {
                Version v = node.getBaseVersion();
                virtualPreds.add(v.getUUID());
            }
            virtualNode = new GraphNode("new");
            // With two or more predecessors the virtual node acts as a merge, so draw can widen it
            // across its branches.
            if (virtualPreds.size()>1) {
                virtualNode.isMerge = true;
            }
        } else {
            baseVersion = node.getBaseVersion().getUUID();
        }
        // The order is required: copyGraph needs virtualPreds and virtualNode, calcEdge fills
        // edges and merges which adjustMerges reads, and fillVersionGraph places the edges only
        // after their heights are final.
        root = copyGraph(rootVersion);

        Edge rootEdge = new Edge();
        edges.add(rootEdge);
        calcEdge(rootEdge, root, 0);
        adjustMerges();
        fillVersionGraph(rootEdge, 0, 0);
    }

    public void setOnSelectVersion(String onSelectVersion) {
        this.onSelectVersion = onSelectVersion;
    }

    public void draw(PageContext context) throws IOException {
        JspWriter out = context.getOut();
        out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        // Each grid row yields three table rows: the version or line row, a row where versions
        // continue through rowspan and vertical lines run on, and a connector row toward the next
        // grid row.
        for (int i=0; i<rows.size(); i++) {
            out.print("<tr><td>&nbsp;</td>");
            ArrayList row = (ArrayList) rows.get(i);
            ArrayList nextRow = i+1<rows.size() ? (ArrayList) rows.get(i+1) : null;
            // Counts the table cells a pending merged version will span; it is reset to 1 after
            // each version cell is written.
            int colspan = 1;
            GraphNode v;
            GraphNode mergedNode = null;
            for (int j=0; j<row.size(); j++) {
                v = (GraphNode) row.get(j);
                // An empty cell is only written as blank when no merged version is pending;
                // otherwise it may be absorbed into the merged cell.
                if (v.isEmpty() && colspan == 1) {
                    out.print("<td colspan=\"3\">&nbsp;</td>");
                } else if (v.isVLine()) {
                    out.print("<td style=\"border-right: solid 1px black;\">&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                } else if (v.isHLine()) {
                    out.print("<td colspan=\"3\" style=\"border-bottom: solid 1px black;\">&nbsp;</td>");
                } else if (v.isCorner()) {
                    out.print("<td style=\"border-bottom: solid 1px black;\">&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                } else if (v.isMerge() && hasSameLater(v, row, j)) {
                    mergedNode = v;
                    colspan += 3;
                } else if (mergedNode != null && hasSameLater(mergedNode, row, j)) {
                    if (v.isEmpty()) {
                        // Putting the merged node into the empty slot makes the second table row
                        // skip it, since its cells are covered by the rowspan.
                        row.set(j, mergedNode);
                    }
                    colspan += 3;
                } else {
                    if (mergedNode != null) {
                        v = mergedNode;
                        mergedNode = null;
                    }
                    // actual node
                    String vclass = v.getUUID().equals(baseVersion) ? " vBase" : "";
                    if (virtualPreds.contains(v.getUUID())) {
                        vclass += " vPred";
                    }
                    String event = " onClick=\"" + onSelectVersion + "(this, '" + v.getUUID() + "', '" + Text.encodeIllegalXMLCharacters(v.getName()) + "');\"";
                    // The virtual node has a name but no Version, so it is styled as new and gets
                    // no click handler.
                    if (v.isNew()) {
                        vclass += " vNew";
                        // this is a virtual node, don't allow selection
                        event = "";
                    }
                    String title = v.getName();
                    // Labels come from the version history that is the version's parent; if
                    // looking them up throws, the plain name is shown. For example version 1.2
                    // with labels a and b shows as "1.2 (a, b)".
                    if (v.v != null) {
                        try {
                            // append labels
                            VersionHistory vh = (VersionHistory) v.v.getParent();
                            String[] labels = vh.getVersionLabels(v.v);
                            if (labels.length > 0) {
                                String delim = " (";
                                for (int k=0; k<labels.length; k++) {
                                    title += delim + labels[k];
                                    delim = ", ";
                                }
                                title += ")";
                            }
                        } catch (RepositoryException e) {}
                    }
                    // The version cell spans this row and the next; with colspan 1 it takes two
                    // cells plus the following spacer, matching the three cells of a grid column.
                    out.print("<td rowspan=\"2\" colspan=\"" + (1+colspan) + "\" class=\"version" + vclass + "\"" + event + ">" + Text.encodeIllegalXMLCharacters(title) + "</td>");
                    out.print("<td rowspan=\"2\">&nbsp;</td>");
                    colspan = 1;
                }
            }
            out.print("</tr>");
            out.print("<tr><td>&nbsp;</td>");
            // Versions print nothing here because their rowspan already covers this row.
            for (int j=0; j<row.size(); j++) {
                v = (GraphNode) row.get(j);
                if (v.isEmpty()) {
                    out.print("<td colspan=\"3\">&nbsp;</td>");
                } else if (v.isCorner() || v.isVLine()) {
                    out.print("<td style=\"border-right: solid 1px black\">&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                } else if (v.isHLine()) {
                    out.print("<td colspan=\"3\">&nbsp;</td>");
                }
            }
            out.print("</tr>");
            out.print("<tr><td>&nbsp;</td>");
            for (int j=0; j<row.size(); j++) {
                v = (GraphNode) row.get(j);
                // Cells beyond the next row's length are treated as empty.
                GraphNode below = nextRow != null && j < nextRow.size() ? (GraphNode) nextRow.get(j) : new GraphNode();
                // A vertical stroke continues down when the cell below has this exact node as
                // predecessor, when this cell is a corner or vertical line, or when a vertical
                // line starts below.
                if (isPredecessor(below, v) || v.isCorner() || v.isVLine() || (below != null && below.isVLine())) {
                    out.print("<td style=\"border-right: solid 1px black;\">&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                    out.print("<td>&nbsp;</td>");
                } else {
                    out.print("<td colspan=\"3\">&nbsp;</td>");
                }
            }
            out.print("</tr>");
        }
        out.print("</table>");
    }

    /**
     * adjust merges, i.e. insert virtual nodes to bring all edges that contain the same (merged) node to the
     * same height.
     */
    private void adjustMerges() {
        // For each merged UUID, find the deepest row any of its copies reaches across all edges,
        // then pad the other edges down to it. The set's iteration order is unspecified, and each
        // pass recomputes heights since earlier padding may have moved child edges.
        Iterator iter = merges.iterator();
        while (iter.hasNext()) {
            String uuid = (String) iter.next();
            LinkedList current = new LinkedList();
            int height = -1;
            Iterator eiter = edges.iterator();
            while (eiter.hasNext()) {
                Edge e = (Edge) eiter.next();
                GraphNode n = e.getByUUID(uuid);
                if (n != null) {
                    current.add(e);
                    if (e.getHeight(n) > height) {
                        height = e.getHeight(n);
                    }
                }
            }
            eiter = current.iterator();
            while (eiter.hasNext()) {
                Edge e = (Edge) eiter.next();
                GraphNode n = e.getByUUID(uuid);
                e.adjustHeight(n, height);
            }
        }
    }

    //----------------------------------------------< 2D grid functions >---

    public ArrayList getRows() {
        return rows;
    }

    /**
     * Grows the row with empty nodes up to column x, then overwrites that column.
     */
    public void set(GraphNode node, int x, int y) {
        ArrayList row = getRow(y);
        for (int i=row.size(); i<=x; i++) {
            row.add(new GraphNode());
        }
        row.set(x, node);
    }

    /**
     * Unlike set, shifts the existing cell at x and everything after it one column right.
     */
    public void insert(GraphNode node, int x, int y) {
        ArrayList row = getRow(y);
        for (int i=row.size(); i<=x; i++) {
            row.add(new GraphNode());
        }
        row.add(x, node);
    }

    /**
     * Reading a cell pads the row up to x as a side effect, so the grid grows even on lookups.
     */
    public GraphNode get(int x, int y) {
        ArrayList row = getRow(y);
        for (int i=row.size(); i<=x; i++) {
            row.add(new GraphNode());
        }
        return (GraphNode) row.get(x);
    }

    /**
     * Missing rows are added as null and only the requested one is created, so skipped rows stay
     * null until asked for.
     */
    public ArrayList getRow(int y) {
        for (int i=rows.size(); i<=y; i++) {
            rows.add(null);
        }
        ArrayList row = (ArrayList) rows.get(y);
        if (row == null) {
            row = new ArrayList();
            rows.set(y, row);
        }
        return row;
    }

    //----------------------------------------------------------< build >---

    private GraphNode copyGraph(Version v) throws RepositoryException {
        // A version reachable through several predecessors is copied once per path, giving
        // distinct GraphNodes that share a UUID; merges and equals rely on that UUID.
        GraphNode gr = new GraphNode(v);
        Version[] succ = v.getSuccessors();
        for (int i=0; i<succ.length; i++) {
            GraphNode suc = copyGraph(succ[i]);
            gr.addSuccessor(suc);
            suc.addPredecessor(gr);
        }
        // Versions the checked-out node descends from all get the one shared virtual node as
        // successor, so it is reached from each of their branches.
        if (virtualPreds.contains(gr.getUUID())) {
            gr.addSuccessor(virtualNode);
            if (virtualNode != null) {
                virtualNode.addPredecessor(gr);
            }
        }
        return gr;
    }

    /**
     * x and y are the absolute column and row of the parent edge; e.x and e.y are offsets from it.
     */
    private void fillVersionGraph(Edge e, int x, int y) {
        boolean found = true;
        // Moves right one column at a time until every row the edge needs is free; the first row
        // of each skipped column, where the branch starts, gets a horizontal line if empty so the
        // connector is drawn across.
        do {
            found = true;
            for (int i=0; i<e.nodes.size(); i++) {
                if (get(x + e.x, y + e.y + i).isEmpty()) {
                    continue;
                }
                found = false;
                GraphNode hline = new GraphNode();
                hline.isHLine = true;
                if (get(x + e.x, y + e.y).isEmpty()) {
                    set(hline, x + e.x, y + e.y);
                }
                x++;
                break;
            }
        } while (!found);
        for (int i=0; i<e.nodes.size(); i++) {
            set((GraphNode) e.nodes.get(i), x + e.x, y + e.y + i);
        }
        // Children are placed relative to the possibly shifted column, so branches of a moved edge
        // move with it.
        for (int i=0; i<e.children.size(); i++) {
            fillVersionGraph((Edge) e.children.get(i), e.x + x, e.y + y);
        }
    }

    /**
     * y is the index of gr within edge e, used as the starting row of branches that leave gr.
     */
    private void calcEdge(Edge e, GraphNode gr, int y)
            throws RepositoryException {

        e.nodes.add(gr);
        GraphNode[] suc = gr.getSuccessors();
        // merge?
        if (suc.length == 0 || merges.contains(gr.getUUID())) {
            // no more successors or merge point
        } else {
            // The first successor continues the current edge one row down; each further successor
            // starts a new edge one column right at gr's row, beginning with a corner copy of gr.
            calcEdge(e, suc[0], y+1);
            if (suc.length > 1) {
                for (int i=1; i<suc.length; i++) {
                    // new edge
                    Edge e1 = new Edge();
                    edges.add(e1);
                    e1.y = y;
                    e1.x = 1;
                    GraphNode next = new GraphNode(gr);
                    next.isCorner = true;
                    // All corners except the last also carry a horizontal line, since the
                    // connector continues right to later branches.
                    if (i < suc.length-1) {
                        next.isHLine = true;
                    }
                    e1.nodes.add(next);
                    // The branch's successor sits at index 1, just below its corner.
                    calcEdge(e1, suc[i], 1);
                    e.addChild(e1);
                }
            }
        }
        // Added only after the successors are walked, so the first copy of a merge reached
        // continues with its successors while later copies end their edges.
        if (gr.isMerge()) {
            merges.add(gr.getUUID());
        }
    }

    //---------------------------------------------------------< statics >---
    private static boolean isPredecessor(GraphNode v, GraphNode pred) {
        // Identity, not equals, is compared, so only the copy actually linked as predecessor
        // counts.
        if (v == null || pred == null) {
            return false;
        }
        GraphNode[] preds = v.getPredecessors();
        for (int i=0; i<preds.length; i++) {
            if (preds[i] == pred) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for another non-empty node equal by UUID to the right of column i.
     */
    private static boolean hasSameLater(GraphNode node, ArrayList row, int i) {
        i++;
        GraphNode n;
        while (i < row.size()) {
            n = (GraphNode) row.get(i++);
            if (!n.isEmpty() && n.equals(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the style rules for the version cell classes, among them those draw assigns for the
     * base version, the virtual node and the predecessors of a checked-out node.
     */
    public static void drawCSS(PageContext context) throws IOException {
        JspWriter out = context.getOut();
        out.print("TD.version {\n" +
                "\tborder: solid 1px black;\n" +
                "\tpadding: 2px;\n" +
                "\tmargin: 2px;\n" +
                "}\n" +
                "TD.vBase {\n" +
                "\tbackground-color: #eeeeee;\n" +
                "}\n" +
                "TD.vNew {\n" +
                "\tborder: dashed 1px #888888;\n" +
                "\tcolor: #888888;\n" +
                "}\n" +
                "TD.vPred {\n" +
                "\tbackground-color: #ccffcc;\n" +
                "}\n" +
                "TD.selected {\n" +
                "\tborder: solid 2px black;\n" +
                "}");
    }

    //--------------------------------------------------------< Edge Info >---
    private static class Edge {
        /**
         * Column offset from the parent edge: 0 for the root edge, 1 for every branch.
         */
        int x;
        /**
         * Row offset from the parent edge where the branch starts, shifted when the parent is
         * padded by adjustHeight.
         */
        int y;
        private LinkedList nodes = new LinkedList();
        private LinkedList children = new LinkedList();
        Edge parent;

        public void addChild(Edge e) {
            children.add(e);
            e.parent = this;
        }

        /**
         * Absolute row of n in this edge, or -1 when n is not one of its nodes.
         */
        public int getHeight(GraphNode n) {
            int h = getY();
            Iterator iter = nodes.iterator();
            while (iter.hasNext()) {
                GraphNode node = (GraphNode) iter.next();
                if (node == n) {
                    return h;
                }
                h++;
            }
            return -1;
        }

        public int getY() {
            // Sums the row offsets of this edge and all its ancestors.
            return parent == null ? y : y+parent.getY();
        }

        /**
         * Inserts vertical line nodes before n until n reaches the given absolute row. Example: n
         * at index 2 of an edge starting at row 3 sits at row 5; height 7 inserts two lines,
         * moving n to index 4.
         */
        public void adjustHeight(GraphNode n, int height) {
            int h = getY();
            Iterator iter = nodes.iterator();
            int idx = 0;
            while (iter.hasNext()) {
                GraphNode node = (GraphNode) iter.next();
                if (node == n) {
                    break;
                }
                idx++;
                h++;
            }
            for (;h<height;h++) {
                GraphNode next = new GraphNode();
                next.isVLine = true;
                nodes.add(idx, next);
                // the branches that leave at or below n move down with it
                Iterator citer = children.iterator();
                while (citer.hasNext()) {
                    Edge child = (Edge) citer.next();
                    if (child.y >= idx) {
                        child.y++;
                    }
                }
            }
        }

        /**
         * Matches by UUID, so any copy of a version is found; the first in edge order is returned.
         */
        public GraphNode getByUUID(String uuid) {
            Iterator iter = nodes.iterator();
            while (iter.hasNext()) {
                GraphNode node = (GraphNode) iter.next();
                if (uuid.equals(node.getUUID())) {
                    return node;
                }
            }
            return null;
        }
    }

    //---------------------------------------------------< node of graph >---
    private static class GraphNode {
        LinkedList predecessors = new LinkedList();
        LinkedList successors = new LinkedList();
        Version v;
        String name;
        String uuid;
        boolean isLeaf;
        boolean isMerge;
        boolean isBranch;
        boolean isHLine;
        boolean isVLine;
        boolean isCorner;


        /**
         * Flags are read from the version's successors and predecessors; with null the node stays
         * empty.
         */
        public GraphNode(Version v) throws RepositoryException {
            if (v != null) {
                this.v = v;
                name = v.getName();
                uuid = v.getUUID();
                isLeaf = v.getSuccessors().length == 0;
                isBranch = v.getSuccessors().length > 1;
                isMerge = v.getPredecessors().length > 1;
            }
        }

        /**
         * Makes a fresh node for the same version without predecessor or successor links, used for
         * branch corners.
         */
        public GraphNode(GraphNode node) throws RepositoryException {
            this(node.v);
        }

        /**
         * Used for the virtual node: it has a name but no Version, so isNew holds and isEmpty does
         * not.
         */
        public GraphNode(String name) {
            this.name = name;
            uuid = "dummy";
            isLeaf = true;
        }

        public GraphNode() {
            v = null;
        }

        /**
         * Corners count as non-empty because they carry the copied version's name.
         */
        public boolean isEmpty() {
            return name == null && !isHLine && !isVLine;
        }

        public boolean isNew() {
            return name != null && v == null;
        }

        public boolean isCorner() {
            return isCorner;
        }

        public void addPredecessor(GraphNode gr) {
            predecessors.add(gr);
        }

        public void addSuccessor(GraphNode gr) {
            successors.add(gr);
        }

        public GraphNode[] getPredecessors() {
            return (GraphNode[]) predecessors.toArray(new GraphNode[predecessors.size()]);
        }

        public GraphNode[] getSuccessors() {
            return (GraphNode[]) successors.toArray(new GraphNode[successors.size()]);
        }

        public String getName() {
            return name;
        }

        public String getUUID() {
            return uuid;
        }

        public int hashCode() {
            return v == null ? 0 : v.hashCode();
        }

        /**
         * Two nodes are equal when they share a UUID, so separate copies of one merged version
         * match.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof GraphNode) {
                GraphNode other = (GraphNode) obj;
                return other.uuid == uuid || (uuid != null && uuid.equals(other.uuid));
            }
            return false;
        }

        public String toString() {
            return v == null ? null : v.toString();
        }

        public boolean isMerge() {
            return isMerge;
        }

        public boolean isLeaf() {
            return isLeaf;
        }

        public boolean isBranch() {
            return isBranch;
        }

        public boolean isHLine() {
            return isHLine;
        }

        public boolean isVLine() {
            return isVLine;
        }
    }
}
