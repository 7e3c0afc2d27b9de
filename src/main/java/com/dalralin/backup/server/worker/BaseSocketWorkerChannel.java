/*
 * Sends and receives protobuf MasterMessage frames over a blocking SocketChannel to one agent host
 * and port. Each frame is a 4-byte big-endian length followed by that many message bytes. open()
 * or openIfClosed() must run before read() or write(), since both use the channel field directly.
 * read() keeps reading frames, passes each log-message frame to the subclass hook logAgentMessage,
 * and returns the first frame that is not a log message.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseSocketWorkerChannel implements AgentChannel
{
	private static final Logger logger = LoggerFactory
			.getLogger(BaseSocketWorkerChannel.class);

	@I18NMessage("{0}")
	public static final String SOCKET_CHANNEL_IO_ERROR_MESSAGE = "Messages.Errors.Main.agent-socket-channel-io-error-message";

	@I18NMessage("Hostname {0} could not be resolved")
	public static final String HOST_UNRESOLVED = "Messages.Errors.Main.agent-host-unresolved";
	
	@I18NMessage("Agent hostname is null")
	public static final String HOSTNAME_NULL = "Messages.Errors.Main.agent-hostname-null";
	
	@I18NMessage("Agent port {0} is not valid")
	public static final String PORT_NOT_VALID = "Messages.Errors.Main.agent-port-invalid";
	
	@I18NMessage("Connection reset unexpectedly.")
	public static final String CONNECTION_RESET = "Messages.Errors.Main.connection-reset";
	
	/**
	 * 1800 * 1000 = 1,800,000 ms, which is 30 minutes; the long suffix makes the product a long.
	 */
	public static final long DEFAULT_SOCKET_TIMEOUT = 1800 * 1000l;
	
	public static final long MAX_AGENT_LOG_MESSAGES_TO_KEEP_FOR_ALERTS = 100;
	
	/**
	 * 64 * 1024 = 65,536 bytes, the most that readBytes reads into its buffer per pass.
	 */
	private static final int READ_CHUNK_SIZE = 64 * 1024;
	
	private SocketChannel _channel = null;
	private String host = null;
	private Integer port = 0;


	public BaseSocketWorkerChannel(String host, Integer port)
	{
		this.host = host;
		this.port = port;
		this._channel = null;
	}

	@Override
	public String getHost()
	{
		return host;
	}

	@Override
	public Integer getPort()
	{
		return port;
	}

	@Override
	public SocketChannel getSocketChannel() {
		return _channel;
	}
	
	/**
	 * Any channel that is already open is closed first, so every call yields a fresh connection.
	 * The host is then checked for null, the port for range, and the name for resolution, each
	 * with its own error key.
	 */
	@Override
	public void open() throws AgentWorkerException {
		SocketChannel channel = null;
		if (isOpen()) {
			try {
				close();
			} catch (IOException e) {
				throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
			}
		}

		if (host == null)
			throw new AgentWorkerException(HOSTNAME_NULL);

		InetSocketAddress addr;
		try {
			// InetSocketAddress resolves the name at once and throws IllegalArgumentException for
			// a port outside 0..65535, which is reported as an invalid port.
			addr = new InetSocketAddress(host, port);
		} catch (IllegalArgumentException e) {
			throw new AgentWorkerException(PORT_NOT_VALID, port);
		}
		if (addr.isUnresolved())
			throw new AgentWorkerException(HOST_UNRESOLVED, host);

		try {
			// The field is set only after the blocking connect succeeds, so a failed open leaves
			// it null and isOpen() false.
			channel = SocketChannel.open(addr);
			_channel = channel;
		} catch (IOException e) {
			throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		}
	}

	@Override
	public void openIfClosed() throws AgentWorkerException {
		if (!isOpen())
			open();
	}

	@Override
	public void close() throws IOException {
		if (isOpen())
			_channel.close();
		// Nulling the field lets isOpen() report false and makes the next open() build a new
		// channel.
		_channel = null;
	}

	@Override
	public boolean isOpen()
	{
		return (_channel != null && _channel.isOpen());
	}

	/**
	 * A blocking read may return fewer bytes than asked, so it loops until the buffer reaches its
	 * limit. A -1 return means the peer ended the stream, which raises CONNECTION_RESET. rewind()
	 * sets the position back to 0 and keeps the limit, so the caller can read the bytes from the
	 * start.
	 */
	private void fullRead(ByteBuffer b) throws IOException, InterruptedException {
		long totalRead = 0;
		while (b.hasRemaining()) {
			final long nRead = _channel.read(b);
			if (nRead == -1)
				throw new IOException(logger.getMsgString(CONNECTION_RESET));
			totalRead += nRead;
		}
		b.rewind();
	}

	/**
	 * Reads exactly size bytes in passes of at most 64 KiB, reusing one buffer. For example, size
	 * 150000 reads 65536, 65536 and 18928 bytes. Size 0 returns an empty array without touching
	 * the socket, and a small size allocates only that many bytes.
	 */
	private byte[] readBytes(int size) throws IOException, InterruptedException {
		final int chunkSize = Math.min(size, READ_CHUNK_SIZE);
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		final ByteBuffer chunk = ByteBuffer.allocate(chunkSize);
		int remaining = size;
		while (remaining > 0) {
			chunk.clear();
			// The limit shrinks the last pass to what remains, so bytes of the next frame are
			// never consumed.
			chunk.limit(Math.min(remaining, chunk.capacity()));
			fullRead(chunk);
			// After fullRead the limit equals the number of bytes filled, and the heap buffer's
			// array starts at offset 0.
			out.write(chunk.array(), 0, chunk.limit());
			remaining -= chunk.limit();
		}
		return out.toByteArray();
	}

	/**
	 * A channel write can send only part of the buffer, so it loops until nothing remains.
	 */
	private void fullWrite(ByteBuffer b) throws IOException, InterruptedException {
		long totalWrote = 0;
		while (b.hasRemaining()) {
			final long nWrote = _channel.write(b);
			totalWrote += nWrote;
		}

		b.rewind();
	}

	@Override
	public void write(MasterProto.MasterMessage msg) throws IOException, InterruptedException {
		_channel.socket().getOutputStream();
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		final ByteBuffer sizeBuffer = ByteBuffer.allocate(4);

		sizeBuffer.putInt(msg.getSerializedSize());
		// putInt left the position at 4; rewinding makes all four bytes writable.
		sizeBuffer.rewind();

		// fully write - size - first
		fullWrite(sizeBuffer);

		// Write the Protocol Buffer data
		msg.writeTo(byteArrayOutputStream);
		final ByteBuffer dataBuffer = ByteBuffer.wrap(byteArrayOutputStream .toByteArray());

		fullWrite(dataBuffer);

	}

	@Override
	public MasterProto.MasterMessage read() throws IOException, InterruptedException {
		MasterProto.MasterMessage message;

		while (true) {
			MasterProto.MasterMessage.Builder builder = MasterProto.MasterMessage.newBuilder();

			final ByteBuffer sizeBuffer = ByteBuffer.allocate(4);

			// fully read - size - first
			fullRead(sizeBuffer);

			// Decoded big-endian from position 0, which fullRead restored with rewind.
			final int size = sizeBuffer.getInt();
			// A length with its high bit set becomes negative here and is rejected before any body
			// bytes are read.
			if (size < 0)
				throw new IOException("Read buffer size is less than zero.");

			final byte[] data = readBytes(size);

			builder.mergeFrom(data);
			message = builder.build();
			if (message.hasLogMessage()) {
				
				CommonProto.LogMessage m = message.getLogMessage();
				logAgentMessage(m);				
				
			} else {
				break;
			}
		}

		return message;
	}

	/**
	 * Called from read() once for each log-message frame, before the next frame is read.
	 */
	abstract void logAgentMessage(CommonProto.LogMessage m);
}
