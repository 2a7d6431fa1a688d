/*
 * Small stand-in for the outside class com.day.crx.j2ee.JCRExplorerServlet:
 * only the static members that the sources call. The repository it gives is a
 * real Jackrabbit repository kept in a folder.
 */
package com.day.crx.j2ee;

import java.io.File;

import javax.jcr.PropertyType;
import javax.jcr.Repository;
import javax.jcr.nodetype.NodeType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.util.Text;

/**
 * Gives the docroot, the icons and the repository of the explorer web app.
 */
public class JCRExplorerServlet {

    /**
     * The system property that names the repository folder.
     */
    public static final String REPOSITORY_HOME = "repository.home";

    private static final String REPOSITORY_ATTRIBUTE = Repository.class.getName();

    /**
     * @param request the current request
     * @return the path below which the web app serves its files: the context path
     */
    public static String getDocrootPrefix(HttpServletRequest request) {
        return request.getContextPath();
    }

    public static String getNTIcon(NodeType nt) {
        return getNTIcon(nt.getName());
    }

    /**
     * @param ntName node type name
     * @return the path of the icon for the node type, below the docroot
     */
    public static String getNTIcon(String ntName) {
        return "/imgs/icons/nt_" + Text.escape(ntName.replace(':', '_')) + ".gif";
    }

    public static String getPTIcon(int type) {
        return getPTIcon(PropertyType.nameFromValue(type));
    }

    /**
     * @param type property type name
     * @return the path of the icon for the property type, below the docroot
     */
    public static String getPTIcon(String type) {
        return "/imgs/icons/pt_" + Text.escape(type.toLowerCase()) + ".gif";
    }

    /**
     * Gives the one repository of the web app, made on first use in the folder
     * that the system property repository.home names (target/repository if unset).
     * @param context the servlet context of the web app
     * @return the repository
     */
    public static synchronized Repository getRepository(ServletContext context) {
        Repository repository = (Repository) context.getAttribute(REPOSITORY_ATTRIBUTE);
        if (repository == null) {
            File home = new File(System.getProperty(REPOSITORY_HOME, "target/repository"));
            repository = new TransientRepository(home);
            context.setAttribute(REPOSITORY_ATTRIBUTE, repository);
        }
        return repository;
    }
}
