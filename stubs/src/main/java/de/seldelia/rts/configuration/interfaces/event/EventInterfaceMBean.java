/*
 * Stand-in for the platform's event interface MBean (the platform is not part of this project).
 * Reads its settings under its service name on every call: <name>.forwardingEnabled,
 * .forwardingHost, .forwardingPort, .forwardingStrict, .disabled (the whole interface), .blocked
 * (identifications whose events are refused) and .acceptFaultyEventsExceptions. The accept-faulty
 * flag is kept in memory.
 */
package de.seldelia.rts.configuration.interfaces.event;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;

public class EventInterfaceMBean {
	private static final long WAIT_INTERVAL_MILLIS = 500;
	private final String name;
	private final ConfigurationClient config;
	private volatile boolean acceptFaultyEvents;

	public EventInterfaceMBean(String name, ConfigurationClient config) {
		this.name = name;
		this.config = config;
	}

	public boolean isForwardingEnabled() {
		return config.getBoolean(name + ".forwardingEnabled");
	}

	public String getForwardingHost() {
		return config.getString(name + ".forwardingHost");
	}

	public int getForwardingPort() {
		return config.getInteger(name + ".forwardingPort");
	}

	public boolean isForwardingStrict() {
		return config.getBoolean(name + ".forwardingStrict");
	}

	public boolean isEventInterfaceDisabled() {
		return config.getBoolean(name + ".disabled");
	}

	public boolean isEventInterfaceDisabled(String identification) {
		return config.getList(name + ".blocked").contains(identification);
	}

	/**
	 * Blocks while the interface is disabled; an interrupt ends the wait.
	 */
	public void waitUntilEventInterfaceBecomesEnabled() {
		while(isEventInterfaceDisabled()){
			try{
				Thread.sleep(WAIT_INTERVAL_MILLIS);
			}catch(InterruptedException ex){
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents) {
		this.acceptFaultyEvents = acceptFaultyEvents;
	}

	public boolean isAcceptFaultyEvents() {
		return acceptFaultyEvents;
	}

	public boolean isAcceptFaultyEventsException(String identification) {
		return config.getList(name + ".acceptFaultyEventsExceptions").contains(identification);
	}
}
