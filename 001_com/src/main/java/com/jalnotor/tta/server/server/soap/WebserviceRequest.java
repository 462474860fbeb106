/*
 * Holds one parsed SOAP call: the namespace, the function name, parameters in arrival order, a
 * header map and an optional fault. Parameters arrive through addParam, which gathers repeated
 * names into a list. populateFault then reads the fault fields out of those parameters, and the
 * fault getters report them. The namespace must be set before isDocLit or getShortNamespace,
 * because both call startsWith on it and throw NullPointerException while it is null.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPFault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WebserviceRequest implements IContainer
{
	private String m_namespace;
	private String m_function;
	/**
	 * The LinkedHashMap keeps parameters in the order their names were first added, and getParams
	 * callers and toString see them in that order.
	 */
	private LinkedHashMap<String, Object> m_params;
	private HashMap<String, String> m_headers;
	private SOAPFault m_fault;
	
	public WebserviceRequest()
	{
		m_params = new LinkedHashMap<String, Object>();
		m_headers = new HashMap<String, String>();
	}

	public String getHeader(String name) {
		return m_headers.get(name);
	}
	public void setHeaders(HashMap<String, String> m_headers) {
		// Stores the caller's map itself, so later changes to that map show through getHeader.
		this.m_headers = m_headers;
	}
	public boolean isDocLit()
	{
		if(m_namespace.startsWith("http://sgd.sun.com/webservices/document/"))
			return true;
		return false;
	}
	public boolean isRequest()
	{
		return true;
	}
	public String getNamespace() {
		return this.m_namespace;
	}
	public void setNamespace(String namespace) {
		this.m_namespace = namespace;
	}
	public String getShortNamespace()
	{
		if(m_namespace.startsWith("http://sgd.sun.com/webservices/document/"))
			return m_namespace.substring(SOAPReader.DOC_NAMESPACE_LENGTH);
		if(m_namespace.startsWith("http://sgd.sun.com/webservices/rpc/"))
			return m_namespace.substring(SOAPReader.RPC_NAMESPACE_LENGTH);
		return m_namespace;
	}
	public String getFunction() {
		return m_function;
	}
	public void setFunction(String response_function) {
		this.m_function = response_function;
	}
	public LinkedHashMap<String, Object> getParams() {
		return m_params;
	}
	@Override
	public void addParam(String name, Object val) {
		// A name seen once maps to its value, and a second value turns the entry into an
		// ArrayList. For example, adding a=1, a=2 and a=3 gives [1, 2, 3]. If the first value is
		// itself an ArrayList, later values are appended to it.
		Object o = m_params.get(name);
		if(o == null)
			m_params.put(name, val);
		else if(o instanceof ArrayList<?>)
			((ArrayList<Object>)o).add(val);
		else
		{
			ArrayList<Object> list = new ArrayList<Object>(4);
			list.add(o);
			list.add(val);
			m_params.put(name, list);
		}
	}
	public void populateFault()
	{
		m_fault = new SOAPFault();
		// These casts assume single values; a name that addParam has turned into a list throws
		// ClassCastException here.
		m_fault.setCode((String)m_params.get("faultcode"));
		m_fault.setString((String)m_params.get("faultstring"));
		Object details = m_params.get("detail");
		if(details instanceof Parameter)
			m_fault.setDetails(((Parameter)details).toString());
		else
			m_fault.setDetails((String)m_params.get("detail"));
	}
	public void setFault(SOAPFault fault)
	{
		m_fault = fault;
	}
	public String getFaultCode()
	{
		if(m_fault != null)
			return m_fault.getCode();
		return null;
	}
	public String getFaultString()
	{
		if(m_fault != null)
			return m_fault.getString();
		return null;
	}
	public String getFaultDetail()
	{
		if(m_fault != null)
			return m_fault.getDetails();
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("NS: ");
		sb.append(m_namespace);
		sb.append("\n");
		sb.append("Function: ");
		sb.append(m_function);
		sb.append("\n");
		sb.append("Params : ");
		sb.append(m_params);
		return sb.toString();
	}
}
