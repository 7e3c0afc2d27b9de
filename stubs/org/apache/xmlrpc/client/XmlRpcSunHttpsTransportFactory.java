// Replacement for the xmlrpc transport factory of this name, which xmlrpc-client 3.1.3 lacks: it
// makes the library's java.net transports over HTTPS with the given SSL socket factory and host
// name verifier.
package org.apache.xmlrpc.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class XmlRpcSunHttpsTransportFactory extends XmlRpcSun14HttpTransportFactory {
	private final HostnameVerifier verifier;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier verifier, SSLSocketFactory factory) {
		super(client);
		this.verifier = verifier;
		setSSLSocketFactory(factory);
	}

	@Override
	public XmlRpcTransport getTransport() {
		XmlRpcSun14HttpTransport transport = new XmlRpcSun14HttpTransport(getClient()) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection conn = super.newURLConnection(url);
				if (verifier != null && conn instanceof HttpsURLConnection) {
					((HttpsURLConnection) conn).setHostnameVerifier(verifier);
				}
				return conn;
			}
		};
		transport.setSSLSocketFactory(getSSLSocketFactory());
		return transport;
	}
}
