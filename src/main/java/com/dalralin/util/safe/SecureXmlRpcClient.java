/*
 * An XML-RPC client with an on/off switch that is checked before every request. While it is off,
 * execute throws an XmlRpcException whose message is the DISABLED key, and the request is never
 * sent. The flag is volatile, so a switch made on one thread holds for requests on every thread.
 */
package com.dalralin.util.safe;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;

import mazz.i18n.annotation.I18NMessage;

/**
 * The XML-RPC client of the licence code, which {@link XmlRpcSslFactory#setEnabled(boolean)} can
 * switch off.
 */
public class SecureXmlRpcClient extends XmlRpcClient {
	@I18NMessage("XML-RPC communication is disabled")
	public static final String DISABLED = "Errors.License.xmlrpc-disabled";

	private volatile boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Object execute(XmlRpcRequest request) throws XmlRpcException {
		if (!enabled) {
			throw new XmlRpcException(DISABLED);
		}
		return super.execute(request);
	}
}
