package com.jalnotor.tta.server.security.cfgtools;

import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * SecuritySet
 * Class to store the entire set of security methods
 * given by a comma-separated security string.
 */
public class SecuritySet
    {

    /**
     * A hash set, so repeated methods such as "std,std" are stored once and iteration order is not
     * the input order.
     */
    AbstractCollection<SecurityMethod> security = new HashSet<SecurityMethod>();

    /**
     * Primary constructor based on a comma-separated security string
     *
     * @param securityString
     * @throws SecurityConfigException if a method in the string is invalid
     */
    public SecuritySet(String securityString) throws SecurityConfigException
    {
        // A null string gives an empty set, not an error.
        if (securityString == null) return;

        SecurityEnumeration securityEnum = new SecurityEnumeration(securityString);

        SecurityMethod tmpMethod;
        while (securityEnum.hasMoreElements())
        {
            tmpMethod = (SecurityMethod) securityEnum.nextElement();
            // The first invalid token aborts construction; methods added before it are dropped
            // along with the object.
            if (!tmpMethod.getIsValid()) throw new SecurityConfigException("Invalid security string: Invalid method - " + tmpMethod.getSecurityString());
            security.add(tmpMethod);
        }
    }

    /**
     * Return the security settings as a comma-separated string
     * 
     * @return security settings string 
     */
    @Override
    public String toString()
    {
        StringBuilder results = new StringBuilder();
        Iterator i = security.iterator();
        // Puts commas only between entries, so one method gives "ssl" and an empty set gives "".
        if (i.hasNext())
        {
            results.append(((SecurityMethod)i.next()).getSecurityString());
            while (i.hasNext())
                results.append(",").append(((SecurityMethod)i.next()).getSecurityString());
        }
        return results.toString();
    }

    /**
     * Add a security method
     * @param method - security method to add
     */
    public void addSecurityMethod(SecurityMethod method)
    {
        if (method == null) return;
        // The contains check adds nothing over a set's add; either way duplicates are ignored.
        if (!security.contains(method)) security.add(method);
    }

    /**
     * Removes a security method
     * 
     * @param method - security method to remove
     * @return true - security method removed, false - not removed
     */
    public boolean removeSecurityMethod(SecurityMethod method)
    {
        return security.remove(method);
    }

    /**
     * Return an iterator for the set of securing methods
     * @return Iterator of Securing method objects
     */
    public Iterator<SecurityMethod> getSecurityMethods()
    {
        return security.iterator();
    }

    /**
     * Return whether a certain security method is available in this set
     * @param method - security method to check for
     * @return true - method is contained in set, false - method is not contained in set
     */
    public boolean contains(SecurityMethod method)
    {
        return security.contains(method);
    }

}
