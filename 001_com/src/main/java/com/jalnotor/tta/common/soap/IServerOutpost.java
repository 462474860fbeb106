package com.jalnotor.tta.common.soap;

/**
 * Callbacks into the outpost; apart from init, each response carries its data as one string
 * parameter set.
 */
public interface IServerOutpost
{
    /**
     * Passes in parameters from the SOAP server
     * @param	id			an ID for this proxy that can be passed back in every call
     * @param	pargs		An array of strings, starting with guid and softwareVersion
     */
	void	init(
					String		guid,
					int			id,
					String[]	pindexarray,
					String[]	pargs);

    /**
     * Response to a launch request
     */
	void	requestLaunchResponse(
					String		pset);

    /**
     * parameterSet
     */
	void	doLaunchResponse(
					String		pset);

    /**
     * terminalConfig
     */
	void	restartDataResponse(
					String		pset);

    /**
     * parameterSet
     */
	void	reconnectDataResponse(
					String		pset);

	/**
	 * Response to a keep-alive; the parameter set is passed as one string.
	 */
	void	keepAliveResponse(
					String		pset);

	/**
	 * Response after registering for connection-loss notice.
	 */
	void	registerConnectionLostResponse(
					String		pset);

	/**
	 * Passes the parameter set needed to resume an application.
	 */
	void	resumeApplication(
					String		pset);

    /**
     * Parameter(status,string,details)
     */
	void	tccEvent(
					String		pset);

	/**
	 * Takes no data; it only signals that the applications ended.
	 */
	void	applicationsEnded();

    /**
     * clientCapabilities
     */
	void	clientCapabilitiesResponse(
					String		pset);

    /**
     * Requests the client to print a message
     */
	void	printResponse(
					String		string);


}
