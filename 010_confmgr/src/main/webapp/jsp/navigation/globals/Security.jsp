<%-- Security settings of the array (ArrayBean), in the NavBody frame of the "generalSecurity" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SecurityForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isEncryptKeyEnabled" value="New encryption key at each restart"/>
    <h:selectBooleanCheckbox id="isEncryptKeyEnabled" value="#{ArrayBean.isEncryptKeyEnabled}"/>
    <h:outputLabel for="isConnectionDefEnabled" value="Connection definitions"/>
    <h:selectBooleanCheckbox id="isConnectionDefEnabled" value="#{ArrayBean.isConnectionDefEnabled}"/>
    <h:outputLabel for="isXAuth" value="X authorization"/>
    <h:selectBooleanCheckbox id="isXAuth" value="#{ArrayBean.isXAuth}"/>
    <h:outputLabel for="isTokenGenerated" value="Authentication token login"/>
    <h:selectBooleanCheckbox id="isTokenGenerated" value="#{ArrayBean.isTokenGenerated}"/>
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
