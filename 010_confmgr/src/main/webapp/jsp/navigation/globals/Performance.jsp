<%-- Load balancing and resource synchronisation of the array (ArrayBean), in the NavBody frame of the
     "generalPerformance" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PerformanceForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="emulatorSessionServer" value="Emulator session server"/>
    <h:selectOneMenu id="emulatorSessionServer" value="#{ArrayBean.emulatorSessionServer}">
      <f:selectItems value="#{ArrayBean.emulatorSessionServers}"/>
    </h:selectOneMenu>
    <h:outputLabel for="applicationHostingServer" value="Application hosting server"/>
    <h:selectOneMenu id="applicationHostingServer" value="#{ArrayBean.applicationHostingServer}">
      <f:selectItems value="#{ArrayBean.applicationHostingServers}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isResourceSyncEnabled" value="Resource synchronisation"/>
    <h:selectBooleanCheckbox id="isResourceSyncEnabled" value="#{ArrayBean.isResourceSyncEnabled}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ArrayBean.saveServer}" disabled="#{ArrayBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
