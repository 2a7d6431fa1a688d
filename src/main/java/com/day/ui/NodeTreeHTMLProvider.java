package com.day.ui;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

/**
 * <code>NodeTreeHTMLProvider</code> is an interface for providers, that
 * render the nodes of a node tree into html.
 */
public interface NodeTreeHTMLProvider {

    /**
     * <code>drawLevel</code> draws the html for one level of the tree.
     * @param context jsp page context for the output stream
     * @param treeName the name of the tree
     * @param node the node to render the level for
     * @param openNode the path of the open node
     * @param selectedNode the currently selected node path for this tree
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if a repository error occurs
     */
    void drawLevel(PageContext context, String treeName, Node node, String openNode, String selectedNode) throws IOException, RepositoryException;

    /**
     * <code>drawNode</code> draws a single html row for the given node.
     * @param context jsp page context for the output stream
     * @param treeName the name of the tree
     * @param node the node to render the item for
     * @param openNode the path of the open node
     * @param selectedNode the currently selected node path for this tree
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if a repository error occurs
     */
    void drawNode(PageContext context, String treeName, Node node, String openNode, String selectedNode) throws IOException, RepositoryException;

    /**
     * <code>drawSubNodes</code> draws the html for the sub-level of
     * the item view.
     * @param context jsp page context for the output stream
     * @param treeName the name of the tree
     * @param node the node to render the item for
     * @param openNode the path of the open node
     * @param selectedNode the currently selected node path for this tree
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if a repository error occurs
     */
    void drawSubNodes(PageContext context, String treeName, Node node, String openNode, String selectedNode) throws IOException, RepositoryException;

}
