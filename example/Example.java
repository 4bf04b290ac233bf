/*
 * Drives each job of the library against the server URL given as the first argument. It subscribes
 * to channel "news", waits for the first callback, sends one unsolicited message to that channel
 * and waits until it arrives. Then it makes a plain request and a two-request batch, and finally
 * unsubscribes. Latches hand each asynchronous callback back to the main thread. The order matters
 * because a message only reaches the subscriptions that the server already holds.
 */
import it.pellelor.http.Requestor;
import it.pellelor.http.ResponseCallBack;
import it.pellelor.http.Subscriber;
import it.pellelor.http.UnsolicitedCallBack;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelUnsolicited;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * The library's jobs against a server: java Example.java http://127.0.0.1:8080/umservlet
 */
public class Example
{
  static AbstractModelRequest request(String name, String parameter)
  {
    AbstractModelRequest request = new AbstractModelRequest();
    request.setName(name);
    request.setParameter(parameter);
    return request;
  }

  public static void main(String[] args) throws Exception
  {
    URL url = new URL(args[0]);
    // Released by the first callback that carries neither a model nor an exception, which
    // SubscriberTest expects right after subscribing.
    final CountDownLatch subscribed = new CountDownLatch(1);
    final CountDownLatch received = new CountDownLatch(1);
    Subscriber subscriber = new Subscriber(url, new UnsolicitedCallBack()
    {
      public void callBack(Subscriber subscriber, String channel, String routingKey, AbstractModelUnsolicited model, Exception exception)
      {
        if (exception != null)
          System.out.println("subscription " + channel + " ended: " + exception.getMessage());
        else if (model == null)
          subscribed.countDown();
        else
        {
          System.out.println("unsolicited on " + channel + ": " + model.getName());
          received.countDown();
        }
      }
    });
    subscriber.subscribe("news");
    // Without this wait the send could reach zero subscriptions on UmServlet, and then received
    // would never be released.
    subscribed.await();

    Requestor requestor = new Requestor(url);
    AbstractModelRequest send = request("send", null);
    AbstractModelUnsolicited message = new AbstractModelUnsolicited();
    message.setName("hello");
    message.setParameter("news");
    send.addElement(message);
    // The response's parameter holds the number of subscriptions the message was delivered to,
    // which is "1" with UmServlet here.
    System.out.println("send reached " + requestor.sendSyncRequest(send).getParameter() + " subscription(s)");
    received.await();

    System.out.println("sync response: " + requestor.sendSyncRequest(request("ping", "1")).getName());

    // Counts two, one per request, as the callback runs once for each index of the batch.
    final CountDownLatch answered = new CountDownLatch(2);
    requestor.sendRequests(new AbstractModelRequest[] {request("first", null), request("second", null)}, new ResponseCallBack()
    {
      public void callBack(Requestor requestor, AbstractModelRequest[] requests, int index, AbstractModelResponse response, Exception ex)
      {
        System.out.println("batch response " + index + ": " + (ex != null ? ex.getMessage() : response.getName()));
        answered.countDown();
      }
    });
    answered.await();

    System.out.println("unsubscribed " + subscriber.unsubscribe("news"));
  }
}
