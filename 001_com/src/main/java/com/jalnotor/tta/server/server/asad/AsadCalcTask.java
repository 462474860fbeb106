/*
 * Serves the ASAD protocol traffic of one server connection. For each incoming envelope it
 * decrypts the message and routes it by command code to a handler. The handler unpacks the request
 * parameters, builds an operation context for the shared AsadOpHandler, and copies the result and
 * error code into a response that echoes the request header. The response is then encrypted and
 * set on the envelope. Login and logout are accepted before any privilege check, but every other
 * command must pass one first. Authenticated actors, paged search enumerations, naming listeners
 * and SKID state live in the connect context that all handlers and the inner event dispatcher
 * share.
 */
package com.jalnotor.tta.server.server.asad;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.auth.AnonymousAuthAgent;
import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadChangeNotifyParamEvent;
import com.jalnotor.tta.common.asad.AsadChangeNotifyParamRequest;
import com.jalnotor.tta.common.asad.AsadChangeNotifyParamResponse;
import com.jalnotor.tta.common.asad.AsadCommand;
import com.jalnotor.tta.common.asad.AsadCreateParamRequest;
import com.jalnotor.tta.common.asad.AsadCreateParamResponse;
import com.jalnotor.tta.common.asad.AsadDeleteParamRequest;
import com.jalnotor.tta.common.asad.AsadDeleteParamResponse;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLoginParamResponse;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadLookupParamResponse;
import com.jalnotor.tta.common.asad.AsadMessage;
import com.jalnotor.tta.common.asad.AsadModifyParamRequest;
import com.jalnotor.tta.common.asad.AsadModifyParamResponse;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadObjectHeader;
import com.jalnotor.tta.common.asad.AsadRenameParamRequest;
import com.jalnotor.tta.common.asad.AsadRenameParamResponse;
import com.jalnotor.tta.common.asad.AsadResourceLoginRequest;
import com.jalnotor.tta.common.asad.AsadResourceLoginResponse;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest_V2;
import com.jalnotor.tta.common.asad.AsadSearchParamResponse;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.LoggedOutException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.asad.DefaultAsadEncryption;
import com.jalnotor.tta.common.connection.asad.DefaultAsadEncryptionFactory;
import com.jalnotor.tta.common.connection.asad.IAsadEncryption;
import com.jalnotor.tta.common.connection.asad.IAsadEncryptionFactory;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.common.connection.raw.FailedAuthenticationException;
import com.jalnotor.tta.server.array.failover.SubarraySKIDException;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.AsadOp;
import com.jalnotor.tta.server.glue.AsadOpHandler;
import com.jalnotor.tta.server.glue.BaseCtx;
import com.jalnotor.tta.server.glue.ChangeNotifyCtx;
import com.jalnotor.tta.server.glue.CreateCtx;
import com.jalnotor.tta.server.glue.DeleteCtx;
import com.jalnotor.tta.server.glue.IEventDispatcher;
import com.jalnotor.tta.server.glue.IListenerRecord;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.glue.LogoutCtx;
import com.jalnotor.tta.server.glue.LookupCtx;
import com.jalnotor.tta.server.glue.ModifyCtx;
import com.jalnotor.tta.server.glue.RenameCtx;
import com.jalnotor.tta.server.glue.ResourceLoginCtx;
import com.jalnotor.tta.server.glue.SearchCtx;
import com.jalnotor.tta.server.login.WebtopSessionDeathEvent;
import com.jalnotor.tta.server.login.WebtopSessionDeathListener;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.security.logging.PeerAuthLogPolicy;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.server.JServerError;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Bound at construction to one connect owner and one connect context, which every handler below
 * reads and updates.
 */
public class 
AsadCalcTask 
extends
	CalcTask 
{
/**
 * Peer-authentication log policy; only the SKID branch of login writes to it.
 */
private final static PeerAuthLogPolicy log = PeerAuthLogPolicy.POLICY;
    /** Constant represending the default number of Search results per page */
    public static final int DEFAULT_SEARCH_PAGE_SIZE = 10;

    /**
     * Message for the IOException raised when command 0 reaches the normal dispatcher; that
     * exception is logged and propagates out of processEnvelope.
     */
    private static final String NEGOTIATE_NOT_FIRST_STR
        = "ASAD Negotiate request isn't first packet";
	
	/**
	 * Static and non-final, so a single factory serves every task, and code in the package can
	 * swap it before encryption is first built.
	 */
	static IAsadEncryptionFactory cryptoFactory 
		= new DefaultAsadEncryptionFactory();
	
	/**
	 * Supplies the connection context from which the negotiate context is dug out for encryption,
	 * the connection id, and the listener that a successful login fires events on.
	 */
	private IEnvelopeConnectOwner 	connectOwner;
	/**
	 * Per-connection store of actor contexts, paged enumerations, naming listeners and SKID server
	 * state, shared by every handler and by AsadEventDispatcher.
	 */
	private IAsadEnvelopeConnectContext 	asadConnectContext;
	/**
	 * Process-wide operation handler taken from JServer; every operation context built below is
	 * passed to it.
	 */
	private AsadOpHandler			asadOpHandler;
	/**
	 * Built lazily on the first envelope; volatile so the unlocked null check in processEnvelope
	 * sees a fully published object.
	 */
	private volatile IAsadEncryption 	asadEncryption;
	
	/**
	 * Source of the initial TFN context, the server config properties, the key store and the TFN
	 * local service root used across construction, encryption setup and login.
	 */
	private IServerPolicy		 serverPolicy;
	/** This server's replication manager. */
    private IReplicationManager  		 repMan;

	/**
	 * Captures the connection objects and resolves the op handler, server policy and replication
	 * manager. If no replication manager instance exists yet, one is requested for the policy's
	 * initial TFN context. Naming and configuration failures are wrapped in JServerError, so
	 * construction does not finish with the policy unset.
	 */
	public 
	AsadCalcTask(ITaskCreator creator,
		     IEnvelopeConnectOwner connectOwner,
		     IAsadEnvelopeConnectContext asadConnectContext) {
	super(creator);
	
	this.asadConnectContext = asadConnectContext;
	this.connectOwner = connectOwner;
	
	this.asadOpHandler = JServer.getAsadOpHandler();
        try {
            this.serverPolicy = ServerPolicy.getServerPolicy();
            repMan = ReplicationManager.getInstance(); 
            if (repMan == null) {
                repMan = ReplicationManager.getInstance(serverPolicy.getInitialTFNContext());
            }
        }
        catch (NamingException ne) {
            throw new JServerError(ne, true, true);
        }
        catch (ConfigException ce) {
            throw new JServerError(ce, true, true);
        }
	}

    /**
     * Reports PEER or USER from the negotiated connection info; if reading that info throws
     * anything, the task is reported as PEER.
     */
    @Override
    public String
    getType()
    {
        try {
            return isPeerConnection() ? "PEER" : "USER";
        }
        catch (Exception xc) {
            return "PEER";
        }
    }                             


	/**
	 * Handles one request envelope from start to finish. IOExceptions are logged and rethrown to
	 * the caller. SubarraySKIDException becomes error 16. Any other RuntimeException becomes error
	 * 18 with an empty parameter packet, so a failing handler still sends the client a well-formed
	 * reply.
	 */
	@Override
	protected Envelope
	processEnvelope(Envelope e)
	throws IOException
	{
		XAsadMessage msg = (XAsadMessage)e.getMessage();

        // Traffic from a named array member first notifies that member's connection monitor, if
        // the replication manager has one, before decryption or dispatch.
        if (asadConnectContext.getArrayMemberName() != null) {
            String peerMemberName = asadConnectContext.getArrayMemberName();
            IPeerConnectionMonitor peerMon = repMan.getPeerConnectionMonitor(peerMemberName);
            if (peerMon != null) {
                peerMon.incomingPacketReceived();
            }
        }
		
		// Double-checked locking: the volatile field plus the second null check inside the lock
		// mean concurrent envelopes build the encryption only once. If the factory throws, the
		// default encryption is stored, so later packets use it instead of retrying the factory.
		if (asadEncryption == null) {
		synchronized(this) {
		// - begin critical section
		// - reread variable inside lock
		if (asadEncryption == null) {
		try {
		asadEncryption = cryptoFactory.getServerEncryption(
            (IAsadNegotiateContext) connectOwner.getConnectionContext().getSubContext().getSubContext().getNegotiateContext(),
            serverPolicy.getServerConfig().getAllProperties());
		}
		catch (Exception xcep) {
		AsadOp.log(xcep);
		asadEncryption = DefaultAsadEncryption.ENCRYPTION;
		}
		}
		// - end critical section - 
		}
		}

		// Runs before the command is read, so the dispatch below sees msg as decryption left it.
		asadEncryption.decrypt(msg);
		


		// Collects Runnables that login and resourceLogin hand back as post-response work. The
		// finally block runs them once the response envelope is built, or once dispatch has
		// thrown.
		Vector responseList = new Vector(1);
		try {
			XAsadMessage response;
			try {
			// Command 1 is handled apart from the rest because actors are authenticated here, so
			// it cannot depend on the privilege check that the other commands require.
			switch (msg.command().command()) 
			{
				case 1 : {
				AsadLoginParamRequest loginRequest;
			    try {
				// An ArrayIndexOutOfBoundsException while parsing is turned into an IOException,
				// so it is logged and propagated rather than caught below as a RuntimeException
				// and answered with error 18.
				loginRequest = new AsadLoginParamRequest(
					msg.param().copy());
			    } catch (ArrayIndexOutOfBoundsException aiobe) {
				AsadOp.log(aiobe);
				throw new IOException(aiobe.toString());
			    }
				// Credential type 3 routes to logout. Every other type routes to login, and login
				// handles type 4 as a SKID exchange.
				if (loginRequest.credential_type() == 3)
					response = logout(msg,loginRequest,serverPolicy);
				else
					response = login(msg,loginRequest,responseList,e.getSubmissionToClient(),serverPolicy);
				} break;
				default : {
					
					// Every non-login command, including a stray command 0, is refused with error
					// 21 unless the whole connection or the requesting actor is privileged.
					if (false == connectionIsPrivileged(msg)) {
					// This early return skips the encryption step below; buildErrorResponse
					// encrypts for itself, and the finally block still runs.
					return(buildErrorResponse(msg, e, 21));
					}
				    switch (msg.command().command()) {
					case 0 : throw new IOException(NEGOTIATE_NOT_FIRST_STR);
					case 2 : response = noOp(msg); break;
					case 4 : response = lookup(msg); break;
					case 5 : response = search(msg); break;
					case 6 : response = create(msg); break;
					case 7 : response = delete(msg); break;
					case 8 : response = rename(msg); break;
					case 9 : response = modify(msg); break;
					case 10 : response = changeNotify(msg,e.getSubmissionToClient()); break;
					case 14 : response = resourceLogin(msg, responseList); break;
					// Unknown command codes get a reply that echoes the header, with error 1 and
					// an empty parameter packet.
					default : response = responseFromRequest(msg);
						response.errorcode(1);
						response.param_length(0);
						response.param(new TvPacket());
						break;
					}
				}
				break;
			}
			} catch (IOException ioex) {
			AsadOp.log(ioex);
			throw ioex;
			} catch (SubarraySKIDException subskidex) {
			// Any handler that raises SubarraySKIDException gets error 16 instead of a normal
			// reply.
			return(buildErrorResponse(msg, e, 16));
			} catch (RuntimeException runex) {
			// Runtime failures from a handler are logged and answered with error 18; the
			// post-response work queued so far still runs in the finally block.
			AsadOp.log(runex);
			response = responseFromRequest(msg);
			response.errorcode(18);
			response.param_length(0);
			response.param(new TvPacket());
			}
		
		/*
		 * Encrypt the response packet.
		 */
		asadEncryption.encrypt(response);
		
		/*
		 * Package response for return to client.
		 */
		return(e.setResponse(response, response.hasFailed()));
		}
		finally {
			// Runs the queued Runnables in order. A RuntimeException from one is swallowed so the
			// remaining ones still run.
			if (null != responseList) {
				Enumeration runnables = responseList.elements();
				while (runnables.hasMoreElements()) {
				try {
					((Runnable)runnables.nextElement()).run();
				}
				catch (RuntimeException rtex) {};
				}
			}
		}
	}



	/*******************************
	 * Utility methods to build 
	 * response for certain error types.
	 */
	private Envelope
	buildErrorResponse(XAsadMessage msg, Envelope e, int errorCode)
	throws IOException {
		// Builds a reply that carries only an error: the header is copied from the request, the
		// given code is set, and the parameter packet is empty. It must encrypt here because its
		// callers return without reaching the encryption step in processEnvelope.
		XAsadMessage response = responseFromRequest(msg);
		response.errorcode(errorCode);
		response.param_length(0);
		response.param(new TvPacket());
		asadEncryption.encrypt(response);
		return(e.setResponse(response, response.hasFailed()));
	}

	/**
	 * Whole-connection privilege from the negotiate info. Object URLs in lookup, and environment
	 * keys outside java.naming. in getContext, both depend on it.
	 */
	private boolean
	isPrivConnection() {
	    return asadConnectContext.getAsadNegotiateContext().getConnectionInfo().getWholeConnectionIsPrivileged();
	}

	/**
	 * Passed into every operation context so the handler can tell peer traffic from user traffic;
	 * getType reads it as well.
	 */
	private boolean
	isPeerConnection() {
	    return asadConnectContext.getAsadNegotiateContext().getConnectionInfo().isPeerConnection();
	}

    /**
     * @returns <b>true</b> if the client specifies as version of ASAD
     * greater than 2 to permit the use of ASAD operations specified
     * for ASAD v.3.
     */
    private boolean
    shouldUseV2Search(AsadMessage msg) {
	// For example, a message with protocol version 2 is parsed as AsadSearchParamRequest, and one
	// with version 3 or above as AsadSearchParamRequest_V2.
	return msg.protocol_version() >= 3;
    }



	/**
	 * Logs out the listed actors, or every actor on the connection when the request lists none.
	 * Each actor goes to the handler with its authenticated context, or the unauthenticated one
	 * when it has none. The actor is then invalidated whatever the handler did. The reply's error
	 * code is the last one from a handler call that returned true, and stays 1 if none did.
	 */
	private XAsadMessage
	logout(XAsadMessage msg, AsadLoginParamRequest loginRequest, IServerPolicy sp) 
	throws IOException
	{
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadLoginParamResponse responseParam
			= new AsadLoginParamResponse();
		int			errorCode = 1;
		
		Enumeration	actorIds = null;
		boolean	logoutAllActors = false;
		
		// An empty actor list means log out every actor id the connect context holds.
		if (0 == msg.actors_length()) {
		logoutAllActors = true;
		actorIds = asadConnectContext.getAllActorIds();
		}
		else {
		actorIds 
			= enumOfActorIds(
				msg.actors(), msg.actors_length());
		}
		
		while ((null != actorIds) && actorIds.hasMoreElements()) {
		int actorId = ((Integer)actorIds.nextElement()).intValue();
		// Actor 0 is passed over in log-out-all mode but is still processed when the request names
		// it explicitly.
		if ((actorId == 0) && logoutAllActors)
			continue;
		String fqName = asadConnectContext.mapToName(actorId);
		DirContext userContext = asadConnectContext.getAuthenticatedContext(actorId);
		if (null == userContext)
			userContext = asadConnectContext.getUnauthenticatedContext();
		LogoutCtx lctx
			= new LogoutCtx(
		      userContext,
                      isPeerConnection(),
			  fqName,
			  asadConnectContext.getAsadNegotiateContext().getConnectionInfo());
		if (asadOpHandler.logout(lctx, sp)) {
			errorCode = lctx.getErrorcode();
		}
		
		// Invalidated even when the handler reports failure, so the actor cannot be used again on
		// this connection.
		asadConnectContext.invalidateActor(actorId);
		}
		
		// The logout reply always carries actor id 0, empty name and disambiguation lists, and no
		// extra credentials.
		responseParam.names_length(0);
		responseParam.names(new AsadList(new AsadName()));
		responseParam.disambiguation_length(0);
		responseParam.disambiguation(
			new AsadList(new AsadAttribute()));
		AsadActor actor = new AsadActor();
		actor.id(0);
		responseParam.actor(actor);
		responseParam.extra_credentials(0);
		responseParam.extra_credentials_info(new AsadBinary(""));
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		
		return(response);

	}

	/**
	 * Credential type 4 runs a SKID exchange between array peers and returns early. Every other
	 * type performs a user login through the op handler and, on success, registers a new
	 * authenticated actor whose id is returned to the client.
	 */
	private XAsadMessage
	login(XAsadMessage msg, AsadLoginParamRequest loginRequest, Vector responseList,
	ISubmissionToClient submitter, IServerPolicy sp) 
	throws IOException, SubarraySKIDException
	{
	    IServerPolicy serverPolicy = sp;
		XAsadMessage 	response
		= responseFromRequest(msg);
		AsadLoginParamResponse responseParam
		= new AsadLoginParamResponse();
        // The SKID server context persists on the connection between packets. The first type-4
        // packet creates it from the key-store entry for the requested SKID id, and later packets
        // continue the exchange. Key, algorithm and general security errors, class casts and null
        // pointers raised in this branch are all rethrown as FailedAuthenticationException
        // carrying the original exception text.
        try { if(loginRequest.credential_type() == 4) {
		AsadSKIDServerContext skidServer =
		asadConnectContext.getAsadSKIDServerContext();
		if (null == skidServer) {
	    
		log.peerAuthAsadNegotiateStart();
    
		KeyStore keyStore=null;
		keyStore = serverPolicy.getKeyStore();
		String alicesID = loginRequest.basename().toString();
	        // The SKID id is screened by ArrayAdminUtil before the key store is consulted; a
	        // rejected id ends the request with an IOException.
	        if(!ArrayAdminUtil.acceptSkidId(alicesID)){
		  throw new IOException("Given SKID Id cannot be accepted " + alicesID);
		}	    
		// The key is fetched under the SKID id with a null password; a missing entry is logged and
		// ends the request with an IOException.
		Key myKey = keyStore.getKey(alicesID,null);
	   
		
	    
		if (myKey == null) {
		log.peerAuthAsadNegotiateNoKey(alicesID);
		throw new IOException("No key found to authenticate " + alicesID);
		}

		skidServer = new AsadSKIDServerContext(myKey, alicesID);
		
		asadConnectContext.setAsadSKIDServerContext(skidServer);
		}
		// getResponse fills in the response; a true result means the exchange has finished, and
		// only then is success or failure logged.
		if (skidServer.getResponse(msg,loginRequest,response))   { 
		log.peerAuthAsadNegotiateComplete(skidServer.getAlicesID());
		// On success the SKID id is recorded on the connection info. Any auth agent on the
		// previous unauthenticated context is removed and logged out, and the negotiate context
		// becomes the unauthenticated context used by later logins.
		if (skidServer.loginSuccess()) {
		log.peerAuthAsadNegotiateSuccess(skidServer.getAlicesID());
		ServerAsadNegotiateContext negotiate = 
		(ServerAsadNegotiateContext)
		asadConnectContext.getAsadNegotiateContext();
		((ServerAsadNegotiateContext.ServerAsadConnectionInformation)
		 asadConnectContext.getAsadNegotiateContext().getConnectionInfo()).setSKIDId(skidServer.getAlicesID());
		((ServerAsadNegotiateContext.ServerAsadConnectionInformation)
		 negotiate.getConnectionInfo()).setSKIDId(skidServer.getAlicesID());
        try {
		IAuthAgent auth = (IAuthAgent)
		asadConnectContext.getUnauthenticatedContext().removeFromEnvironment("java.naming.auth.agent");
		if (auth != null)
		    auth.logout();
        } catch (NamingException ne) { /* ignore */ }		    
        asadConnectContext.setUnauthenticatedContext (negotiate);		    
		} else {
		// If the array authority or its member list cannot be read, the failure is logged anyway
		// in the catch below.
		try {
		// Log the failure unless the array set consists only of ourself
		IArrayAuthority authority = ArrayAuthority.getInstance(
            serverPolicy.getServerConfig().getTFNProperties());
		String[] peers = authority.getArrayMembers();
		if (peers.length != 1 || ! authority.getPeerName().equals(peers[0])) {
		    log.peerAuthAsadNegotiateFailed(skidServer.getAlicesID());
		}
		
		} catch (Exception ex) {
		log.peerAuthAsadNegotiateFailed(skidServer.getAlicesID());
		}
            }		
		skidServer=null;
		} 					
		// Type-4 packets return here whether or not the exchange finished, so the user-login code
		// below never runs for them.
		return(response);
        } }catch(InvalidKeyException keyEx) { throw new FailedAuthenticationException("Base Exception: "+keyEx);
            }catch(NoSuchAlgorithmException keyEx) { throw new FailedAuthenticationException("Base Exception: "+keyEx);
            }catch(GeneralSecurityException keyEx) { throw new FailedAuthenticationException("Base Exception: "+keyEx);
            }catch(ClassCastException keyEx) { throw new FailedAuthenticationException("Base Exception: "+keyEx);
            }catch(NullPointerException keyEx) { throw new FailedAuthenticationException("Base Exception: "+keyEx);}		

		// Stays 1 if the handler returns false, which falls to the default branch of the switch
		// below.
		int errorCode = 1;
				
		String fqName = loginRequest.basename().toUTF8String();
		int credentialType = loginRequest.credential_type();
		AsadBinary credentialInfo = loginRequest.credential_value();

		DirContext userContext = 
		asadConnectContext.getUnauthenticatedContext();
		
		// A delegating agent that wraps the anonymous agent is put into the unauthenticated
		// context's environment before the handler runs. It is logged out if the handler throws or
		// returns a nonzero code. A NamingException while adding it is ignored.
		DelegatingAuthAgent daa = new DelegatingAuthAgent(AnonymousAuthAgent.ANONYMOUS_AGENT);
		try { userContext.addToEnvironment("java.naming.auth.agent",daa); }
		catch (NamingException nex) {}
		
		String[] redirections;
		// Disambiguation attributes become a flat name/value array; for example, two attributes
		// give four entries.
		if (0 == loginRequest.disambiguation_length())
		{
		redirections = new String[0];
		}
		else 
		{
		redirections = arrayOfNameValuePairs(
				loginRequest.disambiguation()
				);
		}

		 // A one-element array lets the anonymous listener read the actor id that case 0 assigns
		 // later; while it is 0, session-death events are ignored.
		 final int actorId[] = new int[1];
		 final IServerPolicy policy = serverPolicy; 
		 // Names this connection as the local connection service root plus the connect owner's id,
		 // or null on NamingException. When a webtop session dies, every naming listener of the
		 // logged-in actor is cancelled with a LoggedOutException whose list holds the session
		 // state as one attribute.
		 WebtopSessionDeathListener wsdl = new WebtopSessionDeathListener() {
		  public String getConnectionName() {
		     try {
                     return policy.getTFNLocalServiceRoot("connection").add(String.valueOf(connectOwner.getId())).toString();
                   }
		     catch (NamingException nex) {
			 return null;
		     }
		 }
		    public void webtopSessionDied(WebtopSessionDeathEvent wsde) {
			if (actorId[0] == 0) return;
			if (null == asadConnectContext) return;
			final String wtsession = wsde.getWebtopSessionState();
			
			
			final AsadList al = new AsadList(AsadAttribute.class);
			
			AsadAttribute attr = new AsadAttribute();
			attr.name(new AsadString("scottawebtopstate"));
			attr.values().add(AsadConvert.mapToAsadValue(wtsession));
			attr.values_length(attr.values().length());
			al.add(attr);
			
			LoggedOutException lout = new LoggedOutException() {
			 private final static long serialVersionUID = 0L;
			    public AsadList getAsadList() {
				return al;
			    }
			};
			
			asadConnectContext.cancelNamingListeners(actorId[0], lout);
		    }
		};

		LoginCtx lctx
			= new LoginCtx(
		       userContext,
                       isPeerConnection(),
			   fqName,
			   credentialType,
			   credentialInfo,
			   asadConnectContext.getAsadNegotiateContext().getConnectionInfo(),
			   asadConnectContext.getAsadNegotiateContext().getRequestFeaturelist(),
			   asadConnectContext.getAsadNegotiateContext().getResponseFeaturelist(),
			   redirections,
			   wsdl,
			   connectOwner
				   );
		// The finally block below moves the login context's post-response work into responseList
		// even when the handler throws, so queued work always runs.
		try {
		try {
		if (asadOpHandler.login(lctx, sp)) {
			errorCode = lctx.getErrorcode();
		}
		} 
		catch (RuntimeException runex) {
		daa.logout();
		throw runex;
		}

		if (errorCode != 0)
		{
		daa.logout();
		}
		
		switch (errorCode) 
		{
			// Success registers the user context as a new authenticated actor and returns its name
			// and feature list. It then fires event 3 on the connect owner's listener.
			case 0 : {
				AsadList	 actors = new AsadList(new AsadName());
			actors.add(new AsadName(lctx.getFQName()));
			responseParam.names_length(actors.length());
			responseParam.names(actors);
			responseParam.disambiguation_length(0);
			responseParam.disambiguation(
				new AsadList(new AsadAttribute()));
			responseParam.has_features(1);
			responseParam.features(lctx.getLoginRespFeatureList());
			
			actorId[0] = 
				asadConnectContext.addAuthenticatedContext(
				userContext, 
				lctx.getFQName(),
				credentialType,
				credentialInfo,
				lctx.getEnsEquivName()
					);
			connectOwner.getListener().fireEvent(3, 
							     connectOwner);
			} break;
			// Code 13 returns no names; the handler's clarification attributes go in the
			// disambiguation field along with the feature list.
			case 13 : {
			responseParam.names_length(0);
			responseParam.names(new AsadList(new AsadAttribute()));
			AsadList clarifications;
			clarifications = lctx.getClarification();
			responseParam.disambiguation_length(
						    clarifications.length());
			responseParam.disambiguation(clarifications);
			responseParam.has_features(1);
			responseParam.features(lctx.getLoginRespFeatureList());
			} break;
			// Code 25 echoes the requested base name and disambiguation back in the reply.
			case 25 : {
			AsadList actors = new AsadList(new AsadName());
			actors.add(new AsadName(loginRequest.basename()));
			responseParam.names_length(actors.length());
			responseParam.names(actors);
			responseParam.disambiguation_length(
				loginRequest.disambiguation_length()
				);
			responseParam.disambiguation(
				loginRequest.disambiguation()
				);
			responseParam.extra_credentials(
				loginRequest.credential_type()
				);
			responseParam.extra_credentials_info(
				loginRequest.credential_value()
				);
			} break;
			default : {
			responseParam.names_length(0);
			responseParam.names(new AsadList(AsadName.class));
			responseParam.disambiguation_length(0);
			responseParam.disambiguation(
				new AsadList(new AsadAttribute()));
			} break;
			}
		// Extended error info from the handler is attached for every outcome, not only for
		// failures.
		AsadList er = lctx.getExtendedError();
		if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);}
		
		// The actor id stays 0 unless case 0 registered an actor.
		AsadActor actor = new AsadActor();
		actor.id(actorId[0]);
		responseParam.actor(actor);
		responseParam.extra_credentials(0);
		responseParam.extra_credentials_info(new AsadBinary(""));
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		}
		finally {
		if (lctx.getPostResponseWork() != null) {
		for (Object work : lctx.getPostResponseWork()) {
			responseList.addElement(work);
		}
		}
		}
		return(response);
	}


	private XAsadMessage
	noOp(XAsadMessage msg) 
	throws IOException
	{
		// Replies with error 0 and an empty parameter packet built from a zero-length byte array
		// and sized with howBig.
		XAsadMessage response = responseFromRequest(msg);
		
		 byte [] inarr = {} ;
		  TvPacket tmp = new TvPacket(inarr);
		response.param_length(tmp.howBig());
		response.param(tmp);
		response.errorcode(0);

		return(response);
	}



	/**
	 * Resolves one name for the requesting actor and returns the object, its parent name and the
	 * infolevel that the handler settled on.
	 */
	private XAsadMessage
	lookup(XAsadMessage msg) 
	throws IOException
	{
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadLookupParamResponse responseParam
			= new AsadLookupParamResponse();
		int errorCode = 1;
		
		AsadLookupParamRequest requestParam;
		try {
		requestParam = new AsadLookupParamRequest(msg.param().copy());
		} catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
		}

		/*
		 * Pull request info into local variables
		 */
		String toFind = requestParam.name().toUTF8String();
		int infoLevel = requestParam.infolevel();
		String[] attributes = null;
 		// Attribute names are read only when infolevel is 2; at other levels the attribute list
 		// stays null.
 		if (2 == infoLevel) {
		attributes 
			= listOfStrings(
				requestParam.attributes(),
				requestParam.attributes_length());
		}
		AsadCommand commandSpec = msg.command();
		boolean followAlias = (0 != commandSpec.lookup_follow_alias());
		boolean literalOnly = (0 != commandSpec.lookup_literal_only());
		// The connect context is handed to LookupCtx for object URLs only when the command asks
		// for them and the whole connection is privileged; otherwise null is passed.
		IAsadEnvelopeConnectContext objURLContext
			= (0 == commandSpec.lookup_object_urls())
				? null : asadConnectContext;
		if (objURLContext != null)
		    if (!isPrivConnection())
			objURLContext = null;

		/*
		 * Build lookup operation object for JNDI code
		 */
		LookupCtx lctx
			= new LookupCtx(
					  objURLContext,
					  getContext(msg),
                      isPeerConnection(),
					  toFind, infoLevel, followAlias,
					  literalOnly, attributes);
		/*
		 * Call JNDI code.
		 */
		  if(null == lctx.getUserContext()) {
		      errorCode = 22;
		  }
		  else if (asadOpHandler.lookup(lctx)) {
		      errorCode = lctx.getErrorcode();
		  }
		
		// If the actor has no authenticated context, the handler is never called and error 22 is
		// set. Any nonzero code gets infolevel 0, an empty parent name and a dummy object, plus
		// extended error info when the context has some.
		if (0 == errorCode) {
			responseParam.infolevel(lctx.getInfolevel());
			responseParam.parentname(
			new AsadName(lctx.getParentName()));
			responseParam.obj(lctx.getResultObject());
		}
		else {
			responseParam.infolevel(0);
			responseParam.parentname(new AsadName(""));
			responseParam.obj(dummyAsadObject());
	               AsadList er = lctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		}
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		
		return(response);
	}

	/**
	 * Runs a directory search in one of two request layouts chosen by protocol version. Both
	 * layouts build a SearchCtx that the handler fills with results. Paged V2 searches keep their
	 * enumeration in the connect context under the transaction id between requests.
	 */
	private XAsadMessage
	search(XAsadMessage msg) 
	throws IOException
	{
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadSearchParamResponse responseParam
			= new AsadSearchParamResponse();
		
		
		int errorCode = 1;
		boolean isPaged = false;
		
		/*
		 * Pull request info into local variables
		 */
		String toFind;
		boolean opUp;
		int opLevels;
		int infoLevel;
		int filterType;
		String searchFilter;
		Object[] searchParams;
		String[] attributes;
		NamingEnumeration searchContinuation;
		int timeLimit;
		int countLimit;
		boolean opRetObject;
		boolean opDeref;
		SearchCtx sctx;
		
		if (!shouldUseV2Search(msg)) {
		AsadSearchParamRequest requestParam;
		try { 
		requestParam = new AsadSearchParamRequest(msg.param().copy());
	    } catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
	    }
		toFind = requestParam.root().toUTF8String();
		opLevels = requestParam.levels();
		infoLevel = requestParam.infolevel();
		
		filterType = 1;	// ASAD_ASSERTIONS
		
		searchFilter = null;
		/*
		 * Adjust opCount to account for filter param in rep 1 filters.
		 */
		int opCount = requestParam.search_spec_length();
		if (0 < opCount) {
			opCount--;
		}
		searchParams = new Object[opCount];
		Enumeration operatorEnum
			= requestParam.search_spec().enumerator();
		if (operatorEnum.hasMoreElements()) {
		searchFilter 
			= ((AsadString)operatorEnum.nextElement()).toUTF8String();
		for (int ii = 0; 
		     (operatorEnum.hasMoreElements() && (ii < opCount)); ii++) {
			searchParams[ii]
				= ((AsadString)operatorEnum.nextElement()).toUTF8String();
		}
		}
		
		attributes = null;
 		if (2 == infoLevel) {
		attributes 
			= listOfStrings(
				requestParam.attributes(),
				requestParam.attributes_length());
		}
		
		opUp = (0 == msg.command().search_up());
		
		searchContinuation = null;
		// Version-1 searches are never paged: page size -1, zero time and count limits, and no
		// return-object or deref options.
		sctx 
			= new SearchCtx(
					null,
					getContext(msg),
                    isPeerConnection(),
					toFind,
					opUp,
					opLevels,
					infoLevel,
					filterType,
					searchFilter,
					searchParams,
					attributes,
					searchContinuation,
					-1,
					0, 
					0, 					  
					false, false);
		} else {
		AsadSearchParamRequest_V2 requestParam;
		try { 
		requestParam = new AsadSearchParamRequest_V2(msg.param().copy());
	    } catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
	    }
		
		// A cancel discards the paged enumeration stored under this transaction id. It answers
		// code 11 when none was stored and 0 otherwise, with an empty result set either way.
		if (0 != msg.command().cancel()) {
		/*
		 * Handle cancel message.  Cancel paged search with transaction id
		 * from header.
		 */
		int cancelCode;
		NamingEnumeration searchEnum 
			= asadConnectContext.cancelNamingEnumeration(msg.transactionid());
		if (null == searchEnum) {
			cancelCode = 11;
		}
		else {
			cancelCode = 0;
		}
		responseParam.estimated_number_exist(0);
		responseParam.infolevel(requestParam.infolevel());
		responseParam.objects_length(0);
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(cancelCode);
		
		return(response);
		}
		else {
		/*
		 * Handle actual search request.
		 */
		toFind = requestParam.root().toUTF8String();
		opUp = (0 == msg.command().search_up());
		opLevels = requestParam.levels();

		timeLimit = requestParam.timelimit();
		countLimit = requestParam.countlimit();
		opRetObject = (0 != (msg.command().retobj()));
		opDeref = (0 != (msg.command().deref()));
		



		/*
		 * Set paged search info, if appropriate
		 */
		searchContinuation = null;
		int pageSize = -1;
		// A paged request resumes the enumeration stored under the transaction id by an earlier
		// page, or starts fresh when none exists. The page size defaults to 10.
		if (0 != msg.command().paged_results()) {
		isPaged = true;
		searchContinuation 
			= asadConnectContext.getNamingEnumeration(msg.transactionid());
		pageSize = DEFAULT_SEARCH_PAGE_SIZE;


		/*
		 * Now we need to look for the MUST_SUCCEED_PREREQUISITE flag
		 * with which the client can request that if the server doesn't
		 * know what they're talking about it shouldn't service the
		 * request.
		 */

		if ((0 != msg.flag_prerequisite_must_succeed()) && (null == searchContinuation)) {
			// With the must-succeed flag set and no stored enumeration, the reply is code 11 with
			// an empty result set and no search is run.
			responseParam.estimated_number_exist(0);
			responseParam.infolevel(requestParam.infolevel());
			responseParam.objects_length(0);
			response.param_length(responseParam.howBig());
			response.param(responseParam);
			response.errorcode(11);
			
			return(response);			
		}

		// Only in paged requests, the first SearchPageSize attribute of an ASADProperties object
		// replaces the page size with its first value; for example "25" gives pages of 25. A
		// non-numeric value keeps the default.
		if (0 != msg.flag_operation_properties()) {
		    Enumeration e;
		    for (e = msg.operation_properties().enumerator(); e.hasMoreElements(); ) {
			AsadObject o = (AsadObject) e.nextElement();
			if (o.header().name().toString().equals("ASADProperties")) {
			    Enumeration e2;
			    for (e2 = o.attributes().enumerator(); e2.hasMoreElements(); ) {
				AsadAttribute a = (AsadAttribute) e2.nextElement();
				if (a.name().toString().equalsIgnoreCase("SearchPageSize")) {
				    AsadValue asadVal = (AsadValue) a.values().elementAt(0);
				    try {
					    int pz = Integer.parseInt(AsadConvert.mapFromAsadValue(asadVal).toString());
					pageSize = pz;
				    } catch (NumberFormatException nfex) {/* ignore */}
				    break; // only the first SearchPageSize attribute is used
				}
			    }
			    break; // ends iteration through properties for ASADProperties
			}
		    }
		}


		}
				


			
		/*
		 * Pull remaining request info into local variables
		 */
		int opCount;
		
		filterType = 2; // ASAD_ASSERTIONS_V2;

		searchFilter = requestParam.search_spec().toUTF8String();
		
		// Each V2 search value is converted from its typed ASAD value to a Java object; a list
		// shorter than search_values_length leaves null entries at the end.
		opCount = requestParam.search_values_length();
		searchParams = new Object[opCount];
		Enumeration operatorEnum
		= requestParam.search_values().enumerator();
		for (int ii = 0; 
		     (operatorEnum.hasMoreElements() && (ii < opCount)); ii++) 
		{
		searchParams[ii] = AsadConvert.mapFromAsadValue((AsadValue) operatorEnum.nextElement());
		}

		infoLevel = requestParam.infolevel();
		attributes = null;
 		if (2 == infoLevel) 
 		{
		attributes 
			= listOfStrings(
				requestParam.attributes(),
				requestParam.attributes_length());
		}




		sctx 
			= new SearchCtx(
					  null,
					  getContext(msg),
                      isPeerConnection(),
					  toFind,
					  opUp,
					  opLevels,
					  infoLevel,
					  filterType,
					  searchFilter,
					  searchParams,
					  attributes,
					  searchContinuation,
					  pageSize,
					  timeLimit,
					  countLimit,
					  opRetObject,
					  opDeref);
		}
		}
		
		
		
		/*
		 * Send request parameters to server code.
		 */
		  if(null == sctx.getUserContext()) {
		      errorCode = 22;
		  }
		  else if (asadOpHandler.search(sctx)) {
		      errorCode = sctx.getErrorcode();
		  }
		
		// Infolevel, result count and result objects are copied from sctx on every path, including
		// error 22, where the handler was never called.
		responseParam.infolevel(sctx.getInfolevel());
		responseParam.objects_length(sctx.getResultCount());
		responseParam.objects(sctx.getResultObjects());
		/*
		 * Put remaining search results info into response object.
		 */
		if (!isPaged) {
		// Non-paged searches report the handler's own estimate of how many results exist.
		responseParam.estimated_number_exist(
			sctx.getEstimatedNumberExist());
		}
		else {
		/*
		 * If this isn't a new search there may be no more results.
		 * Send an estimated number of results = number of results
		 * returned.
		 */
		if (sctx.hasMoreResults()) {
			// More results remain, so the estimate is the count plus one (10 returned gives 11).
			// The suspended enumeration is stored under this transaction id and actor for the next
			// page; otherwise the count is exact and any stored enumeration is cancelled.
			responseParam.estimated_number_exist(
				sctx.getResultCount() + 1);
			asadConnectContext.setNamingEnumeration(
						    msg.transactionid(),
						    getActorID(msg),
						    sctx.getSuspendedNamingEnumeration()
								);
		}
		else {
			responseParam.estimated_number_exist(
				sctx.getResultCount());
			asadConnectContext.cancelNamingEnumeration(msg.transactionid());
		}
		}
	     AsadList er = sctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);

		return(response);
	}

	private XAsadMessage
	create(XAsadMessage msg) 
	throws IOException
	{
		// Binds an object under a parent name; the rebind bit selects rebinding, and the created
		// object is returned unless the client asked for a short response.
		XAsadMessage 	response
		= responseFromRequest(msg);
		AsadCreateParamResponse responseParam
		= new AsadCreateParamResponse();
		
		
		int errorCode = 1;
		
		AsadCreateParamRequest requestParam;
		try {
		    requestParam = new AsadCreateParamRequest(msg.param().copy());
		} catch(ArrayIndexOutOfBoundsException ex) {
		    AsadOp.log(ex);
		    throw new IOException(ex.toString());
		}
		
		/*
		 * Pull request info into local variables
		 */
		String parent = requestParam.parent().toUTF8String();
		AsadObject aobj = requestParam.object();
		boolean	rebind = (0 != (msg.command().rebind()));
		boolean	returnCreationResult = (0 == msg.command().short_response_expected());
		
		CreateCtx cctx;
		cctx = new CreateCtx(
					 null,
					 getContext(msg),
                     isPeerConnection(),
					 parent, aobj, rebind, returnCreationResult);
		/*
		 * Call feeder code
		 */
		  if(null == cctx.getUserContext()) {
		      errorCode = 22;
		  }
		  else if (asadOpHandler.create(cctx)) {
		      errorCode = cctx.getErrorcode();
		  }
		
		// On success the reply carries the name that the handler assigned; on error the name is
		// empty.
		if (0 == errorCode)  {
		/*
		 * Stuff info into responseParam.
		 */
		responseParam.name(new AsadName(cctx.getName()));
		}
		else {
		responseParam.name(new AsadName(""));
		}
		// A dummy object fills the object field on error or on a short response; extended error
		// info is attached only on this branch.
		if ((0 == errorCode) && returnCreationResult) {
		responseParam.object(cctx.getCreatedObject());
		}
		else {
		responseParam.object(dummyAsadObject());	
	             AsadList er = cctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		}
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		aobj = null;
		return(response);
	}


	private XAsadMessage
	delete(XAsadMessage msg) 
	throws IOException
	{
		// Removes one name for the requesting actor; the reply reports the handler's count of
		// deleted items on success and 0 on error.
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadDeleteParamResponse responseParam
			= new AsadDeleteParamResponse();
		int errorCode = 1;
		
		AsadDeleteParamRequest requestParam;
		try { 
		requestParam = new AsadDeleteParamRequest(msg.param().copy());
	    } catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
	    }
		
		/*
		 * Pull request info into local variables
		 */
		String target = requestParam.name().toUTF8String();
		DeleteCtx	dctx
			= new DeleteCtx(
				getContext(msg),
                isPeerConnection(),
				target);
		/*
		 * Call feeder code
		 */
		  if(null == dctx.getUserContext()) {
		      errorCode = 22;
		  }
		  else if (asadOpHandler.delete(dctx)) {			  
		     errorCode = dctx.getErrorcode();
		  }
		
		if (0 == errorCode) {
		responseParam.number_of_items_deleted(dctx.getItemsDeleted());
		}
		else {
		    responseParam.number_of_items_deleted(0);
		    AsadList er = dctx.getExtendedError();
		    if(er != null) { response.flag_extended_error_info((byte) 1);
		    		     response.extended_error_length(er.length());
		    		     response.extended_errors(er); }
		}
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		
		return(response);
	}


	private XAsadMessage
	rename(XAsadMessage msg) 
	throws IOException
	{
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadRenameParamResponse responseParam
			= new AsadRenameParamResponse();
		int errorCode = 1;
		
		AsadRenameParamRequest requestParam;
		try {
		requestParam = new AsadRenameParamRequest(msg.param().copy());
	} catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
		}

		
		/*
		 * Pull request info into local variables
		 */
		String fromName = requestParam.from().toUTF8String();
		String toBaseName = requestParam.tobase().toUTF8String();
		String toParentName = requestParam.toparent().toUTF8String();
		
		// Joins parent and base with a slash and drops it when either part is empty. For example,
		// "a" and "b" give "a/b", "" and "b" give "b", and two empty parts give "".
		String toName = 
			toParentName + "/" + toBaseName;
		
		if (0 == toBaseName.length()) {
		toName = toParentName;
		}
		if (0 == toParentName.length()) {
		toName = toBaseName;
		}
		RenameCtx rctx
			= new RenameCtx(
				getContext(msg),
                isPeerConnection(),
				fromName, toName);
		/*
		 * Call feeder code
		 */
		  if(null == rctx.getUserContext()) {
		      errorCode = 22;
		  }
		  else if (asadOpHandler.rename(rctx)) {
		      errorCode = rctx.getErrorcode();
		  }
		
		if (0 == errorCode) {
		// On success the reply echoes the target name computed here, not a name from the handler.
		responseParam.name(new AsadName(toName));
		}
		else {
		responseParam.name(new AsadName(""));
		
		 AsadList er = rctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		}
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		
		return(response);
	}
	
	private XAsadMessage
	modify(XAsadMessage msg) 
	throws IOException
	{
		// Applies the request's attribute list at the given modify level to one name; the reply
		// reports how many modifications succeeded, or 0 on error.
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadModifyParamResponse responseParam
			= new AsadModifyParamResponse();
		int errorCode = 1;
		
		AsadModifyParamRequest requestParam;
		try { 
		requestParam = new AsadModifyParamRequest(msg.param().copy());
	    } catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
	    }
		
		String parent = requestParam.name().toUTF8String();
		int level = requestParam.modify_level();
		AsadList attributes = requestParam.attributes();
		
		ModifyCtx		mctx
			= new ModifyCtx(
				getContext(msg),
                isPeerConnection(),
				parent, level, attributes);
		/*
		 * Call feeder code
		 */
		  if(null == mctx.getUserContext()) {
		      errorCode = 22;
		  }
		  else if (asadOpHandler.modify(mctx)) {
		      errorCode = mctx.getErrorcode();
		  }
		
		if (0 == errorCode) {
		responseParam.num_succeeded(mctx.getNumSucceeded());
		}
		else {
		    responseParam.num_succeeded(0);
		        AsadList er = mctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		}
		
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		
		return(response);
	}
	
	private XAsadMessage
	changeNotify(XAsadMessage msg, ISubmissionToClient submitter) 
	throws IOException
	{
		// Registers or cancels change notifications for the requesting actor. Notify level 2 marks
		// the registration persistent; level 1 cancels. Any other level leaves error code 1 and
		// only the notify level set in the reply.
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadChangeNotifyParamResponse responseParam
			= new AsadChangeNotifyParamResponse();

		ChangeNotifyCtx ctx = null;	
		int errorCode = 1;
		
		AsadChangeNotifyParamRequest requestParam
		= new AsadChangeNotifyParamRequest(msg.param());
		
		boolean isPersistent = false;
		responseParam.notifylevel(requestParam.notifylevel());
		
		// The dispatcher is bound to this request and the client submitter. Its cancel and
		// dispatch methods synchronize on it, so holding its lock here makes any event wait until
		// the registration reply is built.
		AsadEventDispatcher dispatcher = new AsadEventDispatcher(msg, submitter);
		synchronized(dispatcher) {

		switch (requestParam.notifylevel())
		{
		// Level 2 sets persistence, then falls through to share the level-0 registration code.
		case 2 : isPersistent = true;
		case 0 : {
			/*
			 * Notify request parameters
			 */
			
			String toFind = requestParam.name().toUTF8String();
			int infoLevel = requestParam.infolevel();
			int opLevels = requestParam.scope();
			int ttl = requestParam.suggested_refresh_ttl();
			int op = requestParam.interest();
			boolean retobj = (0 != (msg.command().retobj()));
			boolean deref = (0 != (msg.command().deref()));
			
			String filterString = requestParam.search_spec().toUTF8String();
			int opCount = requestParam.search_values_length();
			Object[] searchValues = new Object[opCount];
			Enumeration operatorEnum
				= requestParam.search_values().enumerator();
			for (int ii = 0; 
			     (operatorEnum.hasMoreElements() && (ii < opCount)); ii++) {
				searchValues[ii] 
					= AsadConvert.mapFromAsadValue((AsadValue) operatorEnum.nextElement());
			}



			String[] attributes = null;
			if (2 == infoLevel) {
			attributes 
				= listOfStrings(
					requestParam.attributes(),
					requestParam.attributes_length());
			}
			
			
			
			ctx
				= new ChangeNotifyCtx(null,
						      getContext(msg),
                              isPeerConnection(),
						      toFind,
						      infoLevel,
						      op,
						      opLevels,
						      isPersistent,
						      ttl,
						      filterString,
						      searchValues,
						      attributes,
						      retobj,
						      deref,
						      dispatcher
					);
			/*
			 * Call feeder code
			 */
			  if(null == ctx.getUserContext())
			      {
				  errorCode = 22;
			      }
			  else if (asadOpHandler.changeNotify(ctx))
			      {
				  errorCode = ctx.getErrorcode();
			      }
			
			// --- Hook up the listener.
			IListenerRecord nl;
			// A listener record returned by the handler is stored under the transaction id and
			// actor; the dispatcher checks that store before it sends each event.
			nl = ctx.getListenerRecord();
			if (nl != null)
			    asadConnectContext.setNamingListener(msg.transactionid(),getActorID(msg),nl);
		        AsadList er = ctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
			
			/*
			 * Put result into response.
			 */
			responseParam.ttl(ctx.getTTL());
			
			// The initial result set of the registration goes in the reply's search_results, along
			// with the TTL that the handler settled on.
			responseParam.search_results().infolevel(ctx.getInfolevel());
			responseParam.search_results().objects_length(ctx.getResultCount());
			responseParam.search_results().objects(ctx.getResultObjects());
			responseParam.search_results().estimated_number_exist(ctx.getEstimatedNumberExist());
		} break;
		// Removes the listener and any paged enumeration under this transaction id and reports
		// success even when nothing was registered; a NamingException from cancel is only logged.
		case 1 : {
			IListenerRecord nl;
			nl = asadConnectContext.removeNamingListener(msg.transactionid());
			asadConnectContext.cancelNamingEnumeration(msg.transactionid());
			if (nl != null) {
				try {
					nl.cancel();
				}
				catch (NamingException nex) {
					AsadOp.log(nex);
				}
			}
			errorCode = 0;
			responseParam.ttl(0);

		} break;
		default : {
		} break;
		}
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);
		// The reply is rebuilt from response.copy() before the dispatcher lock is released.
		response = new XAsadMessage(response.copy());
		}
		return(response);
	}

	

	private XAsadMessage
	resourceLogin(XAsadMessage msg, List responseL) 
	throws IOException
	{
		// Checks an actor's credentials for a named resource through the handler's resource login;
		// the code stays 1 if the handler returns false.
		XAsadMessage 	response
			= responseFromRequest(msg);
		AsadResourceLoginResponse responseParam
			= new AsadResourceLoginResponse();
		int errorCode = 1;
		
		AsadResourceLoginRequest requestParam;
		try { 
		requestParam = new AsadResourceLoginRequest(msg.param().copy());
	    } catch(ArrayIndexOutOfBoundsException ex) {
		AsadOp.log(ex);
		throw new IOException(ex.toString());
	    }
		
		String fqName = requestParam.name().toUTF8String();
		int credentialType = requestParam.credential_type();
		AsadBinary credentials = requestParam.credential_value();
		String resource = requestParam.resource().toUTF8String();

		
		ResourceLoginCtx rlctx
			= new ResourceLoginCtx(
					       getContext(msg),
                           isPeerConnection(),
					       fqName,
					       credentialType,
					       credentials,
					       resource
					       );
		/*
		 * Call feeder code
		 */
		if (asadOpHandler.login(rlctx)) {
			errorCode = rlctx.getErrorcode();
		}
		
		AsadList er = rlctx.getExtendedError();
		        if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		if (errorCode == 0) {
			int rights = 0;
			Enumeration e = msg.actors().enumerator();
			if (e.hasMoreElements()) {
			    rights = ((AsadActor) e.nextElement()).id();
			}
		}

		// The reply parameter is always an empty resource-login response; the outcome lies only in
		// the error code and extended errors.
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		response.errorcode(errorCode);

		// Post-response work is queued into the caller's list, to run after the response is sent
		// back from processEnvelope.
		if (rlctx.getPostResponseWork() != null) {
		for (Object work : rlctx.getPostResponseWork()) {
			responseL.add(work);
		}
		}
		
		return(response);
	}


	private int
	getActorID(XAsadMessage msg)
	{
	// The first actor in the message is the requester; a message with no actors maps to 0.
	int actorId = 
		0; // login bootstrap
    Enumeration e3;
    for (e3 = msg.actors().enumerator(); e3.hasMoreElements(); ) {
	actorId = ((AsadActor) e3.nextElement()).id();
	break;
    }
	return actorId;
	}

	/*
	 * Retrieve or cache based user context
	 */
	private DirContext
	getContext(XAsadMessage msg) 
	{
	
	// Returns null when the actor has no authenticated context; each handler turns that into error
	// 22.
	int actorId = getActorID(msg);	
	
	DirContext userContext = asadConnectContext.getAuthenticatedContext(actorId);
	if (null == userContext)
		return(null);
	
	try {
	// The encrypt flag is written into the environment as "true" or "false" on each call, so it
	// follows the latest message from this actor.
	userContext.addToEnvironment("java.naming.asad.encrypt",
				     Boolean.valueOf(msg.flag_encrypted()!= 0).toString());
	}
	catch (NamingException nex) {
	AsadOp.log(nex);
	}
		
	
	// Each attribute of the first JNDIProperties object edits the environment: an attribute with
	// no values removes the key, otherwise its first value is set. The auth agent key is always
	// skipped, and keys outside java.naming. need a privileged connection. A NamingException stops
	// processing of the remaining attributes.
	if (0 != msg.flag_operation_properties()) {
	    Enumeration e0;
	    for (e0 = msg.operation_properties().enumerator(); e0.hasMoreElements();) {
	AsadObject o = (AsadObject) e0.nextElement();
	if (o.header().name().toString().equals("JNDIProperties")) {
		Enumeration e1;
		try {
			
		for (e1 = o.attributes().enumerator(); e1.hasMoreElements(); ) {
		AsadAttribute a = (AsadAttribute) e1.nextElement();
		String key = a.name().toString();
		
		

		if (key.equals("java.naming.auth.agent"))
			continue; // attempts to change auth agent will be quietly ignored
		if (!key.startsWith("java.naming.") && !isPrivConnection())
			continue; // ignore this property because it's not privileged

		
		if (a.values_length() == 0) {
		userContext.removeFromEnvironment(key);
		}
		else {
		userContext.addToEnvironment(key, 
						     AsadConvert.mapFromAsadValue((AsadValue) a.values().elementAt(0))
			);
		}
		}
		} catch (NamingException nex) {
		AsadOp.log(
			nex);
		}
		break;
		}
	    }
	}
	return(userContext);
	}

	/*
	 * Used below to reflect request parameters into 
	 * response ASAD message.
	 */
	XAsadMessage
	responseFromRequest(XAsadMessage msg) 
	throws IOException
	{
		// Every reply starts here: version, encryption and compression flags, reliable delivery,
		// command, transaction ids and actors come from the request. The response-expected,
		// extended-error, prerequisite and operation-property flags are cleared, and the locale is
		// 0.
		XAsadMessage response
			= new XAsadMessage();
		
		response.protocol_version(msg.protocol_version());
		response.flag_encrypted(msg.flag_encrypted());
		response.flag_compressed(msg.flag_compressed());
		response.flag_response_expected((byte) 0);
		response.flag_extended_error_info((byte) 0);
		response.flag_reliable_delivery(msg.flag_reliable_delivery());
		response.flag_prerequisite_must_succeed((byte) 0);
		response.flag_operation_properties((byte) 0);
		response.command(msg.command());
		response.transactionid(
			msg.transactionid());
		response.prerequisite_transaction_id(
			msg.prerequisite_transaction_id());
		response.locale(0);
		response.actors(msg.actors());
		response.actors_length(msg.actors_length());
		
		return(response);
	}
	private AsadObject
	dummyAsadObject() {
		// A placeholder with an empty name, a zeroed header and no attributes, for error replies
		// that still need an object field.
		AsadObject obj = new AsadObject();
		AsadObjectHeader objHdr = new AsadObjectHeader();
		objHdr.name(new AsadName(""));
		objHdr.serial(0);
		objHdr.refresh(0);
		objHdr.minimum_ttl(0);
		objHdr.maximum_ttl(0);
		objHdr.typeatom(0);
		obj.header(objHdr);
		obj.attributes_length(0);
		obj.attributes(
			new AsadList(AsadAttribute.class));
	
		return(obj);
	}
	
	private String[]
	listOfStrings(AsadList list, int ll) 
	{
		// Fills up to ll entries; a shorter list leaves null entries at the end, and extra entries
		// in a longer list are ignored.
		String[] result = new String[ll];
		Enumeration ee = list.enumerator();
		for (int ii = 0; 
			(ee.hasMoreElements() && (ii < ll));
			ii++) 
		{
		    result[ii] = ((AsadString)ee.nextElement()).toUTF8String();
		}
		return (result);
	}
	
	private Enumeration
	enumOfActorIds(AsadList list, int ll)
	{
		// Takes the first ll actor ids as Integers, which logout reads from the returned
		// enumeration.
		Vector enumV = new Vector(ll);
		Enumeration ee = list.enumerator();
		for (int ii = 0; 
			(ee.hasMoreElements() && (ii < ll));
			ii++) 
		{
			enumV.addElement(
			new Integer(((AsadActor)ee.nextElement()).id()));
		}
		return(enumV.elements());
	}
	
	private String[]
	arrayOfNameValuePairs(AsadList aelems )
	{
	// Pairs each attribute name with the UTF-8 text of its first value when that value's syntax
	// atom is 1, and with "*" otherwise. For example, a=[atom 1 "x"] and b=[] give
	// {"a","x","b","*"}.
	String [] result = new String[2 * aelems.length()];
	int ii = 0;
	for (
	     Enumeration e0 = aelems.enumerator();
	     e0.hasMoreElements() && ii < result.length;
	     ) 
		{
	AsadAttribute attr = (AsadAttribute) e0.nextElement();
	result[ii++] = attr.name().toUTF8String();
	String val = "*";
	Enumeration e1 = attr.values().enumerator();
	if (e1.hasMoreElements()) {
		AsadValue av = (AsadValue) e1.nextElement();
		if (av.syntaxatom() == 1) {
		val = av.value().toUTF8String();
		}
	}
	result[ii++] = val;
		}
	return(result);
	}

	private boolean connectionIsPrivileged(XAsadMessage tMessage) {
	 // A connection privileged as a whole passes at once. Otherwise the auth agent in the
	 // requesting actor's environment must report at least one role for that environment, and a
	 // NamingException counts as unprivileged.
	 if (asadConnectContext.getAsadNegotiateContext()
	     .getConnectionInfo().getWholeConnectionIsPrivileged())
	     return (true);
	 boolean returnVal = true;
	 Hashtable st;
	 IAuthAgent auth;
	 try {
	     st = getContext(tMessage).getEnvironment();
	     auth = (IAuthAgent) st.get("java.naming.auth.agent");
	     if (auth.getRoles(st).length <= 0)
		 returnVal= false;
	 }
	 catch(NamingException ne) {
	     returnVal = false;
	 }
	 return(returnVal);
    }


/**
 * As an inner class it reads the outer task's connect context and builds replies with
 * responseFromRequest. Each instance serves one change-notify request and pushes messages, using
 * command 11 and the original transaction id, through the client submitter.
 */
class AsadEventDispatcher
	implements IEventDispatcher
    {
	XAsadMessage request;
	ISubmissionToClient submitter;

	public AsadEventDispatcher(XAsadMessage request, ISubmissionToClient submitter)
	{
	this.request = request;
	this.submitter = submitter;
	}

	public synchronized void cancel(BaseCtx bd)
	{
	// Removing the listener first means a second cancel, or one after the client's own level-1
	// cancel, sends nothing. Otherwise a final event carries the context's error code and extended
	// errors.
	if (null == asadConnectContext.removeNamingListener(request.transactionid())) return;
	try { XAsadMessage response = responseFromRequest(request);
		response.command().command((byte) 11);
		int errorcode = bd.getErrorcode();
		  AsadList er = bd.getExtendedError();
		  response.errorcode(errorcode);
		  if(er != null) { response.flag_extended_error_info((byte) 1);
				  response.extended_error_length(er.length());
				  response.extended_errors(er);
				}
		AsadChangeNotifyParamEvent responseParam = new AsadChangeNotifyParamEvent();
		responseParam.infolevel((byte) 0);
		response.param(responseParam);
		response.param_length(responseParam.howBig());
		submitter.submit(response);
		} catch(IOException ioex) {
		AsadOp.log(ioex);
		}
	}

	public synchronized void dispatch(long change_id, 
					  int event, 
					  AsadObject oldObject,
					  AsadObject newObject)
	{

	// Events are dropped once no listener remains under this transaction id. Each event carries
	// infolevel 1, the change id and event code, and old and new objects whose set-flags are 0
	// when absent. IOExceptions are logged, not thrown.
	if (null == asadConnectContext.getNamingListener(request.transactionid())) return;
	try { XAsadMessage response = responseFromRequest(request);
		response.command().command((byte)11);
		response.errorcode((byte) 0);
		AsadChangeNotifyParamEvent responseParam = new AsadChangeNotifyParamEvent();
		responseParam.infolevel((byte) 1);
		responseParam.change_id(change_id);
		responseParam.event(event);
		
		if (oldObject == null) responseParam.old_object_set((byte) 0);
		else { responseParam.old_object_set((byte) 1);
		    responseParam.old_object(oldObject); }
		if(newObject == null) responseParam.new_object_set((byte) 0);
		else {responseParam.new_object_set((byte) 1);
		    responseParam.new_object(newObject); }
		response.param_length(responseParam.howBig());
		response.param(responseParam);
		submitter.submit(response);
		} catch(IOException ioex) {
		AsadOp.log(ioex);
		}
	}

}
}
