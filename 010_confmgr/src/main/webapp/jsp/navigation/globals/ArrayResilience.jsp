<%-- Array resilience (ArrayResilienceBean), in the NavBody frame of the "generalArrayResilience" tab: the monitor
     settings, and the backup primaries in order (add, remove, move up or down). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ArrayResilienceForm">
  <h:panelGroup id="alert" rendered="#{ArrayResilienceBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
  <h:panelGrid columns="2">
    <h:outputLabel for="failover" value="Array failover"/>
    <h:selectBooleanCheckbox id="failover" value="#{ArrayResilienceBean.isArrayFailoverEnabled}"/>
    <h:outputLabel for="monitorTime" value="Monitor interval (seconds)"/>
    <h:inputText id="monitorTime" value="#{ArrayResilienceBean.monitorTime}"/>
    <h:outputLabel for="maxMonitors" value="Missed monitors before failover"/>
    <h:inputText id="maxMonitors" value="#{ArrayResilienceBean.maxMonitors}"/>
    <h:outputLabel for="primaryReturnAction" value="When the primary returns"/>
    <h:selectOneMenu id="primaryReturnAction" value="#{ArrayResilienceBean.primaryReturnAction}">
      <f:selectItems value="#{ArrayResilienceBean.primaryReturnActions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="findPrimaryWait" value="Wait before looking for the primary again (seconds)"/>
    <h:inputText id="findPrimaryWait" value="#{ArrayResilienceBean.findPrimaryWait}"/>
    <h:outputLabel for="findPrimaryRetries" value="Attempts to find the primary"/>
    <h:inputText id="findPrimaryRetries" value="#{ArrayResilienceBean.findPrimaryRetries}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ArrayResilienceBean.saveServer}"/>
  <h2>Backup primaries</h2>
  <ui:tableRowGroup id="backupprimaries" binding="#{ArrayResilienceBean.tableRowGroup}" sourceData="#{ArrayResilienceBean.backupPrimaries}"
      sourceVar="backupprimaries" selected="#{ArrayResilienceBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{ArrayResilienceBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Server"/></f:facet><h:outputText value="#{backupprimaries.value.server}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="add" value="Add..." action="#{ArrayResilienceBean.newRender}"/>
  <h:commandButton id="remove" value="Remove" action="#{ArrayResilienceBean.removeBackupPrimary}"/>
  <h:commandButton id="up" value="Move Up" action="#{ArrayResilienceBean.moveBackupPrimaryUp}"/>
  <h:commandButton id="down" value="Move Down" action="#{ArrayResilienceBean.moveBackupPrimaryDown}"/>
</h:form>
</body>
</html>
</f:view>
