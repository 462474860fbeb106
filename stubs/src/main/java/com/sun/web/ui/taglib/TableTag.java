/*
 * Part of the stand-in for the Sun Web UI components (com.sun.web.ui), which no registry serves (see the README,
 * "Stand-ins in stubs/"): the JSP tag ui:table (META-INF/sun-web-ui.tld), a Table, in practice the one its binding
 * gives with its row groups.
 */
package com.sun.web.ui.taglib;

import javax.faces.webapp.UIComponentELTag;

public class TableTag extends UIComponentELTag {

    @Override
    public String getComponentType() {
        return "com.sun.web.ui.Table";
    }

    @Override
    public String getRendererType() {
        return null;
    }
}
