/*
 * Checks Requestor's synchronous and batch requests against UmServlet, and the order of the
 * listener events around them. One test points at a port that nothing listens on to check the
 * error path.
 */
package it.pellelor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestorTest extends StandInServerTest
{
  /** Records the listener calls as "started" and "processed". */
  static class Events implements RequestorListener
  {
    /**
     * Events in arrival order, compared as the Vector's toString form.
     */
    Vector events = new Vector();
    /**
     * Released on requestsProcessed so the batch test can wait for the asynchronous batch to
     * finish.
     */
    CountDownLatch processed = new CountDownLatch(1);

    public void requestsStarted(AbstractModelRequest[] requests)
    {
      events.add("started");
    }

    public void requestsProcessed(AbstractModelRequest[] requests)
    {
      events.add("processed");
      processed.countDown();
    }
  }

  @Test
  public void syncRequestIsAnswered()
  {
    Requestor requestor = new Requestor(url);
    Events events = new Events();
    requestor.addRequestorListener(events);
    AbstractModelResponse response = requestor.sendSyncRequest((AbstractModelRequest) model(new AbstractModelRequest(), "ping", "p"));
    assertEquals("ping", response.getName());
    // Both events are recorded even for a single synchronous request, started before processed.
    assertEquals("[started, processed]", events.events.toString());
  }

  @Test
  public void syncRequestFailsAfterRetries() throws Exception
  {
    // Binding port 0 yields a free port; closing the socket leaves nothing listening there, so
    // every connection is refused.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    Requestor requestor = new Requestor(new URL("http://127.0.0.1:" + port + "/umservlet"));
    Events events = new Events();
    requestor.addRequestorListener(events);
    try
    {
      requestor.sendSyncRequest((AbstractModelRequest) model(new AbstractModelRequest(), "ping", null));
      fail();
    }
    catch (RuntimeException ex)
    {
      assertEquals("Unrecoverable Post Error.", ex.getMessage());
    }
    // Listeners still see both events when the request fails.
    assertEquals("[started, processed]", events.events.toString());
  }

  @Test
  public void batchCallsBackForEachIndex() throws Exception
  {
    final Vector answers = new Vector();
    ResponseCallBack callBack = new ResponseCallBack()
    {
      public void callBack(Requestor requestor, AbstractModelRequest[] requests, int index, AbstractModelResponse response, Exception ex)
      {
        answers.add(index + ":" + response.getName());
      }
    };
    Requestor requestor = new Requestor(callBack, url);
    Events events = new Events();
    AbstractModelRequest[] requests = {(AbstractModelRequest) model(new AbstractModelRequest(), "r0", null), (AbstractModelRequest) model(new AbstractModelRequest(), "r1", null)};
    requestor.sendRequests(requests, callBack, events);
    // Waits up to ten seconds; processed is expected only after every callback has run.
    assertTrue(events.processed.await(10, TimeUnit.SECONDS));
    assertEquals(2, answers.size());
    // Only membership is checked, so the callbacks for the two indexes may arrive in either order.
    assertTrue(answers.contains("0:r0") && answers.contains("1:r1"));
    assertEquals("[started, processed]", events.events.toString());
    // After processing, no statuses are kept for this array of requests.
    assertNull(requestor.getStatuses(requests));
  }
}
