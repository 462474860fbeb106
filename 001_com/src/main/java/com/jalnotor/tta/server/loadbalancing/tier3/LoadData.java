package com.jalnotor.tta.server.loadbalancing.tier3;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * <p>
 * This class encapsulates all of the load balancing information for a specific host.
 */
public class LoadData implements IConfigNames {

    protected String m_name;
    protected int     m_sessionCost;
    protected int     m_sessionLifetime;
    protected String m_normalisedName;
    protected int m_launchState;
    protected Hashtable<String, Integer> m_hashSpareCap; // stored by weighting key and int of spare capacity
    protected long m_loadTimeout;
    protected long m_expiryTime;        // the time at which this data should be considered invalid/expired

    public LoadData (String name,
                         Vector vecSpareCap,
                         int sessionCost,
                         int sessionLifetime,
                         String normalisedName,
                         int launchState) {

        this(name,
             vecSpareCap,
             sessionCost,
             sessionLifetime,
             normalisedName,
             launchState,
             0,
             0);
    }

    /**
     * Constructs a new LoadData instance.
     *
     * @param name
     * @param vecSpareCap
     * @param sessionCost
     * @param sessionLifetime
     * @param normalisedName
     * @param launchState
     * @param loadTimeout
     * @param expiryTime
     */
    public LoadData (String name,
                         Vector vecSpareCap,
                         int sessionCost,
                         int sessionLifetime,
                         String normalisedName,
                         int launchState,
                         long loadTimeout,
                         long expiryTime) {

        m_hashSpareCap = new Hashtable<String, Integer>();


        m_name = name;
        if (vecSpareCap != null)
            setSpareCapacities(vecSpareCap);
        m_sessionCost = sessionCost;
        m_sessionLifetime = sessionLifetime;

        m_normalisedName = normalisedName;
        if (m_normalisedName == null)
            m_normalisedName = T3Host.normaliseName(name);

        m_launchState = launchState;
        m_loadTimeout = loadTimeout;
        m_expiryTime = expiryTime;
    }

    /**
     * Sets the spare capacity for the supplied weighting, as supplied by name=intValue
     *
     * @param strSpareCapacity  a spare capacity in the format name=intValue
     */
    public void setSpareCapacity (String strSpareCapacity) {
        // Splits at the first '='. A string with no '=' is ignored, and a value that is not an int
        // is ignored too.
        int index = strSpareCapacity.indexOf('=');
        if (index == -1)
            return;

        String strName = strSpareCapacity.substring(0, index);
        String strValue = strSpareCapacity.substring(++index);
        try {
            setSpareCapacity (strName, Integer.valueOf(strValue));
        }
        catch (NumberFormatException e) {
           // do nothing if can't parse value
        }
    }

    /**
     * Set all of the spare capacities, which are each supplied by name=intValue
     *
     * @param vec
     */
    public void setSpareCapacities (Vector vec) {

        // drop the "w" entry unless the new capacities still carry w=0
        if ( m_hashSpareCap.containsKey("w") && vec != null && ! vec.contains ("w=0")) {
            m_hashSpareCap.remove("w");
        }

        if (vec != null) {
            for (Enumeration e = vec.elements(); e.hasMoreElements(); ) {
                setSpareCapacity ((String) e.nextElement());
            }
        }
    }

    /**
     * Sets the spare capacity for the specified weighting.
     *
     * @param strWeighting the weighting key
     * @param spareCapacity
     */
    public void setSpareCapacity (String strWeighting, int spareCapacity) {
        m_hashSpareCap.put (strWeighting, spareCapacity);
    }

    public void setSpareCapacity (String strWeighting, Integer spareCapacity) {
        m_hashSpareCap.put (strWeighting, spareCapacity);
    }

    public int getSpareCapacity (String weight) {

        // Unknown weightings give 0. While any "w" entry exists, every known weighting reports 1
        // whatever its value.
        Integer iCap = m_hashSpareCap.get (weight);
        if (iCap == null)
           return 0;
        else
           if (m_hashSpareCap.containsKey("w")) {
               return 1;
           }
           else {
               return iCap.intValue();
           }
    }

    /**
     * True only if the key exists and its stored value equals the parsed int. A null, a missing
     * '=' or an unparseable value gives false.
     */
    public boolean capacityEqual (String strSpareCapacity) {
        if (strSpareCapacity == null)
            return false;

        int index = strSpareCapacity.indexOf('=');
        if (index == -1)
            return false;

        String strName = strSpareCapacity.substring(0, index);
        String strValue = strSpareCapacity.substring(index+1);

        Integer iValue = m_hashSpareCap.get(strName);
        if (iValue == null)
           return false;

        try {
           return (iValue.equals (Integer.valueOf(strValue)));
        }
        catch (NumberFormatException e) {
           return false;
        }
    }

    public int size() {
        return m_hashSpareCap.size();
    }

    /**
     * One "key=value" attribute value per spare capacity entry. The order follows the Hashtable
     * and is not fixed.
     */
    public Attribute asAttribute (String strName) {
        StringBuilder sb = new StringBuilder();
        BasicAttribute attr = new BasicAttribute (strName);
        for (Map.Entry<String, Integer> entry : m_hashSpareCap.entrySet()) {
            sb.append (entry.getKey()).append("=").append(entry.getValue().toString());
            attr.add ( sb.toString() );

            // reset the builder for the next entry
            sb.setLength(0);
        }
        return attr;
    }

    /**
     * Set the launch state of this instance.
     * <p>
     * See <code>T3Host.getStateString(launchState)</code> to render
     * a sensible string for a launch state.
     *
     * @param launchState - one of the launchstate values.
     */
    public void launchState (int launchState) {
        m_launchState = launchState;
    }

    /**
     * Set the name of this instance to the supplied value.
     *
     * @param name
     */
    public void name (String name) {
        m_name = name;
        // Kept in step with the name, as the constructor does.
        m_normalisedName = T3Host.normaliseName(name);
    }

    /**
     * Set the expiry time of this instance to the supplied value.
     * <p>
     * This is the time at which this instance should be
     * considered out of date.
     *
     * @param expiryTime
     */
    protected void setExpiryTime (long expiryTime) {
        m_expiryTime = expiryTime;
    }

    /**
     * Get the expiry time of this instance.
     * <p>
     * Once this time has passed it can be considered out of date.
     *
     * @return expiryTime
     */
    protected long getExpiryTime () {
        return m_expiryTime;
    }

    /**
     * Gets the load timeout value for this host.
     *
     * @return loadTimeout
     */
    protected long getLoadTimeout () {
        return m_loadTimeout;
    }

    @Override
    public String toString() {
        Date d = new Date (m_expiryTime);
        return m_name + " spare capacity(s):" + m_hashSpareCap + " sessionCost " + m_sessionCost + " sessionLifetime " + m_sessionLifetime + " normalisedName " + m_normalisedName + " launchState " + T3Host.getStateString (m_launchState) + " loadTimeout " + m_loadTimeout + " expiryTime " + m_expiryTime + " (" + d.toString() + ")";
    }

}
