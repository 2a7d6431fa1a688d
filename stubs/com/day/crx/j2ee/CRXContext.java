/*
 * Small stand-in for the outside class com.day.crx.j2ee.CRXContext: only the
 * members that the sources call. It stands in for sign-in: the web app logs in
 * once as the repository's default administrator and keeps that session.
 */
package com.day.crx.j2ee;

import com.day.util.RequestData;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The context of one request to the explorer.
 */
public class CRXContext {

    private static final String SESSION_ATTRIBUTE = CRXContext.class.getName() + ".session";

    private final ServletContext context;

    private final HttpServletRequest request;

    private CRXContext(ServletContext context, HttpServletRequest request) {
        this.context = context;
        this.request = request;
    }

    public static CRXContext getInstance(ServletContext context, HttpServletRequest request) {
        return new CRXContext(context, request);
    }

    public RequestData getRequestData() {
        return new RequestData(request);
    }

    /**
     * @return the signed-in session, or null if the login fails
     */
    public Session getSession() {
        synchronized (CRXContext.class) {
            Session session = (Session) context.getAttribute(SESSION_ATTRIBUTE);
            if (session == null) {
                try {
                    session = JCRExplorerServlet.getRepository(context).login(
                            new SimpleCredentials("admin", "admin".toCharArray()));
                } catch (RepositoryException e) {
                    context.log("Unable to log in to the repository", e);
                    return null;
                }
                context.setAttribute(SESSION_ATTRIBUTE, session);
            }
            return session;
        }
    }
}
