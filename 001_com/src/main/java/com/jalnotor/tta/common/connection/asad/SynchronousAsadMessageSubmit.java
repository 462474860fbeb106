package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadCommand;
import com.jalnotor.tta.common.asad.AsadCredentials;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLoginParamResponse;
import com.jalnotor.tta.common.asad.AsadMessage;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.connection.ConnectionAuthException;
import com.jalnotor.tta.common.connection.IMessageAcceptor;
import com.jalnotor.tta.common.connection.ISubmitter;
import com.jalnotor.tta.common.connection.SynchronousMessageSubmit;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This class simulates submit and return of message flow using
 * an AsadMessageSubmit.
 */
public class SynchronousAsadMessageSubmit implements IAsadMessageAcceptorWithNotification, ISubmitter {
    protected AsadMessageConnect msgconnect;
    protected SynchronousMessageSubmit connect;
    protected IMessageAcceptor messageAcceptor;
    protected ISubmitter submitter;
    protected final AsadList EMPTY_ASADLIST = new AsadList(AsadActor.class);
    protected IAsadEventAcceptor asadEventAcceptor;
    protected IRawConnectContext rawConnectContext;
    protected AsadList authentifyingActor;
    protected int currentActorId;
    protected int protocolVersion = 1;
    protected String currentFQName;

    /**
     * Create a AsadMessageSubmit wrapper without a connection.
     * NOTE: you have to call login() to be ready!
     */
    protected SynchronousAsadMessageSubmit() {
    }    /**
     * Create an ASAD connection Submit over a connection.
     * @param connection Connection to use.
     */
    public SynchronousAsadMessageSubmit(RawConnect connection) {
        this(connection, null);
    }    /**
     * Create an ASAD connection Submit over a connection.
     * @param connection Connection to use.
     * @param submitterToWrap   Wrap the messages submitting.
     */
    public SynchronousAsadMessageSubmit(RawConnect connection, ISubmitter submitterToWrap) {
        this.submitter = submitterToWrap;
        initialize(connection);
    }

    /**
     * Start the authentication and return managing.
     * @param login Login to log on.
     * @param password Password of login.
     * @return Returned Asad message after the Authentication
     */
    public XAsadMessage login(String login, String password) throws IOException, ConnectionAuthException {
        XAsadMessage msg = buildLoginRequest(login, new AsadCredentials(1,
                StringUtils.Penc(new AsadString(password).toByteArray()), new AsadList(AsadAttribute.class)));
        XAsadMessage response = (XAsadMessage)messageAcceptor.submit(msg);
        checkLogin(response, login, password);
        return response;
    }

    /**
     * Start the authentication and return managing.
     * @param login Login to log on.
     * @param credential Credential of the user
     * @return Returned Asad message after the Authentication
     */
    public XAsadMessage login(String login, AsadCredentials credential) throws IOException, ConnectionAuthException {
        XAsadMessage msg = buildLoginRequest(login, credential);
        XAsadMessage response = (XAsadMessage)messageAcceptor.submit(msg);
        checkLogin(response, login, credential);
        return response;
    }

    /**
     * Start the ASAD logout managing.
     * NOTE: Logoff has no password.
     * @return Returned Asad message after the logout
     */
    public XAsadMessage logout() throws IOException {
        XAsadMessage msg = buildLogoutRequest("", 3);
        // @todo Needs to have a look on the response!
        return (XAsadMessage)messageAcceptor.submit(msg);
    }

    /**
     * This call will close the connect with the server.
     * After this call you can reConnect by using a new
     * instance of this class .....
     */
    public void close() throws IOException {
        connect.close();
    }


    /**
     * Get the asad context saved in negoatiation.
     * @return Asad Context.
     */
    public final IAsadNegotiateContext getAsadNegotiateContext() {
        return (IAsadNegotiateContext)rawConnectContext.getNegotiateContext();
    }

   /**
    * Get the current Fully Qualified Name.
    * This one is set when the user is login in.
    * @return Current FQname of the user logged in.
    */
   public final String getCurrentFQName() {
       return currentFQName;
   }

   /**
    * Get the id of the Actor who actually manage the
    * command streams.
    * @return Id of the current actor.
    */
   public final int getCurrentActorId() {
       return currentActorId;
   }


    /**
     * Add Actors to the call before sending it.
     * @return Response message.
     */
    public XAsadMessage submit(XAsadMessage msg) throws IOException {
        return submit(msg, authentifyingActor);
    }

    public void acceptReconnection() {
        synchronized(this) {
            authentifyingActor = null;
            currentActorId = 0;
            currentFQName = null;
        }
        messageAcceptor.acceptReconnection();
    }

   /**
    * Assign an IAsadEventAcceptor to this instance.  The freshly-
    * registered acceptor will be given any ASAD event traffic (as opposed
    * to command-response traffic). Only the first registration is kept.
    *
    * @param anEventAcceptor handler to be given ASAD event traffic
    */
    public void registerEventAcceptor(IAsadEventAcceptor anEventAcceptor) {
        if (null == asadEventAcceptor)
            asadEventAcceptor = anEventAcceptor;
    }

    /**
     * Called when a received AsadMessage fails to find an expecting
     * thread, this is the message that the higher levels of the server
     * application eventually get. Probably most likely an event.
     */
    public void notifyUnexpectedReceive(Object message) {
        if (null != submitter)
            submitter.notifyUnexpectedReceive(message);
        if (null != asadEventAcceptor)
            asadEventAcceptor.fireEventMessage((XAsadMessage)message);
    }



    /**
      * Notify the submitter that we have reconnected.
      *
      * @param msgId The current msgid.
      */
     public void notifyReconnection(int msgId) {
         if (null != submitter)
             submitter.notifyReconnection(msgId);
         // @todo What would be the effect wither event level ?
     }


    /**
     * Passes the close notification on to the submitter and the event acceptor.
     */
     public final void notifyClose() {
         if (null != submitter)
             submitter.notifyClose();
         if (null != asadEventAcceptor)
                      asadEventAcceptor.notifyClose();
     }




    ///////////////////////////////////////
    // PROTECTED OR INTERNAL PART (Not accessible from External part)
    ///////////////////////////////////////


    protected XAsadMessage submit(XAsadMessage msg, AsadList actors) throws IOException {
        return submit(msg, actors, null);
    }

    /**
     * Add Actors to the call before sending it.
     * @return Response message.
     */
    protected XAsadMessage submit(XAsadMessage msg, AsadList actors, Integer transactionID) throws IOException {
        if (actors != null) {
            msg.actors(actors);
            msg.actors_length(actors.length());
        } else {
            msg.actors(EMPTY_ASADLIST);
            msg.actors_length(0);
        }
        msg.protocol_version(protocolVersion);
        if (transactionID == null)
            msg.transactionid(messageAcceptor.getNextTransactionId());
        else
            msg.transactionid(transactionID.intValue());
        return (XAsadMessage)messageAcceptor.submit(msg);
    }

    /**
     * Use the Raw connect and initialize all neessary fields.
     */
    protected void initialize(RawConnect rawconnection) {
        msgconnect = new AsadMessageConnect(rawconnection);
        connect = new SynchronousMessageSubmit(msgconnect);
        rawConnectContext = rawconnection.getContext();
        protocolVersion = getAsadNegotiateContext().getNegotiateResponseContext().getProtocolVersion();
        messageAcceptor = connect.register(this);
    }

    /**
     * Build the login message to send to the server
     * @param name FQN to identify the user (Fully Qualified Name).
     * @param anAsadCredentials Credentials for this FQN
     */
    protected XAsadMessage buildLoginRequest(String name, AsadCredentials anAsadCredentials) {
        XAsadMessage msg = new XAsadMessage();

        msg.protocol_version(protocolVersion);
        msg.flag_encrypted((byte)0);
        msg.flag_compressed((byte)0);
        msg.flag_response_expected((byte)1);
        msg.flag_extended_error_info((byte)0);
        msg.flag_reliable_delivery((byte)0);
        msg.flag_prerequisite_must_succeed((byte)0);
        msg.flag_operation_properties((byte)0);
        msg.transactionid(messageAcceptor.getNextTransactionId());
        msg.prerequisite_transaction_id(0);
        msg.errorcode(0);
        msg.locale(0);

        AsadCommand asadcommand = new AsadCommand();
        asadcommand.command(1);
        msg.command(asadcommand);

        msg.actors(EMPTY_ASADLIST);
        msg.actors_length(0);

        AsadLoginParamRequest anAsadLoginParamRequest = new AsadLoginParamRequest();
        anAsadLoginParamRequest.basename(new AsadName(name));
        anAsadLoginParamRequest.credential_type(anAsadCredentials.getCredentialType());
        anAsadLoginParamRequest.credential_value(anAsadCredentials.getCredentialValue());
        anAsadLoginParamRequest.disambiguation(anAsadCredentials.getDisambiguation());
        anAsadLoginParamRequest.disambiguation_length(anAsadLoginParamRequest.disambiguation().length());
        msg.param_length(anAsadLoginParamRequest.howBig());
        msg.param(anAsadLoginParamRequest);
        return msg;
    }


    /**
     * Build the logout message.
     */
    protected XAsadMessage buildLogoutRequest(String name, int credentialType) {
        XAsadMessage msg = new XAsadMessage();

        msg.protocol_version(protocolVersion);
        msg.flag_encrypted((byte)0);
        msg.flag_compressed((byte)0);
        msg.flag_response_expected((byte)1);
        msg.flag_extended_error_info((byte)0);
        msg.flag_reliable_delivery((byte)0);
        msg.flag_prerequisite_must_succeed((byte)0);
        msg.flag_operation_properties((byte)0);
        msg.transactionid(messageAcceptor.getNextTransactionId());
        msg.prerequisite_transaction_id(0);
        msg.errorcode(0);
        msg.locale(0);

        AsadCommand asadcommand = new AsadCommand();
        asadcommand.command(1);
        msg.command(asadcommand);

        msg.actors(EMPTY_ASADLIST);
        msg.actors_length(0);

        AsadLoginParamRequest anAsadLoginParamRequest = new AsadLoginParamRequest();
        anAsadLoginParamRequest.basename(new AsadName(""));
        anAsadLoginParamRequest.credential_type(3);
        anAsadLoginParamRequest.credential_value(new AsadBinary(""));
        anAsadLoginParamRequest.disambiguation(new AsadList(new AsadAttribute()));
        anAsadLoginParamRequest.disambiguation_length(0);
        msg.param_length(anAsadLoginParamRequest.howBig());
        msg.param(anAsadLoginParamRequest);
        return msg;
    }

    /**
     * Check if the asad Response message is correct. If it is the case,
     * fillin the attached information.
     * @param response The AsadMessage to check.
     * @todo PASS THE NAMES (and not only the first one)
     */
    protected void checkLogin(AsadMessage response, String login, Object pass) throws ConnectionAuthException {
        TvPacket tvpacket = new TvPacket(response.param().getData());
        AsadLoginParamResponse anAsadLoginParamResponse = new AsadLoginParamResponse(tvpacket);

        switch(response.errorcode()) {
            case 0: // Login sucessfull
                Enumeration e = anAsadLoginParamResponse.names().enumerator();
                if(e.hasMoreElements()) {
                    fillLoginInfo(anAsadLoginParamResponse.actor(), ((AsadString)e.nextElement()).toUTF8String(), pass);
                } else {
                    throw new ConnectionAuthException("ASAD Login has no name inside for " + login);
                }
                break;
             default:
                 AsadList extendedErrors;
                 AsadList itemFeatures = null;
                 if(response.flag_extended_error_info() == 0) {
                     extendedErrors = new AsadList(AsadAttribute.class); // Empty one.
                 } else {
                     extendedErrors = response.extended_errors();
                 }
                 if(anAsadLoginParamResponse.has_features() != 0) {
                     itemFeatures = anAsadLoginParamResponse.features().items();
                 }
                 throw new AsadAuthException(response.errorcode(), anAsadLoginParamResponse.disambiguation(),
                         extendedErrors, itemFeatures);
        }
    }


    /**
     * Now get the info from the Actor and fill the necessary values
     * in this manager.
     * @param actor Actor to take the info from.
     * @param actorLogin name (Fully Qualified name).
     * @param pass password
     */
    protected void fillLoginInfo(AsadActor actor, String actorLogin, Object pass) {
        synchronized(this) {
            authentifyingActor = new AsadList(AsadActor.class);
            authentifyingActor.add(actor);
            currentActorId = actor.id();
            currentFQName = actorLogin;
        }
    }
}
