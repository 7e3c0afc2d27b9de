/*
 * Delegates every SSLSocketFactory call to the wrapped factory and passes each created socket
 * through configure. configure sets SO_KEEPALIVE to the flag given at construction, which can
 * switch keep-alive on or off. The cipher suite queries go straight through unchanged.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that sets keep-alive on each socket that the wrapped factory creates.
 */
public class SslSocketFactoryWrapper extends SSLSocketFactory {
	private final SSLSocketFactory factory;

	private final boolean keepAlive;

	public SslSocketFactoryWrapper(SSLSocketFactory factory, boolean keepAlive) {
		this.factory = factory;
		this.keepAlive = keepAlive;
	}

	/**
	 * Every createSocket variant goes through here, so each socket's keep-alive follows the flag
	 * and never the wrapped factory's default; if setKeepAlive throws, the socket is not returned.
	 */
	private Socket configure(Socket socket) throws IOException {
		socket.setKeepAlive(keepAlive);
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return configure(factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// The layered variant wraps the existing socket s, and keep-alive is set on the SSL socket
		// that is returned.
		return configure(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configure(factory.createSocket(address, port, localAddress, localPort));
	}
}
