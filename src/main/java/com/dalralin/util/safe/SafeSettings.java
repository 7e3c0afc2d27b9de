package com.dalralin.util.safe;

public class SafeSettings implements LicenseHolder
{
	public static boolean enabled;
}
