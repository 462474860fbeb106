<%-- The array's client ports and the timeouts of the connections to the clients (ArrayBean), in the NavBody frame
     of the "generalCom" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="CommunicationForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="unencrypted" value="Unencrypted port"/>
    <h:inputText id="unencrypted" value="#{ArrayBean.unencrypted}"/>
    <h:outputLabel for="encrypted" value="Encrypted port"/>
    <h:inputText id="encrypted" value="#{ArrayBean.encrypted}"/>
    <h:outputLabel for="webtopSessionIdleTimeout" value="Webtop session idle timeout (minutes)"/>
    <h:inputText id="webtopSessionIdleTimeout" value="#{ArrayBean.webtopSessionIdleTimeout}"/>
    <h:outputLabel for="webtopResumeTimeout" value="Application session resume timeout, webtop (minutes)"/>
    <h:inputText id="webtopResumeTimeout" value="#{ArrayBean.webtopResumeTimeout}"/>
    <h:outputLabel for="alwaysResumeTimeout" value="Application session resume timeout, always (minutes)"/>
    <h:inputText id="alwaysResumeTimeout" value="#{ArrayBean.alwaysResumeTimeout}"/>
    <h:outputLabel for="keepaliveFrequency" value="AIP keepalive frequency (seconds)"/>
    <h:inputText id="keepaliveFrequency" value="#{ArrayBean.keepaliveFrequency}"/>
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
