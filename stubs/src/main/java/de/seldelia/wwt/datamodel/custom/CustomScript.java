/*
 * Stand-in for the platform's stored custom script (the platform is not part of this project): its
 * name, the unit it belongs to (null for all units) and its Groovy source.
 */
package de.seldelia.wwt.datamodel.custom;

public class CustomScript {
	private final String name;
	private final Long unitId;
	private final String source;

	public CustomScript(String name, Long unitId, String source) {
		this.name = name;
		this.unitId = unitId;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "CustomScript[" + name + ", unitId=" + unitId + "]";
	}
}
