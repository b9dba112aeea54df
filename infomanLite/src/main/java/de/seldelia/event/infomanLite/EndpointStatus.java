/*
 * Status page of the lite endpoint: one text line per worker of the pool, newest connection first,
 * with its thread, transport status, remote address, connect time, duration, bytes received and
 * sent, device identification, unit ids and application status.
 */
package de.seldelia.event.infomanLite;

import de.seldelia.event.util.raw.WorkerMonitoring;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.WorkerStatusInfo;
import de.seldelia.event.util.raw.tcp.TimeComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndpointStatus extends HttpServlet {
	private static volatile WorkerPool workerPool;

	public static void setWorkerPool(WorkerPool workerPool) {
		EndpointStatus.workerPool = workerPool;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		PrintWriter writer = response.getWriter();
		WorkerPool pool = workerPool;
		if(pool == null){
			writer.println("endpoint disabled: no workers");
			return;
		}
		List<WorkerStatusInfo> infos = new ArrayList<WorkerStatusInfo>();
		for(WorkerMonitoring monitoring : pool.getWorkerMonitoring())
			infos.add(monitoring.getWorkerStatusInfo());
		Collections.sort(infos, new TimeComparator());
		for(WorkerStatusInfo info : infos)
			writer.println(info.getThreadName() + "\t" + info.getStatus() + "\tremote=" + info.getRemoteSocketAddress()
					+ "\tconnected=" + info.getConnectTime() + "\tduration=" + info.getDuration() + "ms"
					+ "\trx=" + info.getRxBytes() + "\ttx=" + info.getTxBytes()
					+ "\tid=" + info.getIdentification() + "\tunitIds=" + info.getUnitIDs()
					+ "\tapplication=" + info.getApplicationLayerStatus());
	}
}
