/*
 * Turns one raw event into mapped event responses by running parser scripts and then handing the
 * result to the event mapping service. handleRawEvent fills the meta info and calls
 * callParseEntryPoint, which runs library and parser scripts per unit id. It then rereads the unit
 * ids from meta info, since scripts may change them, and falls back to lookupUnitId. With ids it
 * calls eventMapping.handleRawEvent; without them it tries an optional install event. Subclasses
 * supply the entry point and script loader, and the remotes and monitoring beans are injected
 * through setters, with only the monitoring beans null-checked.
 */
package de.seldelia.event.util;

import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.ByteUtil;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.rts.configuration.interfaces.event.DeviceTemporarilyBlockedException;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.datamodel.custom.CustomScript;
import de.seldelia.wwt.logic.ejb.dataIn.event.mapper.EventMappingRemote;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeRemote;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeRemote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

/**
 * a template to embedded a parser script that "transfer" an event into the event model
 *
 *
 */
public abstract class AbstractEventHandler  {
	
	
	/**
	 * meta key field that holds the unitIds of the event.
	 * 
	 * the value is expected to be a List of Long.
	 */
	public static final String META_EFM_UNITIDS = "efm.unitIds";
	
	// ################################# MonitoringMBean ##############################
	private final Log log;
	private EventInterfaceMBean eventInterfaceMBean;
	private MonitoringMBean groovyFailuresMontoringMBean;
	/**
	 * Written only after a mapping call returns normally, and read by getUnitIDs; volatile so
	 * another thread sees the last assignment.
	 */
	private volatile List<Long> unitIDs;
	CustomScriptFacadeRemote customScriptFacadeRemote;
	UnitFacadeRemote unitFacadeRemote;
	EventMappingRemote eventMapping;
	private volatile String identification;
	
	public EventInterfaceMBean getEventInterfaceMBean() {
		return eventInterfaceMBean;
	}
	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}
	public void setGroovyFailuresMontoringMBean(
			MonitoringMBean groovyFailuresMontoringMBean) {
		this.groovyFailuresMontoringMBean = groovyFailuresMontoringMBean;
	}
	/**
	 * Appends the ids with no separator, so [12, 3] yields "123"; before any successful mapping it
	 * yields an empty string.
	 */
	public String getUnitIDs() {
		if(unitIDs == null)
			return "";
		StringBuilder buffer = new StringBuilder();
		for(Iterator<Long> iter = unitIDs.iterator() ; iter.hasNext() ; )
			buffer.append(iter.next());
		return buffer.toString();
	}
	protected Log getLog() {
		return log;
	}
	public void setCustomScriptFacadeRemote(CustomScriptFacadeRemote customScriptFacadeRemote) {
		this.customScriptFacadeRemote = customScriptFacadeRemote;
	}
	public void setUnitFacadeRemote(UnitFacadeRemote unitFacadeRemote) {
		this.unitFacadeRemote = unitFacadeRemote;
	}
	public CustomScriptFacadeRemote getCustomScriptFacadeRemote() {
		return customScriptFacadeRemote;
	}
	public UnitFacadeRemote getUnitFacadeRemote() {
		return unitFacadeRemote;
	}
	public void setEventMapping(EventMappingRemote eventMapping) {
		this.eventMapping = eventMapping;
	}
	protected AbstractEventHandler(Log log){
		this.log = log;
	}
	public String getIdentification() {
		return identification;
	}
	public void setIdentification(String identification) {
		this.identification = identification;
	}
	/**
	 * Loads every script under the entry point plus ".lib" for all units first, so parsers can use
	 * them. It then runs the parser scripts: all units' scripts when unitId is null, otherwise
	 * only that unit's active ones. Every parser writes into the same two maps, so later scripts,
	 * and later calls for other unit ids, see earlier results.
	 */
	protected void callParseEntryPointForSingleUnit(Long unitId, Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo){
		String libEntryPoint = getParseEntryPoint() + ".lib";
		List<CustomScript> scripts = getCustomScriptFacadeRemote().getScriptsByEntryPointForAllUnits(libEntryPoint);
		if(log.isTraceEnabled())
			log.trace(libEntryPoint + " scripts: " + scripts.size());
		for(CustomScript script : scripts)
			try {
				getParseEntryPointLoader().loadLib(script);
			} catch (Exception ex) {
				if(groovyFailuresMontoringMBean != null)
					groovyFailuresMontoringMBean.increment();
				if(log.isErrorEnabled())
					log.error("libEntryPoint: " + libEntryPoint + " " + script, ex);
				// A failure is counted and logged, but it aborts only when isAcceptFaultyEvents
				// equals isAcceptFaultyEventsException for this identification; otherwise the next
				// script runs. Without an eventInterfaceMBean, failures never abort.
				if(eventInterfaceMBean != null && eventInterfaceMBean.isAcceptFaultyEvents() == eventInterfaceMBean.isAcceptFaultyEventsException(getIdentification()))
					throw new IllegalStateException("libEntryPoint: " + libEntryPoint + " " + script,ex);
			}
		if(unitId  == null)
			scripts = getCustomScriptFacadeRemote().getScriptsByEntryPointForAllUnits(getParseEntryPoint());
		else
			scripts = getCustomScriptFacadeRemote().getActiveScriptsByEntryPointAndUnit(getParseEntryPoint(), unitId);
		if(log.isTraceEnabled())
			log.trace(getParseEntryPoint() + " unitId: " + unitId + " scripts: " + scripts.size());
		for(CustomScript script : scripts)
			try {
				EventParser parser = getParseEntryPointLoader().loadScript(script);
				parser.parseEvent(event, parsedEventParameters, metaInfo);
			} catch (Exception ex) {
				if(groovyFailuresMontoringMBean != null)
					groovyFailuresMontoringMBean.increment();
				// Same abort rule as for library scripts, but checked before logging, so an
				// aborting failure is not logged here.
				if(eventInterfaceMBean != null && eventInterfaceMBean.isAcceptFaultyEvents() == eventInterfaceMBean.isAcceptFaultyEventsException(getIdentification()))
					throw new IllegalStateException("entryPoint: " + getParseEntryPoint() + " " + script,ex);
				if(log.isErrorEnabled())
					log.error("entryPoint: " + getParseEntryPoint() + " " + script, ex);
			}
	}
	/**
	 * fills the meta fields for the given event with value base the hardware.
	 * @param metaInfo meta data fields that is alterd by this method.
	 * @param efmUnitIds optional. unitIds if the identification is part of the event.
	 */
	protected void fillMetaInfo(Map<String, Object> metaInfo, List<Long> efmUnitIds, long eventReceiveTime) {
		// The unit ids key is set only for a non-null list, so its absence tells handleRawEvent
		// that no hint exists; the receive time is always set.
		if(efmUnitIds != null)
			metaInfo.put(META_EFM_UNITIDS,efmUnitIds);
		metaInfo.put("efm.receiveTime", eventReceiveTime);
	}
	/**
	 * @return the entry point defines what script is used, to parse the event.
	 */
	protected abstract String getParseEntryPoint();
	protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();
	/**
	 * @return the entry point defines what script is used, to map the event to a unit.
	 */
	protected String getMapperEntryPoint() {
		// Subclasses may override this to choose a different mapper script entry point.
		return DEFAULT_EVENT_MAPPER_ENTRY_POINT;
	}
	private static final String DEFAULT_EVENT_MAPPER_ENTRY_POINT = "infoman.event.3rdparty.eventMapper";
	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	public void setEfmEventmonitoringMBean(MonitoringMBean efmEventmonitoringMBean) {
		this.efmEventMonitoringMBean = efmEventmonitoringMBean;
	}
	public void setRawEventmonitoringMBean(MonitoringMBean rawEventmonitoringMBean) {
		this.rawEventMonitoringMBean = rawEventmonitoringMBean;
	}
	
	/**
	 * @param event object, know from/for parser and mapper script
	 * @param eventReceiveTime server time, when event arrive
	 * @param unitIds if the event eg. provide a identification
	 */
	protected RawEventResponse handleRawEvent(Object event, long eventReceiveTime, List<Long> unitIds) throws DeviceTemporarilyBlockedException {
		// Fresh maps per event; scripts fill them, and the response returns these same instances.
		Map<String, Object> parsedEventParameters = new HashMap<String, Object>();
		Map<String, Object> metaInfo = new HashMap<String, Object>();
		if(rawEventMonitoringMBean != null)
			rawEventMonitoringMBean.increment();
		fillMetaInfo(metaInfo, unitIds, eventReceiveTime);
		callParseEntryPoint(unitIds, event, parsedEventParameters, metaInfo);
		
		if(log.isTraceEnabled())
			dumpParsedInformation(event, parsedEventParameters, metaInfo);
		
		// the parse scripts are allow to remove the unitIds hint.
		unitIds = (List<Long>)metaInfo.get(META_EFM_UNITIDS);
		// Null here means neither the caller nor a parser script supplied ids, so the lookupUnitId
		// hook gets one chance to add them to meta info.
		if(unitIds == null){
			lookupUnitId(event, parsedEventParameters, metaInfo);
			unitIds = (List<Long>)metaInfo.get(META_EFM_UNITIDS);
		}
		
		List<EventResponse> efmEvents;
		// An empty list takes this path too. Errors while building or processing the install event
		// are logged and swallowed, leaving an empty response list.
		if(unitIds == null || unitIds.isEmpty()){
			if(log.isWarnEnabled())
				log.warn("no unitId found for " + event);
			EventResponse eventResponse = null;
			try {
				Properties easyInstallEvent = createEasyInstallEvent(parsedEventParameters, metaInfo);
				if(easyInstallEvent != null)
					eventResponse = eventMapping.processEFMevent(easyInstallEvent, metaInfo);
			} catch (Exception e) {
				if(log.isErrorEnabled())
					log.error("runs during create zeroconf event into " + event, e);
			}
			if(eventResponse == null)
				efmEvents = Collections.emptyList();
			else{
				efmEvents = new ArrayList<EventResponse>();
				efmEvents.add(eventResponse);
			}
		}else if(eventInterfaceMBean != null && eventInterfaceMBean.isEventInterfaceDisabled(getIdentification())){
			throw new DeviceTemporarilyBlockedException(getIdentification());
		}else{
			// remember the unitIDs
			efmEvents = eventMapping.handleRawEvent(unitIds, parsedEventParameters, metaInfo);
			// Stored only after mapping succeeded, so a failing mapping call keeps the previous
			// ids.
			unitIDs = unitIds;
		}
		// Counts mapped events by list size; a null list from mapping is not counted.
		if(efmEventMonitoringMBean != null && efmEvents != null)
			efmEventMonitoringMBean.increment(efmEvents.size());
		return new RawEventResponse(efmEvents, metaInfo, parsedEventParameters);
	}
	/**
	 * can be overriden to migrate devices to zeroconf/install.
	 */
	protected Properties createEasyInstallEvent( Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo){
		// Default returns null, so unmatched events produce no install event.
		return null;
	}
	protected void callParseEntryPoint(List<Long> unitIds, Object event, Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo) {
		// One script pass per unit id, so a duplicated id runs its scripts twice; null or empty
		// runs a single pass with a null unit.
		if(unitIds != null && !unitIds.isEmpty())
			for(Long unitId : unitIds)
				callParseEntryPointForSingleUnit(unitId, event, parsedEventParameters, metaInfo);
		else
			callParseEntryPointForSingleUnit(null, event, parsedEventParameters, metaInfo);
	}
	/**
	 * Byte arrays are rendered as hex via ByteUtil; null input returns null, which the dump
	 * appends as "null".
	 */
	protected String toString(Object obj) {
		String str = null;
		if(obj != null)
			if(obj instanceof byte[])
				str = ByteUtil.toHexString((byte[])obj);
			else
				str = obj.toString();
		return str;
	}
	protected void dumpParsedInformation(Object event,
			Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo) {
		StringBuilder str = new StringBuilder();
		str.append("event:"); str.append(event); str.append("\n\n");
		str.append("eventParameters:\n");
		// Copying into a TreeMap sorts the keys, so the trace output lists parameters in
		// alphabetical order.
		SortedMap<String, Object> params = new TreeMap<String, Object>(parsedEventParameters);
		for(Map.Entry<String, Object> entry :params.entrySet()){
			str.append(entry.getKey()); str.append("="); str.append(toString(entry.getValue())); str.append("\n");
		}
		str.append("\n");
		str.append("metaInfo:\n");
		params = new TreeMap<String, Object>(metaInfo);
		for(Map.Entry<String, Object> entry :params.entrySet()){
			str.append(entry.getKey()); str.append("="); str.append(toString(entry.getValue())); str.append("\n");
		}
		log.trace(str);
	}
	/**
	 * Hook for subclasses: to be picked up, it must put a List<Long> under META_EFM_UNITIDS in
	 * metaInfo.
	 */
	protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters,
			Map<String, Object> metaInfo) {
		// expect by default that lookup was done during of parsing the event.
	}
}
