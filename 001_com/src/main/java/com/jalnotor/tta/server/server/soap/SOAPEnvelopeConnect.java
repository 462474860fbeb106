/*
 * Adapts a raw client connection for SOAP traffic by wrapping it in SOAPMessageConnect before
 * handing it to EnvelopeConnect. When built with a task, it records in the shared master
 * connection info that the task's connection has no skid yet. On close it removes that task's
 * entries and tells the matching client session that its connection has gone.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.TccChangeHandler;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.EnvelopeConnect;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

public	class	SOAPEnvelopeConnect		extends EnvelopeConnect
{
	private SOAPCalcTask m_task = null;

	public SOAPEnvelopeConnect(RawClientConnect conn, CalcTask task)
	{
		super(new SOAPMessageConnect(conn));
		// The CalcTask must be a SOAPCalcTask, or this cast throws ClassCastException.
		m_task = (SOAPCalcTask)task;

		ISOAPMasterConnectionInfo mci = SOAPMasterConnectionInfo.getInstance();
		// With no master connection info there is nowhere to record state, so construction just
		// ends.
		if (mci == null)
			return;
		
		// Each connection starts without skid status, keyed by its SOAP task id.
		mci.setConnectionSkidStatus(m_task.getSOAPTaskId(), Boolean.FALSE);
	}

	/**
	 * No task is stored here, so close() skips the SOAP cleanup that is kept per task.
	 */
	public SOAPEnvelopeConnect(RawClientConnect conn)
	{
		super(new SOAPMessageConnect(conn));
	}

	// On normal close, do SOAP related cleanup
	@Override
	public void close()
	{
		super.close();

		ISOAPMasterConnectionInfo mci = SOAPMasterConnectionInfo.getInstance();
		// The base connection is already closed, so returning early here still leaves the
		// connection shut.
		if (mci == null || m_task == null)
		{
			return;
		}

		String soapTaskId = m_task.getSOAPTaskId();

		mci.removeConnectionEntry(soapTaskId);
		mci.removeSessionEntry(soapTaskId);

		String clientSessionId = mci.getSessionId(soapTaskId);
		if (null != clientSessionId)
		{
			SessionIdentifier sessionIdentifier = new SessionIdentifier(clientSessionId, false);
			mci.removeServerOutpostEntry(clientSessionId, soapTaskId);

			try
			{
				WebtopSessionObject Selwtso = SOAPComponentBean.getWebtopSessionObject(WebtopSessionModel.getInstance(), sessionIdentifier);

				if (Selwtso != null)
				{
					ClientSessionObject clientSessionObject = Selwtso.getClientSessionObject(clientSessionId);

					if (null != clientSessionObject)
					{
						clientSessionObject.clientConnectionClosed();
					}

					// Runs even when no client session object was found, passing null.
					TccChangeHandler.connectionChanged(clientSessionId, clientSessionObject);
				}
			}
			catch (SOAPCallException sce)
			{
				// can happen validly
			}
		}
	}
}
