package com.day.ui;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.servlet.jsp.PageContext;

/**
 * <code>NodeTypeTreeHTMLProvider</code> is an interface for
 * html providers that renders a tree item.
 */
public interface NodeTypeTreeHTMLProvider {

    /**
     * Draws a single level of the node type tree.
     * @param context page context to draw into
     * @param item the item a draw
     * @param zebraIndex index for the zebra rendering
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if an error occurs while accessing the repository
     */
    public void drawLevel(PageContext context, NodeTypeTree.Item item, int zebraIndex) throws IOException, RepositoryException;

    /**
     * Draws a single item of the node type tree.
     * @param context page context to draw into
     * @param item the item a draw
     * @param zebraIndex index for the zebra rendering
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if an error occurs while accessing the repository
     */
    public void drawItem(PageContext context, NodeTypeTree.Item item, int zebraIndex) throws IOException, RepositoryException;

}
