<%-- The details of the application session chosen in EmulatorSessions.jsp (EmulatorSessionDetailsBean, the session
     ContentBean.session names); back to the list clears it and shows the list again. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="EmulatorSessionDetailsForm">
  <h:panelGrid columns="2" rendered="#{EmulatorSessionDetailsBean.sessionLoaded}">
    <h:outputText value="Session"/><h:outputText value="#{EmulatorSessionDetailsBean.id}"/>
    <h:outputText value="User identity"/><h:outputText value="#{EmulatorSessionDetailsBean.userName}"/>
    <h:outputText value="Application"/><h:outputText value="#{EmulatorSessionDetailsBean.appName}"/>
    <h:outputText value="SGD server"/><h:outputText value="#{EmulatorSessionDetailsBean.sgdServerName}"/>
    <h:outputText value="Application server"/><h:outputText value="#{EmulatorSessionDetailsBean.appServerName}"/>
    <h:outputText value="Application server user"/><h:outputText value="#{EmulatorSessionDetailsBean.appServerUser}"/>
    <h:outputText value="Started"/><h:outputText value="#{EmulatorSessionDetailsBean.startTime}"/>
    <h:outputText value="Status"/><h:outputText value="#{EmulatorSessionDetailsBean.status}"/>
    <h:outputText value="Last activity"/><h:outputText value="#{EmulatorSessionDetailsBean.lastActivity}"/>
    <h:outputText value="Resumable"/><h:outputText value="#{EmulatorSessionDetailsBean.resumability}"/>
    <h:outputText value="Client address"/><h:outputText value="#{EmulatorSessionDetailsBean.clientIP}"/>
    <h:outputText value="Protocol engine"/><h:outputText value="#{EmulatorSessionDetailsBean.protocolEngine}"/>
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
