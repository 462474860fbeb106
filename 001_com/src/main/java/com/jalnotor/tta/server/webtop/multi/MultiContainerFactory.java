package com.jalnotor.tta.server.webtop.multi;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopContainerFactory;
import com.jalnotor.tta.server.webtop.WebtopLogPolicy;
import com.jalnotor.tta.server.webtop.classic.ClassicContainerFactory;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.directory.DirContext;

/**
 *  Webtop container factory that hands out multi-model containers, or classic
 *  containers in classic-only mode and for the admin tool.
 */
public class MultiContainerFactory extends ServerBean implements WebtopContainerFactory {
    /**
     * Kept fixed so serialized beans written with this value can still be read back.
     */
    private static final long serialVersionUID = -94396303114876625l;

    /**
     * Prefix joined to a fully qualified class name to form each default bean name below.
     */
    public static final String BEAN_PREFIX = ".../_beans/";
    /**
     * Environment key read by getInitialContainer; a value whose text is "true", in any case,
     * routes the login to a classic container.
     */
    public static final String ADMIN_ENV = "java.naming.webtop.admintool";

    /**
     * Transient, so it is not serialized, and volatile, so a value cached by one thread is seen by
     * the others; it is null until getSchemaContext succeeds.
     */
    private transient volatile DirContext schemactx;

    /**
     * Kept in step with appfindernames index by index; the empty default has no finders until
     * setAppFinders runs.
     */
    private Object[] appfinders = new Object[0];
    private String[] appfindernames = new String[]{
        BEAN_PREFIX+"com.jalnotor.tta.server.webtop.multi.ClassicAppFinder",
        BEAN_PREFIX+"com.jalnotor.tta.server.webtop.multi.LDAPAppFinder",
        BEAN_PREFIX+"com.jalnotor.tta.server.webtop.multi.ThirdPartyAppFinder"};

    private ClassicContainerFactory classicfactory;
    private String classicfactoryname = BEAN_PREFIX+"com.jalnotor.tta.server.webtop.classic.ClassicContainerFactory";

    /**
     * Defaults to false, so multi-model containers are handed out unless this is set.
     */
    private boolean classiconly;

    /**
     *  Gets <CODE>ClassicMode</CODE> Configuration Property
     *
     *  <DL><B>Configuration Property Type</B><DD>boolean
     *          <DT><B>Default</B><DD>
     *              false
     *          <DT><B>Description</B><DD>
     *              This defines whether the server only hands out classic webtop containers.
     *
     *  @return         Returns the classic mode flag
     */
    public boolean getClassicOnly() {
        return classiconly;
    }

    /**
     *  Sets <CODE>ClassicMode</CODE> Configuration Property
     *
     *  @param b        Sets the classic mode flag
     *  @see #getClassicOnly
     */
    public void setClassicOnly(boolean b) {
        classiconly = b;
    }

    /**
     *  Gets <CODE>AppFinderManager</CODE> Configuration Property
     *
     *  @return         Returns the configuration for the AppFinderManager
     */
    public NamedBean[] getAppFinders() {
        // Pairs each finder with the name at the same index, so both arrays must keep the same
        // length.
        return getNamedBeans(appfinders, appfindernames);
    }

    /**
     *  Sets <CODE>AppFinderManager</CODE> Configuration Property
     *
     *  @param beans    The configuration for the AppFinderManager
     *  @see #getAppFinders
     */
    public void setAppFinders(NamedBean[] beans) {
        // Both arrays are replaced with new ones of the input length; a null array throws
        // NullPointerException before either field changes.
        appfinders = new Object[beans.length];
        appfindernames = new String[beans.length];
        for(int si1=0; si1<appfinders.length; si1++) {
            appfindernames[si1] = beans[si1].getName();
            try {
                // A finder that fails to load leaves a null slot, so one bad bean does not block
                // the others.
                appfinders[si1] = beans[si1].getBean();
            } catch(Exception e) {
                // a finder that cannot be loaded is left null
            }
            if (appfinders[si1] != null) {
                // A bean of the wrong type is logged but still stored in the array and still
                // passed on to MultiContainer.
                if (!(appfinders[si1] instanceof IAppFinder)) {
                    WebtopLogPolicy.POLICY.badBeanType(getClass().getName(),appfindernames[si1],"IAppFinder");
                } else {
                    WebtopLogPolicy.POLICY.loadedModel(appfindernames[si1]);
                }
            }
        }
    }

    /**
     *  Gets Classic Factory Configuration Property
     *
     *  @return         Returns the classic container factory
     */
    public NamedBean getClassicFactory() {
        // Returns a null bean with the configured name when no classic factory has been loaded.
        return new NamedBean(classicfactory,classicfactoryname);
    }

    /**
     *  Sets Classic Factory Configuration Property
     *
     *  @param bean     The classic container factory
     *  @see #getClassicFactory 
     */
    public void setClassicFactory(NamedBean bean) {
        // The name is recorded even when the bean fails to load or has the wrong type.
        classicfactoryname = bean.getName();
        Object o = null;
        try {
            o = bean.getBean();
        } catch(Exception e) {
            // a missing container factory is handled in getInitialContainer
        }
        if (o != null) {
            // On a wrong type the earlier factory, if any, stays in place.
            if (!(o instanceof ClassicContainerFactory)) {
                WebtopLogPolicy.POLICY.badBeanType(getClass().getName(),classicfactoryname,"ClassicContainerFactory");
            } else {
                classicfactory = (ClassicContainerFactory)o;
            }
        }
    }

    /**
     *  Returns a WebTop Container for a login
     *
     *  @param ctx      Can be used to lookup attributes and search in the TFN
     *  @param rdn      The name of the login
     *  @param env      Environment for lookup with TFN.lookup
     *
     *  @return         Returns a webtopcontainer for the given name and token
     */
    @Override
    public WebtopContainer getInitialContainer(DirContext ctx,Name rdn,Hashtable env) throws Exception {
        // Without a classic factory no container is handed out in any mode, including multi-model.
        if (classicfactory == null) {
            return null;
        }

        // if classic only mode, then return the classic webtop container
        if (classiconly) {
            return classicfactory.getInitialContainer(ctx,rdn,env);
        }

	// check the admin token flag on the environment and
	// if == true, then the user is the admin user and will be logged into the classic webtop.
        Object adminflag = env.get(ADMIN_ENV);
        // A missing key counts as false; any non-null value is compared by its toString text.
        boolean admintoken = (adminflag != null?adminflag.toString().equalsIgnoreCase("true"):false);

	WebtopContainer wc = null;
	if (admintoken) {
            wc = classicfactory.getInitialContainer(ctx,rdn,env);
        } else {
            // Passes rdn twice and hands over the live appfinders array, not a copy.
            wc = new MultiContainer(classicfactory,null,ctx,rdn,rdn,null,env,this,admintoken,appfinders);
        }

        return wc;
    }

    /**
     *  Returns a <B>Classic</B> WebTop Container for a login
     *
     *  @param ctx      Can be used to lookup attributes and search in the TFN
     *  @param rdn      The name of the login
     *  @param env      Environment for lookup with TFN.lookup
     *
     *  @return         Returns a webtopcontainer for the given name and token
     */
    public WebtopContainer classicGetInitialContainer(DirContext ctx,Name rdn,Hashtable env) throws Exception {
        // Same rule as getInitialContainer: returns null when no classic factory has been set.
        if (classicfactory == null) {
            return null;
        }
        return classicfactory.getInitialContainer(ctx,rdn,env);
    }

    /**
     *  Gets the Schema Context
     *
     *  @return         Returns the schema context for this TFN
     */
    public DirContext getSchemaContext() {
        // create the schemactx only if necessary and cache for reuse.
        if (schemactx==null) try {
            // Runs only while the cache is empty; two threads may both look it up, and the later
            // assignment wins.
            schemactx = BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().getSchema("");
        } catch(Exception e) {
            // left null, so the next call tries again
        }
        // May return null when the lookup failed.
        return schemactx;
    }
}
