/*
 * Every constructor funnels into the three-argument one. That constructor formats the message once
 * through Msg.createMsg and keeps the key and arguments for later use.
 */
package com.dalralin.util;

import java.io.Serializable;

import mazz.i18n.Msg;

/**
 * A checked exception whose message is a message key with its arguments, so that callers can log
 * or show it in the user's language.
 */
public class LocalizedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String msgKey;

	private final Serializable[] varArgs;

	public LocalizedException() {
		this(null, null, new Serializable[0]);
	}

	public LocalizedException(String msgKey) {
		this(null, msgKey, new Serializable[0]);
	}

	public LocalizedException(String msgKey, Serializable... varArgs) {
		this(null, msgKey, varArgs);
	}

	public LocalizedException(Throwable cause) {
		this(cause, null, new Serializable[0]);
	}

	public LocalizedException(Throwable cause, String msgKey) {
		this(cause, msgKey, new Serializable[0]);
	}

	public LocalizedException(Throwable cause, String msgKey, Serializable... varArgs) {
		// With no key, the message falls back to the cause's toString(), or to null when there is
		// no cause either. The cast spreads the arguments rather than passing the array as a
		// single argument.
		super(msgKey == null ? (cause == null ? null : cause.toString()) : Msg.createMsg(msgKey, (Object[]) varArgs), cause);
		this.msgKey = msgKey;
		// A null array becomes an empty one, so getVarArgs() never returns null.
		this.varArgs = varArgs == null ? new Serializable[0] : varArgs;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public Serializable[] getVarArgs() {
		return varArgs;
	}
}
