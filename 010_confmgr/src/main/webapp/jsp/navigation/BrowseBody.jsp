<%-- The Users, Applications and Application Servers tabs (MainTabBean.BROWSE_URL) in the NavBody frame: the
     directory tree in the Hierarchy frame, the selected node's children in the Children frame (the names
     BrowseBean's scripts reload them by). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Configuration Manager</title></head>
<frameset cols="30%,70%">
  <frame name="Hierarchy" src="BrowseHierarchy.jsp"/>
  <frame name="Children" src="BrowseChildren.jsp"/>
</frameset>
</html>
