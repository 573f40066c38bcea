/*
 * Contract for a command started with a context, a response handler and untyped command-specific
 * arguments.
 */
package com.mellabex.library.networkutils;

import android.content.Context;

public interface NetworkCommandInterface {
	public void execute(Context _context, NetworkCommandResponseInterface _returnResponseHandler, Object... _argsIfAny);
}
