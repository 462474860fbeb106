/*
 * Lists configuration values for one host and stores them as the command result, a Vector with
 * entries for each key in configlist. Each key takes one of three paths. A bean key is read
 * through BeanEditor under the TFN beans directory. A plain attribute name is searched in the
 * host's config context and then in the schema's config-host objects. An attribute.configname key
 * is read from the config object whose lorranix-config-name matches. Keys that yield a value are
 * recorded in a static set that matchesAttribute queries later, and missing values come back as
 * entries holding "not found" rather than as exceptions.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.ConfigSchemaParser;
import com.jalnotor.tta.admin.common.actions.beans.BeanEditor;
import com.jalnotor.tta.admin.common.actions.beans.BeanNotFoundException;
import com.jalnotor.tta.admin.common.actions.beans.NotBeanNameException;
import com.jalnotor.tta.admin.common.actions.beans.ServerRunningException;
import com.jalnotor.tta.admin.common.actions.beans.ServerStatusException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ConfigListCommand extends ArrayBaseCommand {

  /**
   * Shared by every instance and only ever added to in this class, so it holds each key that any
   * earlier execute found, for as long as the class is loaded.
   */
  private static final Set<String> sm_FoundAttributes = new HashSet<>();

  /**
   * True when some earlier execute, in any instance, found a value for exactly this string; for a
   * dotted plain key only the part before the dot is recorded, while bean keys are recorded whole.
   */
  public static boolean matchesAttribute( String attrib ) {
    return sm_FoundAttributes.contains( attrib );
  }

  public void execute() throws Exception {

    DirContext ctx = CCContextProvider.resolveToContextInTFN( ".../_dns/" );
    DirContext configctx;
    String hdnsname = "";

    if ( hosts.size() == 0 ) {
      throw new NoConfigHostsException( "Can't find any hosts to edit." );
    }
    // Only the first host the collection yields is listed; any others are ignored.
    hdnsname = hosts.iterator().next();
    
    String DNSname = hdnsname;
    
    // Make sure we have a valid domain
    try {
      // When the global context resolves, the peer DNS name replaces the given host name; a
      // CommunicationException keeps the name as given, while other exceptions abort the command.
      getGlobalContext( hdnsname, getJServerAuthenticated() );
      DNSname = getPeerDNSName();
    } catch ( CommunicationException cwe ) {
      // Just ignore it
    }
  
    Vector result = new Vector();
    
    try {
      // The host's config context is the base for both searches below; a connection failure and
      // any other naming failure become distinct host exceptions that carry the DNS name.
      configctx = (DirContext)ctx.lookup( DNSname+"/_service/sco/tta/config/" );
      configctx.addToEnvironment( "java.naming.provider.substitute.readonly", "true" );
    } catch ( CommunicationException cwe ) {
      throw new FailedHostContactException( "Couldn't connect to host to list config", DNSname );
    } catch ( NamingException cwe ) {
      throw new CommandHostException( "Could not find host with name: "+DNSname, DNSname );  
    }
    
    for ( int i = 0 ; i < configlist.length ; i++ ) {
      
      String currentconfig = configlist[i];
            
      // Example: "com.acme.Pool-size" gives bean "com.acme.Pool" and, from getPropertyName,
      // property "size"; "maxconn" gives no bean and takes the attribute path.
      String beanName = getBeanName( currentconfig );
      
      // If we have a bean name, get the value from the bean editor
      if ( beanName != null ) {
                  
        DirContext root = null;
        Name beansdir = null;
       
        try {
            root = CCContextProvider.resolveToContextInTFN( "" );
        } catch ( NamingException ne ) {
            // Failing to reach the TFN root stops the whole loop: the result keeps what earlier
            // keys added plus this error attribute, and later keys are not read.
            result.addElement(new BasicAttribute("<Error: Couldn't get to TFN ("+ne.getMessage()+")>"));
            setResult( result );
            return;
        }
       
        try {
            // Beans are read only when the config context has no serverdns attribute; otherwise a
            // ServerRunningException is thrown.
            if ( !talkingToDisc(root) ) {
                throw new ServerRunningException();
            }
        
            // Make a Name out of the beans directory string
            try {
                beansdir = new CompositeName( ".../"+"_service/sco/tta/config/beans" );
            } catch (InvalidNameException ine) {
                throw new NotBeanNameException( ".../"+"_service/sco/tta/config/beans" );
            }
        
            if ( (root != null) && (beansdir != null ) ) {                
                try {
                    // add on this bean to the beans dir name
                    beansdir.add( beanName );
                                    
                    // By now the bean name is one more component of the beans directory, e.g.
                    // .../_service/sco/tta/config/beans then com.acme.Pool, and the editor works
                    // on that entry from the TFN root.
                    BeanEditor beanedit = new BeanEditor( root, beansdir );

                    String searchString = getPropertyName( currentconfig );

                    // With a property, one attribute is added, named by the first string and
                    // holding the rest as values; without one, every property of the bean is added
                    // as its own attribute.
                    if ( searchString != null ) {
                        result.addElement(stringDescToAttribute( beanedit.getPropertyAsStringArray( searchString )) );
                        sm_FoundAttributes.add( currentconfig );
                    } else {
                        NamingEnumeration ne = (propStringsToAttributes( beanedit.getAllPropsAsStringArray() )).getAll();
                            while( ne.hasMoreElements() ) {
                            result.addElement(ne.nextElement());
                            }
                        sm_FoundAttributes.add( currentconfig );
                    }
                            
                } catch (InvalidNameException ine) {
                    throw new NotBeanNameException( beanName );
                } catch (NameNotFoundException nnfe) {
                    throw new BeanNotFoundException( beanName );
                }
            }
              
        } catch (NamingException ne) {
        // Any other naming failure while reading the bean surfaces as a ServerStatusException.
        throw new ServerStatusException();
        }   
                
      } else {       
      
        String searchProp = null;
        String searchValue = null;
      
        // Only the first dot splits: "port.main.x" gives property "port" and config name "main.x";
        // a key without a dot keeps searchValue null and goes to the presence search.
        int sep = currentconfig.indexOf('.');
        if ( sep > -1 ) {
          searchProp = currentconfig.substring( 0, sep );
          searchValue = currentconfig.substring( sep+1, currentconfig.length() );
          currentconfig = searchProp;
        }
      
        if (searchValue == null) {
        
          int found = 0;
      
          SearchControls searchCtrls = new SearchControls();
          searchCtrls.setReturningObjFlag(true);

          NamingEnumeration searchResults = null;
          try {
            // The filter (name=*) matches every config object under the host context that has the
            // attribute at all.
            searchResults = configctx.search( "", "("+currentconfig+"=*)", searchCtrls );
          } catch ( NameNotFoundException nnfe ) {
            // This entry, like the one in the config-name search, is a plain String rather than an
            // Attribute, so callers see mixed element types.
            result.addElement(currentconfig+": not found");
            continue;
          }

          // There is a config object matching this attribute name
          if ( searchResults.hasMore() ) {
            sm_FoundAttributes.add( currentconfig );
            while( searchResults.hasMore() ) {
              SearchResult thisresult = (SearchResult)searchResults.next();
              Attribute current = thisresult.getAttributes().get(currentconfig);
              // found becomes 1 only when the first result already has a successor, i.e. two or
              // more objects hold the attribute; then each value is renamed attribute.configname,
              // so port from objects named a and b gives port.a and port.b. A single match, or an
              // object without lorranix-config-name, keeps the plain name.
              if (!(found != 0) && searchResults.hasMore()) {
                found = 1;
              }
              if ( found != 0 ) {
                Attribute cna = (thisresult.getAttributes()).get( "lorranix-config-name" );
                if ( cna != null ) {
                  String cnString = (String)cna.get(0);
                  BasicAttribute ba = new BasicAttribute(current.getID()+"."+cnString);
                
                  NamingEnumeration maitr = current.getAll();
                  while (maitr.hasMore()) {
                    Object val = maitr.next();
                    ba.add(val);
                  }
                  result.addElement(ba);
                } else {
                  result.addElement(current);
                }
              } else {
                result.addElement(current);
              }
            }
          // There isn't a config object for this attribute, so look it up in the schema
          } else {
      
            found = 0;
      
            // With no config object holding it, an attribute defined for scottaconfighost objects
            // is looked up among those objects, picking the one whose DNS peer equals the resolved
            // host name.
            if ( ConfigSchemaParser.isAttributeOfDesiredType(currentconfig, "scottaconfighost") ) {
      
              DirContext spinectx = CCContextProvider.resolveToContextInTFN( ".../_service/sco/tta/config/" );
              Enumeration e = ConfigSchemaParser.getObjectContainingAtt(currentconfig,spinectx,"scottaconfighost").elements(); 
              while ( e.hasMoreElements() ) {
                String objectname = (String)e.nextElement();
                // Check the host
                Attributes atts = spinectx.getAttributes( objectname );
                Attribute peerhostatt = atts.get("lorranix-config-host-dns-peer");
                if ( peerhostatt != null ) {
                  String peerhost = (String)peerhostatt.get(0);
                  if ( peerhost.equals( DNSname ) ) {
                    Attribute a = atts.get(currentconfig);
                    if ( a != null ) {
                      found = 1;
                      result.addElement(a);
                      sm_FoundAttributes.add( currentconfig );
                    }
                    // The first object for this host ends the scan, whether or not it carries the
                    // attribute.
                    break;
                  }
                }
              }
            }
            // Reached with found 0 either when the attribute is not a config-host attribute or
            // when no host object supplied it.
            if (found == 0) {
              BasicAttribute ba = new BasicAttribute(currentconfig);
              ba.add("not found");
              result.addElement(ba);
            }
          }
        } else {
          // Check if a sub-property is valid for this property.
          if(!ConfigSchemaParser.getLocalConfigObjectContainingAtt( currentconfig, configctx).contains(searchValue) ) {
                // A config name that the host's local config objects don't list for this attribute
                // is reported as not found without searching.
                BasicAttribute ba = new BasicAttribute(currentconfig+"."+searchValue);
                ba.add("not found");
                result.addElement(ba);
              continue;
          }
      
          SearchControls searchCtrls = new SearchControls();
          searchCtrls.setReturningObjFlag(true);
          NamingEnumeration searchResults = null;
          try {
            searchResults = configctx.search( "", "("+"lorranix-config-name"+"="+searchValue+")", searchCtrls );
          } catch ( NameNotFoundException nnfe ) {
            result.addElement(currentconfig+": not found");
            continue;
          }

          // There is a config object matching this attribute name
          if ( searchResults.hasMore() ) {
            // Only the first object with this config name is read; any further matches are
            // ignored.
            SearchResult thisresult = (SearchResult)searchResults.next();
            Attribute current = thisresult.getAttributes().get(currentconfig);
      
            if ( current != null ) {
              sm_FoundAttributes.add( currentconfig );
              BasicAttribute ba = new BasicAttribute(current.getID()+"."+searchValue);
          
              NamingEnumeration maitr = current.getAll();
              while (maitr.hasMore()) {
                Object val = maitr.next();
                ba.add(val);
              }
              result.addElement(ba);
            } else {
              BasicAttribute ba = new BasicAttribute(currentconfig+"."+searchValue);
              ba.add("not found");
              result.addElement(ba);
            }
          } else {
            BasicAttribute ba = new BasicAttribute(currentconfig+"."+searchValue);
            ba.add("not found");
            result.addElement(ba);
          }
        }
      }
    }
    
    // Reached once every key is processed; the early-return error path sets the result itself.
    setResult( result );
  }  
  
    /**
     * Text before the first dash is the bean name when it starts with com. and has at least two
     * dots, or ends with .properties: "com.acme.Pool-size" gives "com.acme.Pool",
     * "server.properties" gives itself, and "com.acme-x" gives null because its only dot is both
     * first and last.
     */
    private String getBeanName( String name ) { 
        String bname = null;
        
        String beanName = name; 
        int indexOfDash = name.indexOf("-");
        if ( indexOfDash > -1 ) {
            beanName = name.substring( 0, indexOfDash);
        }
        
        
        if ( (beanName.indexOf(".") < beanName.lastIndexOf(".")) && 
            beanName.startsWith("com.") ) {
        
            bname = beanName;
        }
        

        if ( beanName.endsWith(".properties") ) {
            bname = beanName;
        }
        
        return bname;
    }
    
    /**
     * Returns everything after the first dash, which may be empty, or null when there is no dash;
     * "com.acme.Pool-max-size" gives "max-size".
     */
    private String getPropertyName( String name ) {
        String pname = null;
        
        int indexOfDash = name.indexOf("-");
        if ( indexOfDash > -1 ) {
            pname = name.substring( indexOfDash + 1 );
        }
        
        return pname;
    }
    
    /**
     * Rows whose first strings are equal replace one another, so only the last of such duplicates
     * survives.
     */
    private Attributes propStringsToAttributes( String props[][] ) {

        BasicAttributes props2 = new BasicAttributes();

        for ( int i = 0; i < props.length; i++ ) {
            Attribute val = stringDescToAttribute(props[i]);
            props2.put( val );
        }
    
        return props2;
    }
    
    /**
     * Each row needs at least one element: element 0 is the attribute ID and the rest are its
     * values, so {"size","10"} becomes size: 10 and {"size"} becomes an attribute with no values.
     */
    private Attribute stringDescToAttribute( String prop[] ) {
        Attribute val = null;

        StringBuffer sdesc = null;

        sdesc = new StringBuffer( prop[0]);

        val = new BasicAttribute(sdesc.toString());
        for ( int i = 1, length = prop.length; i < length; i++ ) {
            val.add( prop[i] );
        }
    
        return val;
    }
    
    /**
     * True when asking the config context for serverdns alone returns no attributes, i.e. that
     * entry has no serverdns value.
     */
    private boolean talkingToDisc(DirContext ctx) throws NamingException {
        String[] attrs = new String[1];
        attrs[0] = "serverdns";
    
        return ctx.getAttributes( ".../_service/sco/tta/config/", attrs ).size() == 0;
    }
    
}
