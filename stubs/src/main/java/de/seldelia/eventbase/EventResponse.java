/*
 * Stand-in for the platform's mapped event (the platform is not part of this project): the unit it
 * belongs to and its parameters.
 */
package de.seldelia.eventbase;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class EventResponse {
	private final Long unitId;
	private final Map<String, Object> parameters;

	public EventResponse(Long unitId, Map<String, Object> parameters) {
		this.unitId = unitId;
		this.parameters = parameters;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("unitId", unitId);
		builder.append("parameters", new TreeMap<String, Object>(parameters));
		return builder.toString();
	}
}
