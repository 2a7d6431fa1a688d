<%@ page contentType="text/html; charset=utf-8"
    import="javax.jcr.*, javax.jcr.version.VersionHistory, com.day.crx.j2ee.CRXContext, com.day.ui.VersionGraph" %>
<!DOCTYPE html>
<html>
<head><title>Version history</title>
<style><% VersionGraph.drawCSS(pageContext); %></style>
</head>
<body>
<%
    Session repSession = CRXContext.getInstance(application, request).getSession();
    Node node = repSession.getNode(request.getParameter("path"));
    VersionHistory history = node.getVersionHistory();
    new VersionGraph(history.getRootVersion(), node).draw(pageContext);
%>
</body>
</html>
