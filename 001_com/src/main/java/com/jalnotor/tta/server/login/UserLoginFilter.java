/*
 * Vets login candidates by reading each candidate's directory entry and failing any whose
 * account-enabled attribute is zero. filter first sets the result's veto mode from harshlyChecked,
 * then walks the candidates until the result reports a veto. Candidates whose entry or attribute
 * cannot be read pass unchanged.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class UserLoginFilter extends JServerComponentBean implements
		ILoginFilter {

	private static final long serialVersionUID = 7298273391084753020L;

	/**
	 * set to true if only one invalid candidate renders the whole LoginResult
	 * invalid
	 */
	private boolean harshlyChecked;

	/**
	 * Name of the attribute read from each candidate's entry; it can be replaced through
	 * setPropAccEnabled.
	 */
	private String PROP_ACCENABLED = "scottaaccountenabled";

	public boolean isHarshlyChecked() {
		return harshlyChecked;
	}

	public void setHarshlyChecked(boolean harshlyChecked) {
		this.harshlyChecked = harshlyChecked;
	}

	public String getPropAccEnabled() {
		return PROP_ACCENABLED;
	}

	public void setPropAccEnabled(String propAccEnabled) {
		PROP_ACCENABLED = propAccEnabled;
	}

	public void filter(DirContext ctx, ILoginCtx loginCtx, LoginResult result,
			IServerPolicy serverPolicyObj) {
		Enumeration candidates = result.getCandidates();
		// Set before the loop so that the veto mode already applies when the first candidate
		// fails.
		result.setVetoOnAny(harshlyChecked);
		// The loop stops early once beenVetoed reports true.
		for (; candidates
				.hasMoreElements()
				&& result.beenVetoed() == false;) {
			Candidate cand1 = (Candidate) candidates.nextElement();
			try {
				Attributes atts = ctx.getAttributes(cand1.getEnsEquivName());
				Attribute accEnabledAtt = atts.get(PROP_ACCENABLED);
				if (accEnabledAtt != null) {

					// Only exactly 0 fails the candidate; a missing attribute or any other value,
					// such as 1, leaves it in.
					long accEnabled = ((Long) accEnabledAtt.get())
							.intValue();
					// A value of 0 means the account is disabled
					if (accEnabled == 0) {
						// candidate fails the filter
						result.failedFilter(this, cand1);
						LogEvent failLogonLog = LoginLogPolicy.POLICY
								.userAccountDisabledEvent();
						if (failLogonLog.test()) {
							failLogonLog
									.log(LoginLogPolicy.POLICY
											.userAccountDisabledMessage(cand1.getEnsEquivName()));
						}
					}
				}
			} catch (NamingException ne) {
				// not filtering it out
			}
		}
	}
}
