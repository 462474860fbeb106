/*
 * Contract for launchable objects: expose the name attribute, the full attribute set and its hosts
 * attribute, and let attributes be added or replaced.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 *
 * Interface that all launchable objects implement.
 *
 */
public interface ILaunchObject
{   
    public Attribute  toAttribute();
    public Attributes getAttributes();
    public Attribute  getHosts();
    public Attribute  put(String attribName, Object value);
    public Attribute  put(Attribute attrib);
}
