/*
 * Runs the server side of a line-based conversation with a load probe. Each input line is parsed
 * by a fresh ProtocolElement and then handled according to a state that moves from awaiting
 * CONNECT, to having sent CONFIG, to receiving STAT data, and finally to EXIT. Reported cpu values
 * are scaled by the tier-2 weighting and stored in both the server policy and the shared
 * CpuLoadTable, with strictly increasing timestamps. The caller sends back each returned string
 * and stops once isProtocolRunning is false. It can push a new config with acceptNewConfig and
 * undo it with rejectNewConfig.
 */
package com.jalnotor.tta.server.loadbalancing.protocol;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.CpuLoadTable;
import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import javax.naming.directory.DirContext;

/**
 * Protocol as it stands...
 * output==>
 *   CONFIG <setting>=<value>,...
 *   NEWLOG
 *   EXIT status=<number>,message=<string>
 * input<==
 *   CONNECT version=<string>
 *   STAT cpu=#,power=#
 *   EXIT message=<string>,status=<number>
 */
public class LoadProtocol {

  /**
   * Replaced on every processInput call; the state handlers read the line just parsed from it.
   */
  private ProtocolElement protocolElement;

  private static final String myVersion = "1";
  private static final int AWAIT_CONNECT = 1;
  private static final int SENT_CONFIG = 2;
  private static final int GET_DATA = 3;
  private static final int EXIT = 4;

  /**
   * Divisor used by queryProbeConfig when no threshold is configured: a tolerance of 30 gives
   * threshold=10.
   */
  private static final int LLT_TO_THRESHOLD = 3;

  private String logDir;
  private int state = AWAIT_CONNECT;
  /**
   * State before the latest transition, which rejectNewConfig restores.
   */
  private int oldState = state;
  private boolean running = true;
  /**
   * Last value handed out by getUniqueTimeStamp, read and written only while holding this object's
   * monitor.
   */
  private long lastTimeStamp;
  private String cachedProbeConfig;
  /**
   * Config in force before the latest CONNECT or acceptNewConfig, which rejectNewConfig puts back.
   */
  private String oldCachedProbeConfig;

  private static final String defaultStopReason = "Load probe protocol stopped by Jserver";
  private static final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;
  private IServerPolicy sp;
  private DirContext initialTFNContext;

  /**
   * Seeds the load table before any probe data arrives. It restamps the policy's current cpu load
   * with a fresh unique timestamp and registers this server's peer DNS name with that load. If no
   * CpuLoadTable instance exists yet, one is created from the policy and directory context.
   */
  public LoadProtocol(String logDir, IServerPolicy sp,
		  			  DirContext initialTFNContext) {
    this.sp = sp;
	this.initialTFNContext = initialTFNContext;
	this.logDir = logDir;

	long stamp = getUniqueTimeStamp();
	int currentLoad = sp.getCpuload();
	sp.setCpuload(currentLoad, stamp);
	String myName = sp.getPeerDNSName();
	
	CpuLoadTable cpt = CpuLoadTable.getInstance();
	if (cpt == null) {
		cpt = CpuLoadTable.getInstance(sp, initialTFNContext);
	}
    cpt.addHost(myName, currentLoad, stamp);
  }

  /**
   * Readable name of a protocol state, for logging.
   */
  private String strState(int state) {
    String stateStr = null;
    switch (state) {
    case AWAIT_CONNECT:
      stateStr = "AWAIT_CONNECT";
      break;
    case SENT_CONFIG:
      stateStr = "SENT_CONFIG";
      break;
    case GET_DATA:
      stateStr = "GET_DATA";
      break;
    case EXIT:
      stateStr = "EXIT";
      break;
    default:
      stateStr = "UNKNOWN (" + state + ")";
      break;
    }
    return stateStr;
  }

  /**
   * Becomes false once the state reaches EXIT, through processInput or stop; nothing here sets it
   * back to true.
   */
  public boolean isProtocolRunning() {
    return running;
  }

  public boolean receivingData() {
    return state == GET_DATA;
  }

  /**
   * Returns the text to send back, or the empty string when nothing should be sent. A line that
   * fails to parse or validate moves to EXIT and replies with EXIT status 1 carrying the parser's
   * reason. Once in EXIT, further valid lines are accepted silently with no reply.
   */
  public synchronized String processInput(String line) throws
      LoadProtocolException {
	log.input(line);
    // A new element per line keeps keys from an earlier line out of this one's vars.
    protocolElement = new ProtocolElement();
    boolean parsed = protocolElement.parseInput(line);
    boolean success = parsed && protocolElement.cmdValid();
    String output = ProtocolElement.SAY_NOTHING;

    if (success) {
      oldState = state;
      switch (state) {
      case AWAIT_CONNECT:
        output = awaitConnect();
        break;
      case SENT_CONFIG:
        output = sentConfig();
        break;
      case GET_DATA:
        output = getData();
        break;
      case EXIT:
        break;
      default:
        String badState = strState(state);
        log.stateError(badState);
        String badStateMessage = "Processing input [" + line +
            "} in invalid state [" + badState + "}";
        // Reached only if state holds a value other than the four state constants.
        throw new LoadProtocolException(badStateMessage);
      }
    } else {
      String reason = protocolElement.failReason == null ?
          "invalid input" : protocolElement.failReason;
      output = this.mkEXIT(1, reason);
      state = EXIT;
      log.badInput(line, reason);
    }

    if (state == EXIT) {
      running = false;
    }
    if (!ProtocolElement.SAY_NOTHING.equals(output)) {
      log.output(output);
    }
    if (oldState != state) {
    }
    return output;
  }

  /**
   * Moves straight to EXIT from any state and returns an EXIT status 0 line. An empty reason is
   * replaced by the default text, and a null reason throws NullPointerException at equals.
   */
  public synchronized String stop(String exitReason) {
    String stopOutput;
    if (exitReason.equals(ProtocolElement.SAY_NOTHING)) {
      stopOutput = mkEXIT(0, defaultStopReason);
    } else {
      stopOutput = mkEXIT(0, exitReason);
    }
    log.protocolStopping(exitReason);
	oldState = state;
    state = EXIT;
    running = false;
    return stopOutput;
  }

  public synchronized String stop() {
    return stop(defaultStopReason);
  }

  /**
   * Gives "NEWLOG" followed by a newline and leaves the state unchanged.
   */
  public String mkNEWLOG() {
    return mkOutput(ProtocolElement.CMD_NEWLOG);
  }

  /**
   * Example: mkEXIT(1, "expected CONNECT") gives "EXIT status=1,message=expected CONNECT" plus a
   * newline; the message is not quoted.
   */
  private String mkEXIT(int status, String message) {
    return mkOutput(ProtocolElement.CMD_EXIT,
                    ProtocolElement.KEY_STATUS + "=" +
                    status + ',' +
                    ProtocolElement.KEY_MSG + "=" + message);
  }

  private String mkCONFIG(String params) {
    return mkOutput(ProtocolElement.CMD_CONFIG, params);
  }

  private String mkOutput(String cmd) {
    return mkOutput(cmd, ProtocolElement.SAY_NOTHING);
  }

  /**
   * Non-empty params are joined to the command by a space and ended with a newline, so "CONFIG
   * a=1" plus newline. Empty params give just the command and newline.
   */
  private String mkOutput(String cmd, String params) {
    StringBuilder out = new StringBuilder(cmd);
    if (!params.equals(ProtocolElement.SAY_NOTHING)) {
      out.append(" " + params + '\n');
    } else {
      out.append(ProtocolElement.ELEM_TERMINATOR);
    }
    return out.toString();
  }

  /**
   * Builds the comma-separated CONFIG body from the policy's load-probe settings followed by its
   * sample-rate settings, keeping only entries whose key passes validConfig. Only a load-probe
   * entry keyed exactly "threshold" stops the fallback. Without one, threshold is appended as the
   * least-loaded tolerance integer-divided by LLT_TO_THRESHOLD, so a tolerance of 10 gives
   * threshold=3.
   */
  public String queryProbeConfig() {
    String[] loadProbeConfig = sp.getLoadProbe();
    String[] loadSampleRateConfig = sp.getLoadSampleRate();
    StringBuilder config = new StringBuilder();
    boolean pickedUpThreshold = false;
    int i;

    for (i = 0; i < loadProbeConfig.length; ++i) {
      String key = validConfig(loadProbeConfig[i]);
      if (key != null) {
		log.configSetting(loadProbeConfig[i]);
        // A comma goes before each setting that follows an earlier one.
        if (config.length() > 0)
          config.append(ProtocolElement.ATTR_SEP);
        config.append(loadProbeConfig[i]);
        if (key.equals("threshold")) { // this needs to become some enum 
        	pickedUpThreshold = true;
        }
      }
    }

    for (i = 0; i < loadSampleRateConfig.length; ++i) {
      if (validConfig(loadSampleRateConfig[i]) != null) {
		log.configSetting(loadSampleRateConfig[i]);
        if (config.length() > 0)
          config.append(ProtocolElement.ATTR_SEP);
        config.append(loadSampleRateConfig[i]);
      }
    }

    //
    // Some switches provide core thresholds.  Others don't.  We
    // will calculate a threshold if we have to.
    //
    if (!pickedUpThreshold) {
      int arrayLeastLoadedTolerance = sp.getArrayLeastLoadedTolerance();
      // The comma is added only when another setting precedes threshold.
      if (config.length() > 0)
        config.append(ProtocolElement.ATTR_SEP);
      config.append(ProtocolElement.KEY_THRESHOLD);
      config.append("=");
      config.append((arrayLeastLoadedTolerance / LLT_TO_THRESHOLD));
    }
	return config.toString();
  }

  /**
   * Returns the text before the first '=' when that text is non-empty and made only of letters or
   * digits; otherwise it logs why and returns null. Examples: "rate=5" gives "rate", while "=5",
   * "rate" and "r-t=5" give null.
   */
  private String validConfig(String conf) {
    if (conf == null) {
      return null;
    }
    String key = null;
    int equ = conf.indexOf("=");
    if (equ > 0) {
      key = conf.substring(0, equ);
      for (int i = 0; i < key.length(); ++i) {
        if (!Character.isLetterOrDigit(key.charAt(i))) {
          log.configSettingFailureName(conf,key);
          key = null;
          break;
        }
      }
    } else {
      log.configSettingFailureAssign(conf);
    }
    return key;
  }

  public String getCachedProbeConfig() {
    return cachedProbeConfig;
  }

  /**
   * Saves the current config and state so that rejectNewConfig can undo both. It then moves to
   * SENT_CONFIG, so the probe's next STAT or EXIT is read as its answer to this config, and
   * returns the CONFIG line to send.
   */
  public String acceptNewConfig(String newConfig) {
	oldCachedProbeConfig = this.cachedProbeConfig;
    cachedProbeConfig = newConfig;
    oldState = state;
    state = SENT_CONFIG;
    return mkCONFIG(cachedProbeConfig);
  }

  /**
   * Restores the config saved by the latest CONNECT or acceptNewConfig and the state recorded by
   * the latest acceptNewConfig, processInput or stop; running is left as it is.
   */
  public void rejectNewConfig() {
    cachedProbeConfig = oldCachedProbeConfig;
    state = oldState;    
  }
  
  /**
   * A CONNECT with a matching version records any cpu or power it carries, caches a freshly built
   * config and moves to SENT_CONFIG. A wrong version or an unexpected command gets an EXIT reply,
   * while an EXIT from the probe ends quietly after logging.
   */
  private String awaitConnect() {
    String output = ProtocolElement.SAY_NOTHING;

    if (protocolElement.cmd.equals(ProtocolElement.CMD_CONNECT)) {
      String version = (String) protocolElement.vars.get(ProtocolElement.KEY_VERS);
      // cmdValid has already required the version key, so a value is present here.
      if (version.equals(myVersion)) {
		if (protocolElement.vars.containsKey(ProtocolElement.KEY_POWER) ||
			protocolElement.vars.containsKey(ProtocolElement.KEY_CPU)) {
		  logStats();
		}
		oldCachedProbeConfig = cachedProbeConfig;
        cachedProbeConfig = queryProbeConfig();
        output = mkCONFIG(cachedProbeConfig);
        state = SENT_CONFIG;
      } else {
        String mismatch = "unsupported probe version " + version;
        log.versionMismatch(version);
        output = mkEXIT(1, mismatch);
        state = EXIT;
      }
    } else if (protocolElement.cmd.equals(ProtocolElement.CMD_EXIT)) {
      String msg = (String) protocolElement.vars.get(ProtocolElement.KEY_MSG);
      // cmdValid requires message on EXIT, so it is present; an empty value is logged as not
      // supplied.
      if (msg.equals(ProtocolElement.SAY_NOTHING)) {
        msg = "<not supplied>";
      }
      log.probeDroppedConnection(msg, logDir);
      state = EXIT;
    } else {
      output = mkEXIT(1, "expected CONNECT");
      state = EXIT;
    }
    return output;
  }

  /**
   * A STAT after CONFIG means the probe took the config: its stats are recorded and the data phase
   * begins. An EXIT is treated as a rejection and answered with EXIT status 1. Since cmdValid
   * admits only CONNECT, STAT and EXIT, the last branch catches a repeated CONNECT.
   */
  private String sentConfig() {
    String output = ProtocolElement.SAY_NOTHING;
    if (protocolElement.cmd.equals(ProtocolElement.CMD_STAT)) {
      logStats();
      state = GET_DATA;
    } else if (protocolElement.cmd.equals(ProtocolElement.CMD_EXIT)) {
      String configMsg = (String) protocolElement.vars.get(ProtocolElement.KEY_MSG);
      if (configMsg.equals(ProtocolElement.SAY_NOTHING)) {
        configMsg = "<not supplied>";
      }
      log.probeRejectedConfig(configMsg,logDir);
      output = mkEXIT(1, "config disagreement");
      state = EXIT;
    } else {
      output = mkEXIT(1, "unexpected response to config");
      state = EXIT;
    }
    return output;
  }

  /**
   * Each STAT updates the load figures with no reply, and a probe EXIT ends quietly. The only
   * other command cmdValid lets through, CONNECT, ends the protocol with EXIT status 1.
   */
  private String getData() {
	  String output = ProtocolElement.SAY_NOTHING;
	  if (protocolElement.cmd.equals(ProtocolElement.CMD_STAT)) {
		logStats();
	  } else if (protocolElement.cmd.equals(ProtocolElement.CMD_EXIT)) {
		String configMsg = (String) protocolElement.vars.get(ProtocolElement.KEY_MSG);
		if (configMsg.equals(ProtocolElement.SAY_NOTHING)) {
		  configMsg = "<not supplied>";
		}
		log.probeDroppedConnection(configMsg, logDir);
		state = EXIT;
	  } else {
		output = mkEXIT(1, "unexpected command while receiving data");
		state = EXIT;
	  }
	  return output;
  }

  /**
   * Records the cpu load and power reported by the probe.
   */
  private void logStats() {
    boolean updated = false;
    int weight = sp.getTier2Weighting();

    if (protocolElement.vars.containsKey(ProtocolElement.KEY_CPU)) {
      String cpuStr = (String) protocolElement.vars.get(ProtocolElement.KEY_CPU);
      try {
        int cpuInt = Integer.parseInt(cpuStr);
        // The stored load is the reported cpu times the tier-2 weighting, computed as an int:
        // cpu=40 with weighting 2 is stored as 80.
        int weightedCpu = cpuInt * weight;
        // One timestamp goes to both the table and the policy, so the two record the same update.
        long ts = getUniqueTimeStamp();
        
        CpuLoadTable cpt = CpuLoadTable.getInstance();
        if (cpt == null) {
        	cpt = CpuLoadTable.getInstance(sp, initialTFNContext);
        }
        cpt.setCpuLoadByLocalService(weightedCpu,ts);
        
        sp.setCpuload(weightedCpu, ts);
        log.cpuload(cpuInt, weightedCpu);
        updated = true;
      } catch (NumberFormatException nfe) {
        log.valueSyntaxError(cpuStr);
      }
    }
    if (protocolElement.vars.containsKey(ProtocolElement.KEY_POWER)) {
      String powerStr = (String) protocolElement.vars.get(ProtocolElement.KEY_POWER);
      try {
        int powerInt = Integer.parseInt(powerStr);
        sp.setPower(powerInt);
        log.power(powerInt);
        updated = true;
      } catch (NumberFormatException nfe) {
        log.valueSyntaxError(powerStr);
      }
    }
  }

  /**
   * Returns wall-clock milliseconds, but never a value at or below the previous one. If two calls
   * both read 1000, the second gets 1001, and a clock that steps back keeps counting up from the
   * last value.
   */
  public final long getUniqueTimeStamp() {
	long now;
	synchronized(this) {
		now = System.currentTimeMillis();
		if (now > lastTimeStamp) {
			lastTimeStamp = now;
		} else {
			++lastTimeStamp;
			now = lastTimeStamp;
		}
	}
	return now;
  }
}
