/*
 * Carries two read-only values, an expired flag and an expiry date; no setter is shown, so a
 * plainly constructed instance reads false and null.
 */
package com.dalralin.util.key;

import java.io.Serializable;
import java.util.Date;

/**
 * The activation server's answer to an expiry heartbeat: whether the licence has expired and when
 * it expires. It travels serialized in the XML-RPC reply.
 */
public class Expiration implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean expired;

	private Date expireDate;

	public boolean isExpired() {
		return expired;
	}

	public Date getExpireDate() {
		return expireDate;
	}
}
