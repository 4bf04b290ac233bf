// Stand-in for the "umservlet" server that it.pellelor.http talks to: a small working replacement,
// written from what HttpConnection sends and reads, for running and testing the library here.
package umservlet;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelUnsolicited;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * POST echoes the request as a response. PUT "subscribe" (parameter = channel) keeps the answer
 * open and writes each message for the channel as a frame, with a keepalive frame every second.
 * PUT "send" delivers its one unsolicited element to the subscriptions of the element's parameter.
 */
public class UmServlet implements HttpHandler
{
  static final String SEPARATOR = "-------------------\n";
  static final SecureRandom random = new SecureRandom();
  
  /** The open subscriptions. */
  final Vector subscriptions = new Vector();
  
  class Subscription
  {
    String channel;
    LinkedBlockingQueue messages = new LinkedBlockingQueue();
  }
  
  public static HttpServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/umservlet", new UmServlet());
    // each exchange on its own thread, as subscriptions stay open
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }
  
  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.err.println("umservlet stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/umservlet");
  }
  
  public void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      boolean zipped = "true".equals(exchange.getRequestHeaders().getFirst("Compressed"));
      AbstractModel request;
      try
      {
        request = AbstractModel.instanceFromXml(exchange.getRequestBody(), null, zipped);
      }
      catch (Exception ex)
      {
        exchange.sendResponseHeaders(500, -1);
        return;
      }
      
      if (exchange.getRequestHeaders().getFirst("Cookie") == null)
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + Long.toHexString(random.nextLong()));
      if (zipped)
        exchange.getResponseHeaders().add("Compressed", "true");
      
      boolean put = "PUT".equals(exchange.getRequestMethod());
      if (put && "subscribe".equals(request.getName()))
      {
        subscribe(exchange, request.getParameter(), zipped);
        return;
      }
      
      AbstractModelResponse response = new AbstractModelResponse();
      response.setName(request.getName());
      response.setParameter(request.getParameter());
      if (put && "send".equals(request.getName()) && request.getElementCount() == 1 && request.getElementAt(0) instanceof AbstractModelUnsolicited)
        response.setParameter("" + send((AbstractModelUnsolicited) request.getElementAt(0)));
      else
        for (int i=0; i<request.getElementCount(); i++)
          response.addElement(request.getElementAt(i));
      
      exchange.sendResponseHeaders(200, 0);
      response.toXml(exchange.getResponseBody(), null, zipped);
    }
    finally
    {
      exchange.close();
    }
  }
  
  int send(AbstractModelUnsolicited message)
  {
    int count = 0;
    synchronized (subscriptions)
    {
      for (int i=0; i<subscriptions.size(); i++)
      {
        Subscription subscription = (Subscription) subscriptions.get(i);
        if (subscription.channel != null && subscription.channel.equals(message.getParameter()))
        {
          subscription.messages.add(message);
          count++;
        }
      }
    }
    return count;
  }
  
  /**
   * Writes frames until a write fails.
   */
  void subscribe(HttpExchange exchange, String channel, boolean zipped)
  {
    Subscription subscription = new Subscription();
    subscription.channel = channel;
    subscriptions.add(subscription);
    try
    {
      exchange.sendResponseHeaders(200, 0);
      OutputStream os = exchange.getResponseBody();
      while (true)
      {
        AbstractModel message = (AbstractModel) subscription.messages.poll(1, TimeUnit.SECONDS);
        if (message != null)
        {
          message.toXml(os, null, zipped);
          os.write('\n');
        }
        os.write(SEPARATOR.getBytes("ISO-8859-1"));
        os.flush();
      }
    }
    catch (IOException ex)
    {
    }
    catch (InterruptedException ex)
    {
    }
    finally
    {
      subscriptions.remove(subscription);
    }
  }
}
