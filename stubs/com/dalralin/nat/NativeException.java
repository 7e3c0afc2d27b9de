// Stand-in for the native disk library (see NativeLibManager): a volume could not be read.
package com.dalralin.nat;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

public class NativeException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public NativeException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
