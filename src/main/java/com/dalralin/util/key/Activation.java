/*
 * Declares two remote calls that identify the server by uuid, host name and public key, and report
 * failures as KeyException or ServerException.
 */
package com.dalralin.util.key;

import java.security.PublicKey;

import com.dalralin.backup.server.facade.ServerException;

/**
 * The activation server's XML-RPC interface, called through a proxy of
 * {@link com.dalralin.util.safe.XmlRpcProxyFactory}.
 */
public interface Activation {
	/** Activates the server; returns the licence file's bytes. */
	byte[] activateV3(String uuid, String hostName, PublicKey publicKey, String clientName, long versionCode,
			String activationCode, long checksum) throws KeyException, ServerException;

	/**
	 * Asks for this server's Expiration using the same three identifying values.
	 */
	Expiration getExpiration(String uuid, String hostName, PublicKey publicKey) throws KeyException, ServerException;
}
