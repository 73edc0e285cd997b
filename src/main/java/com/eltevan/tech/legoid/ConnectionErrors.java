/*
 * Kinds of request failure passed to IAsyncCaller.notifyCallerOnConnectionFailure.
 */
package com.eltevan.tech.legoid;

public enum ConnectionErrors
{
	HttpConnectionTimeout,
	SocketTimeout,
	ResponseError
}
