/*
 * Stand-in for the platform's Groovy script loader (the platform is not part of this project), on
 * Groovy's GroovyClassLoader. Library scripts are compiled into the loader, so scripts compiled
 * later can use their classes; a script is compiled and a new instance of its class returned.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import de.seldelia.wwt.datamodel.custom.CustomScript;

import groovy.lang.GroovyClassLoader;

public class ScriptLoader<T> {
	private final GroovyClassLoader classLoader = new GroovyClassLoader(ScriptLoader.class.getClassLoader());

	public void loadLib(CustomScript script) {
		classLoader.parseClass(script.getSource(), script.getName());
	}

	@SuppressWarnings("unchecked")
	public T loadScript(CustomScript script) throws ReflectiveOperationException {
		return (T)classLoader.parseClass(script.getSource(), script.getName()).getDeclaredConstructor().newInstance();
	}
}
