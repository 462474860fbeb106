package com.oracle.jamm;

import com.oracle.jamm.docker.DockerMachineService;
import com.oracle.jamm.ovm.OVMMachineService;
import com.oracle.jamm.util.InsecureHostnameVerifier;
import com.oracle.jamm.util.InsecureTrustManager;
import com.oracle.jamm.util.TimeoutableMachineService;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for machine services.
 * 
 * Machine service provides a common interface for searching, creating, starting/stopping machines
 * as well as obtaining remote access info for the machines.
 * 
 *
 */
public class MachineServices {

    private static final Logger LOG = Logger.getLogger(MachineServices.class.getName());

    /** System property for trusting all SSL certificates */
    public static final String INSECURE_TRUSTMAN_PROP = "javax.net.ssl.httpsurlconnection.insecure_trustman";
    /** System property for using a "trust-all" hostname verify */
    public static final String INSECURE_HOSTVERIFIER_PROP = "javax.net.ssl.httpsurlconnection.insecure_hostverify";

    /**
     * System property handler 
     */
    static {
        // Boolean.getBoolean reads a system property and is true only for "true", ignoring case.
        if (Boolean.getBoolean(INSECURE_TRUSTMAN_PROP)) {
            InsecureTrustManager.enable();
        }
        // This runs once, when the class is initialised, so the property must be set before
        // MachineServices is first used.
        if (Boolean.getBoolean(INSECURE_HOSTVERIFIER_PROP)) {
            InsecureHostnameVerifier.enable();
        }
    }

    /**
     * Machine service types 
     */
    public static enum TYPES {
        OVM,
        VBOX,
        DOCKER
    }

    /**
     * Construct the specified machine service using supplied machine service configuration and executor.
     * 
     * @param config     machine service configuration.
     * @param scheduler  scheduled executor used for scheduling futures and tasks.
     * @return machine service
     * @throws JAMMException upon failure
     */
    public static MachineService byConfig(MachineServiceConfig config, ScheduledExecutorService scheduler) throws JAMMException {
        MachineService service = null;
        // A null type throws NullPointerException here instead of reaching the default branch.
        switch(config.getType()) {
            case OVM: 
                service = new OVMMachineService(config, scheduler);
                break;
            case VBOX:
                // VBOX is the only type built without the scheduler.
                service = new VBoxMachineService(config);
                break;
            case DOCKER:
                service = new DockerMachineService(config, scheduler);
                break;
            // Returns null instead of throwing, so callers must check the result.
            default:
                LOG.log(Level.WARNING, "Unknown machine service {0}", config);
                return null;
        }
        // When a timeout is configured, the concrete service is wrapped with the same scheduler
        // and timeout settings.
        if (config.isTimeoutable()) {
             return new TimeoutableMachineService(service, scheduler, config.getTimeout(), config.getTimeoutUnit());
        } else {
            return service;
        }
    }
}
