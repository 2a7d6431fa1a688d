package com.day.ui;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.day.crx.j2ee.CRXContext;
import com.day.crx.j2ee.JCRExplorerServlet;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jasper.runtime.JspFactoryImpl;

/**
 * The web app as the container runs it, for the tests: its servlet context, the
 * JSP runtime that hands out page contexts, and one Jackrabbit repository in a
 * temporary folder for the whole test run, holding the test content.
 */
final class WebApp {

    static final ServletContext CONTEXT = mock(ServletContext.class);

    static final ServletConfig CONFIG = mock(ServletConfig.class);

    /** a non-orderable folder type, a type that inherits it and a mixin */
    private static final String TYPES = "<ui='http://www.day.com/ui/test'>\n"
            + "[ui:folder] > nt:hierarchyNode, mix:referenceable primaryitem ui:kind\n"
            + " - ui:kind (string) = 'a', 'b' multiple < 'a', 'b', 'c'\n"
            + " - * (undefined)\n - * (undefined) multiple\n + * (nt:base) = ui:folder\n"
            + "[ui:document] > ui:folder\n + ui:content (nt:base) = ui:folder\n"
            + "[ui:mixin] mixin\n - ui:note (string)\n + ui:child (nt:base)\n";

    static {
        try {
            Map<String, Object> attributes = new HashMap<>();
            when(CONTEXT.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
            doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
                    .when(CONTEXT).setAttribute(anyString(), any());
            when(CONFIG.getServletContext()).thenReturn(CONTEXT);
            JspFactory.setDefaultFactory(new JspFactoryImpl());
            System.setProperty(JCRExplorerServlet.REPOSITORY_HOME,
                    Files.createTempDirectory("repository").toString());

            // /z, then /a (a ui:folder) with the children c and b
            Session session = session();
            CndImporter.registerNodeTypes(new StringReader(TYPES), session);
            Node root = session.getRootNode();
            root.addNode("z", "nt:unstructured");
            Node a = root.addNode("a", "ui:folder");
            a.setProperty("title", "A title");
            a.setProperty("tags", new String[] {"x", "y"});
            a.setProperty("data", session.getValueFactory().createBinary(new ByteArrayInputStream(new byte[] {1})));
            a.setProperty("long", "0123456789012345678901234567890123456789X");
            a.addNode("c");
            a.addNode("b");
            session.save();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private WebApp() {
    }

    /**
     * @return the signed-in session of the web app
     */
    static Session session() {
        return CRXContext.getInstance(CONTEXT, request()).getSession();
    }

    /**
     * @param parameters names and values
     * @return a GET request to the web app at /crx with these parameters
     */
    static HttpServletRequest request(String... parameters) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Map<String, String[]> map = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], new String[] {parameters[i + 1]});
            when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
        }
        when(request.getParameterMap()).thenReturn(map);
        when(request.getContextPath()).thenReturn("/crx");
        when(request.getMethod()).thenReturn("GET");
        return request;
    }

    /**
     * A request to the web app and the text of its response.
     */
    static final class Page {

        final HttpServletRequest request;

        final HttpServletResponse response = mock(HttpServletResponse.class);

        private final StringWriter written = new StringWriter();

        private PageContext context;

        Page(String... parameters) throws Exception {
            request = request(parameters);
            when(response.getWriter()).thenReturn(new PrintWriter(written));
        }

        /**
         * @return the page context of a JSP page that answers the request
         */
        PageContext context() throws Exception {
            if (context == null) {
                HttpServlet page = new HttpServlet() { };
                page.init(CONFIG);
                context = JspFactory.getDefaultFactory().getPageContext(page, request, response, null, false, 8192, true);
            }
            return context;
        }

        /**
         * @return what the page wrote so far
         */
        String text() throws Exception {
            if (context != null) {
                context.getOut().flush();
            }
            return written.toString();
        }
    }
}
