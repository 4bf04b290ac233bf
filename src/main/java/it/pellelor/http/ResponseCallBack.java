/*
 * Receives the result of one request in a batch: a response with a null exception, or a null
 * response with an exception.
 */
package it.pellelor.http;

import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;

public interface ResponseCallBack {
	
	public void callBack(
		Requestor requestor, AbstractModelRequest[] requests, int index, AbstractModelResponse response, Exception ex);	
	
}
