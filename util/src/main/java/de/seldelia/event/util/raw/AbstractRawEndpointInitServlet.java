/*
 * Base of the servlets that open a raw device endpoint: hands the platform services that every
 * connection handler needs to the subclass, and names the worker threads after the servlet.
 */
package de.seldelia.event.util.raw;

import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.mapper.EventMappingRemote;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationRemote;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeRemote;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeRemote;

import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

public abstract class AbstractRawEndpointInitServlet extends HttpServlet {
	protected final transient Log log;

	protected AbstractRawEndpointInitServlet(Log log) {
		this.log = log;
	}

	public EventMappingRemote getEventMapping() {
		return (EventMappingRemote)ServiceFactory.getInstance().getService(EventMappingRemote.class, "EventMapping");
	}

	public UnitFacadeRemote getUnitFacadeRemote() {
		return (UnitFacadeRemote)ServiceFactory.getInstance().getService(UnitFacadeRemote.class, "UnitFacade");
	}

	public CustomScriptFacadeRemote getCustomScriptFacadeRemote() {
		return (CustomScriptFacadeRemote)ServiceFactory.getInstance().getService(CustomScriptFacadeRemote.class, "CustomScriptFacade");
	}

	public ConfigurationRemote getConfigurationRemote() {
		return (ConfigurationRemote)ServiceFactory.getInstance().getService(ConfigurationRemote.class, "Configuration");
	}

	public String getThreadNamePrefix() {
		return getServletName();
	}
}
