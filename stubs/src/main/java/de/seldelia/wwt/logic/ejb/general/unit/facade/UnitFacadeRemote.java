/*
 * Stand-in for the platform's unit service (the platform is not part of this project). The unit
 * ids of a device come from the setting infoman.units.<serial number>, a comma list; an unknown
 * device has none.
 */
package de.seldelia.wwt.logic.ejb.general.unit.facade;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;

import java.util.ArrayList;
import java.util.List;

public class UnitFacadeRemote {
	private final ConfigurationClient config;

	public UnitFacadeRemote(ConfigurationClient config) {
		this.config = config;
	}

	public List<Long> getUnitIdsBySerialNumber(String serialNumber) {
		List<Long> unitIds = new ArrayList<Long>();
		for(String unitId : config.getList("infoman.units." + serialNumber))
			unitIds.add(Long.valueOf(unitId));
		return unitIds;
	}
}
