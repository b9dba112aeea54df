/*
 * Stand-in for the platform's exception for a device whose events are blocked (the platform is not
 * part of this project).
 */
package de.seldelia.rts.configuration.interfaces.event;

public class DeviceTemporarilyBlockedException extends Exception {
	public DeviceTemporarilyBlockedException(String identification) {
		super("device temporarily blocked: " + identification);
	}
}
