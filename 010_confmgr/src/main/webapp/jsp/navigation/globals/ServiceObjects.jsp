<%-- The directory service objects (ServiceObjectBean), in the NavBody frame of the "generalServiceObjects" tab:
     the repository type, and the service objects in order (new, edit, duplicate, remove, move, enable, disable). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ServiceObjectsForm">
  <h:outputLabel for="repositoryType" value="Directory type"/>
  <h:selectOneMenu id="repositoryType" value="#{ServiceObjectBean.repositoryType}" disabled="#{ServiceObjectBean.repoChangeDisabled}">
    <f:selectItems value="#{ServiceObjectBean.types}"/>
  </h:selectOneMenu>
  <h:commandButton id="saveType" value="Save" action="#{ServiceObjectBean.saveRepositoryType}"
      disabled="#{ServiceObjectBean.repoChangeDisabled || ServiceObjectBean.readOnly}"/>
  <ui:tableRowGroup id="serviceobjects" binding="#{ServiceObjectBean.tableRowGroup}" sourceData="#{ServiceObjectBean.serviceObjects}"
      sourceVar="serviceobjects" selected="#{ServiceObjectBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{ServiceObjectBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet>
      <h:commandLink id="edit" value="#{serviceobjects.value.name}" action="#{ServiceObjectBean.changeRender}">
        <f:param name="soName" value="#{serviceobjects.value.name}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{serviceobjects.value.prettyType}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="URLs"/></f:facet><h:outputText value="#{serviceobjects.value.url}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Enabled"/></f:facet><h:outputText value="#{serviceobjects.value.enabledString}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Active"/></f:facet><h:outputText value="#{serviceobjects.value.activeString}"/></h:column>
  </ui:tableRowGroup>
  <h:panelGroup rendered="#{!ServiceObjectBean.readOnly}">
    <h:commandButton id="new" value="New..." action="#{ServiceObjectBean.newRender}"/>
    <h:commandButton id="duplicate" value="Duplicate..." action="#{ServiceObjectBean.duplicateRender}"/>
    <h:commandButton id="remove" value="Delete" action="#{ServiceObjectBean.removeServiceObject}"/>
    <h:commandButton id="up" value="Move Up" action="#{ServiceObjectBean.moveServiceObjectUp}"/>
    <h:commandButton id="down" value="Move Down" action="#{ServiceObjectBean.moveServiceObjectDown}"/>
    <h:commandButton id="enable" value="Enable" action="#{ServiceObjectBean.enableRows}"/>
    <h:commandButton id="disable" value="Disable" action="#{ServiceObjectBean.disableRows}"/>
  </h:panelGroup>
  <h:commandButton id="reload" value="Reload" action="#{ServiceObjectBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
