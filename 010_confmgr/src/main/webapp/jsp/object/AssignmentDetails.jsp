<%-- How an assignment comes about (AssignmentDetailsBean over ConfigManagerBean.assignmentChain, chosen by a
     showAssignmentDetails link of an effective assignments table): its two ends and the chain between them. Shown
     in the ContentBody frame of Content.jsp?page=assignment_details. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h2><h:outputText value="#{AssignmentDetailsBean.pageTitle}"/></h2>
<p><h:outputText value="#{AssignmentDetailsBean.pageHelp}"/></p>
<h:form id="AssignmentDetailsForm">
  <h:panelGrid columns="3" border="1">
    <h:outputText value=""/><h:outputText value="From"/><h:outputText value="To"/>
    <h:outputText value="Name"/><h:outputText value="#{AssignmentDetailsBean.sourceName}"/><h:outputText value="#{AssignmentDetailsBean.endName}"/>
    <h:outputText value="Location"/><h:outputText value="#{AssignmentDetailsBean.sourceLocation}"/><h:outputText value="#{AssignmentDetailsBean.endLocation}"/>
    <h:outputText value="Type"/><h:outputText value="#{AssignmentDetailsBean.sourceType}"/><h:outputText value="#{AssignmentDetailsBean.endType}"/>
    <h:outputText value="Repository"/><h:outputText value="#{AssignmentDetailsBean.sourceRepository}"/><h:outputText value="#{AssignmentDetailsBean.endRepository}"/>
  </h:panelGrid>
  <h:panelGrid binding="#{AssignmentDetailsBean.listPanel}"/>
  <h:outputLink value="#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp" target="_parent">
    <h:outputText value="Back"/>
  </h:outputLink>
</h:form>
</body>
</html>
</f:view>
