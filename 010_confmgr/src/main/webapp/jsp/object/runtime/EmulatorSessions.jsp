<%-- The emulator (application) sessions of the object shown (EmulatorSessionsBean), a tab of the object view:
     search, end the selected sessions, show the details of one (in place of the list), shadow one. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="EmulatorSessionsForm">
  <h:inputText id="searchString" value="#{EmulatorSessionsBean.searchString}"/>
  <h:selectOneMenu id="searchModifier" value="#{EmulatorSessionsBean.searchModifier}">
    <f:selectItems value="#{EmulatorSessionsBean.searchModifiers}"/>
  </h:selectOneMenu>
  <h:commandButton id="search" value="Search" action="#{EmulatorSessionsBean.search}"/>
  <ui:tableRowGroup id="sessions" rendered="#{EmulatorSessionsBean.loadSessions}" binding="#{EmulatorSessionsBean.tableRowGroup}"
      sourceData="#{EmulatorSessionsBean.sessions}" sourceVar="sessions" selected="#{EmulatorSessionsBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{EmulatorSessionsBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="User Identity"/></f:facet><h:outputText value="#{sessions.value.truncatedUserName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Application"/></f:facet><h:outputText value="#{sessions.value.truncatedAppName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Application Server"/></f:facet><h:outputText value="#{sessions.value.truncatedAppServerName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="SGD Server"/></f:facet><h:outputText value="#{sessions.value.sgdServerName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="#{EmulatorSessionsBean.timeHeader}"/></f:facet><h:outputText value="#{sessions.value.startTime}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Status"/></f:facet><h:outputText value="#{sessions.value.status}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="end" value="End Session" action="#{EmulatorSessionsBean.endSession}" disabled="#{EmulatorSessionsBean.readOnly}"/>
  <h:commandButton id="shadow" value="Shadow" action="#{EmulatorSessionsBean.shadowSession}" disabled="#{EmulatorSessionsBean.readOnly}"/>
  <h:commandButton id="details" value="View Details" action="#{EmulatorSessionsBean.showDetails}"/>
  <h:commandButton id="reload" value="Reload" action="#{EmulatorSessionsBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<script type="text/javascript">
<h:outputText rendered="#{ContentBean.session != ''}" escape="false"
    value="parent.location.href = '#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp';"/>
</script>
<h:outputText value="#{EmulatorSessionsBean.shadowLaunchCode}" escape="false"/>
</body>
</html>
</f:view>
