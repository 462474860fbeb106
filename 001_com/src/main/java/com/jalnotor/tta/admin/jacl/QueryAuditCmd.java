/*
 * Queries log entries on every array member or on one named host and writes them as CSV or as XML.
 * namingCmdProc checks the arguments, picks the servers, builds an AND filter from resource bundle
 * templates filled with the argument values plus an optional raw filter, restricts it to logEntry
 * objects and simplifies it. The CSV path runs the filter through globalSearch, a lazy enumeration
 * that searches one server after another; every other format writes one server element per host
 * through writeAudit. Checked failures other than Tcl and naming errors become a NamingException
 * "io" or "other".
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.log.ConvertorTool;
import com.jalnotor.tta.common.jndi.xml.NamingXMLWriter;
import com.jalnotor.tta.server.replication.ArrayAuthority;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.stream.XMLStreamException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class QueryAuditCmd extends BaseNamingCmd
{

  public QueryAuditCmd()
  {
    super("failed");
  }

  public void namingCmdProc(Interp interp, TclObject[] argv) throws TclException, NamingException 
  {
    // Layout: 0 command name, 1 connection, 2 format, 3 host, 4 to 6 application, person and host
    // filter values, 7 a raw filter expression.
    if(argv.length != 8)
    {
      interp.setResult("wrongnumberargserror");
      throw new TclException(TCL.ERROR);
    }

    setupArgs(interp, argv[1]);
    
    try 
    {
      String format = argv[2].toString();
    
      String searchhost = null;
      // An empty host argument leaves searchhost null, which selects every array member.
      if(argv[3].toString().length() > 0)
        searchhost = argv[3].toString();
        
      String servers[] = null;
      if (searchhost == null) 
      {
        // Asking everywhere
        com.jalnotor.tta.server.replication.IArrayAuthority aa = ArrayAuthority.getInstance(CCContextProvider.getTFNContextEnvironment());
        servers = aa.getArrayMembers();
      } 
      else 
      {
        // Asked for a specific host
        servers = new String[] {searchhost};      
      }
        
      // The bundle name is the class name with "Resources" appended, giving
      // com.jalnotor.tta.admin.jacl.QueryAuditCmdResources.
      ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName() + "Resources");
  
      String[] resources = {"appfilter", "personfilter", "hostfilter"};
      
      /* Combine the given filters */
      Filter andFilter = new Filter(-2);     
      // offset maps loop index i to argv[i + 4]; for example, i = 1 reads argv[5] and uses the
      // "personfilter" template.
      int offset = 4;
      for( int i=0; i < resources.length; i++)
      {
        String filter =  argv[i + offset].toString();
        // Empty filter arguments add nothing to the AND filter.
        if(filter.length() > 0)
        {
          String filterString = bundle.getString(resources[i]);
          Object[] parameters = new Object[1];
          parameters[0] = filter;
          // The argument value is passed to the template as a parameter rather than joined into
          // the filter text.
          Filter newFilter = new Filter(filterString, parameters);
          andFilter.addLogicalOperand(newFilter);
        }
      }    
        
      // The raw filter in argv[7] is used as a complete filter expression, as typed.
      String dFilter = String.valueOf(argv[7]);  
      if(dFilter.length() > 0)
      {
        andFilter.addLogicalOperand(new Filter(dFilter));
      }
      
      // Wrapping keeps every search limited to logEntry objects, even when no filter argument is
      // given.
      Filter and2Filter = new Filter("(&(objectclass=logEntry))");
      and2Filter.addLogicalOperand(andFilter);
      IFilterNode finalFilter = and2Filter.simplify();

      // Only the exact string "csv" selects CSV; any other value is handed to the pipe factory as
      // its format.
      if( format.equals("csv")) 
      {
        PrintWriter out = new PrintWriter(System.out);
        writeCSV(out, servers, finalFilter);    
        out.flush();
      } 
      else 
      {
        XMLPipeFactory factory = new XMLPipeFactory();
        XMLPipeLine pipe = factory.pipe(format,System.out);
        
        NamingXMLWriter w = new NamingXMLWriter(pipe.getXMLStreamWriter());

        w.writeStartElement("query");
        // size counts the servers queried, not the entries found.
        w.writeAttribute("size",String.valueOf(servers.length));
        for(int i = 0 ; i < servers.length ; i++ )
        {
          writeAudit(w, servers[i], finalFilter);
        }
        w.writeEndElement();
        pipe.waitForCompletion();
      }
    }
    catch(TclException e) 
    {
      throw e;
    }
    catch(NamingException e) 
    {
       throw e;
    }
    catch(RuntimeException e) 
    {
       throw e;
    }
    catch(IOException e)
    {
      // An IOException becomes NamingException "io"; Tcl, naming and runtime exceptions pass
      // through unchanged.
      throw new NamingException("io");
    }
    catch(Exception e) 
    {
       throw new NamingException("other");
    }
  }
  
  /**
   * Writes one server element holding an entry element for each log search result on that server,
   * and closes the server element in the normal and both caught cases.
   */
  void writeAudit(NamingXMLWriter w, String server, IFilterNode filter) throws NamingException, IOException, XMLStreamException
	{
    int i;
    // The server policy gives the root of this server's log service, which is resolved as a
    // context below.
    Name name = BasicServerPolicy.getBasicServerPolicy().getTFNRemoteServiceRoot(server ,"log");
    DirContext log = null;
    
    // The two arrays are parallel: startAttributes[i] is written as element startElements[i], so
    // log-date becomes a date element.
    String startElements[] = { "category", "date", "explanation" };
		String startAttributes[] = { "log-category", "log-date", "log-info" };
		  
		NamingEnumeration results = null;
    
    Attributes attributes = null;
    Attribute attribute;
    // entered marks that at least one entry was started; open marks an entry element that is not
    // yet closed.
    boolean entered = false, open = false;
    
    w.writeStartElement("server");              
    w.writeAttribute("name",server);   

    try
    {
      /* resolve the log context in TFN */
      log = CCContextProvider.resolveToContextInTFN(name.toString());
      
    	// Subtree scope, count limit 0 and time limit 0 (no limit in JNDI), null for all
    	// attributes, and neither returning objects nor dereferencing links.
    	SearchControls controls = new SearchControls(
        												SearchControls.SUBTREE_SCOPE,
                                  	0,
                                  	0,
                                  	null,
                                  	false,
                                  	false);        
    
    	Vector params = new Vector();
    
    	// The filter writes its values into params; they are passed as filterArgs with the
    	// expression to the JNDI search.
    	String filterExpression = filter.formatAsRFC2254Search(params);
    
    	Object[] filterArgs = new Object[params.size()];
    	params.copyInto(filterArgs); 
    	 
    	results = log.search("", filterExpression, filterArgs, controls);
    
    	while (results.hasMore()) 
    	{
    		SearchResult result = (SearchResult)results.next();
				attributes = result.getAttributes();
				w.writeStartElement("entry");
				entered = open = true;
				for (i = 0; i < startElements.length; i++) 
				{
					// Each mapped attribute is taken out of the result's set, as log-host is
					// below, before the result is passed to namingSearchResult.
					attribute = attributes.remove(startAttributes[i]);
					// Only the first value of an attribute is written.
					if (attribute != null && attribute.size() > 0) 
					{
						w.writeStartElement(startElements[i]);
						w.writeCharacters(attribute.get().toString());
						w.writeEndElement();
					}
				}
				// The host is already given by the enclosing server element
				attributes.remove("log-host");
				w.namingSearchResult(result);
				w.writeEndElement();
				open = false;
	      // Flushing after each entry sends it on before the next search result is read.
	      w.flush();
    	}
    }
		catch(CommunicationException ce)
		{
		  // The attribute can only be written before any entries, so a server lost part way keeps
		  // the entries already emitted.
		  if (open)
		    w.writeEndElement();
		  if (!entered)
		    w.writeAttribute("state","stopped");
		}
		catch(NameNotFoundException nnfe)
		{
		  // A server whose log context cannot be found is marked stopped.
		  w.writeAttribute("state","stopped");
		}
		finally
		{
		  // A close that fails, as on a lost server, does not undo the entries already written.
		  try
		  {
		    if (results != null)
		      results.close();
		    if (log != null)
		      log.close();
		  }
		  catch(NamingException ne)
		  {
		  }
		}
		// Closes the server element opened at the start.
		w.writeEndElement();
  }

  /**
   * Returns a lazy enumeration that searches the servers in order, holding at most one log context
   * open at a time, and skips any server that raises a CommunicationException.
   */
  NamingEnumeration globalSearch( String[] servers, IFilterNode filter) 
    throws NamingException 
  {

    SearchControls controls = new SearchControls(
                                SearchControls.SUBTREE_SCOPE,
                                0,
                                0,
                                null, false, false);        

    Vector params = new Vector();

    String filterExpression = filter.formatAsRFC2254Search(params);

    // Declared final so the anonymous enumerator below can read it.
    final Object[] filterArgs = new Object[params.size()];
    params.copyInto(filterArgs); 
 
    NamingEnumeration ne = new BaseListEnumerator() 
    {
  
      // i is the index of the next server to search, enm the current server's results and ctx that
      // server's log context.
      int i;

      NamingEnumeration enm;

      DirContext ctx;

      void closeContext() throws NamingException
      {
        if (ctx != null)
          ctx.close();
        ctx = null;
      }

      public boolean hasMore() throws NamingException 
      {
        if (enm != null && enm.hasMore())
          return true;

        // For example, with servers A, B and C: if A has no matches, B is searched; if B throws
        // CommunicationException, C is searched next.
        while (i < servers.length) 
        {
          try 
          {
            enm = search(servers[i++]);
            if (enm.hasMore())
              return true;
          } 
          catch (CommunicationException e) 
          {
            // Presumably this host is off line
          }
        }
        // Once the last server is exhausted, its context is closed and false is returned.
        closeContext();
        return false;
      }

      public Object next() throws NamingException 
      {
        // Throws NoSuchElementException when every server is exhausted.
        if (!hasMore())
          throw new NoSuchElementException();
        return enm.next();
      }

      NamingEnumeration search(String server)
        throws NamingException
      {
        String path = BasicServerPolicy.getBasicServerPolicy().getTFNRemoteServiceRoot(server, "log").toString();
        // The previous server's context is closed before the next is resolved.
        closeContext();
        ctx = CCContextProvider.resolveToContextInTFN(path);
        return 
          ctx
          .search("",filterExpression, filterArgs, controls);
      }
    };
    return ne;
  }


  /**
   * Headings and rows each come from a separate globalSearch call, so every server is searched
   * twice.
   */
  void writeCSV(PrintWriter out, String[] servers, IFilterNode filter) 
    throws NamingException, IOException 
  {
    ConvertorTool ct = new ConvertorTool(out);
    ct.writeHeadings(globalSearch(servers, filter));
    ct.writeRows(globalSearch(servers, filter));
    out.flush();
  }

}
