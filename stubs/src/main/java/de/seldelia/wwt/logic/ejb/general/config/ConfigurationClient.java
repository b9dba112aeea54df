/*
 * Stand-in for the platform's configuration client (the platform is not part of this project).
 * Reads configuration.properties from the classpath of the context class loader once, and lets a
 * system property of the same key override each setting on every read. A missing boolean is false,
 * a missing list is empty, and any other missing setting is an IllegalArgumentException naming the
 * key. All the other stand-ins read their settings through it.
 */
package de.seldelia.wwt.logic.ejb.general.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigurationClient implements ConfigurationRemote {
	public static final String RESOURCE = "configuration.properties";
	private final Properties properties = new Properties();

	public ConfigurationClient() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if(loader == null)
			loader = ConfigurationClient.class.getClassLoader();
		try(InputStream in = loader.getResourceAsStream(RESOURCE)){
			if(in != null)
				properties.load(in);
		}catch(IOException ex){
			throw new IllegalStateException("cannot read " + RESOURCE, ex);
		}
	}

	private String getValue(String key) {
		String value = System.getProperty(key, properties.getProperty(key));
		return value == null ? null : value.trim();
	}

	public String getString(String key) {
		String value = getValue(key);
		if(value == null || value.isEmpty())
			throw new IllegalArgumentException("missing setting: " + key);
		return value;
	}

	@Override
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getValue(key));
	}

	public int getInteger(String key) {
		return Integer.parseInt(getString(key));
	}

	public InetAddress getInetAddress(String key) throws UnknownHostException {
		return InetAddress.getByName(getString(key));
	}

	/**
	 * A comma separated setting, blanks dropped.
	 */
	public List<String> getList(String key) {
		List<String> list = new ArrayList<String>();
		String value = getValue(key);
		if(value != null)
			for(String item : value.split(","))
				if(!item.trim().isEmpty())
					list.add(item.trim());
		return list;
	}
}
