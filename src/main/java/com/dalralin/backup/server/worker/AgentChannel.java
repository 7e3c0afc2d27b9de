/*
 * Declares the two-way message connection that agent workers send requests over and read replies
 * from; send reports a failed write as AgentWorkerException, while read and write throw the raw
 * IOException.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * A connection to an agent that carries MasterMessages both ways.
 */
public interface AgentChannel {
	public void open() throws AgentWorkerException;

	public void openIfClosed() throws AgentWorkerException;

	public void close() throws IOException;

	public boolean isOpen();

	public MasterProto.MasterMessage read() throws IOException, InterruptedException;

	public void write(MasterProto.MasterMessage msg) throws IOException, InterruptedException;

	/**
	 * Writes the message; a failed write ends in AgentWorkerException.
	 */
	public default void send(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
		try {
			write(msg);
		} catch (IOException e) {
			// An interruption is not caught here and reaches the caller as InterruptedException.
			throw new AgentWorkerException(e, BaseSocketWorkerChannel.SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		}
	}

	public String getHost();

	public Integer getPort();

	public SocketChannel getSocketChannel();
}
