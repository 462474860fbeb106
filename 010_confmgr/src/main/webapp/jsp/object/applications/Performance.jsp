<%-- The load balancing and protocol performance settings of the application shown (ApplicationBean), the "application_performance" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PerformanceForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isSpecificLoadBalAlgo" value="Own load balancing"/>
    <h:selectBooleanCheckbox id="isSpecificLoadBalAlgo" value="#{ApplicationBean.isSpecificLoadBalAlgo}"/>
    <h:outputLabel for="loadBalAlgo" value="Load balancing"/>
    <h:selectOneMenu id="loadBalAlgo" value="#{ApplicationBean.loadBalAlgo}">
      <f:selectItems value="#{ApplicationBean.loadBalAlgos}"/>
    </h:selectOneMenu>
    <h:outputText value="Global load balancing"/>
    <h:outputText id="globalLoadBalAlgo" value="#{ApplicationBean.globalLoadBalAlgo}"/>
    <h:outputLabel for="commandCompression" value="Command compression"/>
    <h:selectOneMenu id="commandCompression" value="#{ApplicationBean.commandCompression}">
      <f:selectItems value="#{ApplicationBean.commandCompressions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="commandExecution" value="Command execution"/>
    <h:selectOneMenu id="commandExecution" value="#{ApplicationBean.commandExecution}">
      <f:selectItems value="#{ApplicationBean.commandExecutions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isUpdatesDelayed" value="Delayed updates"/>
    <h:selectBooleanCheckbox id="isUpdatesDelayed" value="#{ApplicationBean.isUpdatesDelayed}"/>
    <h:outputLabel for="isAcceleration" value="Acceleration"/>
    <h:selectBooleanCheckbox id="isAcceleration" value="#{ApplicationBean.isAcceleration}"/>
    <h:outputLabel for="isEnhancedGraphics" value="Enhanced graphics"/>
    <h:selectBooleanCheckbox id="isEnhancedGraphics" value="#{ApplicationBean.isEnhancedGraphics}"/>
    <h:outputLabel for="interlacedImage" value="Interlaced images"/>
    <h:selectOneMenu id="interlacedImage" value="#{ApplicationBean.interlacedImage}">
      <f:selectItems value="#{ApplicationBean.interlacedImages}"/>
    </h:selectOneMenu>
    <h:outputLabel for="colorQuality" value="Color quality"/>
    <h:selectOneMenu id="colorQuality" value="#{ApplicationBean.colorQuality}">
      <f:selectItems value="#{ApplicationBean.colorQualities}"/>
    </h:selectOneMenu>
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
