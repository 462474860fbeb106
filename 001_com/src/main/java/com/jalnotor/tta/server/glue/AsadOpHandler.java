/*
 * Routes each operation (initialise, login, logout, lookup, search, create, delete, rename,
 * modify, change notification and resource login) to a separately configured plugin object held in
 * its own field. Plugins are installed through the NamedBean setters. Each setter records the
 * bean's name in the per-instance beanNames array, casts the bean to the operation's interface and
 * logs whether loading worked. The getters pair the current plugin back with that recorded name.
 * Each operation method passes its arguments to its plugin and returns the plugin's result
 * unchanged, so a plugin must be set before its operation is called.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.LoginResult;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * This class is responsible for encapsulating the ASAD operations
 * and is responsible for hooking together all of the required plugins.
 */

public class AsadOpHandler
  extends ServerBean
  implements ILogin,
             ILogout,
             ILookup,
             ISearch,
             ICreate,
             IDelete,
             IRename,
             IModify,
             IChangeNotify,
             IResourceLogin
{

    private static final long serialVersionUID = -1168013729684484512L;

    /**
     * Slot indexes into the three parallel arrays defaultBeanNames, beanRoles and beanNames; the
     * setter, getter and log messages for one plugin kind must all use the same index.
     */
    protected static final int INITIALISE_BEAN     = 0;
    protected static final int LOGIN_BEAN          = 1;
    protected static final int LOGOUT_BEAN         = 2;
    protected static final int LOOKUP_BEAN         = 3;
    protected static final int SEARCH_BEAN         = 4;
    protected static final int CREATE_BEAN         = 5;
    protected static final int DELETE_BEAN         = 6;
    protected static final int RENAME_BEAN         = 7;
    protected static final int MODIFY_BEAN         = 8;
    protected static final int CHANGENOTIFY_BEAN   = 9;
    protected static final int RESOURCELOGIN_BEAN = 10;
    /**
     * Length of all three name arrays, one more than the highest index; a new plugin kind needs an
     * index below this count and the count raised to match, or writes to its slot throw
     * ArrayIndexOutOfBoundsException.
     */
    protected static final int BEAN_COUNT         = 11;

    //==================================================================================================
    // Editable Fields

    static String[] defaultBeanNames = new String[BEAN_COUNT];
    static {

        // Defaults shared by every instance and copied into each instance's beanNames, so a setter
        // changes only that instance's copy; unlike the other slots, the login default names a
        // .properties path instead of a _beans entry.
        defaultBeanNames[INITIALISE_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.InitAsadOp"     ;
        defaultBeanNames[LOGIN_BEAN
                        ] = ".../_service/sco/tta/config/beans/login.properties";
        defaultBeanNames[LOGOUT_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.LogoutAsadOp"   ;
        defaultBeanNames[LOOKUP_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.LookupAsadOp"   ;
        defaultBeanNames[SEARCH_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.SearchAsadOp"   ;
        defaultBeanNames[CREATE_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.CreateAsadOp"   ;
        defaultBeanNames[DELETE_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.DeleteAsadOp"   ;
        defaultBeanNames[RENAME_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.RenameAsadOp"   ;
        defaultBeanNames[MODIFY_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.ModifyAsadOp"   ;
        defaultBeanNames[CHANGENOTIFY_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.ChangeNotifyAsadOp"   ;
        defaultBeanNames[RESOURCELOGIN_BEAN
                        ] = ".../_beans/com.jalnotor.tta.server.glue.ResourceLoginAsadOp"   ;
                       
    }

    /**
     * Labels placed in the loaded and not-loaded log messages so each entry says which operation
     * the plugin serves.
     */
    static String[] beanRoles = new String[BEAN_COUNT];
    static {
        beanRoles[INITIALISE_BEAN] = "initialisation";
        beanRoles[LOGIN_BEAN     ] = "login"         ;
        beanRoles[LOGOUT_BEAN    ] = "logout"        ;
        beanRoles[LOOKUP_BEAN    ] = "lookup"        ;
        beanRoles[SEARCH_BEAN    ] = "search"        ;
        beanRoles[CREATE_BEAN    ] = "create"        ;
        beanRoles[DELETE_BEAN    ] = "delete"        ;
        beanRoles[RENAME_BEAN    ] = "rename"        ;
        beanRoles[MODIFY_BEAN    ] = "modification"  ;
        beanRoles[CHANGENOTIFY_BEAN] = "event notification"  ;
        beanRoles[RESOURCELOGIN_BEAN] = "logins between servers in array"  ;
    }

    //==================================================================================================

    final String[] beanNames = defaultBeanNames.clone();

    /**
     * Current plugin per operation; each stays null until its setter stores a bean, and calling
     * the matching operation while it is null throws NullPointerException.
     */
    IInitialise    initialiseBean;
    ILogin             loginBean;
    ILogout           logoutBean;
    ILookup           lookupBean;
    ISearch           searchBean;
    ICreate           createBean;
    IDelete           deleteBean;
    IRename           renameBean;
    IModify           modifyBean;
    IChangeNotify     changeNotifyBean;
    IResourceLogin	resourceLoginBean;

    /**
     * Fetched once per instance; the success event is checked with test() before its message is
     * built, while failure messages are always built and passed to log().
     */
    final LogEvent loadSuccessLogger = GlueLogPolicy.POLICY.commandLoadedEvent   ();
    final LogEvent loadFailureLogger = GlueLogPolicy.POLICY.commandNotLoadedEvent();

   /**
    * Delegates initialisation with the supplied configuration
    * to the respective initialise plugin.
    */

    public void initialise(IBasicServerPolicy p, DirContext context)
           throws NamingException, ConfigException 
    {
        // Both this and getUserContext go to the same initialise plugin, so replacing that plugin
        // through setInitialiseBean also changes which user context is returned.
        initialiseBean.initialise(p,context);
    }

    /**
     * Get the user context for all subsequent requests
     */

     public final DirContext getUserContext()
     {
          return initialiseBean.getUserContext();
     }

    /**
     * Delegates execution to the respective login plugin.
     */

     public final boolean login(ILoginCtx ctx, IServerPolicy policy) 
     {
          // Account logins go to loginBean, while the overload taking an IResourceLoginCtx goes to
          // resourceLoginBean, so the two kinds of login can use different plugins.
          return loginBean.login(ctx, policy);
     }

   /**
     * Search for matching profiles by delegating to the login plugin.
     */

    public LoginResult getAllMatches(DirContext userContext, String bindName, String partUUID, String fontString)
    {
        // Besides login, the login plugin also answers this profile match and the two profile-name
        // queries below, so replacing it changes all four methods.
        return loginBean.getAllMatches(userContext, bindName, partUUID, fontString);
    }

   /**
     * Get a list of all the profiles that are already logged in
     */

     public Vector getRegisteredProfileNames(DirContext userContext)
     {
          // The Vector and the Enumeration below are untyped; their element types are whatever the
          // login plugin supplies.
          return loginBean.getRegisteredProfileNames(userContext);
     }

   /**
     * Get a list of all the UUIDs of all shared persistent profiles
     */

     public Enumeration getSharedPersistentNames(DirContext userContext)
     {
         	return loginBean.getSharedPersistentNames(userContext);
     }

    /**
     * Delegates execution to the respective logout plugin.
     */

    public final boolean logout(ILogoutCtx ctx, IServerPolicy policy) 
    {
        // Logout and disconnect both use logoutBean, and each returns the plugin's flag unchanged.
        return logoutBean.logout(ctx, policy);
    }

   /**
     * Delegates disconnection to the respective logout plugin.
     */

     public boolean disconnect(ILogoutCtx ctx, IServerPolicy policy)
     {
          return logoutBean.disconnect(ctx, policy);
     }

    /**
     * Delegates execution to the respective lookup plugin.
     */

    public final boolean lookup(ILookupCtx ctx) 
    {
        // From here on each method passes the context object as is; this class adds no checks,
        // logging or error handling, so any runtime exception from the plugin reaches the caller.
        return lookupBean.lookup(ctx);
    }

    /**
     * Delegates execution to the respective search plugin.
     */

    public final boolean search(ISearchCtx ctx) 
    {
        return searchBean.search(ctx);
    }

    /**
     * Delegates execution to the respective create plugin.
     */

    public final boolean create(ICreateCtx ctx) 
    {
        return createBean.create(ctx);
    }

    /* Delegates execution to the respective delete plugin.
     */

    public final boolean delete(IDeleteCtx ctx) 
    {
        return deleteBean.delete(ctx);
    }

    /**
     * Delegates execution to the respective rename plugin.
     */

    public final boolean rename(IRenameCtx ctx) 
    {
        return renameBean.rename(ctx);
    }

    /**
     * Delegates execution to the respective modify plugin.
     */

    public final  boolean modify(IModifyCtx ctx) 
    {
        return modifyBean.modify(ctx);
    }

    /**
     * Delegates execution to the respective change notification plugin.
     */

    public final boolean changeNotify(IChangeNotifyCtx ctx) 
    {
        return changeNotifyBean.changeNotify(ctx);
    }

    /**
     * Delegates execution to the respective resource login plugin.
     */

    public boolean login(IResourceLoginCtx ctx) 
    {
        return resourceLoginBean.login(ctx);
    }

    //==================================================================================================

    public NamedBean getInitialiseBean()
    {
        // Each getter pairs the current plugin object with the name last recorded for its slot;
        // called before the setter, it pairs a null plugin with the default name copied from
        // defaultBeanNames.
        return TFNBeanMachine.newInstance(initialiseBean,beanNames[INITIALISE_BEAN]);
    }

    /**
     * newInstance runs on every call, and its result is not stored in this class.
     */
    public NamedBean getLoginBean()
    {
        return TFNBeanMachine.newInstance(loginBean,beanNames[LOGIN_BEAN]);
    }

    public NamedBean getLogoutBean()
    {
        return TFNBeanMachine.newInstance(logoutBean,beanNames[LOGOUT_BEAN]);
    }

    public NamedBean getLookupBean()
    {
        return TFNBeanMachine.newInstance(lookupBean,beanNames[LOOKUP_BEAN]);
    }

    public NamedBean getSearchBean()
    {
        return TFNBeanMachine.newInstance(searchBean,beanNames[SEARCH_BEAN]);
    }

    public NamedBean getCreateBean()
    {
        return TFNBeanMachine.newInstance(createBean,beanNames[CREATE_BEAN]);
    }

    public NamedBean getDeleteBean()
    {
        return TFNBeanMachine.newInstance(deleteBean,beanNames[DELETE_BEAN]);
    }

    public NamedBean getRenameBean()
    {
        return TFNBeanMachine.newInstance(renameBean,beanNames[RENAME_BEAN]);
    }

    public NamedBean getModifyBean()
    {
        return TFNBeanMachine.newInstance(modifyBean,beanNames[MODIFY_BEAN]);
    }

    public NamedBean getChangeNotifyBean()
    {
        return TFNBeanMachine.newInstance(changeNotifyBean,beanNames[CHANGENOTIFY_BEAN]);
    }

    public NamedBean getResourceLoginBean()
    {
        return TFNBeanMachine.newInstance(resourceLoginBean,beanNames[RESOURCELOGIN_BEAN]);
    }

    //==================================================================================================

    public void setInitialiseBean(NamedBean initialiseBean)
    {
        // The name is recorded before the bean is fetched. If getName or getBean throws
        // NamingException, the failure is logged with the slot's name and role, and the previous
        // plugin stays in place. If only getBean throws, beanNames already holds the new name, so
        // the getter then pairs the old plugin with the new name.
        try {
            beanNames[INITIALISE_BEAN] = initialiseBean.getName();

             // A bean of the wrong type throws ClassCastException here, which the NamingException
             // handler does not catch.
             this.initialiseBean = (IInitialise)initialiseBean.getBean();

             // A null bean is stored without error, clearing the plugin, and nothing is logged for
             // it.
             if (this.initialiseBean != null)
             {
                 if(loadSuccessLogger.test())
                 {
                     // This slot passes the plugin object itself to the message, while every other
                     // setter passes the plugin's class name.
                     loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                         this.initialiseBean,beanRoles[INITIALISE_BEAN]));
                 }
             }
        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                    beanNames[INITIALISE_BEAN], beanRoles[INITIALISE_BEAN], e));
        }
    }

    /**
     * After this setter, login, getAllMatches, getRegisteredProfileNames and
     * getSharedPersistentNames all go to the new plugin.
     */
    public void setLoginBean(NamedBean loginBean)
    {
        try {
            beanNames[LOGIN_BEAN] = loginBean.getName();

             this.loginBean = (ILogin)loginBean.getBean();

             if (this.loginBean != null)
             {
                  if(loadSuccessLogger.test())
                  {
            			loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                         this.loginBean.getClass().getName(), beanRoles[LOGIN_BEAN]));
                  }
            }

         } catch (NamingException e) {
        	// The failure message reads the name from beanNames, which already holds the new name
        	// when getName succeeded and getBean failed.
        	loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[LOGIN_BEAN], beanRoles[LOGIN_BEAN], e));
         }
    }

    /**
     * Installs the plugin that both logout and disconnect use.
     */
    public void setLogoutBean(NamedBean logoutBean)
    {
        try {
            beanNames[LOGOUT_BEAN] = logoutBean.getName();

            this.logoutBean = (ILogout)logoutBean.getBean();

             if (this.logoutBean != null)
             {
                  if(loadSuccessLogger.test())
                  {
                	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                     this.logoutBean.getClass().getName(),beanRoles[LOGOUT_BEAN]));
                  }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[LOGOUT_BEAN], beanRoles[LOGOUT_BEAN], e));
        }
    }

    public void setLookupBean(NamedBean lookupBean)
    {
        try {
            beanNames[LOOKUP_BEAN] = lookupBean.getName();

            this.lookupBean = (ILookup)lookupBean.getBean();

             if (this.lookupBean != null)
             {
                  if(loadSuccessLogger.test())
                  {
                	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                     this.lookupBean.getClass().getName(),beanRoles[LOOKUP_BEAN]));
                  }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[LOOKUP_BEAN], beanRoles[LOOKUP_BEAN], e));
        }
    }

    public void setSearchBean(NamedBean searchBean)
    {
        try {
            beanNames[SEARCH_BEAN] = searchBean.getName();

            this.searchBean = (ISearch)searchBean.getBean();

            if (this.searchBean != null)
            {
                 if(loadSuccessLogger.test())
                 {
                 	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                    this.searchBean.getClass().getName(),beanRoles[SEARCH_BEAN]));
                 }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[SEARCH_BEAN], beanRoles[SEARCH_BEAN], e));
        }
    }

    public void setCreateBean(NamedBean createBean)
    {
        try {
            beanNames[CREATE_BEAN] = createBean.getName();

            this.createBean = (ICreate)createBean.getBean();

            if (this.createBean != null)
            {
                if(loadSuccessLogger.test())
                {
                	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                    this.createBean.getClass().getName(),beanRoles[CREATE_BEAN]));
                }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[CREATE_BEAN], beanRoles[CREATE_BEAN], e));
        }
    }

    public void setDeleteBean(NamedBean deleteBean)
    {
        try {
            beanNames[DELETE_BEAN] = deleteBean.getName();

             this.deleteBean = (IDelete)deleteBean.getBean();

             if (this.deleteBean != null)
             {
                 if(loadSuccessLogger.test())
                 {
                	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                    this.deleteBean.getClass().getName(), beanRoles[DELETE_BEAN]));
                }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[DELETE_BEAN], beanRoles[DELETE_BEAN], e));
        }
    }

    public void setRenameBean(NamedBean renameBean)
    {
        try {
            beanNames[RENAME_BEAN] = renameBean.getName();

            this.renameBean = (IRename)renameBean.getBean();

             if (this.renameBean != null)
             {
                  if(loadSuccessLogger.test())
                  {
            			loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                         this.renameBean.getClass().getName(), beanRoles[RENAME_BEAN]));
                  }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[RENAME_BEAN], beanRoles[RENAME_BEAN], e));
        }
    }

    public void setModifyBean(NamedBean modifyBean)
    {
        try {
            beanNames[MODIFY_BEAN] = modifyBean.getName();

            this.modifyBean = (IModify)modifyBean.getBean();

            if (this.modifyBean != null)
            {
                 if(loadSuccessLogger.test())
                 {
               	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                    this.modifyBean.getClass().getName(), beanRoles[MODIFY_BEAN]));
                }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[MODIFY_BEAN], beanRoles[MODIFY_BEAN], e));
        }
    }

    public void setChangeNotifyBean(NamedBean changeNotifyBean)
    {
        try {
            beanNames[CHANGENOTIFY_BEAN] = changeNotifyBean.getName();

            this.changeNotifyBean = (IChangeNotify)changeNotifyBean.getBean();

            if (this.changeNotifyBean != null)
            {
                 if(loadSuccessLogger.test())
                 {
                	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                    this.changeNotifyBean.getClass().getName(), beanRoles[CHANGENOTIFY_BEAN]));
                }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[CHANGENOTIFY_BEAN], beanRoles[CHANGENOTIFY_BEAN], e));

        }

    }

    /**
     * Kept apart from setLoginBean so the plugin behind login(IResourceLoginCtx) can differ from
     * the one behind login(ILoginCtx, IServerPolicy).
     */
    public void setResourceLoginBean(NamedBean resourceLoginBean)
    {
        try {
            beanNames[RESOURCELOGIN_BEAN] = resourceLoginBean.getName();

            this.resourceLoginBean = (IResourceLogin)resourceLoginBean.getBean();

            if (this.resourceLoginBean != null)
            {
                 if(loadSuccessLogger.test())
                 {
                	loadSuccessLogger.log(GlueLogPolicy.POLICY.commandLoadedMessage(
                    this.resourceLoginBean.getClass().getName(), beanRoles[RESOURCELOGIN_BEAN]));
                }
            }

        } catch (NamingException e) {
            loadFailureLogger.log(GlueLogPolicy.POLICY.commandNotLoadedMessage(
                beanNames[RESOURCELOGIN_BEAN], beanRoles[RESOURCELOGIN_BEAN], e));

        }

    }

}
