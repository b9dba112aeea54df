package de.seldelia.event.util.raw.tcp;

import java.io.IOException;
import java.net.Socket;

/**
 * Interface declares methods for stream based connection handling.
 */
public interface StreamConnectionHandler
{
	/**
	 * Initializes io streams and reads data from the stream of the
	 * connected socket.
	 * 
	 * @param socket the connected socket.
	 * @throws IOException if an I/O error occurs when creating the input stream, 
	 * 		the socket is closed, the socket is not connected, or the socket 
	 * 		input has been shutdown using #shutdownInput()
	 */
	public void processConnection(Socket socket) throws IOException;

	/**
	 * Returns the number of bytes received from the connected socket.
	 * 
	 * @return the number of received bytes
	 */
	public int getBytesRX();

	/**
	 * Returns a number transmitted bytes to connected socket. This means a 
	 * written bytes in outputStream. 
	 * 
	 * @return the number written bytes to outputStream.
	 */
	public int getBytesTX();
	
	/**
	 * Returns the identification name of the device, of asset. 
	 * 
	 * @return name of device, of asset
	 * */
	public String getIdentification();
	
	/**
	 * Returns the list of configured unit Ids. 
	 * 
	 * @return unit Ids
	 * */
	public String getUnitIDs();
	
	/**
	 * Returns a application layer status flag..
	 * 
	 * @return a descriptive text shows current state of EventProcessing on the application layer 
	 */
	public String getApplicationLayerStatus();
}
