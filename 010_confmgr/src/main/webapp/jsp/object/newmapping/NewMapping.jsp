<%-- Adding a mapping to the dynamic application shown ("loadaddmappingwindow" of its Mappings tab; NewMappingBean):
     the application to map to, chosen in the NewMappingBody frame. Done goes back to the object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<p><h:outputText value="#{NewMappingBean.pageHelp}"/></p>
<h:outputLink value="#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp"><h:outputText value="Done"/></h:outputLink>
<iframe name="NewMappingBody" width="100%" height="500" src="BrowseBody.jsp"></iframe>
</body>
</html>
</f:view>
