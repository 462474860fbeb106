/*
 * Registers fallback configuration values in a static initializer that runs once when the class is
 * loaded, so they are in place before any instance is used. Each setDefault call pairs an
 * attribute key with a configuration level prefix, such as host, server, array, applaunch,
 * components, tier3lb or ldap, and a default value. Values are written as int, boolean, String or
 * String array literals, and the same kind of setting is not always given the same type.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.tta.common.config.DefaultBasicServerConfig;

/**
 * Default server config server component. Sets up default attributes which are
 * used when attributes are not set in the corresponding configuration level.
 * 
 */
public class DefaultServerConfig extends DefaultBasicServerConfig implements IConfigProperties {

    static {
        /* Service and child component attributes */

        setDefault("load.cpuload",                 "lorranix.config.host",     100);
        // load.power defaults to 0 at host level, while the other two host values in this group
        // default to 100.
        setDefault("load.power",                   "lorranix.config.host",     0);
        setDefault("tier2loadbalancing.weighting", "lorranix.config.host",     100);

        // The probe default is a String array of name=value entries (path, args, filter) rather
        // than a single value; samplerate below uses the same form with interval and count
        // entries.
        setDefault("tier2loadbalancing.probe",     "lorranix.config.server",   
                new String[]{"path=/usr/bin/iostat", "args=-c", "filter=iostatFilter"});
        setDefault("tier2loadbalancing.samplerate", "lorranix.config.server",  new String[]{"interval=5", "count=3"});
        setDefault("leastloaded.tolerance",        "lorranix.config.array",    5);

        setDefault("maxwaitingclients",            "lorranix.config.server",   5);
        
        // Worker pool defaults are minimum 20 and maximum 60 workers, minimum 10 and maximum 100
        // free workers, and 5 created at a time; nothing in this block relates them, so changing
        // one does not adjust the others.
        setDefault("maxworkers",                   "lorranix.config.server",   60);
        setDefault("minworkers",                   "lorranix.config.server",   20);
        setDefault("maxfreeworkers",               "lorranix.config.server",   100);
        setDefault("minfreeworkers",               "lorranix.config.server",   10);
        setDefault("numworkerstocreate",           "lorranix.config.server",   5);

        setDefault("maxtransactionhistory",        "lorranix.config.server",   50);
        setDefault("maxpendingrequests",           "lorranix.config.server",   20);
        setDefault("maxpendingresponses",          "lorranix.config.server",   20);
        setDefault("maxprocessedrequests",         "lorranix.config.server",   10);
        // These three timeouts share one scale: the response wait default (1800000) is three times
        // the request read default and six times the write default (300000).
        setDefault("readingrequesttimeout",        "lorranix.config.server",   600000);
        setDefault("gettingresponsetimeout",       "lorranix.config.server",   1800000);
        setDefault("writingresponsetimeout",       "lorranix.config.server",   300000);

        setDefault("auditinterval",                "lorranix.config.server",   180000);

        // Even a single locale is given as a one-element String array.
        setDefault("supportedlocales",             "lorranix.config.array",    new String[]{"en-us"});
        setDefault("loginpage",                    "lorranix.config.array",    "sco/tta/standard");
        
        // This flag is a boolean literal, whereas later flags such as dropconnectionsonchange and
        // the component switches are the strings "true" and "false".
        setDefault("loaddistributionenabled",      "lorranix.config.server",   false);
        
        setDefault("datastorerole",                "lorranix.config.server",   "StandAlone");
        setDefault("baseservertfnprefix",          "lorranix.config.server",   ".../_dns/");
        // Both server name prefixes default to the identical value .../_dns/, so overriding only
        // one makes them differ.
        setDefault("servertfnprefix",              "lorranix.config.server",   ".../_dns/");
        setDefault("auxservertype",                "lorranix.config.server",   "tta2withpipes");
        // Several on/off settings here, such as printingstatus and acceptnewconnections, use words
        // like "off" and "enabled" as String values, not booleans.
        setDefault("printingstatus",               "lorranix.config.server",   "off");
        setDefault("logdir",                       "lorranix.config.server",   "/tmp");
        
        setDefault("acceptnewconnections",         "lorranix.config.host",     "enabled");
        setDefault("redirectionurl",               "lorranix.config.server",   "");
        setDefault("dropconnectionsonchange",      "lorranix.config.ssldaemon", "true");
        // The applaunch dialog defaults come in pairs of an initial state and an active state for
        // the same control.
        setDefault("savepassworduiinitialstate",   "lorranix.config.applaunch", "checked");
        setDefault("savepassworduiactivestate",    "lorranix.config.applaunch", "enabled");
        setDefault("auth.smartcard.alwaysui.initialstate", "lorranix.config.applaunch", "checked");
        setDefault("auth.smartcard.alwaysui.activestate", "lorranix.config.applaunch", "enabled");
        setDefault("agedthirdtierpassword",        "lorranix.config.applaunch", "manual");
        setDefault("allowthirdtierpassworddialog", "lorranix.config.applaunch", "user");
        setDefault("launchdetailsinitialstate",    "lorranix.config.applaunch", "hidden");
        setDefault("launchdetailsactivestate",     "lorranix.config.applaunch", "enabled");
        setDefault("launchdetailsshowonerror",     "lorranix.config.applaunch", "true");
        // Numeric applaunch defaults are plain ints; the long session timeout (1200) is forty
        // times the short one (30).
        setDefault("showlaunchdialogafter",        "lorranix.config.applaunch", 5);
        setDefault("reconnecttimeout",             "lorranix.config.applaunch", 30);
        setDefault("sessions.longtimeout",         "lorranix.config.applaunch", 1200);
        setDefault("sessions.shorttimeout",        "lorranix.config.applaunch", 30);
        setDefault("sessions.aipkeepalive",        "lorranix.config.applaunch", 300);
        setDefault("allowclientoverrides",         "lorranix.config.applaunch", "false");        
        setDefault("appserveraffinity",            "lorranix.config.applaunch", 100);

        // Each component switch defaults to the string "true" or "false" under the components
        // prefix; 24 of these 29 are on, and only billingservice, decayservice,
        // searchexternalloginauthority, externalloginauthority and thirdpartyloginauthority are
        // off.
        setDefault("serverstatusservice", "lorranix.config.components", "true");
        setDefault("redirectionservice", "lorranix.config.components", "true");
        setDefault("billingservice", "lorranix.config.components", "false");
        setDefault("sslservice", "lorranix.config.components", "true");
        setDefault("stdservice", "lorranix.config.components", "true");
        setDefault("lbs", "lorranix.config.components", "true");
        setDefault("statscollectionservice", "lorranix.config.components", "true");
        setDefault("decayservice", "lorranix.config.components", "false");
        setDefault("flusherservice", "lorranix.config.components", "true");
        setDefault("masterwatcher", "lorranix.config.components", "true");
        setDefault("searchensloginauthority", "lorranix.config.components", "true");
        setDefault("mappeduserloginauthority", "lorranix.config.components", "true");
        setDefault("searchexternalloginauthority", "lorranix.config.components", "false");
        setDefault("externalloginauthority", "lorranix.config.components", "false");
        setDefault("tokenloginauthority", "lorranix.config.components", "true");
        setDefault("webtokenloginauthority", "lorranix.config.components", "true");
        setDefault("thirdpartyloginauthority", "lorranix.config.components", "false");
        setDefault("guestusertransformer", "lorranix.config.components", "true");
        setDefault("userloginfilter", "lorranix.config.components", "true");
        setDefault("serverlockoutfilter", "lorranix.config.components", "true");
        setDefault("authagentloginhandler", "lorranix.config.components", "true");
        setDefault("cachepasswordloginhandler", "lorranix.config.components", "true");
        setDefault("anonuserloginhandler", "lorranix.config.components", "true");
        setDefault("sessionloginhandler", "lorranix.config.components", "true");
        setDefault("userfeaturesloginhandler", "lorranix.config.components", "true");
        setDefault("passcachemanagerservice", "lorranix.config.components", "true");
        setDefault("passcacheauditservice", "lorranix.config.components", "true");
        setDefault("passcachelifecyclehandler", "lorranix.config.components", "true");
        setDefault("dsloginfilter", "lorranix.config.components", "true");

        // documentviewer and proxiedhttpsurl default to an empty string rather than being left
        // without a default.
        setDefault("documentviewer", "lorranix.config.server", "");
        setDefault("proxiedhttpsurl", "lorranix.config.server", "");
        
        //Secure gateway aipgd configuration
        setDefault("security.gateway", "lorranix.config.array", "");

        /* Tier 3 load balancing attributes */
         
        setDefault("scaninterval",             "lorranix.config.tier3lb",  20);
        // probe.listeningport and listeningport below both default to 3579, so changing only one
        // default makes them differ.
        setDefault("probe.listeningport",      "lorranix.config.tier3lb",  3579);
        setDefault("probe.windowsize",         "lorranix.config.tier3lb",  5);
        setDefault("probe.samplerate",         "lorranix.config.tier3lb",  5);
        setDefault("probe.replyfrequency",     "lorranix.config.tier3lb",  30);
        setDefault("probe.percentchange",      "lorranix.config.tier3lb",  10);
        setDefault("weighting",                "lorranix.config.tier3lb",  100);
        
        // Session cost and lifetime defaults are given per session type; only the win pair is
        // non-zero (1000 and 30), while the x and char pairs are 0.
        setDefault("winsessioncost",           "lorranix.config.tier3lb",  1000);
        setDefault("winsessionlifetime",       "lorranix.config.tier3lb",  30);        
        setDefault("xsessioncost",             "lorranix.config.tier3lb",  0);
        setDefault("xsessionlifetime",         "lorranix.config.tier3lb",  0);        
        setDefault("charsessioncost",          "lorranix.config.tier3lb",  0);
        setDefault("charsessionlifetime",      "lorranix.config.tier3lb",  0);
        
        // shorttimeout (20) and longtimeout (600) here are tier3lb keys, separate from the
        // applaunch sessions.shorttimeout and sessions.longtimeout set above.
        setDefault("connectretries",           "lorranix.config.tier3lb",  5);
        setDefault("shorttimeout",             "lorranix.config.tier3lb",  20);
        setDefault("longtimeout",              "lorranix.config.tier3lb",  600);
        setDefault("listeningport",            "lorranix.config.tier3lb",  3579);
        setDefault("sockettimeout",            "lorranix.config.tier3lb",  5);
        setDefault("updatelimit",              "lorranix.config.tier3lb",  5);
        // The tier 3 peer name is registered under the server prefix rather than tier3lb, so its
        // level differs from the surrounding tier 3 keys.
        setDefault("loadbalancing.tier3.peername",   "lorranix.config.server",   "");
        setDefault("maxmissedsamples",         "lorranix.config.tier3lb",  20);

        // These file paths keep the literal %%INSTALLDIR%% token; nothing in this class replaces
        // it.
        setDefault("license.keys.filename",    "lorranix.config.array",    "%%INSTALLDIR%%/var/info/lickeys.msg");
        setDefault("keyfile",                  "lorranix.config.server",   "%%INSTALLDIR%%/var/info/server.keys");

        // pki.enabled is a boolean false, unlike the string flags used for the component switches.
        setDefault("pki.enabled",              "lorranix.config.ldap",     false);
        // Directory-service operation and discovery (connect) timeouts, in seconds.
        setDefault("timeout",                  "lorranix.config.ldap",     20);
        // The discovery timeout default matches the operation timeout above at 20.
        setDefault("discovery.timeout",        "lorranix.config.ldap",     20);
    }
}
