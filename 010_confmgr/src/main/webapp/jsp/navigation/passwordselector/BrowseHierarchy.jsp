<%-- The tree to choose the identity or the server from (PasswordsBean.tree, as NavForm:ThreeTree); selecting a node
     shows its children in the Children frame. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="NavForm">
  <ui:tree id="ThreeTree" binding="#{PasswordsBean.tree}"/>
</h:form>
<script type="text/javascript">
<h:outputText value="#{PasswordsBean.reloadContent}" escape="false"/>;
</script>
</body>
</html>
</f:view>
