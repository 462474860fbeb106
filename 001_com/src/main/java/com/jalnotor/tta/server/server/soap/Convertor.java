/*
 * Maps incoming webservice requests onto Java argument arrays by reflection. A static table is
 * built once when the class loads; it maps each namespace to a table of method names and parameter
 * types, read from the declared methods of interfaces and command classes. The convert methods
 * look up a request's namespace and function and require one value per declared parameter. They
 * convert the values position by position through createArray and processArgument, which build
 * Item, RequestObject and Vector objects from nested Parameter trees. convertResponse turns a
 * reply's return value into a Vector of strings, a String or a Boolean.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.common.Base64;
import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.RequestObject;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;

public class Convertor {
    public static final String CLASS_PREFIX = "com.lorranix.tta.webservices.ILorranix";
    /**
     * Only createArray reads this flag. In doc/lit mode a non-empty Parameter becomes one array
     * element; in RPC mode its first child is unwrapped instead.
     */
    private boolean m_doclit;
    /**
     * Maps a namespace string to a table of method names and parameter types. Only the static
     * initializer writes it. Several namespaces share the same inner map object, so the admin,
     * launch and array tables each appear under two keys.
     */
    private static final HashMap<String,HashMap<String,Class[]>> m_services = new HashMap<String,HashMap<String,Class[]>>();
    
    static
    {
    	try
    	{
            // Each table is keyed by method name alone, so overloaded methods collapse to a single
            // entry: whichever one getDeclaredMethods returns last.
            HashMap<String,Class[]> admin = loadWebserviceMethods(CLASS_PREFIX+"Admin");
            HashMap<String,Class[]> datastore = loadWebserviceMethods(CLASS_PREFIX+"Datastore");
            HashMap<String,Class[]> emulator= loadWebserviceMethods(CLASS_PREFIX+"EmulatorSession");
            HashMap<String,Class[]> event = loadWebserviceMethods(CLASS_PREFIX+"Event");
            HashMap<String,Class[]> gateway = loadWebserviceMethods(CLASS_PREFIX+"Gateway");
            HashMap<String,Class[]> print = loadWebserviceMethods(CLASS_PREFIX+"Print");
            HashMap<String,Class[]> user = loadWebserviceMethods(CLASS_PREFIX+"User");
            HashMap<String,Class[]> utility = loadWebserviceMethods(CLASS_PREFIX+"Utility");
            HashMap<String,Class[]> webtopcontent = loadWebserviceMethods(CLASS_PREFIX+"WebtopContent");
            HashMap<String,Class[]> webtopsession = loadWebserviceMethods(CLASS_PREFIX+"WebtopSession");
            HashMap<String,Class[]> externalauth = loadWebserviceMethods(CLASS_PREFIX+"ExternalAuth");
            HashMap<String,Class[]> appserver = loadWebserviceMethods(CLASS_PREFIX+"AppServer");
            HashMap<String,Class[]> application = loadWebserviceMethods(CLASS_PREFIX+"Application");


            // These two entries are replaced by the signature of the same-named method in a
            // command class, minus that method's first parameter.
            addWebserviceMethod("com.jalnotor.tta.server.soapcommands.Event", "registerWebserverConnection", event);
            addWebserviceMethod("com.jalnotor.tta.server.soapcommands.Utility", "init", utility);
            
            
            m_services.put("http://sgd.sun.com/webservices/document/webtopcontent",webtopcontent);
            m_services.put("http://sgd.sun.com/webservices/document/user", user);
            m_services.put("http://sgd.sun.com/webservices/document/print", print);
            m_services.put("http://sgd.sun.com/webservices/document/emulatorsession", emulator);
            m_services.put("http://sgd.sun.com/webservices/document/datastore", datastore);
            m_services.put("http://sgd.sun.com/webservices/document/admin", admin);
            m_services.put("http://sgd.sun.com/webservices/document/event", event);
            m_services.put("http://sgd.sun.com/webservices/document/utility", utility);
            m_services.put("http://sgd.sun.com/webservices/document/appserver", appserver);
            m_services.put("http://sgd.sun.com/webservices/document/application", application);
            
    		// Add the authentication-related methods to the Webtopsession
            // process
            for (String key : externalauth.keySet()) {
                // Externalauth methods are merged into the webtopsession table; on a name clash
                // the externalauth signature wins.
                webtopsession.put(key,externalauth.get(key));

            }
            
            m_services.put("http://sgd.sun.com/webservices/document/webtopsession", webtopsession);

            
            HashMap<String,Class[]> skid = loadWebserviceMethods("com.jalnotor.tta.common.soap.ISkid");
            HashMap<String,Class[]> serveroutpost = loadWebserviceMethods("com.jalnotor.tta.common.soap.IServerOutpost");
            HashMap<String,Class[]> launch = loadWebserviceMethods("com.jalnotor.tta.common.soap.ILaunch");
            HashMap<String,Class[]> status = loadWebserviceMethods("com.jalnotor.tta.common.soap.IStatus");
            HashMap<String,Class[]> array = loadWebserviceMethods("com.jalnotor.tta.common.soap.IArray");
            HashMap<String,Class[]> listsessions = loadWebserviceMethods("com.jalnotor.tta.common.soap.IListSessions");
            HashMap<String,Class[]> query = loadWebserviceMethods("com.jalnotor.tta.common.soap.IQuery");
            HashMap<String,Class[]> tscal = loadWebserviceMethods("com.jalnotor.tta.common.soap.ITscal");
            HashMap<String,Class[]> soapadmin = loadWebserviceMethods("com.jalnotor.tta.common.soap.ISOAPAdmin");
            HashMap<String,Class[]> remotegateway = loadWebserviceMethods("com.jalnotor.tta.common.soap.IGateway");

           
            m_services.put("http://sgd.sun.com/webservices/rpc/skid", skid);
            m_services.put("http://sgd.sun.com/webservices/rpc/serveroutpost", serveroutpost);
            m_services.put("http://sgd.sun.com/webservices/rpc/launch", launch);
            m_services.put("http://sgd.sun.com/webservices/rpc/status", status);
            m_services.put("http://sgd.sun.com/webservices/rpc/array", array);
            m_services.put("http://sgd.sun.com/webservices/rpc/listsessions", listsessions);
            m_services.put("http://sgd.sun.com/webservices/rpc/query", query);
            m_services.put("http://sgd.sun.com/webservices/rpc/tscal", tscal);
            m_services.put("http://sgd.sun.com/webservices/rpc/soapadmin", soapadmin);
            
            // Use the doc/lit to fill in the rpc
            
            m_services.put("http://sgd.sun.com/webservices/rpc/admin", admin);
            m_services.put("http://sgd.sun.com/webservices/rpc/gateway", remotegateway);
            
            m_services.put("http://sgd.sun.com/webservices/document/launch", launch);
            m_services.put("http://sgd.sun.com/webservices/document/array", array);
            
            final HashMap<String,Class[]> gt = gateway;
            
            // Methods from the common gateway interface are copied into the document gateway
            // table, overwriting entries with the same name.
            remotegateway.forEach(((key, value) -> gt.put(key, value)));
            
            m_services.put("http://sgd.sun.com/webservices/document/gateway", gateway);
            
    	}
    	catch (Exception e)
    	{
    		// Any failure stops registration at that point. Entries already put stay, later
    		// namespaces are absent, and convert then rejects them as an invalid namespace.
    		System.out.println("Failed to load webservice methods " + e);
    		
    	}
    }

    
    public Convertor(boolean doclit)
    {
        m_doclit = doclit;
    }
    
    /**
     * Returns the arguments in declaration order. Values are matched to types by position in the
     * request's insertion order, not by name; e.g. params {a:"5", b:"x"} against (int, String)
     * give [Integer 5, "x"].
     */
    public Object[] convert(WebserviceRequest request) throws InstantiationException,IllegalAccessException,NoSuchMethodException
    {
        HashMap<String,Class[]> operations = m_services.get(request.getNamespace());
        
        if (operations == null)
        {
            throw new NoSuchMethodException("Invalid namespace " + request.getNamespace());
        }
        
        Class[] types = operations.get(request.getFunction());
        if (types == null)
        {
            throw new NoSuchMethodException("Invalid method " + request.getFunction());
        }
        
        LinkedHashMap<String,Object> params = request.getParams();
        
        // A wrong argument count is reported as NoSuchMethodException, the same as an unknown
        // method.
        if (types.length != params.size())
        {
            throw new NoSuchMethodException("Invalid method arguments " + request.getFunction());
        }
        
        Object[] converted = new Object[params.size()];
        
        int counter = 0;
        for (String key : params.keySet())
        {
            Object arg = params.get(key);
            Class type = types[counter];
            if (type.isArray())
            {
                Class componentType = type.getComponentType();
                // An array with a primitive component arrives as one Base64 text and is decoded
                // whole rather than element by element.
                if (componentType.isPrimitive())
                {
                	arg = com.jalnotor.cid.common.Base64.decode(arg.toString());
                	converted[counter] = arg;
                }
                else
                {
                	converted[counter] = createArray(componentType ,arg);
                }
            }
            else
            {
                converted[counter] = processArgument(arg,types[counter]);
            }
            
            counter++;
        }
        
        return converted;
    }
    
    /**
     * Variant that appends to caller-supplied parallel lists, so types.get(i) is the class of
     * values.get(i). Unlike the other convert, arrays with a primitive component also go through
     * createArray rather than Base64 decoding.
     */
    public void convert(WebserviceRequest request, ArrayList<Class> types, ArrayList<Object> values) throws NoSuchMethodException,InstantiationException,IllegalAccessException
    {
        HashMap<String,Class[]> operations = m_services.get(request.getNamespace());
        
        if (operations == null)
        {
            throw new NoSuchMethodException("Invalid namespace " + request.getNamespace());
        }
        
        Class[] methodtypes = operations.get(request.getFunction());
        if (methodtypes == null)
        {
            throw new NoSuchMethodException("Invalid method " + request.getFunction());
        }
        
        LinkedHashMap<String,Object> params = request.getParams();
        
        if (methodtypes.length != params.size())
        {
            throw new NoSuchMethodException("Invalid method arguments " + request.getFunction());
        }
        
        
        int counter = 0;
        for (String key : params.keySet())
        {
            Object arg = params.get(key);
            Class type = methodtypes[counter];
            if (type.isArray())
            {
                Class componentType = type.getComponentType();
                
                Object finalarray = createArray(componentType ,arg);
                values.add(finalarray);
                // Records the runtime array class, e.g. String[] for a String component, which
                // equals the declared parameter type.
                types.add(finalarray.getClass());
               
            }
            else
            {
            	arg = processArgument(arg,methodtypes[counter]);
            	// Integer and Boolean results are listed as int and boolean so the type list
            	// matches primitive parameters; the value stored in the list is still boxed.
            	if (arg instanceof Integer)
            	{
            		types.add(int.class);
            		values.add(((Integer)arg).intValue());
            	}
            	else if (arg instanceof Boolean)
            	{
            		types.add(boolean.class);
            		values.add(((Boolean)arg).booleanValue());
            	}
            	else
            	{
            		// Any other converted value must be non-null here, because its runtime class
            		// is read.
            		types.add(arg.getClass());
            		values.add(arg);
            	}
            }
          
            
            counter++;
        }
        
        
    }

    
    public Object convertResponse(WebserviceRequest request) throws InstantiationException,NoSuchMethodException,IllegalAccessException
    {
        Object value = null;
        // They have all the information we need
        String methodname = request.getFunction();
        
        // The function name must end in "Response". E.g. "getFooResponse" gives shortname
        // "getFoo", so an RPC reply is read from key "getFooReturn" and a doc/lit reply from
        // "return".
        String shortname = methodname.substring(0, methodname.length() - "Response".length());
        
        LinkedHashMap<String,Object> params = request.getParams();
        
        if (request.isDocLit())
        {
            value = params.get("return");
        }
        else
        {
            value = params.get(shortname + "Return");
        }
        
        // A structured return must hold exactly one child: more than one throws
        // InstantiationException, and none makes next() throw NoSuchElementException.
        if (value instanceof Parameter)
        {
            Parameter param = (Parameter)value;
            int count = param.getSize();
            if (count > 1)
            {
                throw new InstantiationException("Multiple return values " + count );
            }
            
            value = param.getValue(param.getKeysInOrder().next());
            
            // A single value is wrapped in a list, so one value or many both come back as a Vector
            // of their string forms.
            if (!(value instanceof ArrayList))
            {
            	ArrayList single = new ArrayList();
            	single.add(value);
            	value = single;
            }
            ArrayList data = (ArrayList)value;
            
        	Vector result = new Vector();
        	for (int i = 0;i < data.size();i++)
        	{
        		result.addElement(data.get(i).toString());
        	}
        	return result;
        	
        }
        else
        {
            // A plain value is returned as text in doc/lit mode. In RPC mode it becomes a Boolean,
            // which is true only for "true", ignoring case.
            if (request.isDocLit())
            {
                return value.toString();
            }
            else
            {
                return new Boolean(value.toString());
            }
        }
        

    }
    
    /**
     * Overwrites the entry for methodname with that method's parameter types from classname,
     * dropping the first; e.g. (X, String, int) becomes (String, int). The method must exist in
     * classname and take at least one parameter.
     */
    private static void addWebserviceMethod(String classname,String methodname,HashMap<String,Class[]> map) throws ClassNotFoundException
    {
    	
        HashMap<String,Class[]> data = loadWebserviceMethods(classname);
        Class[] methodtypes = data.get(methodname);
        
        // Strip off argument 0 
        Class[] newtypes = new Class[methodtypes.length - 1];
        
        for (int i = 1;i < methodtypes.length;i++)
        {
            newtypes[i - 1] = methodtypes[i];
        }
        
        map.put(methodname, newtypes);
    }
    
    /**
     * Loads the class by name and maps each method it declares itself, not inherited ones, to its
     * parameter types. A missing class throws ClassNotFoundException, which ends the static
     * initializer's registrations.
     */
    private static HashMap<String,Class[]> loadWebserviceMethods(String name) throws ClassNotFoundException
    {
        Class cls = Class.forName(name);
        
        Method[] methods = cls.getDeclaredMethods();
        
        HashMap<String,Class[]> list = new HashMap<String,Class[]>();
        for (int i = 0;i < methods.length;i++)
        {
            Method m = methods[i];
            list.put(m.getName(), m.getParameterTypes());
        }
        
        return list;
    }
    
    /**
     * Normalizes value to a list, then builds an array of type and converts each element with
     * processArgument. A list is used as is, an empty Parameter yields a zero-length array, an
     * object array is copied element by element, and any other value becomes a one-element array.
     * E.g. in RPC mode, a Parameter whose first child is the list ["a","b"] gives
     * String[]{"a","b"}.
     */
    private Object createArray(Class type,Object value) throws InstantiationException,IllegalAccessException
    {
        ArrayList<Object> array = new ArrayList<Object>();
        
        if (value instanceof ArrayList)
        {
        	array = (ArrayList<Object>)value;
        }
        else if (value instanceof Parameter)
        {
            Parameter param = (Parameter)value;
            if (param.getSize() != 0)
            {
                // In doc/lit mode the whole Parameter becomes one element, later built by
                // createArgument; in RPC mode only its first child is used.
                if (m_doclit)
                {
                    array.add(value);
                }
                else
                {
                    Object v = param.getValue(param.getKeysInOrder().next());
                    if (v instanceof ArrayList)
                    {
                        array = (ArrayList<Object>)v;
                    }
                    else
                    {
                        array.add(v);
                    }
                }
            }
        }
        else
        {
        	if (value.getClass().isArray())
        	{
        		Object[] data = (Object[])value;
        		for (Object oo : data)
        		{
        			array.add(oo);
        		}
        	}
        	else
        	{
        		array.add(value);
        	}
        }
        
        Object finalarray = Array.newInstance(type, array.size());
        for (int i = 0;i < array.size();i++)
        {
        	Array.set(finalarray, i, processArgument(array.get(i) ,type));
        }
        
        return finalarray;
    }
    /**
     * The urn must be registered, since an unknown one leaves map null; an unknown method returns
     * null.
     */
    private Class[] getArgTypes(String method,String urn)
    {
    	HashMap<String,Class[]> map = m_services.get(urn);
    	return map.get(method);
    }
    
    /**
     * Sets the key from the first child and, if there is one, the value from the second; further
     * children are ignored. Any exception, such as one from an empty Parameter, is printed and
     * leaves the item partly filled.
     */
    private void populateItem(Item item,Parameter param)
    {
        try
        {
            Iterator<String> keys = param.getKeysInOrder();
            item.setKey(param.getValue(keys.next()).toString());
            
            if (keys.hasNext())
            {
                Object value = param.getValue(keys.next());
                item.setValue(value);
            }
        }
        catch (Exception e)
        {
            System.out.println("Invalid item data " + param + " " + item);
        }
    }
    
    /**
     * Expects the children abortRequest, methodName, urnName and a nested parameters Parameter
     * whose own parameters child holds the values. A single String value becomes the only
     * argument, with no type conversion. Otherwise the values are a list matched against the
     * registered types for urnName and methodName.
     */
    private void populateRequestObject(RequestObject obj,Parameter param) throws InstantiationException
    {
        Object value = param.getValue("abortRequest");
        obj.setAbortRequest(Boolean.valueOf(value.toString()));
        
        obj.setMethodName(param.getValue("methodName").toString());
        obj.setUrnName(param.getValue("urnName").toString());
        Parameter meparam = (Parameter)param.getValue("parameters");
        value = meparam.getValue("parameters");
        
        Object[] params = null;
        if (value instanceof String)
        {
        	//One argument only;
        	params = new Object[1];
        	params[0] = value;
        	obj.setParameters(params);
        	return;
        }
        ArrayList data = (ArrayList)meparam.getValue("parameters");
        Class[] types = getArgTypes(obj.getMethodName(), obj.getUrnName());
        params = new Object[types.length];
        
        // Index of the single array-typed parameter, or -1 if there is none. That parameter
        // absorbs every surplus value, so at most one is allowed.
        int str = -1;
        for (int i = 0;i < types.length;i++)
        {
        	if (types[i].isArray())
        	{
        		if (str >= 0)
        		{
        			throw new InstantiationException("Do not support multiple String[] in a batch request");
        		}
        		str = i;
        	}
        }
        
        // Surplus count: e.g. types (String, String[], int) and data [a, b, c, d, 5] give offset
        // 2. The array then takes b, c and d, and the int after it reads data[2 + 2], which is 5.
        int offset = data.size() - types.length;
        
        for (int i = 0;i < types.length;i++)
        {
        	if (str >= 0 && i >= str)
        	{
        		if (i == str)
        		{
        			// The array gets offset + 1 values starting at its own position. They are
        			// stored without conversion, so they must already match the component type.
        			Object nstr = Array.newInstance(types[i].getComponentType(), (offset + 1));
        			for (int j = 0;j <= offset;j++)
        			{
        				Array.set(nstr, j, data.get(i + j));
        			}
        			params[i] = nstr;
        		}
        		else
        		{
        			// Parameters after the array read their value shifted by offset.
        			if (types[i].isPrimitive())
        			{
        				String name = types[i].getName();
        				if (name.equals("int"))
        				{
        					params[i] = Integer.valueOf(data.get(i + offset).toString());
        				}
        				else if (name.equals("boolean"))
        				{
        					params[i] = Boolean.valueOf(data.get(i + offset).toString());
        				}
        				else
        				{
        					params[i] = data.get(i + offset);
        				}
        			}
        			else
        			{
        				params[i] = data.get(i + offset);
        			}
        		}
        	}
        	else
        	{
        		// Without an array parameter, values match by position and surplus values are
        		// ignored. int and boolean are parsed from text; other primitives and objects pass
        		// through unchanged.
        		if (types[i].isPrimitive())
        		{
        			String name = types[i].getName();
        			if (name.equals("int"))
        			{
        				params[i] = Integer.valueOf(data.get(i).toString());
        			}
        			else if (name.equals("boolean"))
        			{
        				params[i] = Boolean.valueOf(data.get(i).toString());
        			}
        			else
        			{
        				params[i] = data.get(i);
        			}
        		}
        		else
        		{
        			params[i] = data.get(i);
        		}
        	}
        }
        
        obj.setParameters(params);
    }
    
    
    /**
     * Appends the Base64-decoded form of each child's text, in insertion order.
     */
    private void populateVector(Vector vector,Parameter param)
    {
        Iterator<String> keys = param.getKeysInOrder();
        
        while (keys.hasNext())
        {
        	String key = keys.next();
            vector.add(com.jalnotor.cid.common.Base64.decode(param.getValue(key).toString()));
        }
    }
    
    /**
     * type must have an accessible no-argument constructor. The new object is filled only if it is
     * an Item, RequestObject or Vector; any other type is returned newly constructed and unfilled.
     */
    private Object createArgument(Parameter param,Class type) throws InstantiationException,IllegalAccessException
    {
        Object object = type.newInstance();
        
        if (object instanceof Item)
        {
            populateItem((Item)object,param);
        }
        else if (object instanceof RequestObject)
        {
            populateRequestObject((RequestObject)object,param);
        }
        else if (object instanceof Vector)
        {
            populateVector((Vector)object,param);
        }
        
        return object;
    }
    
    /**
     * A Parameter is built into an object of type. A plain value is parsed for int or boolean,
     * returned as text for other primitives, and otherwise cast to type, which throws
     * ClassCastException on a mismatch. E.g. "42" with int gives Integer 42, and "yes" with
     * boolean gives false.
     */
    private Object processArgument(Object arg,Class type) throws InstantiationException,IllegalAccessException
    {
        Object result = null;
        if (arg instanceof Parameter)
        {
            result = createArgument((Parameter)arg,type);
        }
        else
        {
            if (type.isPrimitive())
            {
                String name = type.getName();
                if (name.equals("int"))
                {
                    result = Integer.valueOf(arg.toString());
                }
                else if (name.equals("boolean"))
                {
                    result = Boolean.valueOf(arg.toString());
                }
                else
                {
                    result = arg.toString();
                }
            }
            else
            {
                result = type.cast(arg);
            }
        }
        
        return result;
    }

}
