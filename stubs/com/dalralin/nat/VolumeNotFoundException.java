// Stand-in for the native disk library (see NativeLibManager): no volume holds a path.
package com.dalralin.nat;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

public class VolumeNotFoundException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public VolumeNotFoundException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}
