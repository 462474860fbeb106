/*
 * Keys a SOAP method by lower-cased name and argument types. Name matching therefore ignores case,
 * and a WebservicesConnectionInfo parameter accepts any subtype.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

class SOAPMethodSignature
{
  private String name;
  private Class[] argtypes;
  
  SOAPMethodSignature(String name, Class[] argtypes)
  {
    this.name = name.toLowerCase();
    this.argtypes = argtypes;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  /**
   * Where the other signature's parameter is exactly WebservicesConnectionInfo, this one's may be
   * any type assignable to it, such as SOAPConnectionInfo. Every other position needs the same
   * class, and the relaxation looks only at the other signature's types.
   */
  public boolean equals(Object o)
  {
    if ((o == null) || (!(o instanceof SOAPMethodSignature))) {
      return false;
    }
    SOAPMethodSignature other = (SOAPMethodSignature)o;
    if (!this.name.equals(other.name)) {
      return false;
    }
    if (this.argtypes.length != other.argtypes.length) {
      return false;
    }
    for (int i = 0; i < this.argtypes.length; i++) {
      if (other.argtypes[i] == WebservicesConnectionInfo.class)
      {
        if (!other.argtypes[i].isAssignableFrom(this.argtypes[i])) {
          return false;
        }
      }
      else if (!this.argtypes[i].equals(other.argtypes[i])) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Any WebservicesConnectionInfo subtype adds the base class's hash, so two signatures that
   * equals accepts also hash alike.
   */
  public int hashCode()
  {
    int h = this.name.hashCode();
    for (int i = 0; i < this.argtypes.length; i++) {
      if (WebservicesConnectionInfo.class.isAssignableFrom(this.argtypes[i]))
      {
        h += WebservicesConnectionInfo.class.hashCode();
      }
      else
      {
        h += this.argtypes[i].hashCode();
      }
    }
    return h;
  }
}
