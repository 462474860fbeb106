/*
 * Builds, from the install directory in the policy's bootstrap values, the environment entry and
 * the script path used to run ttakpasswd.sh. Both methods read that directory again on each call.
 */
package com.jalnotor.tta.server.kpasswd;

import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.io.File;

public class KpasswdData {

    private IBasicServerPolicy m_policy;

    public KpasswdData(IBasicServerPolicy policy) {
        m_policy = policy;
    }

    public String getTTAEnvironment() {
        // With an install directory of /opt/tta, the result is "TTADIR=/opt/tta".
        StringBuilder env = new StringBuilder("TTADIR=");
        env.append(m_policy.getBootstrapValues().getInstallDir());
    	return env.toString();
    }

    public String getBinaryName() {
        StringBuilder binary = new StringBuilder(m_policy.getBootstrapValues().getInstallDir());
        binary.append(File.separator);
        binary.append("bin");
        binary.append(File.separator);
        binary.append("scripts");
        binary.append(File.separator);
        binary.append("ttakpasswd.sh");
    	return binary.toString();
    }
}
