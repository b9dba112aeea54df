/*
 * Stand-in for the platform's custom script store (the platform is not part of this project).
 * Scripts are the .groovy files under <infoman.scripts.dir>/<entry point>/ (for all units) and
 * under its unit folders <entry point>/<unit id>/, read on every call and given in name order. A
 * missing directory gives no scripts.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import de.seldelia.wwt.datamodel.custom.CustomScript;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CustomScriptFacadeRemote {
	private final ConfigurationClient config;

	public CustomScriptFacadeRemote(ConfigurationClient config) {
		this.config = config;
	}

	public List<CustomScript> getScriptsByEntryPointForAllUnits(String entryPoint) {
		File entryPointDir = new File(config.getString("infoman.scripts.dir"), entryPoint);
		List<CustomScript> scripts = readScripts(entryPointDir, null);
		File[] unitDirs = entryPointDir.listFiles(file -> file.isDirectory() && file.getName().matches("\\d+"));
		if(unitDirs != null)
			for(File unitDir : unitDirs)
				scripts.addAll(readScripts(unitDir, Long.valueOf(unitDir.getName())));
		scripts.sort(Comparator.comparing(CustomScript::getName));
		return scripts;
	}

	public List<CustomScript> getActiveScriptsByEntryPointAndUnit(String entryPoint, Long unitId) {
		File entryPointDir = new File(config.getString("infoman.scripts.dir"), entryPoint);
		return readScripts(new File(entryPointDir, String.valueOf(unitId)), unitId);
	}

	private List<CustomScript> readScripts(File dir, Long unitId) {
		List<CustomScript> scripts = new ArrayList<CustomScript>();
		File[] files = dir.listFiles((parent, name) -> name.endsWith(".groovy"));
		if(files == null)
			return scripts;
		Arrays.sort(files);
		for(File file : files)
			try{
				scripts.add(new CustomScript(file.getName(), unitId, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
			}catch(IOException ex){
				throw new UncheckedIOException(ex);
			}
		return scripts;
	}
}
