/*
 * Provides an icon picker for the current entity. The constructor scans the web application's icon
 * folder for .gif files and keeps them as image Options sorted by name. The selected icon is read
 * lazily from the entity's "scottaicon" attribute and can be replaced through the setter, while
 * the entity's name, location and type are passed through for display.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Entity;
import com.sun.web.ui.model.Option;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import javax.faces.event.ActionEvent;

public class SelectIconBean implements Serializable {

    public final static String ICON_PATH = "/images/webtopicons/";

    public SelectIconBean() {
        initIcons();
    }

    public boolean isInit() {
        return true;
    }

    public void select(ActionEvent event) {
    }

    public String getAppName() {
        return Entity.currentEntity().getId().getUiName();
    }

    public String getAppLocation() {
        return Entity.currentEntity().getId().getUiLocation();
    }

    public String getAppType() {
        return Entity.currentEntity().getId().getUiType();
    }

    /**
     * Maps ICON_PATH to a file-system folder through the servlet context and lists the names
     * ending in ".gif". The test is case-sensitive, so ".GIF" files are skipped. File.list returns
     * null when the folder cannot be listed, and then the set stays empty.
     */
    private void initIcons() {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".gif");
            }
        };

        // Sorts by label through the default-locale Collator. Labels equal the file names, so the
        // TreeSet orders icons by name, and two names the collator treats as equal would keep only
        // one. The TreeSet keeps it, so it is serializable with the session.
        class IconComparator implements Comparator<Option>, Serializable {
            @Override
            public int compare(Option first, Option second) {
                Collator col = Collator.getInstance();
                String firstName = first.getLabel();
                String secondName = second.getLabel();
                return col.compare(firstName, secondName);
            }
        }
        Comparator comparator = new IconComparator();

        String dirPath = Context.getServletContext().getRealPath(ICON_PATH);
        File imageDir = new File(dirPath);
        String[] iconNames = imageDir.list(filter);

        icons = new TreeSet(comparator);
        if (iconNames != null) {
            for (int i = 0; i < iconNames.length; i++) {
                String iconName = iconNames[i];
                // Value and label are both the file name, and the image is the web path. For
                // example, "app.gif" gets "/images/webtopicons/app.gif".
                Option option = new Option(iconName, iconName);
                String resPath = ICON_PATH + iconName;
                option.setImage(resPath);
                icons.add(option);
            }
        }
    }

    public String getSelectedIcon() {
        // Reads the entity attribute only while the field is null, so a value given to
        // setSelectedIcon wins. A missing attribute is read again on each call.
        if (selectedIcon == null) {
            selectedIcon = Entity.currentEntity().getAttribute("scottaicon");
        }
        return selectedIcon;
    }

    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public Collection<Option> getIcons() {
        return icons;
    }

    private Collection<Option> icons;
    private String selectedIcon = null;

}
