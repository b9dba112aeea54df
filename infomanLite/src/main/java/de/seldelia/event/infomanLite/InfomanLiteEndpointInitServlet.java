/*
 * Starts a TCP listener for the lite event protocol when configuration enables it, and serves it
 * with a pool of stream workers. init reads the port, backlog, bind address, thread count, socket
 * timeout and checksum flag, then looks up the monitoring and event-interface beans. It publishes
 * the pool to EndpointStatus and starts it. Every worker the pool creates shares the one server
 * socket and gets its own connection handler, wired with the servlet's mapping, facades and beans.
 * destroy stops the pool before closing the socket.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;

import java.io.IOException;
import java.net.ServerSocket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that initializes and starts the Tcp Endpoint server socket. 
 */
public class  InfomanLiteEndpointInitServlet extends AbstractRawEndpointInitServlet {
	private static final Log log = LogFactory.getLog(InfomanLiteEndpointInitServlet.class);
	/**
	 * Created in init from the servlet name when the endpoint is enabled, and null until then;
	 * workers are placed in this group.
	 */
	private ThreadGroup threadGroup;
	
	public InfomanLiteEndpointInitServlet() {
		super(log);
	}

	/**
	 * The field initializer runs before init, but createWorker reads threadGroup, serverSocket,
	 * socketTimeout and the beans only when it is called, so init assigns them all before starting
	 * the pool.
	 */
	private final WorkerPool workerPool = new WorkerPool(log){
		// Counter for worker thread names, starting at 0 and increasing as each worker is created,
		// giving names such as prefix-0 and prefix-1.
		int index;
		@Override
		protected Worker createWorker() {
			StreamWorker worker = new StreamWorker(threadGroup, getThreadNamePrefix()+"-"+(index++), serverSocket);
			worker.setSocketTimeout(socketTimeout);
			worker.setEventInterfaceMBean(eventInterfaceMBean);
			// Each worker gets a fresh handler; only the injected mapping, facades and beans are
			// shared between handlers.
			InfomanLiteConnectionHandler handler = new InfomanLiteConnectionHandler();
			handler.setEventMapping(getEventMapping());
			handler.setUnitFacadeRemote(getUnitFacadeRemote());
			handler.setCustomScriptFacadeRemote(getCustomScriptFacadeRemote());
			handler.setTcpBeginConnectionMonitoringMBean(tcpBeginConnectionMonitoringMBean);
			handler.setTcpEndConnectionMonitoringMBean(tcpEndConnectionMonitoringMBean);
			handler.setEfmEventmonitoringMBean(efmEventMonitoringMBean);
			handler.setRawEventmonitoringMBean(rawEventMonitoringMBean);
			handler.setEventInterfaceMBean(eventInterfaceMBean);
			handler.setGroovyFailuresMontoringMBean(groovyFailuresMontoringMBean);
			handler.setHardChecksumCheckEnabled(hardChecksumCheckEnabled);
			worker.setConnectionHandler(handler);
			return worker;
		}		
	};
	ServerSocket serverSocket;
	private boolean hardChecksumCheckEnabled;
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	private EventInterfaceMBean eventInterfaceMBean;
	private MonitoringMBean groovyFailuresMontoringMBean;
	private int socketTimeout;
	
	@Override
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		ConfigurationClient configClient = new ConfigurationClient(); 
		try{
			boolean inforaxEnabled = configClient.getBoolean("infoman.event.infomanLite");		
			// When disabled, no socket, group or pool is set up and init returns normally; the
			// close in destroy then skips the null socket.
			if( inforaxEnabled ){
				hardChecksumCheckEnabled = configClient.getBoolean("infoman.event.infomanLite.checksumEnabled");
				serverSocket = new ServerSocket(
						configClient.getInteger("infoman.event.infomanLite.port"), 
						configClient.getInteger("infoman.event.infomanLite.backLog"), 
						configClient.getInetAddress("infoman.event.infomanLite.bindAddr"));
				threadGroup= new ThreadGroup(getServletName());
				workerPool.setPoolSize(configClient.getInteger("infoman.event.infomanLite.threadCount"));
				socketTimeout = configClient.getInteger("infoman.event.infomanLite.socketTimeout");
				tcpBeginConnectionMonitoringMBean = (MonitoringMBean)ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteBeginTCPConnections");
				tcpEndConnectionMonitoringMBean = (MonitoringMBean)ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteEndTCPConnections");
				rawEventMonitoringMBean = (MonitoringMBean)ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteEvents");
				efmEventMonitoringMBean = (MonitoringMBean)ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteEFMEvents");
				eventInterfaceMBean = (EventInterfaceMBean)ServiceFactory.getInstance().getService(EventInterfaceMBean.class, "InfomanLiteEventInterface");
				groovyFailuresMontoringMBean = (MonitoringMBean)ServiceFactory.getInstance().getService(MonitoringMBean.class, "InfomanLiteGroovyFailures");
				// This flag is read through getConfigurationRemote, not the local configClient
				// used for the other settings.
				eventInterfaceMBean.setAcceptFaultyEventsPersistent(getConfigurationRemote().getBoolean("infoman.event.infomanLite.acceptFaultyEvents"));
				// The pool listens to its own workers, so that it replaces one lost to an exception.
				workerPool.setMonitoringListener(workerPool);
				// The pool is published and started last, after every field the workers read has
				// been assigned.
				EndpointStatus.setWorkerPool(workerPool);
				workerPool.start();	
			}				
		}catch(Exception ex){
			// Any failure, such as a bind error or a missing bean, closes a socket that may
			// already be bound before rethrowing, so a servlet that failed to start does not keep
			// the port.
			closeServerSocketSiletly();
			throw new ServletException(ex);
		}
	}
	
	/**
	 * Logs close errors instead of throwing them, so both the failure path in init and destroy can
	 * call it.
	 */
	void closeServerSocketSiletly() {
		if(serverSocket!=null){
			try {
				serverSocket.close();
			} catch (IOException ex) {
				log.error("close()", ex);
			}
		}
	}
	
	@Override
	public void destroy(){
		// The pool is stopped before the socket the workers share is closed.
		workerPool.stop();
		closeServerSocketSiletly();
		super.destroy();
	}
}
