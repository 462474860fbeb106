<%-- The servers of the array (SgdServersBean.servers), in the NavBody frame of the "sgdserver" tab: add (join) a
     secondary server, remove the selected one, make it the primary; a server's name opens its settings in the
     object view. While such an array action runs, the hidden cycleAction button
     (SgdServersBean.cycleCompareStateJS names it SgdServerForm:cycleAction) posts back every few seconds until the
     action's outcome is shown. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SgdServerForm" style="#{SgdServersBean.arrayActionColor}">
  <ui:tableRowGroup id="servers" rendered="#{SgdServersBean.loadServers}" binding="#{SgdServersBean.tableRowGroup}"
      sourceData="#{SgdServersBean.servers}" sourceVar="servers" selected="#{SgdServersBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{SgdServersBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet>
      <h:commandLink id="show" value="#{servers.value.name}" action="#{ConfigManagerBean.showObject}" target="_top">
        <f:param name="ID" value="#{servers.value.interId.stringValue}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Role"/></f:facet><h:outputText value="#{servers.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Status"/></f:facet><h:outputText value="#{servers.value.statusText}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="#{SgdServersBean.timeHeader}"/></f:facet><h:outputText value="#{servers.value.startTime}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Webtop sessions"/></f:facet><h:outputText value="#{servers.value.webtopSessions}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Emulator sessions"/></f:facet><h:outputText value="#{servers.value.emulatorSessions}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Standard connections"/></f:facet><h:outputText value="#{servers.value.connectionStd}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Secure connections"/></f:facet><h:outputText value="#{servers.value.connectionSec}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="reload" value="Reload" action="#{SgdServersBean.reload}"/>
  <h:commandButton id="remove" value="Remove" actionListener="#{SgdServersBean.remove}"
      disabled="#{SgdServersBean.readOnly || SgdServersBean.webtopSecondary || SgdServersBean.primaryDown}"/>
  <h:commandButton id="promote" value="Make Primary" actionListener="#{SgdServersBean.promote}"
      disabled="#{SgdServersBean.readOnly || SgdServersBean.webtopSecondary || SgdServersBean.primaryDown}"/>
  <h:commandButton id="cycleAction" value="" actionListener="#{SgdServersBean.compareState}" style="display:none"/>
  <h:panelGrid id="join" columns="2" rendered="#{SgdServersBean.primaryServer && !SgdServersBean.readOnly}">
    <h:outputLabel for="secondaryName" value="Server to add (fully qualified name)"/>
    <h:inputText id="secondaryName" value="#{SgdServersBean.secondaryName}"/>
    <h:outputLabel for="secondaryUser" value="Its administrator"/>
    <h:inputText id="secondaryUser" value="#{SgdServersBean.secondaryUser}"/>
    <h:outputLabel for="secondaryPassword" value="Password"/>
    <h:inputSecret id="secondaryPassword" value="#{SgdServersBean.secondaryPassword}"/>
    <h:outputLabel for="primaryUser" value="Administrator of the primary" rendered="#{SgdServersBean.primaryCredNeeded}"/>
    <h:inputText id="primaryUser" value="#{SgdServersBean.primaryUser}" rendered="#{SgdServersBean.primaryCredNeeded}"/>
    <h:outputLabel for="primaryPassword" value="Password" rendered="#{SgdServersBean.primaryCredNeeded}"/>
    <h:inputSecret id="primaryPassword" value="#{SgdServersBean.primaryPassword}" rendered="#{SgdServersBean.primaryCredNeeded}"/>
    <h:commandButton id="add" value="Add" action="#{SgdServersBean.add}" disabled="#{SgdServersBean.webtopSecondary || SgdServersBean.primaryDown}"/>
  </h:panelGrid>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<script type="text/javascript">
window.onload = function() { <h:outputText value="#{SgdServersBean.cycleCompareStateJS}" escape="false"/> };
</script>
</body>
</html>
</f:view>
