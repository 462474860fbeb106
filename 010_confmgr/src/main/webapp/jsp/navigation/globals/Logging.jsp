<%-- Log filters and billing (ArrayBean), in the NavBody frame of the "generalLogging" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="LoggingForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="logFilters" value="Log filters (one a line)"/>
    <h:inputTextarea id="logFilters" value="#{ArrayBean.logFilters}" rows="5" cols="60"/>
    <h:outputLabel for="isBillingServiceEnabled" value="Billing service"/>
    <h:selectBooleanCheckbox id="isBillingServiceEnabled" value="#{ArrayBean.isBillingServiceEnabled}"/>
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
