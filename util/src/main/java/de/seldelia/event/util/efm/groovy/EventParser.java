/*
 * Implemented by the class of a Groovy parser script: it reads the raw event and fills the parsed
 * parameters and the meta info that the event mapping receives.
 */
package de.seldelia.event.util.efm.groovy;

import java.util.Map;

public interface EventParser {
	public void parseEvent(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);
}
