<%-- The load an application server takes (ApplicationServerBean), the "applicationserver_performance" tab: the
     most application sessions, and the users it is for (LDAP searches, one a line). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PerformanceForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="maxCount" value="Maximum application sessions"/>
    <h:inputText id="maxCount" value="#{ApplicationServerBean.maxCount}"/>
    <h:outputLabel for="userAssignment" value="User assignment (one search a line)"/>
    <h:inputTextarea id="userAssignment" value="#{ApplicationServerBean.userAssignment}" rows="5" cols="60"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ApplicationServerBean.saveEntity}" disabled="#{ApplicationServerBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
