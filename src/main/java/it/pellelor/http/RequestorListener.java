/*
 * Notified when a batch of requests starts and when all of it is processed.
 */
package it.pellelor.http;

import it.pellelor.models.AbstractModelRequest;

public interface RequestorListener {

	public void requestsStarted(AbstractModelRequest[] requests);

	public void requestsProcessed(AbstractModelRequest[] requests);
	
	
}
