<%-- The name, description, icon and address of the application shown (ApplicationBean), the "application_general" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="GeneralForm">
  <h:panelGrid columns="2">
    <h:outputText value="Name"/>
    <h:outputText id="name" value="#{ApplicationBean.name}"/>
    <h:outputLabel for="description" value="Description"/>
    <h:inputText id="description" value="#{ApplicationBean.description}"/>
    <h:outputLabel for="iconName" value="Icon"/>
    <h:inputText id="iconName" value="#{ApplicationBean.iconName}"/>
    <h:outputLabel for="url" value="URL" rendered="#{ApplicationBean.document}"/>
    <h:inputText id="url" value="#{ApplicationBean.url}" rendered="#{ApplicationBean.document}"/>
    <h:outputLabel for="windowsNTDomain" value="Windows domain" rendered="#{ApplicationBean.winApplication}"/>
    <h:inputText id="windowsNTDomain" value="#{ApplicationBean.windowsNTDomain}" rendered="#{ApplicationBean.winApplication}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ApplicationBean.saveEntity}" disabled="#{ApplicationBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
