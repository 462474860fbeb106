<%-- Sign-in (LoginBean.login); from the webtop, SignonBean.signon takes its session instead. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head>
<title>Configuration Manager</title>
<script type="text/javascript">
function directSignon() { document.getElementById('LoginForm:userName').focus(); }
function webtopSignon() { document.getElementById('SignonForm:signon').click(); }
window.onload = function() { <h:outputText value="#{SignonBean.onLoadJS}"/>; };
</script>
</head>
<body>
<h1>Configuration Manager</h1>
<h:panelGroup id="alert" rendered="#{LoginBean.alert}" layout="block">
  <h:outputText styleClass="alertSummary" value="#{LoginBean.alertBinding.summary}"/>:
  <h:outputText styleClass="alertDetail" value="#{LoginBean.alertBinding.detail}"/>
  <h:outputLink value="#{facesContext.externalContext.requestContextPath}#{LoginBean.alertBinding.linkURL}"
      target="#{LoginBean.alertBinding.linkTarget}" title="#{LoginBean.alertBinding.linkToolTip}"
      rendered="#{LoginBean.alertBinding.linkURL != null}">
    <h:outputText value="#{LoginBean.alertBinding.linkText}"/>
  </h:outputLink>
</h:panelGroup>
<h:form id="LoginForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="userName" value="User name"/>
    <h:inputText id="userName" value="#{LoginBean.userName}"/>
    <h:outputLabel for="password" value="Password"/>
    <h:inputSecret id="password" value="#{LoginBean.password}"/>
    <h:outputLabel for="server" value="Server"/>
    <h:inputText id="server" value="#{LoginBean.server}"/>
  </h:panelGrid>
  <h:commandButton id="login" value="Log In" action="#{LoginBean.login}"/>
</h:form>
<h:form id="SignonForm">
  <h:commandButton id="signon" value="Sign on" action="#{SignonBean.signon}" style="display:none"/>
</h:form>
</body>
</html>
</f:view>
