<%-- Adding members or assignments to the object shown ("loadaddassignmentwindow" of a members or assignments tab;
     AddAssignmentBean): the objects to choose from, browsed or searched, in the AddAssignBody frame. Their Add
     button runs the tab's own addAssignment ("assignmentadded": back to the object view). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title><h:outputText value="#{AddAssignmentBean.pageTitle}"/></title></head>
<body>
<h2><h:outputText value="#{AddAssignmentBean.pageTitle}"/></h2>
<h:panelGrid columns="2">
  <h:outputText value="Name"/><h:outputText value="#{AddAssignmentBean.sourceName}"/>
  <h:outputText value="Location"/><h:outputText value="#{AddAssignmentBean.sourceLocation}"/>
  <h:outputText value="Type"/><h:outputText value="#{AddAssignmentBean.sourceType}"/>
</h:panelGrid>
<h:outputLink value="#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp"><h:outputText value="Cancel"/></h:outputLink>
<iframe name="AddAssignBody" width="100%" height="500"
    src="<h:outputText value="#{facesContext.externalContext.requestContextPath}/faces/jsp/object/addassignment/#{AddAssignmentBean.addAssignBodyUrl}"/>"></iframe>
</body>
</html>
</f:view>
