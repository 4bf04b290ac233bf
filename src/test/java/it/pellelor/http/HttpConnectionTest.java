/*
 * Checks HttpConnection against UmServlet running in-process: session cookies, compressed posts,
 * errors for an unknown path, and raw byte relaying through redirect. UmServlet echoes every POST
 * as a response and adds Set-Cookie only when the request has no Cookie header. That lets these
 * tests tell from the session id whether a cookie was sent.
 */
package it.pellelor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelUnsolicited;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.junit.Test;

public class HttpConnectionTest extends StandInServerTest
{
  @Test
  public void sessionIsKeptAndHandedOn()
  {
    HttpConnection connection = new HttpConnection(url);
    AbstractModelRequest request = (AbstractModelRequest) model(new AbstractModelRequest(), "ping", "news");
    AbstractModelResponse response = connection.post(request);
    assertEquals("ping", response.getName());
    assertEquals("news", response.getParameter());
    String session = connection.getSessionId();
    // UmServlet answers the first post, which has no cookie yet, with JSESSIONID= followed by a
    // random hex value.
    assertTrue(session, session.startsWith("JSESSIONID="));

    // the server sets no new cookie when the session cookie is sent
    connection.post(request, 5000, false);
    assertEquals(session, connection.getSessionId());

    // A fresh connection has no cookie of its own, so an unchanged id shows that the state copied
    // from the first connection was sent.
    HttpConnection second = new HttpConnection(url);
    second.setHttpState(connection.getHttpState());
    second.post(request, 5000, false);
    assertEquals(session, second.getSessionId());

    // With the cookie for this URL cleared, the test expects the next post to throw.
    connection.setCookie(url, null);
    try
    {
      connection.post(request, 5000, false);
      fail();
    }
    catch (RuntimeException ex)
    {
    }
  }

  @Test
  public void zippedPostComesBack()
  {
    HttpConnection connection = new HttpConnection(url, 1, 1, true, true);
    // "a<b" checks that escaping survives the compressed round trip, and the child checks that
    // UmServlet's echoed elements come back.
    AbstractModelRequest request = (AbstractModelRequest) model(new AbstractModelRequest(), "query", "a<b");
    request.addElement(model(new AbstractModelUnsolicited(), "item", "1"));
    AbstractModelResponse response = connection.post(request);
    assertEquals("a<b", response.getParameter());
    assertEquals(1, response.getElementCount());
    assertEquals("item", response.getElementAt(0).getName());
  }

  @Test(expected = RuntimeException.class)
  public void postToMissingPathThrows() throws Exception
  {
    // The server only has a context at /umservlet, so this path gets a 404 that post is expected
    // to turn into a RuntimeException.
    new HttpConnection(new URL(url, "/missing")).post((AbstractModelRequest) model(new AbstractModelRequest(), "ping", null));
  }

  @Test
  public void redirectRelaysBytes() throws Exception
  {
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    model(new AbstractModelRequest(), "relay", "x").toXml(request, null, false);
    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
    HttpConnection connection = new HttpConnection(url);
    // On success redirect returns null and writes the server's bytes unchanged, so they parse as
    // the echoed response.
    assertNull(connection.redirect(url, "POST", "text/xml", "en", false, "7", 1, 2, new ByteArrayInputStream(request.toByteArray()), responseBytes));
    AbstractModel response = AbstractModel.instanceFromXml(new ByteArrayInputStream(responseBytes.toByteArray()), null, false);
    assertTrue(response instanceof AbstractModelResponse);
    assertEquals("relay", response.getName());

    String[] failure = connection.redirect(new URL(url, "/missing"), "POST", "text/xml", "en", false, null, 0, 0, new ByteArrayInputStream(request.toByteArray()), new ByteArrayOutputStream());
    // On failure the first entry of the returned array holds the HTTP status code as text.
    assertEquals("404", failure[0]);
  }
}
