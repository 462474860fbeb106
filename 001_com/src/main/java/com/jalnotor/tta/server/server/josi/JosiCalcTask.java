/*
 * Serves JOSI requests on one connection: processEnvelope reads the token of each incoming
 * JosiMessage and answers it with one of two writer messages. An unprivileged connection gets a
 * serialized refusal string. A token beginning with /fileroot/ is answered with the raw file bytes
 * under a Content-length header. Any other token is looked up in the shared JosiObjectTable and
 * the result is sent as a Java serialized object. Each branch logs through JosiLogPolicy before
 * attaching its response to the envelope.
 */
package com.jalnotor.tta.server.server.josi;

import com.jalnotor.cid.common.URLCharacterEscaper;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;
import com.jalnotor.tta.common.connection.raw.IRawMessageWriter;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.ITaskCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class JosiCalcTask extends CalcTask {

	/**
	 * Supplies the privilege flag and the remote address and port used in every log message.
	 */
	IConnectionInformation connectionInfo;
	
	public JosiCalcTask(ITaskCreator listener,
				IConnectionInformation connectionInfo) {
		super(listener);
		this.connectionInfo = connectionInfo;

	}
	
	protected Envelope processEnvelope(Envelope e) throws IOException {
		JosiMessage josiMsg = (JosiMessage)e.getMessage();
		String token = josiMsg.getToken();
		// The privilege check comes first, so an unprivileged connection triggers no file or table
		// lookup, whatever its token.
		if (!connectionInfo.getWholeConnectionIsPrivileged()) {
			LogEvent event = JosiLogPolicy.POLICY.noPermissionEvent();
			if (event.test()) {
				event.log(
					JosiLogPolicy.POLICY.noPermissionMessage(
						josiMsg.getToken(),
						connectionInfo.getRemoteAddress(),
						connectionInfo.getRemotePort()
					)
				);
			}
			return e.setResponse(new ResponseMessage(
					josiMsg.getId(),
					josiMsg.getToken(),
					"No Permission"
				), true
			);
		} else if (token.startsWith("/fileroot/")) {
			// Only the prefix without its final slash is cut off, so /fileroot/tmp/x becomes
			// /tmp/x, keeping the leading slash, before unescaping.
			String fileName = token.substring("/fileroot".length());
			fileName = URLCharacterEscaper.CHARACTER_ESCAPER.unescape(fileName);
			File file = new File(fileName);
			BufferedInputStream bufIn;
			// Opening the file here means a missing or unreadable file escapes processEnvelope as
			// an IOException before anything is logged or answered.
			bufIn = new BufferedInputStream(new FileInputStream(file));

			LogEvent event = JosiLogPolicy.POLICY.successEvent();
			if (event.test()) {
				event.log(
					JosiLogPolicy.POLICY.successMessage(
						token, connectionInfo.getRemoteAddress(),
						connectionInfo.getRemotePort(),
						file.toString()
					)
				);
			}
			// The open stream is handed to FileResponseMessage, which closes it after copying; the
			// length is read from the file now, and that value goes into the header.
			return e.setResponse(new FileResponseMessage(
					josiMsg.getId(),
					token,
					file.length(),
					bufIn
				), false
			);
		} else {
			Object response = JosiObjectTable.getInstance().remove(token);

			if (response == null) {
				LogEvent event = JosiLogPolicy.POLICY.noObjectEvent();
				if (event.test()) {
					event.log(
						JosiLogPolicy.POLICY.noObjectMessage(
							token,
							connectionInfo.getRemoteAddress(),
							connectionInfo.getRemotePort()
						)
					);
				}
				// Replacing null means a missing token is still answered with status Okay,
				// carrying this serialized Exception rather than the No object status.
				response = new Exception("Not found");
			}
			LogEvent event = JosiLogPolicy.POLICY.successEvent();
			if (event.test()) {
				event.log(
					JosiLogPolicy.POLICY.successMessage(
						token, connectionInfo.getRemoteAddress(),
						connectionInfo.getRemotePort(),
						response.toString()
					)
				);
			}
			return e.setResponse(new ResponseMessage(
					josiMsg.getId(),
					token,
					response
				), false
			);
		}
	}
	
	static class ResponseMessage extends JosiMessage
				 implements IRawMessageWriter {
		Object obj;
		public ResponseMessage(int id, String token, Object obj) {
			super(id, token);
			this.obj = obj;
		}
		/**
		 * The text header is flushed before the ObjectOutputStream is created on the same stream,
		 * so the header bytes come first and the serialization data follows them.
		 */
		public void write(OutputStream output) throws IOException {
			PrintWriter p = new PrintWriter(output);
			p.println("JOSI2");
			p.println(getId());
			if (obj==null) {
				p.println("Status: 1: No object");
				p.println();
				p.flush();
			} else {
				p.println("Status: 0: Okay");
				p.println();
				p.flush();
				ObjectOutputStream os = new ObjectOutputStream(output);
				os.writeObject(obj);
				os.flush();
			}
		}
		public boolean isResponseExpected() { return false; }
	}
	
	static class FileResponseMessage extends JosiMessage
				 implements IRawMessageWriter {
		long  length;
		InputStream in;
		public FileResponseMessage(int id, String token, long length,
				 InputStream in) {
			super(id, token);
			this.length = length;
			this.in = in;
		}
		/**
		 * Copies the stream in 8192-byte chunks until read returns -1; the output is closed only
		 * if the copy succeeds, and the input is closed even if it fails.
		 */
		public void write(OutputStream output) throws IOException {
			PrintWriter p = new PrintWriter(output, false);
			p.println("JOSI2");
			p.println(getId());
			p.println("Status: 0: Okay");
			p.print  ("Content-length: ");
			p.println(length);
			p.println();
			p.flush();

			byte[] buf = new byte[8192];

			try {
				int n = in.read(buf, 0, buf.length);
				while (n >= 0) {
					output.write(buf, 0, n);
					n = in.read(buf, 0, buf.length);
				}
				output.flush();
				output.close();
			} finally {
				in.close();
			}
		}
		public boolean isResponseExpected() { return false; }
	}
}
