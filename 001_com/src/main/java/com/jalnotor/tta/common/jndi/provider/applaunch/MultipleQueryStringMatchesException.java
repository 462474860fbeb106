package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

import java.net.UnknownHostException;

/**
 *
 * Will be thrown if more than one query-string matches.  Holds the list of those hosts,
 * and a list of the fall-back hosts, if any.
 *
 * Note this is a variant of UnknownHostException.
 *
 */
public class MultipleQueryStringMatchesException extends UnknownHostException
{
    private LaunchGroup<LaunchHost>   possibleHosts;
    private LaunchGroup<LaunchHost>   fallbackHosts;

    public MultipleQueryStringMatchesException() {
        super();
        possibleHosts = new LaunchGroup<LaunchHost>();
        fallbackHosts = new LaunchGroup<LaunchHost>();
    }

    public MultipleQueryStringMatchesException(String s) {
        super(s);
        possibleHosts = new LaunchGroup<LaunchHost>();
        fallbackHosts = new LaunchGroup<LaunchHost>();
    }

    public LaunchGroup<LaunchHost>   getPossibleHosts() {
        // When no query-string match was recorded the fallback hosts are reported as the possible
        // hosts, for example 0 matches and 2 fallbacks gives the 2 fallbacks.
        return(possibleHosts.isEmpty() ? fallbackHosts : possibleHosts);
    }

    public void addPossibleHost(LaunchHost host) {
        possibleHosts.addLaunchHost(host);
    }

    public LaunchGroup<LaunchHost>   getFallbackHosts() {
        // Paired with getPossibleHosts: once the fallbacks are promoted they are not also reported
        // here, so an empty group is returned.
        return(possibleHosts.isEmpty() ? (new LaunchGroup<LaunchHost>()) : fallbackHosts);
    }

    public void addFallbackHost(LaunchHost host) {
        fallbackHosts.addLaunchHost(host);
    }
}
