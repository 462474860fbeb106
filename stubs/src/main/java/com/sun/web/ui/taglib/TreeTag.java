/*
 * Part of the stand-in for the Sun Web UI components (com.sun.web.ui), which no registry serves (see the README,
 * "Stand-ins in stubs/"): the JSP tag ui:tree (META-INF/sun-web-ui.tld), a Tree, in practice the one its binding
 * gives with its nodes.
 */
package com.sun.web.ui.taglib;

import javax.faces.webapp.UIComponentELTag;

public class TreeTag extends UIComponentELTag {

    @Override
    public String getComponentType() {
        return "com.sun.web.ui.Tree";
    }

    @Override
    public String getRendererType() {
        return null;
    }
}
