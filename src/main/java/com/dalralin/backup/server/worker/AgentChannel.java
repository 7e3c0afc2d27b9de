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

	public String getHost();

	public Integer getPort();

	public SocketChannel getSocketChannel();
}
