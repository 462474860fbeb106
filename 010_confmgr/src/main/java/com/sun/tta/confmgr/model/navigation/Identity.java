/*
 * Row object for one session owner in the identity list: it pairs the owner's InterId with a
 * webtop session label, that session's id and a running count of emulator sessions, all filled in
 * by IdentityDataProvider as it merges its two searches.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.tta.confmgr.model.InterId;

public class Identity {

        public static final String IDENTITY_PREFIX = "identity_";
        private InterId mId = null;
        private String msWebtopSession = "";
        private String msWebtopSessionId = "";
        /**
         * Boxed count starting at 0; incrementEmulatorSessions swaps in a new Integer one higher
         * rather than changing this one.
         */
        private Integer emulatorSessions = new Integer(0);

        /**
         * canEnd is false for the session of the current user,
         * which must not be forcibly ended.
         */
        private boolean mbCanEnd = false;


        public Identity(InterId id, boolean end){
                mId = id;
                mbCanEnd = end;
        }

        public String getId(){
                // Both id getters read through the InterId given to the constructor.
                return mId.toString();
        }

        public void setId(String id) {
        }

        public String getIdName(){
                return mId.getUiPath();
        }

        public void setIdName(String idname) {
        }

        public String getWebtopSessionId() {
                return msWebtopSessionId;
        }

        public void setWebtopSessionId(String someWebtopSessionId) {
                msWebtopSessionId = someWebtopSessionId;
        }

	public String getWebtopSession() {
		return msWebtopSession;
	}

	public void setWebtopSession(String aWebtopSession) {
		msWebtopSession = aWebtopSession;
	}

        public Integer getEmulatorSessions() {
            return emulatorSessions;
    }


	public void setEmulatorSessions(Integer someEmulatorSessions) {
		emulatorSessions = someEmulatorSessions;
	}

        public void incrementEmulatorSessions() {
           emulatorSessions = new Integer(emulatorSessions.intValue() + 1);
        }

	public boolean getCanEnd() {
		return mbCanEnd;
	}

}
