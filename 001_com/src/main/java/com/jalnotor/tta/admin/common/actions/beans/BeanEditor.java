package com.jalnotor.tta.admin.common.actions.beans;

import java.awt.BorderLayout;
import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 *  BeanEditor class provides a medium for manipulating a JavaBean via its
 *  <code>PropertyDescriptor</code>s and via matching <code>Method</code>s.
 *  Please note that values with out a set method will not be set on the
 *  bean.
 */
public class BeanEditor {

    public static final int BEANOPER_ILLEGAL        = -1;

    public static final int BEANOPER_REPARR         = 0;

    public static final int BEANOPER_INSERT         = 1;

    public static final int BEANOPER_APPEND         = 2;

    public static final int BEANOPER_REPLACE        = 3;

    public static final int BEANOPER_REMOVE        = 4;

    private DirContext      tfnRoot        = null;

    private Name             beanName       = null;

    private Object          bean           = null;

    private BeanInfo        beanInfo       = null;

    /** A list of descriptors, sorted by display name in descending order */
    private Vector          sortedProps    = null;

    /**
     *  Create a <CODE>BeanEditor</CODE> that wraps a bean that is stored on a
     *  GIS server at the <CODE>tfnName</CODE> relative to the
     *  <CODE>tfnRoot</CODE> <CODE>DirContext</CODE>
     *
     *@param  tfnRoot              the <CODE>DirContext</CODE> used as the base
     *      of the <CODE>tfnName</CODE> <CODE>Name</CODE>
     *@param  tfnName              the <CODE>Name</CODE> of the bean on the
     *      server
     *@param  examSuperClass       also expose the methods of the super class,
     *      <CODE>false</CODE> if only the given bean class is be exposed
     *@throws  NamingException       if there is a problem accessing the TFN
     *      server
     *@exception  BeanModificationException   if problem occur in editing the
     *      bean
     */
    public BeanEditor(DirContext tfnRoot, Name tfnName, boolean examSuperClass)
             throws NamingException, BeanModificationException {
        this.tfnRoot = tfnRoot;
        this.beanName = tfnName;
        try {
            // Only NameNotFoundException is turned into BeanNotFoundException; any other
            // NamingException propagates to the caller unchanged.
            bean = this.tfnRoot.lookup(beanName);
        } 
        catch (NameNotFoundException nnfe) {
            throw new BeanNotFoundException(tfnName.toString());
        }
        initialise(examSuperClass);
    }

    /**
     *  Create a <CODE>BeanEditor</CODE> that wraps a bean that is stored on a
     *  GIS server at the <CODE>tfnName</CODE> relative to the
     *  <CODE>tfnRoot</CODE> <CODE>DirContext</CODE> with the bean classes
     *  exposure set to false
     *
     *@param  tfnRoot              the <CODE>DirContext</CODE> used as the base
     *      of the <CODE>tfnName</CODE> <CODE>Name</CODE>
     *@param  tfnName              the <CODE>Name</CODE> of the bean on the
     *      server
     *@exception  NamingException    if there is a problem accessing the TFN
     *      server
     *@exception  BeanModificationException   if there is a problem accessing
     *      the bean
     */
    public BeanEditor(DirContext tfnRoot, Name tfnName)
             throws NamingException, BeanModificationException {
        this(tfnRoot, tfnName, false);
    }

    /**
     *  Create a <CODE>BeanEditor</CODE> that wraps a bean that is stored on a
     *  GIS server at the <CODE>tfnName</CODE> relative to the
     *  <CODE>tfnRoot</CODE> <CODE>DirContext</CODE>
     *
     *@param  tfnRoot              the <CODE>DirContext</CODE> used as the base
     *      of the <CODE>tfnName</CODE> <CODE>Name</CODE>
     *@param  tfnName              the <CODE>String</CODE> representation of
     *      the <CODE>Name</CODE>, relative to the <CODE>tfnRoot</CODE> for
     *      which the bean is stored
     *@param  examSuperClass       also expose the methods of the super class,
     *      <CODE>false</CODE> if only the given bean class is be exposed
     *@exception  NamingException    if there is a problem accessing the TFN
     *      server
     *@exception  InvalidNameException  <CODE>tfnName</CODE> was not a valid
     *      <CODE>Name</CODE>
     *@exception  BeanModificationException   if there is a problem accessing
     *      the bean
     */
    public BeanEditor(DirContext tfnRoot, String tfnName, boolean examSuperClass)
             throws InvalidNameException, NamingException, BeanModificationException {
        this(tfnRoot, new CompositeName(tfnName), examSuperClass);
    }

    /**
     *  Create a <CODE>BeanEditor</CODE> that wraps a bean that is stored on a
     *  GIS server at the <CODE>tfnName</CODE> relative to the
     *  <CODE>tfnRoot</CODE> <CODE>DirContext</CODE> with the exposure (or
     *  methods and properties for the given object's clas) set tp false
     *
     *@param  tfnRoot              the <CODE>DirContext</CODE> used as the base
     *      of the <CODE>tfnName</CODE> <CODE>Name</CODE>
     *@param  tfnName              the <CODE>String</CODE> representation of
     *      the <CODE>Name</CODE>, relative to the <CODE>tfnRoot</CODE> for
     *      which the bean is stored
     *@exception  NamingException    if there is a problem accessing the TFN
     *      server
     *@exception  InvalidNameException  <CODE>tfnName</CODE> was not a valid
     *      <CODE>Name</CODE>
     *@exception  BeanModificationException   if there is a problem accessing
     *      the bean
     */
    public BeanEditor(DirContext tfnRoot, String tfnName)
             throws InvalidNameException, NamingException, BeanModificationException {
        this(tfnRoot, new CompositeName(tfnName), false);
    }

    /**
     *  Create a <CODE>BeanEditor</CODE> that wraps a bean that is not
     *  currently stored on a GIS server. The class is exposed by only the
     *  given bean class.
     *
     *@param  bean                 the bean that is to be wrapped by the bean
     *      editor
     *@exception  BeanModificationException   if there is a problem accessing
     *      the bean
     */
    public BeanEditor(Object bean) throws BeanModificationException {
        this(bean, false);
    }

    /**
     *  Create a <CODE>BeanEditor</CODE> that wraps a bean that is not
     *  currently stored on a GIS server
     *
     *@param  bean                 the bean that is to be wrapped by the bean
     *      editor
     *@param  examSuperClass       also expose the methods of the super class,
     *      <CODE>false</CODE> if only the given bean class is be exposed
     *@exception  BeanModificationException   if there is a problem accessing
     *      the bean
     */
    public BeanEditor(Object bean, boolean examSuperClass) throws BeanModificationException {
        this.bean = bean;
        initialise(examSuperClass);
    }

    /**
     *  Initialise the bean editor
     *
     *@param  examSuperClass       also expose the methods of the super class,
     *      <CODE>false</CODE> if only the given bean class is be exposed
     *@exception  BeanModificationException   If there is a problem gathering
     *      the exposed methods
     */
    private void initialise(boolean examSuperClass) throws BeanModificationException {
        try {
            if (examSuperClass) {
                beanInfo = Introspector.getBeanInfo(bean.getClass());
            } 
            else {
                // Passing the superclass as the stop class limits introspection to properties
                // declared on the bean's own class. For a bean whose direct superclass is Object,
                // both branches give the same descriptors apart from Object's "class" property.
                beanInfo = Introspector.getBeanInfo(bean.getClass(), bean.getClass()
                        .getSuperclass());
            }
            createSortedTable();
        } 
        catch (IntrospectionException ie) {
            // beanName is null when the editor wraps a bean object directly; the bean's class
            // name is reported on that path instead.
            throw new BeanExamException(beanName != null ? beanName.toString() : bean.getClass().getName(), ie);
        }
    }

    /**
     *  Get the <CODE>BeanInfo</CODE> for the bean's class
     *
     *@return    the <CODE>BeanInfo</CODE> for the bean's clas
     */
    public BeanInfo getBeanInfo() {
        return beanInfo;
    }

    /**
     *  Get the <CODE>PropertyDescriptor</CODE> that has a diplay name equal to
     *  the given string
     *
     *@param  propName             the display name of the property that is
     *      held in the given <CODE>PropertyDescriptor</CODE>
     *@return    the property descriptor for the given display name or
     *      <CODE>null</CODE> if it was not found
     */
    public PropertyDescriptor getPDFor(String propName) {
        int vLen = sortedProps.size();
        PropertyDescriptor pd = null;
        for (int i = 0; i < vLen; i++) {
            PropertyDescriptor curPd = (PropertyDescriptor) sortedProps.elementAt(i);
            int diff = propName.compareTo(curPd.getDisplayName());
            if (0 == diff) {
                pd = curPd;
                break;
            } 
            else if (diff > 0) {
                // The list is sorted descending, so the name cannot follow
                break;
            }
        }
        return pd;
    }

    /**
     *  Get the property for the given <CODE>propName</CODE> as a
     *  <CODE>String</CODE> array. The first element always holds the
     *  property's display name; the following elements hold the property's
     *  value, or for indexed properties one element per indexed value.
     *
     *@param  propName             the property's display name
     *@return    the properties attributes, as a <CODE>String</CODE> array
     *@exception  NoSuchPropException  The property for the given property name
     *      (<CODE>propName</CODE>) does not exist
     *@see       #getAllPropsAsStringArray()
     */
    public String[] getPropertyAsStringArray(String propName) throws NoSuchPropException {
        PropertyDescriptor pd = getPDFor(propName);
        String[] retVal = null;
        if (pd != null) {
            retVal = pdToStringArray(pd);
        } 
        else {
            throw new NoSuchPropException(propName);
        }
        return retVal;
    }

    /**
     *  Get the properties (and their attributes) of the bean wrapped by this
     *  bean edit object,as an array. For a description of a property and its
     *  member data see <CODE>getPropertyAsStringArray</CODE>
     *
     *@return    the properties (and their attributes) of the bean
     *@see          #getPropertyAsStringArray
     */
    public String[][] getAllPropsAsStringArray() {
        String[][] retVal = null;
        // sortedProps is only still null when beanInfo was null during construction; in that case
        // the call below leaves it null and the method returns null.
        if (sortedProps == null) {
            this.createSortedTable();
        }
        if (sortedProps != null) {
            int sortedLen = sortedProps.size();
            retVal = new String[sortedLen][];
            for (int i = 0; i < sortedLen; i++) {
                retVal[i] = pdToStringArray((PropertyDescriptor) sortedProps.elementAt(i));
            }
        }
        return retVal;
    }

    /**
     *  Set the property type from its display name
     *
     *@param  name                     the display name of the property
     *@param  value                    the new value
     *@exception  InvocationTargetException    If the the invoking the write
     *      method on the bean caused an exception
     *@exception  IllegalAccessException       if the write method did not
     *      allow access
     *@exception  IllegalArgumentException     if the appropriate method had
     *      illegal arguments
     */
    public void setProperty(String name, Object value)
             throws InvocationTargetException, 
            IllegalAccessException, IllegalArgumentException {
        PropertyDescriptor pd = getPDFor(name);
        if (pd != null) {
            // Is the same class
            if (wrapperOf(pd.getPropertyType()).equals(value.getClass())) {
                Method wmeth = pd.getWriteMethod();
                if (wmeth != null) {
                    // Pass the obj; a boxed value is unwrapped for a primitive parameter
                    wmeth.invoke(bean, new Object[]{value});
                }
            } 
            // Is an indexed property
            else if (pd instanceof IndexedPropertyDescriptor && value.getClass().isArray() && Array.getLength(value) > 0) {
                boolean sameType = ((IndexedPropertyDescriptor) pd).getIndexedPropertyType()
                        .isAssignableFrom(Array.get(value, 0).getClass());
                if (sameType) {
                    int length = Array.getLength(value);
                    Object[] args = null;
                    Method wmeth = ((IndexedPropertyDescriptor) pd).getIndexedWriteMethod();
                    if (wmeth != null) {
                        // Values are written one index at a time through the indexed setter; the
                        // bean's array is neither resized nor cleared, so entries past the end of
                        // value keep their old contents.
                        for (int i = 0; i < length; i++) {
                            try {
                                args = new Object[]{new Integer(i),
                                        Array.get(value, i)};
                            } 
                            catch (IllegalArgumentException iae) {
                                continue;
                            } 
                            catch (ArrayIndexOutOfBoundsException aioobe) {
                                continue;
                            }
                            wmeth.invoke(bean, args);
                        }
                    }
                }
            }
        }
    }

    /**
     *  Get the wrapper class for a primitive type, or the type itself otherwise
     */
    private static Class wrapperOf(Class type) {
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }

    /**
     *  Set or overwrite an value in an indexed property. The <CODE>String</CODE>
     *  is converted to an object that matches the indexed property type. If
     *  there is no indexed type or the caser does not match one of the
     *  objects that <CODE>TypeMapper</CODE> can transform then an exception
     *  is thrown
     *
     *@param  name                 the diplay of the property
     *@param  index                the index of the indexed property
     *@param  setStr               the new value for the indexed property
     *@exception  BeanModificationException   if something awry happened when
     *      the bean was being modified
     *@exception  TypeConversionException     if the <CODE>setStr</CODE> could
     *      not be converted to the indexed property's time
     */
    public void setIndexedProperty(String name, int index, String setStr)
             throws BeanModificationException, TypeConversionException {
        IndexedPropertyDescriptor pd = null;
        try {
            // A non-indexed descriptor fails this cast and is reported as PropNotIndexedException.
            // A missing property returns null, the cast succeeds, and it is reported below as
            // NoSuchPropException.
            pd = (IndexedPropertyDescriptor) getPDFor(name);
        } 
        catch (ClassCastException cce) {
            throw new PropNotIndexedException(name);
        }
        if (pd == null) {
            throw new NoSuchPropException(name);
        }
        Method wmeth = pd.getIndexedWriteMethod();
        if (wmeth != null) {
            Class indxType = pd.getIndexedPropertyType();
            if (indxType != null) {
                Object newObj = TypeMapper.convert(setStr, indxType, tfnRoot);
                if (newObj != null) {
                    try {
                        wmeth.invoke(bean, new Object[]{new Integer(index),
                                newObj});
                    } 
                    catch (Exception ex) {
                        throw new BeanModificationException(ex, name);
                    }
                } 
                else {
                    throw new TypeConversionException(name, indxType, setStr);
                }
            } 
            else {
                throw new NoTypeException("Couln't get the type of indexed property: " + name);
            }
        } 
        else {
            throw new PropReadOnlyException(name);
        }
    }

    /**
     *  Set the property type from its display name. The <CODE>String</CODE>
     *  is converted to an object that matches the property type. If there is
     *  no indexed type or the caser does not match one of the objects that
     *  <CODE>TypeMapper</CODE> can transform then an exception is thrown
     *
     *@param  name                           the display name of the property
     *@param  setStr                         the value represented as a
     *      <CODE>String</CODE> object to be set tot he property
     *@exception  BeanModificationException  if something awry happened when
     *      the bean was being modified
     *@exception  TypeConversionException    if the <CODE>String</CODE> could
     *      not be converted to an object of the type that matches the property
     *      type
     */
    public void setProperty(String name, String setStr)
             throws BeanModificationException, TypeConversionException {
        // The single string is wrapped in a one-element array so that the String[] overload, with
        // its indexed fallback, does the conversion.
        setProperty(name, new String[]{setStr});
    }

    /**
     *  Set the property type from its display name. The <CODE>String</CODE>
     *  array is converted to an object that matches the property type. If
     *  there is no indexed type or the caser does not match one of the
     *  objects that <CODE>TypeMapper</CODE> can transform then an exception
     *  is thrown.
     *
     *@param  name                           the display name of the property
     *@param  setArr                         the value represented as an array
     *      of <CODE>String</CODE> objects to be set tot he property
     *@exception  BeanModificationException  if something awry happened when
     *      the bean was being modified
     *@exception  TypeConversionException    if the <CODE>String</CODE> could
     *      not be converted to an object of the type that matches the property
     *      type
     */
    public void setProperty(String name, String[] setArr)
             throws BeanModificationException, TypeConversionException {
        PropertyDescriptor pd = getPDFor(name);
        if (pd != null) {
            Class ptype = pd.getPropertyType();
            Object newObj = null;
            if (ptype != null) {
                // The whole array is first offered to TypeMapper for the property type. Only when
                // that conversion yields null does the indexed per-element path below get tried.
                newObj = TypeMapper.convert(setArr, ptype, tfnRoot);
                if (newObj != null) {
                    Method wmeth = pd.getWriteMethod();
                    if (wmeth != null) {
                        try {
                            wmeth.invoke(bean, new Object[]{newObj});
                        } 
                        catch (Exception ex) {
                            throw new BeanModificationException(ex, name);
                        }
                    }
                    else {
                        throw new PropReadOnlyException(name);
                    }
                }
                // Couldn't convert to property type - this  may mean that the item is an Indexed property
                else if (pd instanceof IndexedPropertyDescriptor) {
                    Class indexedPropType = ((IndexedPropertyDescriptor) pd).getIndexedPropertyType();
                    if (indexedPropType != null) {
                        Method wmeth = ((IndexedPropertyDescriptor) pd).getIndexedWriteMethod();
                        if (wmeth != null) {
                            int length = setArr.length;
                            // Elements are written from index 0 upward and stop at the first
                            // failure, so a conversion or invoke error can leave the bean partly
                            // updated.
                            for (int i = 0; i < length; i++) {
                                newObj = TypeMapper.convert(setArr[i], indexedPropType, tfnRoot);
                                if (newObj != null) {
                                    try {
                                        wmeth.invoke(bean, new Object[]{new Integer(i),
                                                newObj});
                                    } // try to set it
                                    catch (Exception ex) {
                                        throw new BeanModificationException(ex, name, i);
                                    }
                                } 
                                else {
                                    throw new TypeConversionException(name, indexedPropType, setArr[i]);
                                }
                            }
                        }
                        else {
                            throw new PropReadOnlyException(name);
                        }
                    }
                    else {
                        throw new NoTypeException(name);
                    }
                }
                else {
                    throw new TypeConversionException(name, ptype);
                }
            }
            else {
                throw new NoTypeException(name);
            }
        }
        else {
            throw new NoSuchPropException(name);
        }
    }

    /**
     *  Insert a value into an array property at index. The <CODE>setArr</CODE>
     *  array is converted to an array of objects that matches the property
     *  type's component type. The component type of the array objects are the
     *  insert into the property object at the <CODE>index</CODE>. Then objects
     *  after the <CODE>index</CODE> are copied into the new array using
     *  <CODE>System.arrayCopy</CODE>. For example, given the array
     *  <CODE>[ 1, 2, 3, 4 ]</CODE> the elements <CODE>5, 6, 7</CODE> are
     *  inserted after index <CODE>2</CODE> the array would be as follows
     *  <CODE>[ 1, 2, 5, 6, 7, 3, 4 ]</CODE>.
     *
     *@param  name                           the dislay name of the property
     *@param  setArr                         the <CODE>String</CODE>
     *      representations of the values that are to be inserted at
     *      <CODE>index</CODE>
     *@param  index                          the index in the array property
     *      at which the values are inserted
     *@exception  BeanModificationException  if an error occured while the bean
     *      is being modified
     *@exception  TypeConversionException    if the element type of the setArr
     *      could not be converted to the indexed property's type
     */
    public void insertArrayValue(String name, String[] setArr, int index)
             throws BeanModificationException, 
            TypeConversionException {
        Object newObj = null;
        Object oldArr = null;
        int length = setArr.length;
        PropertyDescriptor pd = getPDFor(name);
        if (pd != null) {
            Class ptype = pd.getPropertyType();
            // ptype is null for indexed properties that have no array accessor; such a property
            // is reported as PropNotArrayException.
            if (ptype != null && ptype.isArray()) {
                Method rmeth = pd.getReadMethod();
                // Get the old array
                try {
                    oldArr = rmeth.invoke(bean, new Object[]{});
                } 
                catch (Exception ex) {
                    throw new BeanModificationException(ex, name);
                }
                int oldLength = Array.getLength(oldArr);
                // Create a new array of the appropritate type
                newObj = Array.newInstance(ptype.getComponentType(), oldLength + length);
                if (newObj != null) {
                    try {
                        if (index > 0) {
                            System.arraycopy(oldArr, 0, newObj, 0, index);
                        }
                        int insertSrc = index;
                        int insertDest = index;
                        Class compType = ptype.getComponentType();
                        for (int i = 0; i < length; i++) {
                            // A null result from TypeMapper is reported as TypeConversionException.
                            Object elem = TypeMapper.convert(setArr[i], compType, tfnRoot);
                            if (elem == null) {
                                throw new TypeConversionException(name, compType, setArr[i]);
                            }
                            Array.set(newObj, insertDest++, elem);
                        }
                        // Copies the tail of the old array, old[index..oldLength-1], to just after
                        // the inserted values. An index below 0 or above oldLength throws
                        // IndexOutOfBoundsException here, before the bean is changed.
                        System.arraycopy(oldArr, insertSrc, newObj, insertDest, oldLength - index);
                    } 
                    catch (IndexOutOfBoundsException ioobe) {
                        throw new BeanModificationException(ioobe, name, index);
                    }
                    try {
                        pd.getWriteMethod()
                                .invoke(bean, new Object[]{newObj});
                    } 
                    catch (Exception ex) {
                        throw new BeanModificationException(ex, name);
                    }
                }
            } 
            else {
                throw new PropNotArrayException(name);
            }
        }
        else {
            throw new NoSuchPropException(name);
        }
    }

    /**
     *  Replace an item in an array. For example, given the array <CODE>
     *  [ 1, 2, 3, 4, 5 ]</CODE> element <CODE>2</CODE> is replace with
     *  <CODE>a b c</CODE>.
     *
     *@param  name                           the dislay name of the property
     *@param  setArr                         the <CODE>String</CODE>
     *      representation of the value that is to be set at
     *      <CODE>index</CODE>
     *@param  index                          the index of the value in the
     *      indexed property that is to be replaced
     *@exception  BeanModificationException  if an error occured while the bean
     *      is being modified
     *@exception  TypeConversionException    if the element type of the setArr
     *      could not be converted to the indexed property's type
     */
    public void replaceArrayValue(String name, String[] setArr, int index)
             throws BeanModificationException, 
            TypeConversionException {
        Object newObj = null;
        Object oldArr = null;
        PropertyDescriptor pd = getPDFor(name);
        if (pd != null) {
            Class componentType = null;
            Class ptype = pd.getPropertyType();
            if (ptype.isArray() && (componentType = ptype.getComponentType()) != null) {
                Method rMeth = pd.getReadMethod();
                try {
                    if (rMeth != null) {
                        oldArr = rMeth.invoke(bean, new Object[]{});
                    }
                } 
                catch (Exception ex) {
                    throw new BeanModificationException(ex, name);
                }
                if (oldArr != null) {
                    int length = Array.getLength(oldArr);
                    newObj = Array.newInstance(componentType, length);
                    try {
                        // The old array is copied into a new one instead of being edited in place,
                        // and the setter receives the new array. For length 5 and index 2,
                        // elements 0..1 are copied, slot 2 gets the converted value, and elements
                        // 3..4 are copied.
                        System.arraycopy(oldArr, 0, newObj, 0, index);
                        // All of setArr is converted into one component value, unlike insert and
                        // append, which convert each string separately.
                        Object elem = TypeMapper.convert(setArr, componentType, tfnRoot);
                        if (elem == null) {
                            throw new TypeConversionException(name, componentType);
                        }
                        Array.set(newObj, index, elem);
                        System.arraycopy(oldArr, index + 1, newObj, index + 1, length - (index + 1));
                    } 
                    catch (IndexOutOfBoundsException ioobe) {
                        throw new BeanModificationException(ioobe, name, index);
                    }
                    Method wmeth = pd.getWriteMethod();
                    if (wmeth != null) {
                        try {
                            wmeth.invoke(bean, new Object[]{newObj});
                        } 
                        catch (Exception ex) {
                            throw new BeanModificationException(ex, name);
                        }
                    } 
                    else {
                        throw new PropReadOnlyException(name);
                    }
                } 
                else {
                    throw new NullArrayPropertyException(name);
                }
            } 
            else {
                throw new PropNotArrayException(name);
            }
        }
        else {
            throw new NoSuchPropException(name);
        }
    }

    /**
     *  Remove an item from an array. For example, given the array <CODE>
     *  [ 1, 2, 3, 4, 5 ]</CODE> element <CODE>2</CODE> is removed. <p>
     *
     *@param  name                           the dislay name of the property
     *@param  setArr                         not used
     *@param  index                          the index of the value in the
     *      indexed property that is to be removed
     *@exception  BeanModificationException  if an error occured while the bean
     *      is being modified
     */
    public void removeArrayValue(String name, String[] setArr, int index)
             throws BeanModificationException, 
            TypeConversionException {
        Object newObj = null;
        Object oldArr = null;
        PropertyDescriptor pd = this.getPDFor(name);
        if (pd != null) {
            Class componentType = null;
            Class ptype = pd.getPropertyType();
            if (ptype.isArray() && (componentType = ptype.getComponentType()) != null) {
                Method rMeth = pd.getReadMethod();
                try {
                    if (rMeth != null) {
                        oldArr = rMeth.invoke(bean, new Object[]{});
                    }
                } 
                catch (Exception ex) {
                    throw new BeanModificationException(ex, name);
                }
                if (oldArr != null) {
                    int length = Array.getLength(oldArr);
                    // The new array is one element shorter. For [1, 2, 3, 4, 5] and index 2 the
                    // result is [1, 2, 4, 5]. An empty array gives length -1, and newInstance then
                    // throws NegativeArraySizeException, which is not caught here.
                    newObj = Array.newInstance(componentType, length - 1);
                    try {
                        System.arraycopy(oldArr, 0, newObj, 0, index);
                        // Shifts the elements after index one place left. An index outside
                        // 0..length-1 throws IndexOutOfBoundsException before the bean is written.
                        System.arraycopy(oldArr, index + 1, newObj, index, length - (index + 1));
                    } 
                    catch (IndexOutOfBoundsException ioobe) {
                        throw new BeanModificationException(ioobe, name, index);
                    }
                    Method wmeth = pd.getWriteMethod();
                    if (wmeth != null) {
                        try {
                            wmeth.invoke(bean, new Object[]{newObj});
                        } 
                        catch (Exception ex) {
                            throw new BeanModificationException(ex, name);
                        }
                    } 
                    else {
                        throw new PropReadOnlyException(name);
                    }
                } 
                else {
                    throw new NullArrayPropertyException(name);
                }
            } 
            else {
                throw new PropNotArrayException(name);
            }
        }
        else {
            throw new NoSuchPropException(name);
        }
    }

    /**
     *  Append value(s) to the end of an array.
     *
     *@param  name                           the display name of the property
     *@param  setArr                         the <CODE>String</CODE>
     *      represnetations of the values that are going to appened to the end
     *      of indexed array
     *@exception  BeanModificationException  if an error occured while the bean
     *      is being modified
     *@exception  TypeConversionException    if the <CODE>String</CODE> could
     *      not be converted to an object of the same type as the component
     *      type or the indexed array
     */
    public void appendArrayValues(String name, String[] setArr)
             throws BeanModificationException, TypeConversionException {
        Object newObj = null;
        Object oldArr = null;
        PropertyDescriptor pd = getPDFor(name);
        if (pd != null) {
            Class ptype = pd.getPropertyType();
            Method wmeth = pd.getWriteMethod();
            if (wmeth != null) {
                // Check if the property is an array
                if (ptype.isArray()) {
                    // Prepare the set prop for the insertion
                    Class componentType = ptype.getComponentType();
                    if (componentType != null) {
                        Method rMeth = pd.getReadMethod();
                        if (rMeth != null) {
                            try {
                                oldArr = rMeth.invoke(bean, new Object[]{});
                            } 
                            catch (Exception ex) {
                                throw new BeanModificationException(ex, name);
                            }
                        }
                        else {
                            throw new PropReadOnlyException(name);
                        }
                        // A getter that returns null is reported as NullArrayPropertyException,
                        // as in replace and remove.
                        if (oldArr == null) {
                            throw new NullArrayPropertyException(name);
                        }
                        int length = Array.getLength(oldArr);
                        int appendSize = setArr.length;
                        newObj = Array.newInstance(componentType, length + appendSize);
                        System.arraycopy(oldArr, 0, newObj, 0, length);
                        for (int i = 0; i < appendSize; i++) {
                            // Each string is converted separately and stored after the old
                            // elements. For an old length 3 and two values, the values go to slots
                            // 3 and 4.
                            Object tmpObj = TypeMapper.convert(setArr[i], componentType, tfnRoot);
                            if (tmpObj == null) {
                                throw new TypeConversionException(name, componentType, setArr[i]);
                            }
                            Array.set(newObj, i + length, tmpObj);
                        }
                        try {
                            wmeth.invoke(bean, new Object[]{newObj});
                        } 
                        catch (Exception ex) {
                            throw new BeanModificationException(ex, name);
                        }
                    }
                } 
                else {
                    throw new PropNotArrayException(name);
                }
            }
            else {
                throw new PropReadOnlyException(name);
            }
        }
        else {
            throw new NoSuchPropException(name);
        }
    }

    /**
     *  The bean is overwritten if the <CODE>DirContext</CODE> is not
     *  <CODE>null</CODE>, the <CODE>Name</CODE> is not <CODE>null</CODE> and
     *  the bean was not constructed at run time but was retrieved from the
     *  GIS. The bean is saved to its original path.
     *
     *@exception  BadSaveException   if problems arise saving the bean to the
     *      GIS
     */
    public void save() throws BadSaveException {
        // Only editors that were built from a name and context write anything back; for a bean
        // wrapped directly this does nothing. rebind replaces whatever is bound at beanName.
        if (beanName != null && (tfnRoot != null)) {
            try {
                tfnRoot.rebind(beanName, bean);
            } 
            catch (NamingException ne) {
                throw new BadSaveException(beanName.toString(), ne);
            }
        }
    }

    /**
     *  Sort the bean property's descriptors by display name, in descending
     *  order
     */
    private void createSortedTable() {
        if (beanInfo != null) {
            PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
            int length = pds.length;
            sortedProps = new Vector(length);
            int curIndex = 0;
            Object curObj = null;
            String curStr = null;
            boolean added = false;
            // Insertion sort over the descriptors; quadratic, but each bean has only a handful of
            // properties. getPDFor's early exit depends on the descending order produced here.
            for (int i = 0; i < length; i++) {
                added = false;
                curIndex = sortedProps.size();
                for (int j = 0; j < curIndex; j++) {
                    curObj = sortedProps.elementAt(j);
                    curStr = ((PropertyDescriptor) curObj).getDisplayName();
                    // The new descriptor goes in front of the first entry whose name sorts lower,
                    // so the Vector stays in descending order. For names "b", "a", "c" added in
                    // that order the result is "c", "b", "a". Equal names are appended after the
                    // existing one.
                    if (curStr.compareTo(pds[i].getDisplayName()) < 0) {
                        sortedProps.insertElementAt(pds[i], j);
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    sortedProps.addElement(pds[i]);
                }
            }
        }
    }

    /**
     *  Format the bean property descriptor's member data into a
     *  <CODE>String</CODE> array
     *
     *@param  pd  the <CODE>PropertyDescriptor</CODE> for which the data is to
     *      be formated into a <CODE>Stirng</CODE> array
     *@return    the formated descriptor
     */
    private String[] pdToStringArray(PropertyDescriptor pd) {
        Vector retVec = new Vector();
        if (pd != null) {
            retVec.addElement(pd.getDisplayName());
            this.addValuesToVector(pd, retVec);
        }
        // Every element added by addValuesToVector is a String, so the cast below holds. The
        // result is always the display name followed by at least one value or error tag.
        int vSize = retVec.size();
        String[] strArr = new String[vSize];
        for (int i = 0; i < vSize; i++) {
            strArr[i] = (String) retVec.elementAt(i);
        }
        return strArr;
    }

    /**
     *  Add the properties values (if they exist, and with slight formatting)
     *  to the <CODE>Vector</CODE> that was passed in.
     *
     *@param  pd      the property who's member data is to be added to the
     *      <CODE>Vector</CODE>, after an invocation of the
     *      <CODE>getValue()</CODE> method corresponding to the property
     *@param  retVec  the <CODE>Vector</CODE> (which is strongly typed to
     *      <CODE>String</CODE><CODE>)</CODE> to which the
     *      <CODE>PropertyDescriptor</CODE>'s member data is to be added. The
     *      first entry in the <CODE>Vector</CODE> is the name of the property
     */
    private void addValuesToVector(PropertyDescriptor pd, Vector retVec) {
        Object retObj = null;
        // Get the property values
        Method rMeth = null;
        // Check for the Indexed Property Discriptor first
        if (pd instanceof IndexedPropertyDescriptor) {
            rMeth = ((IndexedPropertyDescriptor) pd).getIndexedReadMethod();
            if (rMeth != null) {
                try {
                    int indx = 0;
                    // Read until the bean signals the end with an IndexOutOfBoundsException
                    while (true) {
                        retObj = rMeth.invoke(bean, new Object[]{new Integer(indx)});
                        if (retObj != null) {
                            retVec.addElement(retObj.toString());
                        } 
                        else {
                            retVec.addElement("NULL");
                        }
                        indx++;
                    }
                } 
                catch (IllegalAccessException iae) {
                    retVec.addElement("bl_err_idx_acc");
                } 
                catch (IllegalArgumentException iae) {
                    retVec.addElement("bl_err_idxnotint");
                } 
                catch (InvocationTargetException ite) {
                    Throwable ex = ite.getTargetException();
                    // Any other exception thrown by the bean's reader is reported as "bl_err_inv",
                    // after whatever values were already read.
                    if (!(ex instanceof IndexOutOfBoundsException)) {
                        retVec.addElement("bl_err_inv");
                    }
                }
            } 
            else {
                retVec.addElement("bl_err_readonly");
            }
        } 
        else {
            // Check for simple property
            rMeth = pd.getReadMethod();
            if (rMeth != null) {
                try {
                    retObj = rMeth.invoke(bean, new Object[]{});
                    if (retObj != null) {
                        // Check if the return object is an aray
                        if (retObj.getClass()
                                .isArray()) {
                            StringBuffer buffer = new StringBuffer();
                            try {
                                int arrLength = Array.getLength(retObj);
                                if (arrLength > 0) {
                                    buffer.append("bl_array_{ ");
                                    String cur = null;
                                    int i = 0;
                                    for (i = 0; i < arrLength - 1; i++) {
                                        Object indxObj = Array.get(retObj, i);
                                        if (indxObj != null) {
                                            cur = indxObj.toString();
                                            // Elements containing a comma, double quote, space or
                                            // tab are wrapped in quotes so that the list can be
                                            // split again. Inner quotes are not escaped.
                                            if ((cur.indexOf(",") > -1) || (cur.indexOf("\"") > -1) || (cur.indexOf(" ") > -1) || (cur.indexOf("\t") > -1)) {
                                                buffer.append("\"");
                                                buffer.append(indxObj.toString());
                                                buffer.append("\"");
                                            } 
                                            else {
                                                buffer.append(indxObj.toString());
                                            }
                                        } 
                                        else {
                                            buffer.append("NULL");
                                        }
                                        buffer.append(", ");
                                    }
                                    // The last element is handled outside the loop so that no
                                    // trailing ", " separator is written before the closing brace.
                                    Object inxObj = Array.get(retObj, arrLength - 1);
                                    if (inxObj != null) {
                                        cur = inxObj.toString();
                                        if ((cur.indexOf(",") > -1) || (cur.indexOf("\"") > -1) || (cur.indexOf(" ") > -1) || (cur.indexOf("\t") > -1)) {
                                            buffer.append("\"");
                                            buffer.append(inxObj.toString());
                                            buffer.append("\"");
                                        } 
                                        else {
                                            buffer.append(inxObj.toString());
                                        }
                                    } 
                                    else {
                                        buffer.append("NULL");
                                    }
                                    buffer.append(" }");
                                } 
                                else {
                                    buffer.append("bl_err_noel");
                                }
                            } 
                            catch (IllegalArgumentException iae) {
                                buffer.append("<Error: Illegal argument  " + "when trying to get array value: " + iae.getMessage() + " > } ");
                            }
                            retVec.addElement(buffer.toString());
                        } else {
                            retVec.addElement(retObj.toString());
                        }
                    } else {
                        retVec.addElement("NULL");
                    }
                } catch (InvocationTargetException ite) {
                    // An exception thrown inside the getter is reported with the read-only tag,
                    // the same tag used for indexed properties that have no reader.
                    retVec.addElement("bl_err_readonly");
                } catch (IllegalAccessException iae) {
                    retVec.addElement("bl_err_acc");
                }
            } else {
                retVec.addElement("bl_err_access");
            }
        }
    }

    /**
     *  Shows the properties of a <CODE>TestBean</CODE> in a window.
     */
    public static void main(String[] args) {
        TestBean test = new TestBean();
        JTextArea edit = new JTextArea();
        JScrollPane sPane = new JScrollPane(edit);
        JFrame frame = new JFrame();
        frame.getContentPane()
                .setLayout(new BorderLayout());
        frame.getContentPane()
                .add(sPane);
        try {
            BeanEditor beanedit = new BeanEditor(test);
            String[][] props = beanedit.getAllPropsAsStringArray();
            StringBuilder sb = new StringBuilder();
            StringBuilder sbArrs = new StringBuilder();
            if (props != null) {

                for (int i = 0; i < props.length; i++) {
                    sb.setLength(0);
                    sb.append(props[i][0]).append("\t");
                    // Index 1 always exists, because pdToStringArray adds at least one value or
                    // tag after the name.
                    sb.append(props[i][1]).append("\t");
                    sbArrs.setLength(0);
                    System.err.println(props[i].length);
                    for (int j = 2; j < props[i].length; j++) {
                        sbArrs.append(props[i][j]).append("  ");
                    }
                    sb.append(sbArrs.toString());
                    edit.setText(edit.getText() + sb.toString() + "\n");
                }
            }
            else {
                System.err.println("props NULL");
            }
        } catch (BeanModificationException ex) {
            ex.printStackTrace();
        }
        frame.pack();
        frame.show();
    }
}
