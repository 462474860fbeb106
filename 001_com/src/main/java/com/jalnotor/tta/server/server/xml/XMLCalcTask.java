/*
 * Handles one received XML packet per envelope. It parses the request, dispatches on its type to
 * the init or keepalive handler, and attaches the resulting OutgoingXMLMessage to the envelope.
 * Init registers the client's token with the websocket connection handler and records the returned
 * id on the shared XMLEnvelopeConnect, which marks it initialised. Any failure is logged with the
 * raw packet. Before initialisation a failure closes the connection and returns no envelope; after
 * it, the client gets an error message.
 */
package com.jalnotor.tta.server.server.xml;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.jalnotor.tta.server.websocket.InvalidTokenException;
import com.jalnotor.tta.server.websocket.WebsocketConnectionHandler;

import javax.xml.stream.XMLStreamException;

public class XMLCalcTask extends CalcTask {
	private XMLEnvelopeConnect envConnect;
	private IServerPolicy policy;
	
	public XMLCalcTask(ITaskCreator creator, XMLEnvelopeConnect envConnect) {
		super(creator);
		this.envConnect = envConnect;
		this.policy = ServerPolicy.getServerPolicy();
	}
	
	@Override
	protected Envelope processEnvelope(Envelope env) {
		OutgoingXMLMessage response = new OutgoingXMLMessage();
		IncomingXMLMessage request = null;;
		
		try {
			request = (IncomingXMLMessage) env.getMessage();
			request.parse();
			String type = request.getType();
			if (type == null) {
		    	XMLLogPolicy.POLICY.missingType();
				throw new XMLStreamException("Type missing from XML message");
			}
			
			switch (type) {
			case XMLConstants.INIT:
				processInit(request, response, env.getSubmissionToClient());
				break;
			case XMLConstants.KEEPALIVE:
				processKeepAlive(request, response, env.getSubmissionToClient());
				break;
			default:
		    	XMLLogPolicy.POLICY.invalidType(type);
				throw new XMLStreamException("Unsupported packet type " + type);
			}			
		} catch (Exception ex) {
			XMLLogPolicy.POLICY.processingFailed(ex, new String(request.getBytes()));
			// A failure during init, such as a missing token, happens before setConnId, so the
			// flag is still false here. A failure while building the init response comes after
			// setConnId and gets an error reply instead.
			if (! envConnect.isInitialised()) {
				// if this was a INIT packet, close the connection
				envConnect.closeConnection();
				return null;
			}
			
			// Only sets the type and data; the bytes are generated lazily when getBytes is first
			// called.
			generateErrorResponse(response, ex);
		}
			
		return env.setResponse(response, false);
	}
	
	private void processInit(IncomingXMLMessage request, OutgoingXMLMessage response, ISubmissionToClient submission) throws XMLStreamException, InvalidTokenException {
		String token = request.getParameter(XMLConstants.TOKEN);
		if (token == null) {
			throw new InvalidTokenException("Missing token from INIT packet");
		}
		String connId = WebsocketConnectionHandler.getHandler().addConnection(token, submission);
		envConnect.setConnId(connId);
		generateInitResponse(response);
	}
	
	/**
	 * Answers with an empty keepalive packet without checking whether init has happened.
	 */
	private void processKeepAlive(IncomingXMLMessage request, OutgoingXMLMessage response, ISubmissionToClient submission) throws XMLStreamException {
		response.setType(XMLConstants.KEEPALIVE);
		response.generate();
	}
	
	private void generateInitResponse(OutgoingXMLMessage response) throws XMLStreamException {
		response.setType(XMLConstants.RESPONSE);
		response.setData(XMLConstants.KEEPALIVE_TIME, Integer.toString(policy.getSessionAIPKeepAlive()));
		response.generate();
	}
	
	private void generateErrorResponse(OutgoingXMLMessage response, Exception ex) {
		try {
			response.setType(XMLConstants.ERROR);
			// A null exception message fails setData's check, so errorFailed is logged and the
			// reply carries the error type with no exception element.
			response.setData(XMLConstants.EXCEPTION, ex.getMessage());
		} catch (Exception e) {
			XMLLogPolicy.POLICY.errorFailed(e);
		}
	}
}
