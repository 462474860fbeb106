<%-- The servers of the array (SgdServersBean.servers), in the NavBody frame of the "sgdserver" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ServersForm">
  <h:dataTable id="servers" rendered="#{SgdServersBean.loadServers}" value="#{SgdServersBean.servers.list}" var="server" border="1">
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{server.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Role"/></f:facet><h:outputText value="#{server.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Status"/></f:facet><h:outputText value="#{server.statusText}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Started"/></f:facet><h:outputText value="#{server.startTime}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Webtop sessions"/></f:facet><h:outputText value="#{server.webtopSessions}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Emulator sessions"/></f:facet><h:outputText value="#{server.emulatorSessions}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Standard connections"/></f:facet><h:outputText value="#{server.connectionStd}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Secure connections"/></f:facet><h:outputText value="#{server.connectionSec}"/></h:column>
  </h:dataTable>
  <h:commandButton id="reload" value="Reload" action="#{SgdServersBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
