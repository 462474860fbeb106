package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;

/** 
 * XML container interface.
 *
 * interface for objects that can have XML children.
 */

public interface ContainerNode
{
  /** 
   * Enumerates the children of this container. Each will be
   * an XmlNode.
   *
   * @return an enumeration of the children.
   */

  Enumeration children ();


  /**
   * Adds a child to this parent.
   *
   * @param child the object to add as a child.
   */
  
  void addChild (XmlNode child);
} // ContainerNode
