/*
 * Holds one server's identity and status for display. Identity comes from the InterId given to the
 * constructor; start time, status, connection modes and session counts are plain stored values.
 * SgdServerDataProvider builds one object per server element and passes in both the totals and
 * their parts. The getters for id, name and type read mId, and their setters ignore the argument,
 * so identity cannot change after construction. isUp reads the severity string and isPrimary reads
 * the id's type.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.tta.confmgr.model.InterId;

public class SgdServer {

    /**
     * Assigned only in the constructor and read by getId, getName, getType, isPrimary and
     * getInterId; a null id makes those getters throw NullPointerException.
     */
    private InterId mId;

    private String msStartTime;
    /**
     * Epoch milliseconds beside the display text in msStartTime; the provider leaves this at 0
     * when the start time is missing or cannot be parsed.
     */
    private long mnStartTime;
    /**
     * The provider sets "ok", "down" or "critical", or "" for an unrecognised state; isUp depends
     * on the exact value "ok".
     */
    private String msStatusSeverity;
    private String msStatusIcon;
    private String msStatusText;
    private String msConnectionStd;
    private String msConnectionSec;

    private Integer mWebtopSessions;
    private Integer mWebtopSessionsStd;
    private Integer mWebtopSessionsSec;
    private Integer mEmulatorSessions;
    private Integer mEmulatorSessionsTerm;
    private Integer mEmulatorSessionsGraph;

    /**
     * Totals are not derived here: the caller must pass webtop and emulator totals that agree with
     * their parts, e.g. 3 standard plus 2 secure webtop sessions means iWebtopSessions is 5.
     */
    public SgdServer(InterId id, String sStartTime, long nStartTime, String sStatusSeverity,
                           String sStatusIcon, String sStatusText,
                           String sConnectionStd, String sConnectionSec,
                           int iWebtopSessions,
                           int iWebtopSessionsStd, int iWebtopSessionsSec,
                           int iEmulatorSessions,
                           int iEmulatorSessionsTerm, int iEmulatorSessionsGraph)
    {
        mId = id;
        setStartTime(sStartTime);
        setStartTimestamp(nStartTime);
        setStatusSeverity(sStatusSeverity);
        setStatusIcon(sStatusIcon);
        setStatusText(sStatusText);
        setConnectionStd(sConnectionStd);
        setConnectionSec(sConnectionSec);
        setWebtopSessions(new Integer(iWebtopSessions));
        setWebtopSessionsStd(new Integer(iWebtopSessionsStd));
        setWebtopSessionsSec(new Integer(iWebtopSessionsSec));
        setEmulatorSessions(new Integer(iEmulatorSessions));
        setEmulatorSessionsTerm(new Integer(iEmulatorSessionsTerm));
        setEmulatorSessionsGraph(new Integer(iEmulatorSessionsGraph));
    }

    public String getId() {
        return mId.toString();
    }
    /**
     * Identity is derived from mId, so values written through this setter and the other identity
     * setters are discarded and the getters keep returning the InterId's values.
     */
    public void setId(String id) {
        // do nothing
    }
    public InterId getInterId() {
        return mId;
    }
    public void setInterId(InterId id) {
        // do nothing
    }
    public String getName() {
        return mId.getUiName();
    }
    public void setName(String name) {
        // do nothing
    }
    public String getType() {
        return mId.getUiType();
    }
    public void setType(String type) {
        // do nothing
    }

    /**
     * Only SGDSERVER_PRIMARY gives true; the provider maps every other type string to
     * SGDSERVER_SECONDARY, which gives false.
     */
    public boolean isPrimary() {
        return mId.getType().equals(InterId.Type.SGDSERVER_PRIMARY);
    }

    /**
     * True only for the exact severity "ok"; "down", "critical" and the empty severity of an
     * unknown state give false, and a null severity throws NullPointerException.
     */
    public boolean isUp() {
        return msStatusSeverity.equals("ok");
    }


    public String getStatusSeverity() {
        return msStatusSeverity;
    }
    public void setStatusSeverity(String msStatusSeverity) {
        this.msStatusSeverity = msStatusSeverity;
    }
    public String getStatusIcon() {
        return msStatusIcon;
    }
    public void setStatusIcon(String msStatusIcon) {
        this.msStatusIcon = msStatusIcon;
    }
    public String getStatusText() {
        return msStatusText;
    }
    public void setStatusText(String msStatusText) {
        this.msStatusText = msStatusText;
    }

    public String getStartTime() {
        return msStartTime;
    }
    public void setStartTime(String msStartTime) {
        this.msStartTime = msStartTime;
    }
    public long getStartTimestamp() {
        return mnStartTime;
    }
    public void setStartTimestamp(long mnStartTime) {
        this.mnStartTime = mnStartTime;
    }

    /**
     * The total passed to the constructor, not recomputed from getWebtopSessionsStd and
     * getWebtopSessionsSec, so a later setter call on one part does not change it.
     */
    public Integer getWebtopSessions() {
        return mWebtopSessions;
    }
    public void setWebtopSessions(Integer mWebtopSessions) {
        this.mWebtopSessions = mWebtopSessions;
    }
    public Integer getWebtopSessionsStd() {
        return mWebtopSessionsStd;
    }
    public void setWebtopSessionsStd(Integer mWebtopSessionsStd) {
        this.mWebtopSessionsStd = mWebtopSessionsStd;
    }
    public Integer getWebtopSessionsSec() {
        return mWebtopSessionsSec;
    }
    public void setWebtopSessionsSec(Integer mWebtopSessionsSec) {
        this.mWebtopSessionsSec = mWebtopSessionsSec;
    }

    public Integer getEmulatorSessions() {
        return mEmulatorSessions;
    }
    public void setEmulatorSessions(Integer mEmulatorSessions) {
        this.mEmulatorSessions = mEmulatorSessions;
    }
    public Integer getEmulatorSessionsTerm() {
        return mEmulatorSessionsTerm;
    }
    public void setEmulatorSessionsTerm(Integer mEmulatorSessionsTerm) {
        this.mEmulatorSessionsTerm = mEmulatorSessionsTerm;
    }
    public Integer getEmulatorSessionsGraph() {
        return mEmulatorSessionsGraph;
    }
    public void setEmulatorSessionsGraph(Integer mEmulatorSessionsGraph) {
        this.mEmulatorSessionsGraph = mEmulatorSessionsGraph;
    }

    public void setConnectionStd(String msConnectionStd) {
        this.msConnectionStd = msConnectionStd;
    }
    public String getConnectionStd() {
        return msConnectionStd;
    }
    public void setConnectionSec(String msConnectionSec) {
        this.msConnectionSec = msConnectionSec;
    }
    public String getConnectionSec() {
        return msConnectionSec;
    }
}
