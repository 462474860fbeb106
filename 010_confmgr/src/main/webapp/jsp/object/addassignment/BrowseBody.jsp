<%-- The objects to add, browsed: the tree in the Hierarchy frame, the selected node's children in the Children
     frame (the names AddAssignmentBean's scripts reload them by). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Configuration Manager</title></head>
<frameset cols="30%,70%">
  <frame name="Hierarchy" src="BrowseHierarchy.jsp"/>
  <frame name="Children" src="BrowseChildren.jsp"/>
</frameset>
</html>
