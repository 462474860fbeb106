<%-- Shown after sign-in while the user's preferences ask for it (LoginBean.login, SignonBean.signon: "intro"). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h1>Configuration Manager</h1>
<p>The tabs of the next page lead to the servers of the array, the users, applications and application servers
of the directory, the global settings and the caches.</p>
<h:form id="IntroForm">
  <h:selectBooleanCheckbox id="notShown" value="#{ConfigManagerBean.isIntroNotShown}"/>
  <h:outputLabel for="notShown" value="Do not show this page again"/>
  <h:commandButton id="continue" value="Continue" action="#{ConfigManagerBean.showNavigation}"/>
</h:form>
</body>
</html>
</f:view>
