<%-- The serial port protocol engine (SGDServerBean), a "sgdserver_protocolEngines" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="IOForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="iOCompression" value="Compression"/>
    <h:selectOneMenu id="iOCompression" value="#{SGDServerBean.IOCompression}">
      <f:selectItems value="#{SGDServerBean.IOCompressions}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{SGDServerBean.saveServer}" disabled="#{SGDServerBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
