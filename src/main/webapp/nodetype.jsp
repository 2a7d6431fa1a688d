<%@ page contentType="text/html; charset=utf-8"
    import="javax.jcr.Session, javax.jcr.nodetype.*, com.day.crx.j2ee.CRXContext, com.day.crx.j2ee.JCRExplorerServlet, com.day.ui.*" %>
<!DOCTYPE html>
<html>
<head><title>Node type</title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/ui/default.css" type="text/css">
</head>
<body>
<%
    Session repSession = CRXContext.getInstance(application, request).getSession();
    String name = request.getParameter(NodeTypeView.PARAM_NODETYPE);
    NodeType nt = repSession.getWorkspace().getNodeTypeManager().getNodeType(name == null ? "nt:base" : name);
    NodeTypeView view = new NodeTypeView(repSession, JCRExplorerServlet.getDocrootPrefix(request), pageContext);
    view.setNtLinkHref(request.getContextPath() + "/nodetype.jsp");
    view.drawBegin();
    view.drawGeneralProperties(nt);
    PropertyDefView pdView = new PropertyDefView(view);
    pdView.drawTableHeader();
    PropertyDefinition[] pds = nt.getPropertyDefinitions();
    for (int i = 0; i < pds.length; i++) {
        pdView.drawPropertyDef(nt, pds[i], i);
    }
    pdView.drawTableFooter();
    NodeDefView ndView = new NodeDefView(view);
    ndView.drawTableHeader();
    NodeDefinition[] nds = nt.getChildNodeDefinitions();
    for (int i = 0; i < nds.length; i++) {
        ndView.drawNodeDef(nt, nds[i], i);
    }
    ndView.drawTableFooter();
    view.drawEnd();
%>
</body>
</html>
