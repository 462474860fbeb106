package com.sun.directoryservices.control;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * A set of named controls, held as JNDI attributes.
 */
public class DirectoryControls
        implements Serializable {

    private static final long serialVersionUID = -6592395848401801028L;
    /**
     * The no-argument BasicAttributes is case-sensitive, so "search.COUNT_LIMIT" and
     * "search.count_limit" are different controls.
     */
    protected Attributes controls = new BasicAttributes();

    public DirectoryControls() {
        super();
    }

    /**
     * Add a set of {@link Attributes} as {@code Controls} to the
     * configured DirectoryControls context.  This is
     * used to easily construct DirectoryControls with a set of default
     * values as well as to overlay a set of overrides on an existing
     * set of defaults.
     *
     * @param controls Attributes to add.
     * @throws DirectoryServiceException
     */
    @SuppressWarnings("unchecked")
    public DirectoryControls(Attributes controls)
            throws DirectoryServiceException {
        super();
        // A later attribute with the same ID replaces an earlier one, so overlays win over
        // defaults.
        addAll(controls);
    }

    public DirectoryControls(DirectoryControls controls)
            throws DirectoryServiceException {
        super();
        // Only the set is new. The Attribute objects are shared with the source, so changing one
        // attribute's values shows in both.
        addAll(controls.controls);
    }

    /**
     * @return true if no controls are set
     */
    public boolean empty() {
        return controls.size() == 0;
    }

    /**
     * Add a {@link javax.naming.directory.Attribute} as a {@code Control}
     * to the DirectoryControls context.
     *
     * @param control Attribute to add
     */
    public void add(Attribute control) {
        controls.put(control);
    }

    /**
     * Add an Object as a control.  This will convert then object into an
     * {@link javax.naming.directory.Attribute}, multi-value
     * attributes for {@code Collection} and {@code Array} valued objects.
     *
     * @param name  Name of the object to add
     * @param value Object to be added
     */
    public void add(String name, Object value) {
        BasicAttribute att = new BasicAttribute(name);
        // The value must be non-null, and an array must be an Object array (e.g. String[]). A
        // primitive array such as int[] fails the cast.
        if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    att.add(att.size(), array[i]);
                }
            }
        } else if (value instanceof Collection) {
            Collection collection = (Collection) value;
            for (Object val : collection) {
                if (val != null) {
                    // The attribute is unordered, so duplicate values in the collection collapse
                    // to one.
                    att.add(val);
                }
            }
        } else {
            att.add(value);
        }
        // This replaces any existing control of the same name rather than appending values.
        controls.put(att);
    }

    /**
     * Add a set of {@link Attributes} as {@code Controls} to the
     * configured DirectoryControls context.  This is
     * used to easily construct DirectoryControls with a set of default
     * values as well as to overlay a set of overrides on an existing
     * set of defaults.
     *
     * @param controls Java JNDI attributes to add.
     * @throws DirectoryServiceException
     */
    public final void addAll(Attributes controls) throws DirectoryServiceException {
        try {
            NamingEnumeration<? extends Attribute> atts = controls.getAll();
            while (atts.hasMore()) {
                this.controls.put(atts.next());
            }
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    public Attribute remove(String name) {
        return controls.remove(name);
    }

    /**
     * Get the named control or null if no such control
     */
    public Attribute get(String name) {
        return controls.get(name);
    }

    /**
     * Get all of the controls of this provider control
     */
    public Attributes getAll() {
        return controls;
    }

    /**
     * Get the control value for the controlName identified control value
     * element with ordinal position index.
     *
     * @return null if controlName is not defined for this control or
     *         the value at index is out of range.
     */
    public Object getValue(String controlName, int index)
            throws DirectoryServiceException {
        // getValues returns an empty array for a missing control, so a missing control and an
        // out-of-range index both give null here.
        Object[] values = getValues(controlName);
        if ((values == null)
                || (index < 0)
                || (values.length <= index)) {
            return null;
        }
        return values[index];
    }

    /**
     * Get the control value for the controlName identified control value
     * element with ordinal position index.
     * toString() is invoked on the object.
     *
     * @return null if controlName is not defined for this control or
     *         the value at index is out of range.
     */
    public String getStringValue(String controlName, int index)
            throws DirectoryServiceException {
        Object[] values = getValues(controlName);
        if ((values == null)
                || (index < 0)
                || (values.length <= index)) {
            return null;
        }
        return values[index].toString();
    }

    /**
     * Get the control value for the controlName identified control value
     * element with ordinal position index.
     * This value is expected to convert to a boolean value as defined by
     * {@link Boolean#parseBoolean(String)}.
     *
     * @return false if controlName is not defined for this control or
     *         the value at index is not set to true.
     */
    public boolean getBooleanValue(String controlName, int index)
            throws DirectoryServiceException {
        // Only "true", in any case, gives true. "yes", "1" and a missing control all give false.
        String[] values = getStringValues(controlName);
        if ((values == null)
                || (index < 0)
                || (values.length <= index)) {
            return false;
        }
        return Boolean.parseBoolean(values[index]);
    }

    /**
     * Get the indicated control value at the indicated index as a
     * {@link java.lang.Number}.
     *
     * @param controlName Name of control to fetch the value of.
     * @param index       Index of the value to fetch.
     * @return The value as a number.
     */
    public Number getNumberValue(String controlName, int index)
            throws DirectoryServiceException {
        Number res = null;
        try {
            Object value = getValue(controlName, index);
            // String values parse as Double, so "5" becomes 5.0. Any other type, or a missing
            // control, gives null.
            if (value instanceof Number) {
                res = (Number) value;
            } else if (value instanceof String) {
                res = Double.valueOf((String) value);
            }
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed to get number control value : {0}", new Object[]{ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        } catch (NumberFormatException nfe) {
            throw new ControlConfigException("Control not a numeric value", nfe, get(controlName));
        }

        return res;
    }

    public Object[] getValues(String controlName) throws DirectoryServiceException {
        try {
            Attribute control = get(controlName);
            // A missing or value-less control gives an empty array, never null.
            if ((control == null) || (control.size() == 0)) {
                return new Object[0];
            }
            Object[] values = new Object[control.size()];
            for (int i = 0; i < control.size(); i++) {
                values[i] = control.get(i);
            }
            return values;
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    public <T> T[] getValues(String controlName, T[] buffer) throws DirectoryServiceException {
        // Null values are left out, unlike getValues(String). The buffer is filled in place if it
        // is large enough.
        return getValuesList(controlName, new ArrayList<T>()).toArray(buffer);
    }

    public <T> List<T> getValuesList(String controlName, List<T> list) throws DirectoryServiceException {
        try {
            Attribute control = get(controlName);
            if ((control == null) || (control.size() == 0)) {
                return list;
            }
            for (int i = 0; i < control.size(); i++) {
                // The cast is unchecked. A wrong element type only fails when the caller reads the
                // element.
                T obj = (T) control.get(i);
                if (obj != null) {
                    list.add(obj);
                }
            }
            return list;
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    /**
     * Retrieves Java Map object from delimited String control values
     * -- pattern is {@code key=value}
     */
    public Map<String, String> getValuesMap(String controlName, Map<String, String> map)
            throws DirectoryServiceException {
        try {
            Attribute control = get(controlName);
            if ((control == null) || (control.size() == 0)) {
                return map;
            }
            // parse each line, using '=' as delimiter between key value
            for (int i = 0; i < control.size(); i++) {
                String entry = (String) control.get(i);
                if (entry != null) {
                    // Only the first two fields count. "a=b=c" gives a->b, "=x" gives ""->x, and
                    // "k=" gives k->"" with k untrimmed. A lone "=" splits to nothing and is
                    // rejected. Non-String values fail the cast.
                    String[] parts = entry.split("=");
                    if (parts.length >= 2) {
                        map.put(parts[0].trim(), parts[1].trim());
                    } else if (parts.length == 1) {
                        map.put(parts[0], "");
                    } else {
                        throw configException("Failed to parse key-value pair", controlName);
                    }
                }
            }

            return map;
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    public String[] getStringValues(String controlName)
            throws DirectoryServiceException {
        try {
            Attribute control = get(controlName);
            if ((control == null) || (control.size() == 0)) {
                return new String[0];
            }
            String[] values = new String[control.size()];
            for (int i = 0; i < control.size(); i++) {
                values[i] = control.get(i).toString();
            }
            return values;
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    /**
     * @return a List<String> version of the String[] returned by
     *         getStringValues()
     */
    public List<String> getStringValuesAsList(String controlName)
            throws DirectoryServiceException {
        try {
            Attribute control = get(controlName);
            if ((control == null) || (control.size() == 0)) {
                return new ArrayList<String>();
            }

            List<String> values = new ArrayList<String>(control.size());
            for (int i = 0; i < control.size(); i++) {
                values.add(i, control.get(i).toString());
            }
            return values;
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    /**
     * If only a single value (common case), this can easily be used to
     * perform simple type casting.  Otherwise an Array type will be returned,
     * typed to the class of the values if they all share the same class,
     * or Object if they do not.
     * <p/>
     * If Object type is desired, {@link #getValues(String)} should be used.
     *
     * @return Class of the contained value, or an Array class for
     *         multiple values; null if the control has no values.
     */
    public Class getType(String controlName) throws DirectoryServiceException {
        Attribute control = get(controlName);
        int controlSize;
        // controlSize is assigned inside the condition and is reused below.
        if ((control == null) || ((controlSize = control.size()) == 0)) {
            return null;
        } else if (controlSize == 1) {
            try {
                // A single value reports its own class (String.class, not String[].class).
                return control.get().getClass();
            } catch (NamingException ne) {
                // fall through to the per-value type detection below
                controlException(ne);
            }
        }
        Object[] values = new Object[controlSize];
        Class possibleType = null;
        for (int i = 0; i < controlSize; i++) {
            try {
                values[i] = control.get(i);
            } catch (NamingException ne) {
                throw controlException(ne);
            }
            if (values[i] != null) {
                Class valueKlass = values[i].getClass();
                // Null values are skipped. A second distinct class turns the result into
                // Object[].class. Subclasses count as distinct.
                if ((possibleType != null) && (valueKlass != possibleType)) {
                    // if only one type found use that type, otherwise
                    // default to Object Array[] type.
                    return Array.newInstance(Object.class, 0).getClass();
                }
                possibleType = valueKlass;
            }
        }
        return Array.newInstance(possibleType, 0).getClass();
    }

    /**
     * Determine if boolean control is set - i.e. if it has a value equal to true.
     *
     * @param controlName Name of control to determine if set
     * @return True if the control is set (equals true).
     */
    public boolean isSet(String controlName) throws DirectoryServiceException {

        // A control that is present but empty or multi-valued is false, never an error.
        if (!contains(controlName)) {
            return false;
        }
        Attribute control = controls.get(controlName);
        if ((control == null) || (control.size() == 0)) {
            // this control is defined to have no values.
            return false;
        } else if (control.size() > 1) {
            // multiple values -- treat as false
            return false;
        }

        try {
            Object obj = control.get();
            if (obj == null) {
                // this control is defined to have no values.
                return false;
            } else if (obj instanceof java.lang.Boolean) {
                return (Boolean) obj;
            } else {
                // Non-Boolean values go through parseBoolean, so "TRUE" is true and "yes" is
                // false.
                return Boolean.parseBoolean(obj.toString());
            }
        } catch (NamingException nx) {
            throw controlException(nx);
        }
    }

    public boolean contains(String name) {
        return controls.get(name) != null;
    }

    /**
     * Create a copy of this object with the given controls overlaid on it.
     *
     * @param controls Controls to overlay on a copy of this object.
     * @return A new DirectoryControls object with this and controls
     *         applied in-order.
     */
    public DirectoryControls merge(DirectoryControls controls)
            throws DirectoryServiceException {
        // A fresh copy is always returned, so the caller may change it without touching this set.
        if ((controls == null)
                || (controls == this)
                || controls.empty()
                || (controls.controls == this.controls)) {
            return new DirectoryControls(this);
        }

        DirectoryControls mergedControls = new DirectoryControls(this);
        // The overlay is added last, so its entries replace same-named ones from this set.
        mergedControls.addAll(controls.getAll());
        return mergedControls;
    }

    /**
     * This only fills names that are absent. An existing control keeps its values even if it has
     * none.
     */
    public void addDefaults(DirectoryControls defaults)
            throws DirectoryServiceException {

        if ((defaults == null)
                || (defaults == this)
                || defaults.empty()
                || (defaults.controls == controls)) {
            return;
        }
        try {
            NamingEnumeration<? extends Attribute> atts = defaults.controls.getAll();
            while (atts.hasMore()) {
                Attribute attribute = atts.next();
                if (!contains(attribute.getID())) {
                    controls.put(attribute);
                }
            }
        } catch (NamingException ne) {
            throw controlException(ne);
        }
    }

    /**
     * Constructs an {@link InvalidControlStateException} exception
     * appropriate for the case when a control is of invalid type.
     *
     * @param controlName    Control name, that is of invalid type.
     * @param expectedType   Expected type of the control.
     * @return InvalidControlStateException with an appropriate message.
     */
    public InvalidControlStateException invalidControlTypeException(String controlName, Class expectedType) {

        Attribute invalidControl = get(controlName);
        String actualType = "None";
        String message;
        Exception cause = null;

        try {
            if (invalidControl != null && invalidControl.size() > 0) {
                // The size check guarantees at least one value, so getType does not return null
                // here.
                actualType = getType(controlName).getName();
            }
            message = "Attribute " + controlName + " should be '" + expectedType.getName() +
                    "' but is '" + actualType + "'";
        } catch (DirectoryServiceException dse) {
            cause = dse;
            message = dse.getMessage();
        }
        return new InvalidControlStateException(invalidControl, cause, message);
    }

    /**
     * Fetch a new DirectoryControls containing the controls whose names
     * start with the given prefix.
     *
     * @param prefix Prefix of the control names to include
     * @return DirectoryControls with a new subset of controls
     *         matching the prefix
     */
    public DirectoryControls getByPrefix(String prefix) {
        DirectoryControls subset = new DirectoryControls();

        // The match is case-sensitive. The subset shares the Attribute objects with this set.
        NamingEnumeration<String> keys = controls.getIDs();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.startsWith(prefix)) {
                subset.add(controls.get(key));
            }
        }

        return subset;
    }

    /**
     * Convert the {@code Controls}, represented as {@code Attributes}
     * into a Java Hashtable.  If multiple values exist for an attribute,
     * an {@code Object[]} of the values is added instead of the single value.
     *
     * @return A Hashtable based on the controls.
     * @throws DirectoryServiceException
     */
    public Hashtable<String, Object> asHashtable() throws DirectoryServiceException {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();

        try {
            NamingEnumeration<String> keys = controls.getIDs();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                Attribute att = controls.get(key);
                if (att != null && att.size() > 0) {
                    // Multi-valued controls become Object[]. A single null value is skipped
                    // because Hashtable rejects nulls.
                    Object value = (att.size() == 1) ? att.get() : getValues(key);
                    if (value != null) {
                        ht.put(key, value);
                    }
                }
            }
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed to load controls as Hashtable : {0}", new Object[]{ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return ht;
    }

    /**
     * Get the DirectoryControls subcontrol name, named by the string
     *
     * @param name Name of the DirectoryControl subcontrol to return
     * @return The DirectoryControls subcontrol, named by the string
     * @throws DirectoryServiceException
     */
    public DirectoryControls getDirectoryControls(String name) throws DirectoryServiceException {

        if (!contains(name)) {
            return null;
        }

        // A missing control gives null, while a present control of another type throws.
        Object obj = getValue(name, 0);

        if (obj instanceof DirectoryControls) {
            return (DirectoryControls) getValue(name, 0);
        } else {
            throw configException("Attribute value is not a DirectoryControls object", name);
        }
    }

    /**
     * Constructs a MissingControlException appropriate for the case
     * when a control is missing.
     *
     * @param controlName    Name of the missing control
     * @return MissingControlException to be thrown with an appropriate message.
     */
    public MissingControlException missingControlException(String controlName) {
        String message = "Control " + controlName + " is required but missing";
        return new MissingControlException(message, controlName);
    }

    public ControlConfigException configException(String message, String name) {
        // get may return null for an unknown name. The message then ends in ": null".
        return new ControlConfigException(message, get(name));
    }

    ////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////
    private DirectoryServiceException controlException(NamingException ne) {
        String message = "Control Error : " + ne.getMessage();
        return new DirectoryServiceException(message, ne);
    }


}
