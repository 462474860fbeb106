<%-- The users with sessions (IdentitiesBean), in the NavBody frame of the "identity" tab: search, end the
     webtop sessions of the selected users;
     a user's name opens the object view of its sessions, passwords and tokens. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="IdentitiesForm">
  <h:inputText id="searchText" value="#{IdentitiesBean.searchText}"/>
  <h:commandButton id="search" value="Search" action="#{IdentitiesBean.search}"/>
  <ui:tableRowGroup id="identities" rendered="#{IdentitiesBean.loadIdentities}" binding="#{IdentitiesBean.tableRowGroup}"
      sourceData="#{IdentitiesBean.identities}" sourceVar="identities" selected="#{IdentitiesBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{IdentitiesBean.select.selected}" rendered="#{identities.value.canEnd}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="User Identity"/></f:facet>
      <h:commandLink id="show" value="#{identities.value.idName}" action="#{ConfigManagerBean.showObject}" target="_top">
        <f:param name="ID" value="#{identities.value.id}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Webtop session"/></f:facet><h:outputText value="#{identities.value.webtopSession}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Emulator sessions"/></f:facet><h:outputText value="#{identities.value.emulatorSessions}"/></h:column>
  </ui:tableRowGroup>
  <h:outputText value="#{IdentitiesBean.emptyTableMsg}" rendered="#{IdentitiesBean.identities.rowCount == 0}"/>
  <h:commandButton id="end" value="End Session" action="#{IdentitiesBean.endSession}" disabled="#{IdentitiesBean.readOnly}"/>
  <h:commandButton id="reload" value="Reload" action="#{IdentitiesBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
