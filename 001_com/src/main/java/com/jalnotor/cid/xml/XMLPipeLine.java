/*
 * Handle to a built pipeline: its input writer, its stages by class, and a wait for completion.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.util.Enumeration;

public interface XMLPipeLine
  {
   XMLStreamWriterWriter getXMLStreamWriter ();
   Enumeration getMembers (Class addClass);
   public void waitForCompletion () throws IOException;
  }
