/*
 * Stand-in for the platform's event mapping service (the platform is not part of this project).
 * Maps a parsed event to one EventResponse per unit id, each with its own copy of the parameters,
 * and an EFM event to one; every mapped event is logged at INFO with its meta info.
 */
package de.seldelia.wwt.logic.ejb.dataIn.event.mapper;

import de.seldelia.eventbase.EventResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventMappingRemote {
	private static final Log log = LogFactory.getLog(EventMappingRemote.class);

	public List<EventResponse> handleRawEvent(List<Long> unitIds, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
		List<EventResponse> responses = new ArrayList<EventResponse>();
		for(Long unitId : unitIds)
			responses.add(map(unitId, parsedEventParameters, metaInfo));
		return responses;
	}

	public EventResponse processEFMevent(Properties efmEvent, Map<String, Object> metaInfo) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for(String name : efmEvent.stringPropertyNames())
			parameters.put(name, efmEvent.getProperty(name));
		String unitId = efmEvent.getProperty("u");
		return map(unitId == null ? null : Long.valueOf(unitId), parameters, metaInfo);
	}

	private EventResponse map(Long unitId, Map<String, Object> parameters, Map<String, Object> metaInfo) {
		EventResponse response = new EventResponse(unitId, new HashMap<String, Object>(parameters));
		log.info("mapped " + response + " metaInfo=" + new TreeMap<String, Object>(metaInfo));
		return response;
	}
}
