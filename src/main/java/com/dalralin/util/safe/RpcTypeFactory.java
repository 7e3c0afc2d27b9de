/*
 * Adds nothing to Apache XML-RPC's TypeFactoryImpl: it passes the controller on, so type handling
 * stays the library's own.
 */
package com.dalralin.util.safe;

import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;

/**
 * The type factory of the licence code's XML-RPC client: XML-RPC's own types, and with the
 * client's extensions serializable objects such as keys and {@link com.dalralin.util.key.Expiration}.
 */
public class RpcTypeFactory extends TypeFactoryImpl {
	public RpcTypeFactory(XmlRpcController controller) {
		super(controller);
	}
}
