<%-- The bandwidth limit of the object shown (UserBean), the "user_performance" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PerformanceForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="bandwidthLimit" value="Bandwidth limit"/>
    <h:selectOneMenu id="bandwidthLimit" value="#{UserBean.bandwidthLimit}">
      <f:selectItems value="#{UserBean.bandwidthLimits}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{UserBean.saveEntity}" disabled="#{UserBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
