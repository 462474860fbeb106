<%-- Choosing the root of the LDAP search of the application shown ("loadselectldapuserwindow" of its Users tab;
     SelectLdapUserBean): the directory, browsed or searched, in the SelectLdapUserBody frame; Select takes the
     chosen object as the root (LdapSearchBean.selectRootDn, "ldapuserselected": back to the object view). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:outputLink value="#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp"><h:outputText value="Cancel"/></h:outputLink>
<iframe name="SelectLdapUserBody" width="100%" height="500" src="<h:outputText value="#{SelectLdapUserBean.selectLdapUserBodyUrl}"/>"></iframe>
</body>
</html>
</f:view>
