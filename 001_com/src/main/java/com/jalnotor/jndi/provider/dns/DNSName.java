package com.jalnotor.jndi.provider.dns;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

/**
  @class DNSName
  <code>DNSName</code> is a subclass of <code>CompoundName</code> for DNS host
  naming syntax.
  <br>
  Instances of this class are mutable (as specified in the superclass).
  Accessing its components <I>always</I> returns Strings.
  A DNSName with more than one component may not contain zero length components, and
  components are ordered right-to-left (i.e "<code>dev.example.com</code>" means "com" is the
  root of the hierarchy, and the farthest away from the partiular host).
*/
public final class DNSName extends CompoundName implements Cloneable{

    private static final long serialVersionUID = -6972632771799774268L;
    private static Vector sm_Empty = new Vector(0);;
    private static Properties nameprops = new Properties();

    static {
        nameprops.put("jndi.syntax.direction", "right_to_left");
        nameprops.put("jndi.syntax.separator", ".");
        nameprops.put("jndi.syntax.ignorecase", "true");
    }


    public
    DNSName()
    {
        this(sm_Empty.elements());
    }

    /**
      @see Name
      @see CompoundName
    */

    public
    DNSName(String name)
    throws InvalidNameException {

        super(name, nameprops);
        // Check that each element is valid.
        if (size() > 1) {
            for (int i = 0; i < size(); i++) {
                if (get(i).length() == 0)
                    throw
                        new InvalidNameException("Empty components are not permitted: " + name);
            }
        }
    }
    //
    // Note : this constructor is only called with components that are already
    // valid (from clone() and for the empty name), so there's no check here.
    //
    protected
    DNSName(Enumeration components) {
        super(components, nameprops);
    }


    /**
      Return a copy of this object with the same components.
    */
    public Object
    clone() {
        return new DNSName(getAll());
    }
}
