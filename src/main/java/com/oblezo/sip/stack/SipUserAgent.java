package com.oblezo.sip.stack;

import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade of the SIP stack: starts the timer, the transaction and dialog managers, the user agent
 * core and the transports from SipConfiguration, and keeps the servers and the predefined route.
 */
public class SipUserAgent {
	private static final Logger log = LoggerFactory.getLogger("SipUserAgent");

	private static UACore core;
	private static Route predefinedRoute;

	/**
	 * Runs once; later calls do nothing.
	 * @throws SipException a configured server can't be created, or a listen point can't be opened
	 */
	public static synchronized void initialize() throws SipException {
		// core is set only after every step has succeeded, so if a step throws, a later call runs
		// all of them again.
		if (core != null)
			return;
		// A timer that is already running is kept, and the thread count from the configuration is
		// not applied to it.
		if (!SipTimer.isInitialized())
			SipTimer.initialize(SipConfiguration.getTimerThreads());
		// The order is: timer, then the transaction and dialog managers, then the core, and last
		// the transports that receive the core.
		TransactionManager.initialize();
		DialogManager.initialize();
		UACore uaCore = new UACore();
		TransportManager.initialize(uaCore);
		// Published last, so addTransactionServer never sees a core whose transports failed to
		// open.
		core = uaCore;
		if (log.isInfoEnabled())
			log.info("initialized" + SipConfiguration.toShortString());
	}

	/**
	 * @see UACore#addTransactionServer(String, TransactionServerInterface)
	 */
	public static synchronized void addTransactionServer(String methodName, TransactionServerInterface server)
			throws SipException {
		if (core == null)
			throw new SipException("SipUserAgent is not initialized");
		core.addTransactionServer(methodName, server);
		// Rebuilt after every add, so the Allow header follows the current set of servers.
		core.buildAllowHeader();
	}

	public static synchronized void removeTransactionServer(String methodName) {
		// Before initialize there are no servers, so nothing is done and no error is thrown,
		// unlike in addTransactionServer.
		if (core == null)
			return;
		core.removeTransactionServer(methodName);
		core.buildAllowHeader();
	}

	public static boolean hasPredefinedRoute() {
		return predefinedRoute != null;
	}

	/**
	 * The Route added on top of the request of every client transaction; the request is sent to it.
	 */
	public static Route getPredefinedRoute() {
		return predefinedRoute;
	}

	/**
	 * @param route SIP URL of the route, such as "sip:proxy.example.com;lr", or null for none
	 */
	public static void setPredefinedRoute(String route) throws SipException {
		if (route == null) {
			predefinedRoute = null;
			return;
		}
		// The Route is built fully before it is assigned, so if SipURL rejects the text, the
		// previous route stays in place.
		Route r = new Route();
		r.setNameAddress(new NameAddress(new SipURL(route)));
		predefinedRoute = r;
	}
}
