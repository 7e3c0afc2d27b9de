/*
 * One eagerly created instance, reached through getInstance, answers the edition question, and the
 * answer is always true.
 */
package com.dalralin.util.misc;

/**
 * What the server tells its user interface about the product it is. This server is the
 * standard edition: it has no other.
 */
public class UIInsulator {

	private static final UIInsulator instance = new UIInsulator();

	private UIInsulator() {
	}

	public static UIInsulator getInstance() {
		return instance;
	}

	public boolean isStandardEdition() {
		return true;
	}
}
