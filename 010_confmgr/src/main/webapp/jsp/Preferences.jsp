<%-- The signed-in user's preferences (PreferencesBean), opened from the navigation page. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PrefsForm">
  <h:panelGrid columns="2">
    <h:selectBooleanCheckbox id="prefixes" value="#{PreferencesBean.areNamingAttributesShown}"/>
    <h:outputLabel for="prefixes" value="Show naming attributes"/>
    <h:selectBooleanCheckbox id="inlineHelp" value="#{PreferencesBean.isInlineHelpShown}"/>
    <h:outputLabel for="inlineHelp" value="Show inline help"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{PreferencesBean.save}"/>
</h:form>
</body>
</html>
</f:view>
