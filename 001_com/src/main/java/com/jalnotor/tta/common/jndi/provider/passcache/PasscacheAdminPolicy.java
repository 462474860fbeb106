/*
 * Authorization policy for password cache contexts. It hands the administrator role name to the
 * file-archive admin policy and exposes one shared instance.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.common.jndi.auth.FileArchiveAdminPolicy;

public class PasscacheAdminPolicy extends FileArchiveAdminPolicy
{
	public static final String PASSCACHEADMIN_ROLE	= "Password Cache Administrators";
	public static final IAuthPolicy PASSCACHEADMIN_POLICY = new PasscacheAdminPolicy();

	protected PasscacheAdminPolicy()
	{
		super( PASSCACHEADMIN_ROLE );
	}
}
