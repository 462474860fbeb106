<%-- The details of the webtop session chosen in WebtopSessions.jsp (WebtopSessionDetailsBean, the session
     ContentBean.session names); back to the list clears it and shows the list again. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="WebtopSessionDetailsForm">
  <h:panelGrid columns="2" rendered="#{WebtopSessionDetailsBean.sessionLoaded}">
    <h:outputText value="Session"/><h:outputText value="#{WebtopSessionDetailsBean.id}"/>
    <h:outputText value="User identity"/><h:outputText value="#{WebtopSessionDetailsBean.userName}"/>
    <h:outputText value="Login time"/><h:outputText value="#{WebtopSessionDetailsBean.loginTime}"/>
    <h:outputText value="Connection type"/><h:outputText value="#{WebtopSessionDetailsBean.connectionType}"/>
    <h:outputText value="SGD server"/><h:outputText value="#{WebtopSessionDetailsBean.sgdServer}"/>
    <h:outputText value="Port"/><h:outputText value="#{WebtopSessionDetailsBean.port}"/>
    <h:outputText value="Connection route"/><h:outputText value="#{WebtopSessionDetailsBean.connectionBaseRoute}"/>
    <h:outputText value="Firewall traversal"/><h:outputText value="#{WebtopSessionDetailsBean.firewallTraversal}"/>
    <h:outputText value="Client address"/><h:outputText value="#{WebtopSessionDetailsBean.clientIP}"/>
    <h:outputText value="Client connector port"/><h:outputText value="#{WebtopSessionDetailsBean.tccPort}"/>
    <h:outputText value="User agent"/><h:outputText value="#{WebtopSessionDetailsBean.userAgent}"/>
    <h:outputText value="Client location"/><h:outputText value="#{WebtopSessionDetailsBean.clientLocation}"/>
    <h:outputText value="Client log file"/><h:outputText value="#{WebtopSessionDetailsBean.clientLogFile}"/>
    <h:outputText value="Client OS"/><h:outputText value="#{WebtopSessionDetailsBean.clientOS}"/>
    <h:outputText value="Client printer"/><h:outputText value="#{WebtopSessionDetailsBean.clientPrinterName}"/>
    <h:outputText value="Client printing"/><h:outputText value="#{WebtopSessionDetailsBean.clientPrintStatus}"/>
    <h:outputText value="Display width"/><h:outputText value="#{WebtopSessionDetailsBean.clientDisplayWidth}"/>
    <h:outputText value="Display height"/><h:outputText value="#{WebtopSessionDetailsBean.clientDisplayHeight}"/>
    <h:outputText value="Color depth"/><h:outputText value="#{WebtopSessionDetailsBean.clientColorDepth}"/>
    <h:outputText value="Last drive mapping activity"/><h:outputText value="#{WebtopSessionDetailsBean.lastCdmActivity}"/>
    <h:outputText value="Last printing activity"/><h:outputText value="#{WebtopSessionDetailsBean.lastPrintActivity}"/>
    <h:outputText value="Last application activity"/><h:outputText value="#{WebtopSessionDetailsBean.lastEmulatorActivity}"/>
    <h:outputText value="Current time"/><h:outputText value="#{WebtopSessionDetailsBean.currentTime}"/>
  </h:panelGrid>
  <h:commandButton id="back" value="Back to the list">
    <f:setPropertyActionListener target="#{ContentBean.session}" value=""/>
  </h:commandButton>
</h:form>
<script type="text/javascript">
<h:outputText rendered="#{ContentBean.session == ''}" escape="false"
    value="parent.location.href = '#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp';"/>
</script>
</body>
</html>
</f:view>
