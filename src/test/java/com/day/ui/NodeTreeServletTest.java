/*
 * Tests NodeTreeServlet, which answers the level requests of a tree. Given Path, TreeName and
 * Provider parameters, it writes the rows of the nodes below Path. With NodeOnly, it writes only
 * Path's own row. One servlet is shared by all tests and initialised once with WebApp's config,
 * whose context supplies the repository session. start then constructs a NodeTree named "plain"
 * before any request is made. A failing path is answered with the exception text, and a failing
 * login with no output at all.
 */
package com.day.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeTreeServletTest {

    private static final NodeTreeServlet SERVLET = new NodeTreeServlet();

    @BeforeAll
    static void start() throws Exception {
        SERVLET.init(WebApp.CONFIG);
        // a page has drawn a tree, which registers its provider
        new NodeTree("plain");
    }

    /** the answer to a GET of the level URL with these parameters */
    static String get(String... parameters) throws Exception {
        // Parameters come as name/value pairs. service is called directly on the servlet with the
        // mocked request and response.
        WebApp.Page page = new WebApp.Page(parameters);
        SERVLET.service(page.request, page.response);
        return page.text();
    }

    @Test
    void drawsTheLevelOfAPath() throws Exception {
        // OpenNode /a does not open /a/b, so b's sub-node container is drawn empty and closed. b
        // comes before c because ui:folder children are sorted by name. Path's own row is not
        // expected, only the rows of its children.
        String html = get("Path", "/a", "TreeName", "plain", "Provider", "DefaultNodeTreeHTMLProvider",
                "OpenNode", "/a", "SelectedNode", "/a/c");
        assertTrue(html.startsWith(NodeTreeTest.row("plain", "/a/b", "nClosed")), html);
        NodeTreeTest.assertInOrder(html, "<div class=\"subNodes snClosed\"></div>",
                NodeTreeTest.row("plain", "/a/c", "nClosed"), "class=\"nodeName nnSelected\">c</span>");
        assertFalse(html.contains("plain:/a\""), html);
    }

    @Test
    void drawsTheSingleRowWithNodeOnly() throws Exception {
        String html = get("Path", "/a", "TreeName", "plain", "Provider", "DefaultNodeTreeHTMLProvider",
                "NodeOnly", "true");
        // With NodeOnly, the output is just /a's row, ending where its spans and div close.
        assertTrue(html.startsWith(NodeTreeTest.row("plain", "/a", "nClosed")), html);
        assertTrue(html.endsWith("</span></span></div>"), html);
    }

    @Test
    void answersAPathThatDoesNotExist() throws Exception {
        String html = get("Path", "/missing", "TreeName", "plain", "Provider", "DefaultNodeTreeHTMLProvider");
        // The PathNotFoundException is not propagated; its text is written as the whole response
        // body.
        assertEquals("Unable to write HTML: javax.jcr.PathNotFoundException: /missing", html.trim());
    }

    @Test
    void drawsNothingWithoutASession() throws Exception {
        // a web app whose login to its repository fails
        Repository repository = mock(Repository.class);
        // Every login attempt on this repository throws, so the servlet has no session.
        when(repository.login(any(Credentials.class))).thenThrow(new LoginException("refused"));
        ServletContext context = mock(ServletContext.class);
        // The servlet looks up the repository under the Repository class name among the context
        // attributes, so this mock answers with the failing repository.
        when(context.getAttribute(Repository.class.getName())).thenReturn(repository);
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        NodeTreeServlet servlet = new NodeTreeServlet();
        servlet.init(config);
        WebApp.Page page = new WebApp.Page("Path", "/a", "TreeName", "plain", "Provider", "DefaultNodeTreeHTMLProvider");
        servlet.service(page.request, page.response);
        // Without a session, nothing at all is written, not even an error message.
        assertEquals("", page.text());
    }
}
