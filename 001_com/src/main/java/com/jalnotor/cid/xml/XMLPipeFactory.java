/*
 * Builds XML processing pipelines from a text spec such as "Normal | Tree 2". Stages are separated
 * by "|" and data flows from left to right. Each stage is a class looked up by name and built
 * around the writer of the stage to its right. A transformer stage parses its piped bytes on a
 * background thread and gives the stage on its left its pipe writer, while a writer stage simply
 * wraps the next writer. The returned XMLPipeLine exposes the leftmost writer as input, waits for
 * the background stages to finish and lists the stages.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class XMLPipeFactory
  {
   String pkgs [];

   public XMLPipeFactory () { this (""); }

   public XMLPipeFactory (String packageName)
                          {
                           // Packages are searched in this order: the com.jalnotor.cid.xml.pkgs
                           // property, then packageName, then this package. Empty tokens vanish,
                           // so the property a.b with packageName "" gives [a.b,
                           // com.jalnotor.cid.xml].
                           String pkgsProperty = System.getProperty ("com.jalnotor.cid.xml.pkgs", "") + 
                                                 ":" + 
                                                 packageName + 
                                                 ":" + 
                                                 "com.jalnotor.cid.xml";
                           StringTokenizer st = new StringTokenizer (pkgsProperty, ":, ");
                           pkgs = new String [st.countTokens ()];
                           for (int i = 0 ; st.hasMoreTokens () ; i++) pkgs [i] = st.nextToken ();
                          }

   /**
    * Take all the elements in the string array passed in and make it a pipe spec
    * with " | " between them.
    */
   public String makeTransformations (String[] transformations) 
                                 {  String pipeSpec;
                                    if (transformations == null || transformations.length == 0) return "";
                                    StringBuilder builder = new StringBuilder (transformations[0]);
                                    for (int i = 1; i < transformations.length; i++) builder.append (" | ").append(transformations[i]);
                                    pipeSpec = builder.toString ();
                                    return pipeSpec;
                                 }

   public XMLPipeLine pipe (String sspec, OutputStream out) throws Exception
     {
      // The leading "|" lets lastIndexOf find a boundary in front of the first stage too.
      if (!sspec.startsWith ("|")) sspec = "|" + sspec;
      int index = sspec.length ();
      int pipeIndex = sspec.lastIndexOf ('|');

      // A trailing "text" stage selects a plain text writer instead of an XML one
      Writer writer;
      // A final text stage is stripped off and replaced by a PrintWriter, so "Normal | text"
      // builds only Normal, writing plain text.
      if (sspec.substring (pipeIndex + 1, index).trim ().equals ("text"))
        {
         sspec = sspec.substring (0, pipeIndex);
	         // close only flushes, so closing the pipeline never closes the caller's OutputStream.
	         writer = new PrintWriter (out)
	           {
                  @Override	           
                  public void close ()	          
                    {
                     flush ();
                    }
                };
        }
      else writer = new UTF8XMLStreamWriter (out)
	         {
               @Override	           
               public void close ()	          
                 {
                  flush ();
                 }
	          };

      return pipe (sspec, writer);
     }

   public XMLPipeLine pipe (String sspec, Writer writer) throws Exception
     {
      XMLTransformer transformer = null;
      // outlist ends up holding the caller's writer followed by each transformer, from rightmost
      // to leftmost, and getMembers enumerates it in that order.
      Vector outlist = new Vector ();
      Writer out = writer;
      outlist.addElement (out);

      Object th;

      if (!sspec.startsWith ("|")) sspec = "|" + sspec;

      // The complete pipe spec is broken into 'pipes' by '|' then each element is counted.
      int elementCount = 0;// At the end this count tells how many background transformers to wait for
      // The semaphore starts with no permits. Each background transformer releases one when its
      // parse ends, and waitForCompletion takes elementCount of them.
      Semaphore semaphore = new Semaphore (0, true);

      int index = sspec.length ();
      int pipeIndex = sspec.lastIndexOf ('|');
      // Stages are loaded from right to left, because each one is built around the writer of the
      // stage after it, which must already exist.
      while (pipeIndex >= 0)
        {
         String arg = sspec.substring (pipeIndex + 1, index).trim ();
         if (arg.length () > 0)
           {
            th = load (arg, out);
            // A transformer loaded earlier is started only now, after the stage that feeds it has
            // been built.
            if (transformer != null)
              {
               elementCount++;
               outlist.addElement (transformer);
               transformer.runInBackground (semaphore);
               transformer = null;
              }

            if (th instanceof XMLTransformer)
              {
               transformer    = (XMLTransformer) (th);
               out = transformer.getPipedXMLStreamWriter ();
              }
            else out = (XMLStreamWriterWriter) (th);
           }

         index = pipeIndex;
         // Searching from index - 1 moves back to the previous "|". The leading one gives -1 next,
         // which ends the loop after the first stage.
         pipeIndex = sspec.lastIndexOf ('|', index - 1);
        }

      if (transformer != null)
        {
         elementCount++;
         outlist.addElement (transformer);
         transformer.runInBackground (semaphore);
         transformer = null;
        }

      // Make an actual local for the class to use
      final int sema = elementCount; final XMLStreamWriterWriter gout = (XMLStreamWriterWriter) out;
      final Vector tmpvect = outlist;
      return new XMLPipeLine ()
                               {
                                int initVal = sema;
                                int counter = initVal;
                                XMLStreamWriterWriter xmlsw;
                                Vector vect = tmpvect;
                                {
                                 this.xmlsw = gout;
                                }

                                public XMLStreamWriterWriter getXMLStreamWriter () { return xmlsw; }

                                public void waitForCompletion () throws IOException
                                  {
                                   // Closing the input ends the first parse. The Normal, CSV and
                                   // SimpleText transformers close their own output in
                                   // endDocument, so completion cascades down the pipe before the
                                   // permits arrive.
                                   gout.close ();
                                   // counter is decremented as permits are taken, so a second call
                                   // only closes the input again and returns at once.
                                   while (counter > 0)
                                     { semaphore.acquireUninterruptibly ();
                                       counter--;
                                     }
                                  }

                                public Enumeration getMembers (final Class type)
                                  {
                                   final Enumeration allMembers = vect.elements ();
                                   return new Enumeration ()
                                                            {
                                                             Object next;
                                                             public boolean hasMoreElements ()
                                                               {
                                                                // Looks one member ahead and skips, by recursion,
                                                                // any member that is not of the requested type. A
                                                                // null type matches every member.
                                                                if (next != null) return true;
                                                                if (!allMembers.hasMoreElements ()) return false;
                                                                next = allMembers.nextElement ();
                                                                if (type != null && !type.isInstance (next)) next = null;
                                                                return hasMoreElements ();
                                                               }

                                                             public Object nextElement ()
                                                               {
                                                                if (hasMoreElements ())
                                                                  {
                                                                   try { return next;   }
                                                                   finally {  next = null; }
                                                                  }
                                                                throw new NoSuchElementException ();
                                                               }
                                                            };
                                  }
                               };
     }

   Object load (String arg, Writer out) throws Exception
     {
      int sp = arg.indexOf (' ');
      // A dot in the class-name part, before the first space, marks a fully qualified name that is
      // used as is, e.g. "org.x.My 3".
      if (0 <= (sp < 0 ? arg : arg.substring (0, sp)).indexOf ('.')) return load (null, arg, "", out);

      String [] extraNames = { "", "XMLTransformer", "XMLWriter" };
      // Tries each package with the suffixes "", XMLTransformer and XMLWriter, so "Tree 2"
      // resolves to com.jalnotor.cid.xml.TreeXMLTransformer after com.jalnotor.cid.xml.Tree is not
      // found. Names are case-sensitive.
      for (int i = 0 ; i < pkgs.length ; i++)
        {
	         for (int j = 0 ; j < extraNames.length ; j++)
	           {
            // Only ClassNotFoundException moves the search on. A class that is found but has no
            // suitable constructor stops the search with NoSuchMethodException.
            try { return load (pkgs [i], arg, extraNames [j], out); }
            catch (ClassNotFoundException e) { }
           }
        }

      throw new IllegalArgumentException ("Unknown writer or transformer: " + arg);
     }

   Object load (String pkg, String spec, String extra, Writer out) throws Exception
     {
      Constructor c; Object[] argv; Object th; Class cz[]; String args = null;
      if (pkg != null)  spec = pkg + "." + spec;
      // Text after the first space becomes a single String constructor argument, so "Tree 2" calls
      // the (writer, String) constructor with "2".
      if (spec.indexOf (' ') != -1)
        {
         args = spec.substring (spec.indexOf (' '), spec.length ()).trim ();
         spec = spec.substring (0, spec.indexOf (' ')).trim ();
        }

      Class th2 = Class.forName (spec + extra);
      if (args == null)
        {
         cz   = new Class [] { null };
         argv = new Object [] { out };
        }

      else { cz   = new Class [] { null, String.class };
             argv = new Object [] { out, args };
           }

      // getConstructor needs the exact parameter types, so the declared type of the wrapper
      // decides which constructor matches.
      if (out instanceof XMLStreamWriterWriter)   cz [0] = XMLStreamWriterWriter.class;
      else                                        cz [0] = Writer.class;

      try            { c = th2.getConstructor (cz);       }
      catch (NoSuchMethodException e)
            { if (cz [0] != Writer.class) throw e;
              cz [0] = XMLStreamWriterWriter.class;
              c = th2.getConstructor (cz);
              argv [0] = new SimpleXMLWriter (out);
            }

      try            { th = c.newInstance (argv);         }
      catch (InvocationTargetException e)
            { Throwable or = e.getTargetException ();
              if (or instanceof Exception) throw (Exception) (or);
              if (or instanceof Error) throw (Error) (or); else return null;
            }

      return th;
     }
  }
