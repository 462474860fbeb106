/*
 * Registers a credential for a resource in the auth agent of the user's directory context. login
 * finds the ExtensibleAgent by unwrapping delegating agents. For credential type 1 it encodes the
 * credential and adds it under the resource id and base name with the "simple" method. The result
 * is false for a null context, other credential types, or a missing or unsuitable agent; naming
 * failures still return true with an extended error.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.jndi.auth.ExtensibleAgent;

import javax.naming.NamingException;

/*
 * Resource Login Operation
 */
public class ResourceLoginAsadOp extends ObjectAsadOp implements IResourceLogin
{
    private static final long serialVersionUID = 7273488064775117658L;

    public ResourceLoginAsadOp()
    {
        super("resource login");
    }


    private static AsadBinary emptyAsadBinary = new AsadBinary(new byte[0]);

    public boolean login(IResourceLoginCtx ctx)
    {
        if (null == ctx) return false;

        try
        {
            IAuthAgent agent = (IAuthAgent) ctx.getUserContext().getEnvironment().get("java.naming.auth.agent");

            // traverse the composed delegates to find out if its really the Extensible agent
            while (! (agent instanceof ExtensibleAgent) && agent instanceof DelegatingAuthAgent)
            {
                agent = ((DelegatingAuthAgent)agent).getDelegateAgent();
            }

            ExtensibleAgent authAgent = (ExtensibleAgent) agent;

            switch (ctx.getCredentialType())
            {

                case 1:
                    AsadBinary cr = ctx.getCredentialValue();

                    // check the credential value
                    String rawValue;
                    // An empty credential is stored as an empty string without encoding.
                    if (cr.equals(emptyAsadBinary))
                    {
                        rawValue = "";
                    }
                    else
                    {
                        // encode the value
                        byte[] asBinCrypted = StringUtils.Penc(cr.toByteArray());
                        // and translate back to a Java String
                        rawValue = new AsadBinary(asBinCrypted).toUTF8String();
                    }
                    authAgent.add(ctx.getResourceID(), ctx.getBaseName(), "simple", rawValue);

                    ctx.setErrorcode(0);
                    break;
                default:
                    // Other credential types return false and leave the error code unset.
                    return false;
            }
        }
        catch (NullPointerException e)
        {

            log(e);
            return false;
        }
        catch (ClassCastException ce)
        {

            log(ce);
            return false;
        }
        catch (NamingException ne)
        {

            log(ne);

            int asadError = AsadConvert.mapToAsadError(ne);

            // Here the context gets the mapped code through setExtendedError, and true is
            // returned.
            ctx.setExtendedError(asadError, ne);
        }
        return true;
    }
}
