package com.dalralin.util.safe;

public class SafeSettings implements LicenseHolder
{
	public static boolean enabled;

	/** The server enforces its licence, with the grace of the licence checks. */
	public boolean isEnforced() {
		return true;
	}
}
