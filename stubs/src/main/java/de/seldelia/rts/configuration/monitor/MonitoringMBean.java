/*
 * Stand-in for the platform's monitoring counter MBean (the platform is not part of this project).
 * Counts and logs its name and total at INFO.
 */
package de.seldelia.rts.configuration.monitor;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonitoringMBean {
	private static final Log log = LogFactory.getLog(MonitoringMBean.class);
	private final String name;
	private final AtomicLong total = new AtomicLong();

	public MonitoringMBean(String name) {
		this.name = name;
	}

	public void increment() {
		increment(1);
	}

	public void increment(int count) {
		log.info(name + " total " + total.addAndGet(count));
	}
}
