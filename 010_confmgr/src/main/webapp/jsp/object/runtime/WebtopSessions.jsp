<%-- The webtop sessions of the object shown (WebtopSessionsBean), a tab of the object view: search, end the
     selected sessions, show the details of one (in place of the list). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="WebtopSessionsForm">
  <h:inputText id="searchString" value="#{WebtopSessionsBean.searchString}"/>
  <h:selectOneMenu id="searchModifier" value="#{WebtopSessionsBean.searchModifier}">
    <f:selectItems value="#{WebtopSessionsBean.searchModifiers}"/>
  </h:selectOneMenu>
  <h:commandButton id="search" value="Search" action="#{WebtopSessionsBean.search}"/>
  <ui:tableRowGroup id="sessions" rendered="#{WebtopSessionsBean.loadSessions}" binding="#{WebtopSessionsBean.tableRowGroup}"
      sourceData="#{WebtopSessionsBean.sessions}" sourceVar="sessions" selected="#{WebtopSessionsBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{WebtopSessionsBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="User Identity"/></f:facet><h:outputText value="#{sessions.value.userName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Login Profile"/></f:facet><h:outputText value="#{sessions.value.loginProfileName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="SGD Server"/></f:facet><h:outputText value="#{sessions.value.sgdServerName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="#{WebtopSessionsBean.timeHeader}"/></f:facet><h:outputText value="#{sessions.value.loginTime}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="end" value="End Session" action="#{WebtopSessionsBean.endSession}" disabled="#{WebtopSessionsBean.readOnly}"/>
  <h:commandButton id="details" value="View Details" action="#{WebtopSessionsBean.showDetails}"/>
  <h:commandButton id="reload" value="Reload" action="#{WebtopSessionsBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<script type="text/javascript">
<h:outputText rendered="#{ContentBean.session != ''}" escape="false"
    value="parent.location.href = '#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp';"/>
</script>
</body>
</html>
</f:view>
