<%-- The directory tree of the tab (BrowseBean.tree, in the form NavForm as ThreeTree, the client ids the tree's
     code selects by): selecting a node shows its children in the Children frame (BrowseBean.reloadContent). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="NavForm">
  <ui:tree id="ThreeTree" binding="#{BrowseBean.tree}"/>
</h:form>
<script type="text/javascript">
<h:outputText value="#{BrowseBean.reloadContent}" escape="false"/>;
</script>
</body>
</html>
</f:view>
