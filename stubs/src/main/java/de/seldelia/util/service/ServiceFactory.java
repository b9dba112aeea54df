/*
 * Stand-in for the platform's service lookup (the platform is not part of this project). Gives one
 * instance per type and name of the other stand-ins: monitoring counters, event interface beans,
 * the event mapping, unit and script services and the configuration.
 */
package de.seldelia.util.service;

import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.mapper.EventMappingRemote;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationRemote;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeRemote;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeRemote;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {
	private static final ServiceFactory instance = new ServiceFactory();
	private final Map<String, Object> services = new HashMap<String, Object>();

	public static ServiceFactory getInstance() {
		return instance;
	}

	public synchronized Object getService(Class<?> type, String name) {
		String key = type.getName() + "/" + name;
		Object service = services.get(key);
		if(service == null){
			service = createService(type, name);
			services.put(key, service);
		}
		return service;
	}

	private Object createService(Class<?> type, String name) {
		if(type == MonitoringMBean.class)
			return new MonitoringMBean(name);
		if(type == EventInterfaceMBean.class)
			return new EventInterfaceMBean(name, new ConfigurationClient());
		if(type == EventMappingRemote.class)
			return new EventMappingRemote();
		if(type == UnitFacadeRemote.class)
			return new UnitFacadeRemote(new ConfigurationClient());
		if(type == CustomScriptFacadeRemote.class)
			return new CustomScriptFacadeRemote(new ConfigurationClient());
		if(type == ConfigurationRemote.class)
			return new ConfigurationClient();
		throw new IllegalArgumentException("no such service: " + type.getName() + " " + name);
	}
}
