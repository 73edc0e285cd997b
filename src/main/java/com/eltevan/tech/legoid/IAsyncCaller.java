/*
 * Contract for a request owner that starts or cancels a request and learns its result,
 * cancellation or failure.
 */
package com.eltevan.tech.legoid;

public interface IAsyncCaller
{
	void cancelRequest();
	
	void executeRequest();
	
	void notifyCallerOnPostExecute(String httpResult);
	
	void notifyCallerOnRequestCancelled();
	
	void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage);
}
