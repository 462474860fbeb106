/*
 * Carries a skid id alongside the peer connection information and widens privilege: the connection
 * counts as privileged when the parent's address and port checks pass or, failing those, whenever
 * a non-null skid id has been set.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.server.replication.IReplicationManager;

public class SimpleSkidConnectionInformation
extends SimpleConnectionInformation
{
	private String skidId;
	public SimpleSkidConnectionInformation(IReplicationManager repl, IRawConnectContext con)
	{
		super(repl,con);
	}
	public void setSkidId( String skidId )
	{
		this.skidId = skidId;
	}
	public String getSkidId()
	{
		return skidId;
	}
	public boolean getWholeConnectionIsPrivileged()
	{
		if(super.getWholeConnectionIsPrivileged())
		{
			return true;
		}
		else
		{
			if(skidId!=null)
				return true;
		}
		return false;
	} // getWholeConnectionIsPrivileged()
};
