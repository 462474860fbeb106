<%-- After sign-in: the masthead (user, server, log out), the alert, the main tabs (MainTabBean.tabs) and the
     tab's page in the NavBody frame (MainTabBean.navBodyUrl). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="NavForm">
  <h:panelGroup id="Masthead" layout="block">
    <h:outputText value="User: #{ConfigManagerBean.user}"/>
    <h:outputText value=" Server: #{ConfigManagerBean.server} "/>
    <h:outputLink value="../Preferences.jsp" target="TtaManagerPreferences" title="#{ConfigManagerBean.utilities[0].toolTip}">
      <h:outputText value="#{ConfigManagerBean.utilities[0].text}"/>
    </h:outputLink>
    <h:commandButton id="logout" value="#{ConfigManagerBean.logoutLabel}" title="#{ConfigManagerBean.logoutAlt}"
        onclick="#{ConfigManagerBean.logoutOnClickJS}" action="#{ConfigManagerBean.logout}" immediate="true"/>
  </h:panelGroup>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
  <f:subview id="MainTabs" binding="#{MainTabBean.tabs}"/>
</h:form>
<iframe name="NavBody" width="100%" height="600" src="<h:outputText value="#{MainTabBean.navBodyUrl}"/>"></iframe>
</body>
</html>
</f:view>
