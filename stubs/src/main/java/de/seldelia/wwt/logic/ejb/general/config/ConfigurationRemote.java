/*
 * Stand-in for the platform's remote configuration service interface (the platform is not part of
 * this project). ConfigurationClient implements it.
 */
package de.seldelia.wwt.logic.ejb.general.config;

public interface ConfigurationRemote {
	public boolean getBoolean(String key);
}
