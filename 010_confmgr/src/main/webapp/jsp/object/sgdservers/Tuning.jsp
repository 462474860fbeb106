<%-- Request, connection and JVM limits of the server (SGDServerBean), the "sgdserver_tuning" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="TuningForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="maxRequests" value="Maximum simultaneous requests"/>
    <h:inputText id="maxRequests" value="#{SGDServerBean.maxRequests}"/>
    <h:outputLabel for="maxConnections" value="Maximum simultaneous connections"/>
    <h:inputText id="maxConnections" value="#{SGDServerBean.maxConnections}"/>
    <h:outputLabel for="maxFileDesc" value="File descriptor limit"/>
    <h:inputText id="maxFileDesc" value="#{SGDServerBean.maxFileDesc}"/>
    <h:outputLabel for="jvmInitial" value="JVM initial heap (MB)"/>
    <h:inputText id="jvmInitial" value="#{SGDServerBean.jvmInitial}"/>
    <h:outputLabel for="jvmScale" value="JVM heap scale"/>
    <h:inputText id="jvmScale" value="#{SGDServerBean.jvmScale}"/>
    <h:outputLabel for="jvmMax" value="JVM maximum heap (MB)"/>
    <h:inputText id="jvmMax" value="#{SGDServerBean.jvmMax}"/>
    <h:outputLabel for="syncTime" value="Synchronization time"/>
    <h:inputText id="syncTime" value="#{SGDServerBean.syncTime}"/>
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
