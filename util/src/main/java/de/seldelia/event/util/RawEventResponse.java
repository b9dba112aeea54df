/*
 * Immutable-reference holder that handleRawEvent returns, bundling the mapped responses with the
 * meta info and parsed parameters used to produce them.
 */
package de.seldelia.event.util;

import de.seldelia.eventbase.EventResponse;

import java.util.List;
import java.util.Map;

/**
 * The fields hold the caller's own list and maps, so later changes to them show through the
 * getters.
 */
public class RawEventResponse {
	private final List<EventResponse> eventResponses;
	private final Map<String, Object> metaInfo;
	private final Map<String, Object> parsedEventParameters;
	public RawEventResponse(List<EventResponse> eventResponses,
			Map<String, Object> metaInfo,
			Map<String, Object> parsedEventParameters) {
		this.eventResponses = eventResponses;
		this.metaInfo = metaInfo;
		this.parsedEventParameters = parsedEventParameters;
	}
	public List<EventResponse> getEventResponses() {
		return eventResponses;
	}
	public Map<String, Object> getMetaInfo() {
		return metaInfo;
	}
	public Map<String, Object> getParsedEventParameters() {
		return parsedEventParameters;
	}
}
