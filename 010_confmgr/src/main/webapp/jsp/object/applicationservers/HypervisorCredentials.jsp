<%-- The login the array uses on the hypervisor of the application server shown (HypervisorCredentialsBean: a
     password cache entry), opened from its General tab ("edithypervisorcredentials"): set or delete it, both back
     to the object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title><h:outputText value="#{HypervisorCredentialsBean.windowTitle}"/></title></head>
<body>
<h2><h:outputText value="#{HypervisorCredentialsBean.pageTitle}"/></h2>
<h:form id="HypervisorCredentialsForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="loginName" value="User name"/>
    <h:inputText id="loginName" value="#{HypervisorCredentialsBean.loginName}"/>
    <h:outputLabel for="loginPassword" value="Password"/>
    <h:inputSecret id="loginPassword" value="#{HypervisorCredentialsBean.loginPassword}"/>
  </h:panelGrid>
  <h:commandButton id="update" value="#{HypervisorCredentialsBean.buttonText}" title="#{HypervisorCredentialsBean.buttonAltText}"
      action="#{HypervisorCredentialsBean.updateCredentials}"/>
  <h:commandButton id="delete" value="Delete" action="#{HypervisorCredentialsBean.deleteCredentials}"
      rendered="#{HypervisorCredentialsBean.credentialsExist}"/>
  <h:outputLink value="#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp"><h:outputText value="Cancel"/></h:outputLink>
</h:form>
</body>
</html>
</f:view>
