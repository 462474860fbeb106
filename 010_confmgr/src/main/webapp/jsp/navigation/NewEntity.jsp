<%-- A new object under the node selected in the tree (NewEntityBean), in the NavBody frame: its type and name
     (with the naming attribute when the preferences show them); create or cancel, both back to the tab's page. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<p><h:outputText value="#{NewEntityBean.pageHelp}"/></p>
<h:form id="NewEntityForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="type" value="Type"/>
    <h:selectOneMenu id="type" value="#{NewEntityBean.type}">
      <f:selectItems value="#{NewEntityBean.types}"/>
    </h:selectOneMenu>
    <h:outputLabel for="orgAttr" value="Naming attribute (organizations)" rendered="#{NewEntityBean.namingAttributesShown}"/>
    <h:selectOneMenu id="orgAttr" value="#{NewEntityBean.orgAttr}" rendered="#{NewEntityBean.namingAttributesShown}">
      <f:selectItems value="#{NewEntityBean.orgAttrs}"/>
    </h:selectOneMenu>
    <h:outputLabel for="userAttr" value="Naming attribute (users)" rendered="#{NewEntityBean.namingAttributesShown}"/>
    <h:selectOneMenu id="userAttr" value="#{NewEntityBean.userAttr}" rendered="#{NewEntityBean.namingAttributesShown}">
      <f:selectItems value="#{NewEntityBean.userAttrs}"/>
    </h:selectOneMenu>
    <h:outputLabel for="lightAttr" value="Naming attribute (domain components)" rendered="#{NewEntityBean.namingAttributesShown}"/>
    <h:selectOneMenu id="lightAttr" value="#{NewEntityBean.lightAttr}" rendered="#{NewEntityBean.namingAttributesShown}">
      <f:selectItems value="#{NewEntityBean.lightAttrs}"/>
    </h:selectOneMenu>
    <h:outputLabel for="name" value="Name"/>
    <h:inputText id="name" value="#{NewEntityBean.name}"/>
  </h:panelGrid>
  <h:commandButton id="create" value="Create" action="#{NewEntityBean.create}"/>
  <h:commandButton id="cancel" value="Cancel" action="#{NewEntityBean.cancel}" immediate="true"/>
</h:form>
</body>
</html>
</f:view>
