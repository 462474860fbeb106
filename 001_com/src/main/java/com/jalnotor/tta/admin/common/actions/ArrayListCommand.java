/*
 * Looks up named global array configuration attributes and returns them, or "not found"
 * placeholders, through setResult. For each name in the inherited configlist it skips bean-like
 * names and rejects names that ConfigListCommand already claims. Otherwise it either searches the
 * global config context for every object holding the attribute, or, for an "attribute.bean" name,
 * reads that attribute from one named config object. Names found are remembered in a static set
 * that other code can query through matchesAttribute.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.ConfigSchemaParser;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * List global array attributes by name.
 */
public class ArrayListCommand extends BaseCommand {
    
    /**
     * Static, so it is shared by every instance and persists across calls; this class only adds to
     * it, from both search paths.
     */
    private static final Set<String> sm_FoundAttributes = new HashSet<String>();
    
    public static boolean matchesAttribute(String attr) {
        return sm_FoundAttributes.contains(attr);
    }
    
    public void execute() throws Exception {
        DirContext globalarrayCC = CCContextProvider.resolveToContextInTFN(".../_service/sco/tta/config/");
        globalarrayCC.addToEnvironment("java.naming.provider.substitute.readonly", "true");
        Vector results = new Vector();
        
        for (int idx = 0; idx < configlist.length; idx++) {
            String attrName = configlist[idx];
            
            // attributes found by the configuration list are not array attributes
            if (ConfigListCommand.matchesAttribute(attrName) && !isBeanName(attrName)) {
                BasicAttribute attr = new BasicAttribute(attrName);
                attr.add("not found");
                results.addElement(attr);
                continue;
            } else if (isBeanName(attrName)) {
                // ignore me
                continue;
            }
            // handle attribute.beanName format
            String beanName = null;
            // The split is at the first dot, so "timeout.web.main" gives attribute "timeout" and
            // bean "web.main".
            int beanNameExtension = attrName.indexOf('.');
            if (beanNameExtension > -1) {
                String attrString = attrName.substring(0,beanNameExtension);
                beanName = attrName.substring(beanNameExtension+1, attrName.length());
                attrName = attrString;
            }
            if (beanName == null) {
                SearchControls controls = new SearchControls();
                controls.setReturningObjFlag(true);
                // wildcard search so multiple results is ok
                NamingEnumeration nameenum;
                try {
                    // The filter matches every object that has the attribute with any value. A
                    // missing context adds a plain string rather than an Attribute, so result
                    // entries are of mixed types.
                    nameenum = globalarrayCC.search("", "("+attrName+"=*)", controls);
                } catch (NameNotFoundException nnfe) {
                    // add to results and continue
                    results.addElement(attrName+": not found");
                    continue;
                }
                if (nameenum.hasMore()) {
                    sm_FoundAttributes.add(attrName);
                    boolean multiple = false;
                    while(nameenum.hasMore()) {
                        SearchResult thisattr = (SearchResult)nameenum.next();
                        Attribute att = thisattr.getAttributes().get(attrName);
                        // multiple turns true as soon as a second result exists, which already
                        // happens while handling the first one, so either a single match stays
                        // unrenamed or every match gets the bean suffix. For example "timeout"
                        // held by beans A and B yields "timeout.A" and "timeout.B". Objects
                        // lacking lorranix-config-name keep the bare attribute name.
                        if (multiple == false && nameenum.hasMore()) {
                            multiple = true;
                        }
                        if  (multiple) {
                            // several objects hold this attribute,
                            // so include the name of the bean in the
                            // attribute name
                            Attribute beanNameAttr = thisattr.getAttributes().get("lorranix-config-name");
                            if (beanNameAttr != null) {
                                String beanNameStr = (String) beanNameAttr.get(0);
                                BasicAttribute attWithBeanName = new BasicAttribute(att.getID()+"."+beanNameStr);
                                for (NamingEnumeration vals = att.getAll(); vals.hasMore();) {
                                    attWithBeanName.add(vals.next());
                                }
                                results.addElement(attWithBeanName);
                            } else {
                                results.addElement(att);
                            }
                        } else {
                            results.addElement(att);
                        }
                    }
                } else {
                    BasicAttribute attr = new BasicAttribute(attrName);
                    attr.add("not found");
                    results.addElement(attr);
                }
            } else {
                // A bean not among the objects the schema reports as holding this attribute is
                // answered "not found" without searching.
                Vector singleBeanSet = ConfigSchemaParser.getGlobalConfigObjectContainingAtt(attrName, globalarrayCC);
                if (!singleBeanSet.contains(beanName)) {
                    BasicAttribute attr = new BasicAttribute(attrName+"."+beanName);
                    attr.add("not found");
                    results.addElement(attr);
                    continue;
                }
                // want a specific entry
                SearchControls controls = new SearchControls();
                controls.setReturningObjFlag(true);
                NamingEnumeration nameenum;
                try {
                    nameenum = globalarrayCC.search("", "(lorranix-config-name="+beanName+")", controls);
                } catch (NameNotFoundException nnfe) {
                    // add to results and continue
                    results.addElement(attrName+": not found");
                    continue;
                }
                // Only the first match for the bean name is used and the enumeration is closed
                // early; the found set records the attribute name without the bean suffix.
                if (nameenum.hasMore()) {
                    SearchResult singleBean = (SearchResult) nameenum.next();
                    nameenum.close();
                    Attribute att = singleBean.getAttributes().get(attrName);
                    if (att != null) {
                        BasicAttribute attWithBeanName = new BasicAttribute(att.getID()+"."+beanName);
                        for (NamingEnumeration vals = att.getAll(); vals.hasMore();) {
                            attWithBeanName.add(vals.next());
                        }
                        results.addElement(attWithBeanName);
                        sm_FoundAttributes.add(attrName);
                    } else {
                        BasicAttribute attr = new BasicAttribute(attrName+"."+beanName);
                        attr.add("not found");
                        results.addElement(attr);
                    }
                } else {
                    BasicAttribute attr = new BasicAttribute(attrName+"."+beanName);
                    attr.add("not found");
                    results.addElement(attr);
                }
            }
        } // for
            
        // return the result to the server
        setResult(results);
    }

    /**
     * Treats a name as a bean when, after cutting it at its first hyphen, it starts with "com."
     * and has at least two dots, or ends in ".properties". The two-dot test holds only when the
     * first and last dot differ. So "com.x.Y-1" is checked as "com.x.Y" and counts as a bean,
     * "a.b" does not, and "my-app.properties" shrinks to "my" and does not.
     */
    private boolean isBeanName(String attrNameOrBean) {
        // start with false
        boolean isBeanName = false;
        // check against attributes without the trailing attribute value if any
        String beanNameCandidate = attrNameOrBean;
        int attributeValExtIdx = attrNameOrBean.indexOf("-");
        if (attributeValExtIdx > -1) {
            beanNameCandidate = attrNameOrBean.substring(0,attributeValExtIdx);
        }
        // bean names contain at least two dots
        boolean twoparts = beanNameCandidate.indexOf(".") < beanNameCandidate.lastIndexOf(".");
        // check for 'com.'
        if (twoparts && beanNameCandidate.startsWith("com.")) {
            isBeanName = true;
        }
        // property file names are treated as beans too
        if (beanNameCandidate.endsWith(".properties")) {
            isBeanName = true;
        }
        return isBeanName;
    }
    
}
