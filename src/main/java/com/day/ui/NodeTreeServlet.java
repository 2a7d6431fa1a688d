/*
 * Serves one level of a JCR node tree, or a single node, as an HTML fragment. It reads the path,
 * the open and selected node paths, the tree name and the provider name from request parameters,
 * resolves the item through the repository session, and leaves the rendering to the provider that
 * NodeTree has registered under that name. Any exception is written to the response as a line of
 * text instead of an error status.
 */
package com.day.ui;

import com.day.crx.j2ee.CRXContext;
import com.day.util.RequestData;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.jackrabbit.util.Text;

/**
 * <code>NodeTreeServlet</code> renders a new level of the node tree.
 */
public class NodeTreeServlet extends HttpServlet {

    /**
     * <code>doGet</code> renders a new tree level.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JspFactory factory = JspFactory.getDefaultFactory();
        // A JSP page context is made so that providers can write through getOut(); it uses an
        // 8192-byte buffer with autoflush and is released in the finally block.
        PageContext pageContext = factory.getPageContext(this, request, response,
                null, false, 8192, true);
        try {
            // response
            response.setContentType("text/html; charset=utf-8");
            // get request data
            CRXContext ctx = CRXContext.getInstance(getServletContext(), request);
            RequestData req = ctx.getRequestData();
            Session repSession  = ctx.getSession();
            // Without a repository session the response is left empty.
            if (repSession == null) {
                return;
            }
            String path       = req.getParameter("Path", "/");
            String openNode   = req.getParameter("OpenNode", "/");
            String selectedNode   = req.getParameter("SelectedNode", "");
            String nodeOnly       = req.getParameter("NodeOnly");
            String treeName       = req.getParameter("TreeName");
            String providerClass  = req.getParameter("Provider");
            // get node
            if (path.equals("")) {
                // An empty Path parameter falls back to the root node.
                path = "/";
            }
            // The cast fails when the path names a property; the catch block below reports that
            // failure.
            Node node = (Node) repSession.getItem(path);
            // get & draw level
            NodeTreeHTMLProvider provider = NodeTree.getProvider(providerClass);
            // The presence of NodeOnly, whatever its value, selects drawing a single node instead
            // of a whole level.
            if (nodeOnly != null) {
                provider.drawNode(pageContext, treeName, node, openNode, selectedNode);
            } else {
                provider.drawLevel(pageContext, treeName, node, openNode, selectedNode);
            }
            // Flushing moves the buffered output into the response before the page context is
            // released.
            pageContext.getOut().flush();
        } catch (Exception e) {
            // The exception text is XML-encoded before it is written into the HTML response.
            response.getWriter().println("Unable to write HTML: " + Text.encodeIllegalXMLCharacters(e.toString()));
        } finally {
            factory.releasePageContext(pageContext);
        }
    }

}
