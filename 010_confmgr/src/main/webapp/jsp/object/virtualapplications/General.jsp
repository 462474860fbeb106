<%-- The name, description and icon of the dynamic application shown (VirtualApplicationBean), the "applicationvirtual_general" tab of its object view. --%>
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
    <h:outputText id="name" value="#{VirtualApplicationBean.name}"/>
    <h:outputLabel for="description" value="Description"/>
    <h:inputText id="description" value="#{VirtualApplicationBean.description}"/>
    <h:outputLabel for="iconName" value="Icon"/>
    <h:inputText id="iconName" value="#{VirtualApplicationBean.iconName}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{VirtualApplicationBean.saveEntity}" disabled="#{VirtualApplicationBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
