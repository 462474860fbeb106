/*
 * Extends the base context with the login request's base name, credential type and credential
 * value, plus a list of Runnable tasks collected while the login is handled. setLoginCompleted
 * clears the credentials, the task list and the inherited extended error together.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadBinary;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.DirContext;

public class BaseLoginCtx
    extends BaseCtx
    implements IBaseLoginCtx
{                           
    private String                  base;
    private int                     credentialType;
    private AsadBinary              credentialValue;
    private List                    postResponseWork;

    public BaseLoginCtx(final DirContext userContext, boolean peerConnection, String base, int credentialType, AsadBinary credentialValue)
    {
        // fqName is null, so no host prefix is applied; the base name is kept in its own field.
        super(userContext, peerConnection, null);

        this.base = base;
        this.credentialType = credentialType;
        this.credentialValue = credentialValue;
    }

    /**
     * Afterwards getCredentialValue and getPostResponseWork return null and getCredentialType
     * returns 0.
     */
    public void setLoginCompleted()
    {
        super.setLoginCompleted();
        credentialValue = null;
        credentialType = 0;
        postResponseWork = null;
    }

    public String getBaseName()
    {
        return base;
    }



    public int getCredentialType()
    {
        return credentialType;
    }
       
    public AsadBinary getCredentialValue()
    {
        return credentialValue;
    }

    public void addPostResponseWork(Runnable work)
    {
        // Created on first use, so getPostResponseWork returns null until work is added; tasks
        // keep insertion order, and duplicates are kept.
        if (postResponseWork == null) {
            postResponseWork = new ArrayList();
        }
        postResponseWork.add(work);
    }

    public List getPostResponseWork()
    {
        // Returns the list object itself, not a copy.
        return postResponseWork;
    }

}
