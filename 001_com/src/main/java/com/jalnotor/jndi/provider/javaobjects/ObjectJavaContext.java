/*
 * Exposes one Java object as a naming and directory context. getNames turns the object's public
 * all-String-parameter methods, its public fields found anywhere in its class hierarchy and, when
 * the object is itself a Context, that context's children into name strings. getChildren pairs
 * each name with getObject's result, and f_list and f_listBindings wrap that table in enumerators.
 * A lookup parses a name back in getSubObject, which invokes the method, reads the field, builds a
 * new instance or delegates the lookup, then hands the value to getProviderObjectInstance. With an
 * empty name, f_getAttributes describes the object itself.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class ObjectJavaContext extends BaseJavaContext
{
  /**
   * When this is a ClassJavaContext, getSubObject treats this value as the Class itself and calls
   * methods and reads fields with a null target, so only static members work.
   */
  Object obj;

  /**
   * The copy shares the same wrapped object reference rather than a copy of it.
   */
  public ObjectJavaContext(ObjectJavaContext ctx) throws NamingException {
    super(ctx);
    obj = ctx.obj;
  }

  public ObjectJavaContext(Object obj, String path, Context parentContext,
			   Hashtable env)
    throws NamingException {
    super(env, parentContext, path);
    this.obj = obj;
  }

  @Override
  protected Attributes f_getAttributes(FlatName name, String[] attrIds, Continuation cont) 
    throws NamingException {
    // A non-empty name is resolved to a child and the request is forwarded with an empty name, so
    // the child describes itself; a child that is null or not a DirContext is reported as not
    // found.
    if (!isEmpty(name)) {
      Object o = f_lookupLink(name, cont);
      if (o==null || !(o instanceof DirContext))
	throw namingException(NameNotFoundException.class,cont);
      return ((DirContext)o).getAttributes("",attrIds);
    }
    else {
      Attributes a=new BasicAttributes();
      if (obj!=null) {
	a.put(new BasicAttribute("stringRepresentation",obj.toString()));
	Attribute classes=new BasicAttribute("classes");
	Class clazz=obj.getClass();
	// For a wrapped Class, the hierarchy described is that class's own rather than
	// java.lang.Class's.
	if (obj instanceof Class)
	  clazz=(Class)obj;
	Vector classVec=new Vector();
	addInterfaces(classVec,clazz);
	Enumeration classEnum=classVec.elements();
	while (classEnum.hasMoreElements()) {
	  clazz=(Class)classEnum.nextElement();
	  classes.add(clazz.getName());
	}
	a.put(classes);
	if (obj.getClass().isArray()) {
	  Object[] array=(Object[])obj;
	  BasicAttribute att=new BasicAttribute("array contents");
	  // Each element becomes one value of the form "index: element", e.g. "0: abc" for the first
	  // element.
	  for (int i=0;i<array.length;i++)
	    att.add(String.valueOf(i)+": "+array[i]);
	  a.put(att);
	}
      }
      // The full set is built first and only then passed through stripAttributes with the
      // requested ids.
      return stripAttributes(a,attrIds);
    }
  }

  /**
   * Collects depth-first: the class, then each of its interfaces recursively, then its superclass
   * chain; an interface reachable by several paths is added once per path. A class implementing
   * nothing gives [C, java.lang.Object].
   */
  protected static void addInterfaces(Vector v,Class clazz) {
    v.addElement(clazz);
    Class interfaces[]=clazz.getInterfaces();
    int i=0;
    for (i=0;i<interfaces.length;i++)
      addInterfaces(v,interfaces[i]);
    clazz=clazz.getSuperclass();
    if (clazz!=null)
      addInterfaces(v,clazz);
  }

  @Override
  protected NamingEnumeration f_list(Continuation cont)
    throws NamingException
  {
    return
      new SimpleListEnumerator(getChildren(false,cont));
  }

  @Override
  protected NamingEnumeration f_listBindings(Continuation cont)
    throws NamingException
  {
    return
      new SimpleListEnumerator(getChildren(true,cont));
  }

  @Override
  protected Object f_lookupLink(FlatName name, Continuation cont)
    throws NamingException
  {
    // Lookups always ask for the real object, so the named method runs or the field is read on
    // every lookup.
    return getObject(name.toString(),true,cont);
  }

  // Return the object addressed by name.
  // If resolve==false, you're not interested in the actual object,
  // but just some object of the right type
  protected Object getObject(String name,boolean resolve,Continuation cont)
    throws NamingException
  {
    // f_list passes false, so listing never invokes methods or reads fields.
    if (resolve==false)
      return Class.class;
    Object o=getSubObject(name,cont);
    return getProviderObjectInstance(o,new FlatName(name));
  }

  protected Object getSubObject(String name,Continuation cont)
    throws NamingException
  {
    int colIdx,lastColIdx;
    String type;
    // Example: "method:public String:concat:" gives type "method", then the modifier-and-type part
    // is dropped, leaving "concat:". "JNDI::child" leaves "child".
    colIdx=name.indexOf(":");
    if (colIdx<0)
      throw namingException(NameNotFoundException.class,cont);
    type=name.substring(0,colIdx);
    name=name.substring(colIdx+1);
    // Now [modifiers and type]:[method or field] should be in name
    lastColIdx=name.indexOf(":");
    if (lastColIdx<0)
      throw namingException(NameNotFoundException.class,cont);
    name=name.substring(lastColIdx+1);
    // Now [method name]:[parameter 1]:[param. 2] or [field name] should be left
    String paramsStrings[]=new String[0];
    colIdx=name.indexOf(":");
    // A name that getNames built for a method with one String parameter ends in one colon per
    // parameter, so "concat:" yields method concat called with a single empty-string argument; a
    // zero-parameter method has no colon and gets an empty argument list.
    if (colIdx>0) {
      // It's a method
      Vector params=new Vector();
      String paramsString=name.substring(colIdx+1);
      name=name.substring(0,colIdx);
      while (true) {
	colIdx=paramsString.indexOf(":");
	if (colIdx>=0) {
	  params.addElement(paramsString.substring(0,colIdx));
	  paramsString=paramsString.substring(colIdx+1);
	} else {
	  params.addElement("");
	  paramsString="";
	}
	if (colIdx>=0)
	  continue;
	else
	  break;
      }
      paramsStrings=new String[params.size()];
      params.copyInto(paramsStrings);
    }
    Object o,retVal;
    // An unrecognised type, a JNDI name on a non-Context object, or a field found in no class
    // returns Class.class instead of failing.
    retVal=Class.class;
    try {
      o=obj;
      Class clazz=obj.getClass();
      if (this instanceof ClassJavaContext) {
	o=null;
	clazz=(Class)obj;
      }
      if (type.equals("method")) {
	// Crude: every parameter is assumed to be a String
	Class argClass[]=new Class[paramsStrings.length];
	for (int i=0;i<paramsStrings.length;i++)
	  argClass[i]=String.class;
	// Every parameter type is String, matching getNames, which lists only methods whose parameters
	// are all String.
	Method method=clazz.getMethod(name,argClass);
	retVal=method.invoke(o,paramsStrings);
      }
      
      if (type.equals("JNDI") && obj instanceof Context) {
	retVal=( (Context)obj ).lookup(name);
      }
      
      if (type.equals("constructor")) {
	/* A constructor?! Right -- it's totally useless in this
	   context since as an object is created through a constructor
	   anyway...
	   Still, it will get created again
	*/
	retVal=clazz.getConstructor().newInstance();
      }

      if (type.equals("field")) {
	// Search the class hierarchy for the field; non-public ones
	// are read through FieldAccesser.
	Vector cls=new Vector();
	// The classes are searched in addInterfaces order and the first class declaring the name wins;
	// the break stops further searching.
	addInterfaces(cls,clazz);
	Enumeration classEnum=cls.elements();
	while (classEnum.hasMoreElements()) {
	  try {
	    Field f=(
		     (Class)classEnum.nextElement()
		     ).getDeclaredField(name);
	    if (!Modifier.isPublic( f.getModifiers() ) )
	      retVal=FieldAccesser.getField(o,clazz,name);
	    else
	      retVal=f.get(o);
	    break;
	  } catch (NoSuchFieldException err) {
	    // non-interesting
	  }
	}
      }
    } catch (InvocationTargetException err) {
      // Unwraps the exception thrown by the invoked method: Errors propagate unchanged and
      // anything else becomes a NameNotFoundException.
      try {
	throw err.getTargetException();
      } catch (Error real) {
	throw real;
      } catch (Throwable real) {
	throw namingException(NameNotFoundException.class,(Exception)real,cont);
      }
    } catch (Exception err) {
      // Reflection failures such as a missing method or refused access are reported as
      // NameNotFoundException.
      throw namingException(NameNotFoundException.class,err,cont);
    }
    return retVal;
  }

  /**
   * With resolve false every value is Class.class; a name produced twice is stored once, the later
   * result overwriting the earlier.
   */
  protected Hashtable getChildren(boolean resolve,Continuation cont)
    throws NamingException {
    Hashtable children=new Hashtable();
    Enumeration names=getNames();
    while (names.hasMoreElements()) {
      String name=names.nextElement().toString();
      Object ob=getObject(name,resolve,cont);
      children.put(name,ob);
    }
    return children;
  }

  /**
   * Drops the package, e.g. java.lang.String gives String; array class names keep their trailing
   * semicolon, so "[Ljava.lang.String;" gives "String;".
   */
  protected String shortClassName(Class clazz) {
    if (clazz==null) return "void";
    int dotPos=clazz.getName().lastIndexOf(".");
    if (dotPos<0) return clazz.getName();
    return clazz.getName().substring(dotPos+1,clazz.getName().length());
  }

  /**
   * Compares by identity; an empty array yields true, so methods without parameters qualify.
   */
  boolean allMatch(Object array[],Object value) {
    for (int i=0;i<array.length;i++)
      if (array[i]!=value)
	return false;
    return true;
  }

  // List the String-parameter methods, public fields and JNDI
  // children of the object as names
  protected Enumeration getNames() throws NamingException {
    Vector names=new Vector();
    Class clazz=obj.getClass();
    /*
     * 1. Add all methods
     * 2. Add all fields
     */
    Method methods[]=clazz.getMethods();
    StringBuilder temp=new StringBuilder();
    int i=0,i1=0;
    for (i=0;i<methods.length;i++) {
      Method method=methods[i];
      if (Modifier.isPublic(method.getModifiers()) ==false)
	continue;
      if (allMatch(method.getParameterTypes(),String.class)==false)
	continue;
      // A method String concat(String) becomes "method:public String:concat:", with one trailing
      // colon per parameter.
      temp.setLength(0);
      temp.append("method:");
      temp.append(modifierString(method));
      temp.append(shortClassName(method.getReturnType()));
      temp.append(":");
      temp.append(method.getName());
      for (i1=0;i1<method.getParameterTypes().length;i1++)
	temp.append(":");
      names.addElement(temp.toString());
    }
    Vector<Class> classes=new Vector<Class>();
    addInterfaces(classes,clazz);
    // onlyPublic is always true here, so every declared field in the hierarchy is scanned but only
    // public ones are listed.
    boolean onlyPublic=true;
    Enumeration classEnum=classes.elements();
    while (classEnum.hasMoreElements()) {
      Field fields[]=((Class)classEnum.nextElement()).getDeclaredFields();
      for (i1=0;i1<fields.length;i1++) {
	Field field=fields[i1];
	temp.setLength(0);
	temp.append("field:");
	temp.append(modifierString(field));
	temp.append(shortClassName(field.getType()));
	temp.append(":");
	temp.append(field.getName());
	if (onlyPublic==false ||
	    Modifier.isPublic(field.getModifiers()))
	  names.addElement(temp.toString());
      }
    }
    if (obj instanceof Context) {
      try {
	Context ctx=(Context)obj;
	// Children are listed as "JNDI::name"; if listing fails, the method and field names gathered
	// so far are still returned.
	NamingEnumeration ables=ctx.list("");
	while (ables.hasMore())
	  names.addElement("JNDI::"+((NameClassPair)ables.next()).getName());
      } catch (NamingException err) {
	// non-interesting
      }
    }
    return names.elements();
  }

  /**
   * Appends each present modifier followed by a space, in a fixed order; with none it returns a
   * single space, giving names like "method: String:foo".
   */
  protected String modifierString(Member method) {
    int modifiers=method.getModifiers();
    String modifierString=new String("");
    StringBuilder sb=new StringBuilder(modifierString);
    if (Modifier.isAbstract(modifiers))
      sb.append("abstract ");
    if (Modifier.isFinal(modifiers))
      sb.append("final ");
    if (Modifier.isNative(modifiers))
      sb.append("native ");
    if (Modifier.isPrivate(modifiers))
      sb.append("private ");
    if (Modifier.isPublic(modifiers))
      sb.append("public ");
    if (Modifier.isStatic(modifiers))
      sb.append("static ");
    if (Modifier.isTransient(modifiers))
      sb.append("transient ");
    if (Modifier.isVolatile(modifiers))
      sb.append("volatile ");
    if (Modifier.isSynchronized(modifiers))
      sb.append("synchronized ");
    if (sb.toString().length()==0)
      return " ";
    return sb.toString();
  }
}
