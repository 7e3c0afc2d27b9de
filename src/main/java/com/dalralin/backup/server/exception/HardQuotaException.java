/*
 * Carries neither a message key nor a cause, so callers recognise the quota breach by the
 * exception's type alone.
 */
package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a backup would take a storage volume past its hard quota.
 */
public class HardQuotaException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public HardQuotaException() {
	}
}
