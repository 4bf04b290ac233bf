/*
 * Checks Subscriber against UmServlet: the first call after subscribing, delivery of a sent
 * message in plain and compressed form, and that unsubscribing ends the subscription's thread.
 * Each subscription runs on a thread listed in activeSubscriptions, which the tests take out to
 * join.
 */
package it.pellelor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelUnsolicited;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SubscriberTest extends StandInServerTest
{
  @Test
  public void sentMessagesReachTheSubscription() throws Exception
  {
    // Each pass uses its own channel, because UmServlet drops a subscription only after a write
    // fails, up to a second after the client goes away.
    for (int zipped=0; zipped<2; zipped++)
    {
      final LinkedBlockingQueue calls = new LinkedBlockingQueue();
      UnsolicitedCallBack callBack = new UnsolicitedCallBack()
      {
        public void callBack(Subscriber subscriber, String channel, String routingKey, AbstractModelUnsolicited modelUnsolicited, Exception exception)
        {
          calls.add(new Object[] {channel, routingKey, modelUnsolicited, exception});
        }
      };
      String channel = "news" + zipped;
      Subscriber subscriber = new Subscriber(url, callBack, zipped == 1, false, false);
      subscriber.subscribe(channel);
      // Taken before unsubscribing, since unsubscribe empties activeSubscriptions.
      Thread thread = (Thread) subscriber.activeSubscriptions.get(0);

      // The first call carries only the channel, with no routing key, message or exception.
      Object[] keepalive = (Object[]) calls.poll(10, TimeUnit.SECONDS);
      assertNotNull(keepalive);
      assertEquals(channel, keepalive[0]);
      assertNull(keepalive[1]);
      assertNull(keepalive[2]);
      assertNull(keepalive[3]);

      AbstractModelRequest send = (AbstractModelRequest) model(new AbstractModelRequest(), "send", null);
      send.addElement(model(new AbstractModelUnsolicited(), "alert", channel));
      assertEquals("1", new Requestor(url).sendSyncRequest(send).getParameter());

      Object[] call;
      // Skips calls without a message until one arrives or ten seconds pass with none.
      do
        call = (Object[]) calls.poll(10, TimeUnit.SECONDS);
      while (call != null && call[2] == null);
      assertNotNull(call);
      // For a delivered message the routing key equals the channel.
      assertEquals(channel, call[1]);
      assertEquals("alert", ((AbstractModelUnsolicited) call[2]).getName());

      // Unsubscribe returns 1, the number of subscriptions it ended for this channel.
      assertEquals(1, subscriber.unsubscribe(channel));
      thread.join(10000);
      assertFalse(thread.isAlive());
    }
  }

  @Test
  public void unsubscribeAtOnceStopsTheSubscription() throws Exception
  {
    Subscriber subscriber = new Subscriber(url, new UnsolicitedCallBack()
    {
      public void callBack(Subscriber subscriber, String channel, String routingKey, AbstractModelUnsolicited modelUnsolicited, Exception exception)
      {
      }
    });
    subscriber.subscribe("news");
    Thread thread = (Thread) subscriber.activeSubscriptions.get(0);
    assertEquals(1, subscriber.unsubscribe("news"));
    assertTrue(subscriber.activeSubscriptions.isEmpty());
    thread.join(10000);
    assertFalse(thread.isAlive());
  }
}
