<%-- The search of the Users, Applications or Application Servers tab (SearchBean), in the NavBody frame while the
     tab is in search mode (MainTabBean.navBodyUrl): search again, open a result in the object view, delete the
     selected ones, back to the tree (browse). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm">
  <h:outputLabel for="criteria" value="#{SearchBean.label}"/>
  <h:inputText id="criteria" value="#{SearchBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{SearchBean.search}"/>
  <h:commandButton id="browse" value="Browse" action="#{SearchBean.browse}"/>
  <h:selectOneMenu id="backend" value="#{ConfigManagerBean.backendSelected}" rendered="#{ConfigManagerBean.userTab}">
    <f:selectItems value="#{SearchBean.backends}"/>
  </h:selectOneMenu>
  <h:commandButton id="changeBackend" value="Change" action="#{SearchBean.changeBackend}" rendered="#{ConfigManagerBean.userTab}"/>
  <ui:tableRowGroup id="results" binding="#{SearchBean.group}" sourceData="#{SearchBean.provider}" sourceVar="results"
      selected="#{SearchBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{SearchBean.select.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{results.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet>
      <h:commandLink id="show" value="#{results.value.name}" action="#{ConfigManagerBean.showObject}" target="_top">
        <f:param name="ID" value="#{results.value.id}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{results.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{results.value.path}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Repository"/></f:facet><h:outputText value="#{results.value.backend}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Matches"/></f:facet><h:outputText value="#{results.value.matches}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="delete" value="Delete" action="#{SearchBean.delete}"/>
  <h:commandButton id="reload" value="Reload" action="#{SearchBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
