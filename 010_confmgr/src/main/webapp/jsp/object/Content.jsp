<%-- The object view (ConfigManagerBean.showObject: "objectview"): the selected object's name, location, type and
     repository, its tabs (ContentBean.tabs) and the selected tab's page in the ContentBody frame
     (ContentBean.tabUrl, relative to this page). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head>
<title>Configuration Manager</title>
<script type="text/javascript">
function alertSaveContentForm(message) { return true; }
</script>
</head>
<body>
<h:form id="ContentForm">
  <h:commandButton id="navigation" value="Back to the list" action="#{ConfigManagerBean.showNavigation}" immediate="true"/>
  <h:panelGroup rendered="#{ContentBean.initEntity}">
    <h2><h:outputText value="#{ContentBean.pageTitle}"/></h2>
    <h:panelGrid columns="2">
      <h:outputText value="Name"/><h:outputText value="#{ContentBean.objectName}"/>
      <h:outputText value="Location"/><h:outputText value="#{ContentBean.objectLocation}"/>
      <h:outputText value="Type"/><h:outputText value="#{ContentBean.objectType}"/>
      <h:outputText value="Repository"/><h:outputText value="#{ContentBean.objectRepository}"/>
    </h:panelGrid>
  </h:panelGroup>
  <f:subview id="ContentTabs" binding="#{ContentBean.tabs}"/>
</h:form>
<iframe name="ContentBody" width="100%" height="600" src="<h:outputText value="#{ContentBean.tabUrl}"/>"></iframe>
</body>
</html>
</f:view>
