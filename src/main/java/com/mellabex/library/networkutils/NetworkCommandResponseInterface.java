/*
 * Callback that receives a command's integer status and any untyped result data.
 */
package com.mellabex.library.networkutils;

public interface NetworkCommandResponseInterface {
	public void onNetworkCommandCompletedExecution(int _status, Object... _dataIfAny);
}
