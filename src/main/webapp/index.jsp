<%@ page contentType="text/html; charset=utf-8"
    import="javax.jcr.Session, com.day.crx.j2ee.CRXContext, com.day.ui.NodeTree, com.day.ui.PropertyNodeTreeHTMLProvider" %>
<!DOCTYPE html>
<html>
<head><title>Repository</title></head>
<body>
<%
    Session repSession = CRXContext.getInstance(application, request).getSession();
    if (repSession == null) {
%>
<p>No repository session: the login to the repository failed.</p>
<%
    } else {
%>
<h2>Nodes</h2>
<% new NodeTree("nodes").draw(pageContext, repSession.getRootNode()); %>
<h2>Properties</h2>
<% new NodeTree("properties", PropertyNodeTreeHTMLProvider.class).draw(pageContext, repSession.getRootNode()); %>
<%
    }
%>
</body>
</html>
