package com.jalnotor.tta.common.jndi.provider.anonuser;

public class 
AnonUserObject {

private String name;
private Long   created;
private String webtopEquiv;

public AnonUserObject(
	String	name,
	final String  webtopEquiv)
{
	this.name = name;

	// Creation time in milliseconds since the epoch, fixed at construction.
	created = new Long(System.currentTimeMillis());
	this.webtopEquiv = webtopEquiv;
}

/**
 * Returns the name.
 * @return String
 */
public String getName()
{
	return name;
}

/**
 * Returns the Long representing the time aus was created.
 * @return Long
 */
public Long getCreateTime()
{
	return created;
}

/**
 * Returns AnonUserObject's resource's webtop
 * @return String
 */
public String getWebtopEquiv()
{
	return webtopEquiv;
}

}
