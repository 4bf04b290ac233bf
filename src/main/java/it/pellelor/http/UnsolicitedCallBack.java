/*
 * Receives messages pushed on a subscribed channel, or an exception with a null routing key and
 * message when a subscription attempt fails.
 */
package it.pellelor.http;

import it.pellelor.models.AbstractModelUnsolicited;

public interface UnsolicitedCallBack {

    public void callBack(Subscriber subscriber, String channel, String routingKey, AbstractModelUnsolicited modelUnsolicited, Exception exception);

}
