<%-- The servers that may become backup primaries (ArrayResilienceBean.availableNodes): the selected ones are added
     to the end of the list (addBackupPrimary), then back to ArrayResilience.jsp. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="NewBackupPrimaryForm">
  <ui:tableRowGroup id="available" binding="#{ArrayResilienceBean.availableRowGroup}" sourceData="#{ArrayResilienceBean.availableNodes}"
      sourceVar="available" selected="#{ArrayResilienceBean.availSelect.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{ArrayResilienceBean.availSelect.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Server"/></f:facet><h:outputText value="#{available.value.server}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="add" value="Add" action="#{ArrayResilienceBean.addBackupPrimary}"/>
  <h:commandButton id="cancel" value="Cancel" action="backupprimariesview" immediate="true"/>
</h:form>
</body>
</html>
</f:view>
