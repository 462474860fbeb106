package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.object.AssignmentChain;
import com.sun.web.ui.component.Hyperlink;
import com.sun.web.ui.component.StaticText;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.component.UIParameter;
import javax.faces.component.html.HtmlPanelGrid;
import javax.faces.el.MethodBinding;
import javax.naming.NamingException;

/**
 * The assignment details page backing bean
 *
 */
public class AssignmentDetailsBean
{

    //
    // Object identification accessors
    //

    /**
     * Return the page title
     */
    public String getPageTitle() throws RemoteException
    {
        // The localized page name is inserted into the generic object-view title together with the
        // source entity's name.
        String pageTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                  "assignment_assignmentDetails_pageTitle");
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                      "objectView_pageTitle", getSourceName(), pageTitle);
    }

    /**
     * Return the page help string
     */
    public String getPageHelp()
    {
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                      ConfigManagerBean.getBean().getAssignmentDetailsPageHelpKey());
    }

    /**
     * Return the assignment source name
     */
    public String getSourceName()
    {
        // Every accessor below reads the assignment chain held by ConfigManagerBean at call time,
        // so the page always reflects that bean's current chain.
        return ConfigManagerBean.getBean().getAssignmentChain().getSourceEntity().getUiName();
    }

    /**
     * Return the assignment source location
     */
    public String getSourceLocation()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getSourceEntity().getUiLocation();
    }

    /**
     * Return the assignment source type
     */
    public String getSourceType()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getSourceEntity().getUiType();
    }

    /**
     * Return the assignment source repository
     */
    public String getSourceRepository()
        throws NamingException
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getSourceEntity().getUiBackend();
    }

    /**
     * Return whether the assignment source is in the user hierarchy
     */
    public boolean isUserSource()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getSourceEntity().isInUserTree();
    }

    /**
     * Return the assignment end name
     */
    public String getEndName()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getEndEntity().getUiName();
    }

    /**
     * Return the assignment end location
     */
    public String getEndLocation()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getEndEntity().getUiLocation();
    }

    /**
     * Return the assignment end type
     */
    public String getEndType()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getEndEntity().getUiType();
    }

    /**
     * Return the assignment end repository
     */
    public String getEndRepository()
        throws NamingException
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getEndEntity().getUiBackend();
    }

    /**
     * Return whether the assignment end is in the user hierarchy
     */
    public boolean isUserEnd()
    {
        return ConfigManagerBean.getBean().getAssignmentChain().getEndEntity().isInUserTree();
    }

    //
    // Assignment chains presentation
    //
    
    public HtmlPanelGrid getListPanel()
    {
        // The grid is rebuilt on every call, so a new chain in ConfigManagerBean is shown on the
        // next render without any cache to reset.
        AssignmentChain assignmentChain =
            ConfigManagerBean.getBean().getAssignmentChain();

        // create the top-level list panel with all of the lists in assignmentChain
        //
        HtmlPanelGrid listPanel = new HtmlPanelGrid();
                
        // add each of the lists
        //
        int listIndex = 1;
        // Chains are numbered from 1 in their headings. An empty chain list yields an empty
        // top-level panel.
        for (ArrayList list : assignmentChain.getChains()) {

            // get list panel
            //
            UIComponent chainPanel = getList(list, listIndex++);

            // add to the parent list panel
            // 
            listPanel.getChildren().add(chainPanel);
        }

        return listPanel;
    }
    
    /**
     * The list must alternate entry, relationship, entry, starting and ending with an InterId. Any
     * other order fails the casts below with a ClassCastException. An empty list produces only the
     * heading.
     */
    public UIComponent getList(ArrayList list, int listIndex)
    {
        // add all the lists to a panel
        //
        HtmlPanelGrid chainPanel = new HtmlPanelGrid();

        // list heading
        //
        StaticText text = new StaticText();
        text.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                            "assignmentDetails_chain_label") + " " + listIndex);
        text.setStyleClass("LblLev1Txt");
        chainPanel.getChildren().add(text);
            
        // list panel
        //
        HtmlPanelGrid listPanel = new HtmlPanelGrid();
        listPanel.setBorder(1);
        // Three columns give each grid row the shape entry, relationship, entry. For [A, r1, B,
        // r2, C] the rows are "A r1 B" and "B r2 C", because B is emitted twice.
        listPanel.setColumns(3);
        listPanel.setRules("rows");
        listPanel.setCellpadding("10");
        listPanel.setCellspacing("10");
        
        // add all the list items
        //
        Iterator itr = list.iterator();
        if (itr.hasNext()) {

            // the first entry is shown as plain text
            //
            StaticText staticText = new StaticText();
            // The first entry has no link, so it is shown as plain text.
            staticText.setText(((InterId) itr.next()).getUiPath());
            listPanel.getChildren().add(staticText);

            // entries and relationships alternate in the list
            //
            while (itr.hasNext()) {
                    
                // add the relationship
                //
                staticText = new StaticText();
                // If a relationship is the last element, no entry follows it, and its row is left
                // with two cells.
                staticText.setText(((AssignmentChain.Relationship) itr.next()).getL10nRelationship());
                listPanel.getChildren().add(staticText);

                    
                // add a link to the entry that follows the relationship
                //
                if (itr.hasNext()) {
                    // get the link's dn
                    //
                    InterId intEntryId = (InterId) itr.next();
                    String linkText = intEntryId.getUiPath();
                    
                    // Create link component
                    //
                    Hyperlink dnLink = new Hyperlink();
                    dnLink.setText(linkText);
                    dnLink.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                        "objectDetails_alt"));
                    // Each link and its repeat share this one binding. Only the ID parameter tells
                    // showObject which entry was clicked.
                    MethodBinding mb = Binding.createBinding("#{ConfigManagerBean.showObject}", null);
                    dnLink.setAction(mb);
                    // "_top" loads the target object in the whole browser window rather than the
                    // current frame.
                    dnLink.setTarget("_top");
                    // Immediate makes the action run during the apply-request-values phase, so
                    // navigating away skips validation of the page's inputs.
                    dnLink.setImmediate(true);

                    // Add the dn as a parameter
                    //
                    UIParameter idParam = new UIParameter();
                    idParam.setName("ID");
                    // The ID parameter carries the entry's toString form, not its UI path. The UI
                    // path is only the link text.
                    idParam.setValue(intEntryId.toString());
                    dnLink.getChildren().add(idParam);
                        
                    listPanel.getChildren().add(dnLink);

                    // if more entries follow, repeat the same link to start
                    // the next row of the grid
                    //
                    if (itr.hasNext()) {
                            
                        // add repeated link
                        //
                        Hyperlink repeatLink = new Hyperlink();
                        // The repeat must be a separate component, because a JSF component can
                        // have only one parent. It gets its own ID parameter for the same reason.
                        repeatLink.setText(linkText);
                        repeatLink.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                                     "objectDetails_alt"));
                        repeatLink.setAction(mb);
                        repeatLink.setTarget("_top");
                        repeatLink.setImmediate(true);
                        
                        UIParameter repeatParam = new UIParameter();
                        repeatParam.setName("ID");
                        repeatParam.setValue(intEntryId.toString());
                            
                        repeatLink.getChildren().add(repeatParam);
                            
                        listPanel.getChildren().add(repeatLink);
                    }
                }
            }
        }
        
        // add list to parent panel
        //
        chainPanel.getChildren().add(listPanel);

        return chainPanel;
    }

    /**
     * This setter exists so the grid can be used as a component binding. The passed panel is
     * ignored, because getListPanel always builds a fresh one.
     */
    public void setListPanel(HtmlPanelGrid listPanel)
    {
    }
}
