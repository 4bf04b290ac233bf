/*
 * Sends XML model requests over HTTP or HTTPS and parses the XML replies, keeping one cookie
 * string per URL as the session. The short post overloads fill in this instance's defaults and end
 * in the nine-argument post, which configures a connection, writes the request, rejects any status
 * but 200, records the returned cookie through manageResponseCookie and then parses the reply.
 * redirect relays raw bytes between caller streams with the same cookie handling, and
 * putSubscription holds a PUT open to read delimited frames of unsolicited messages into a
 * callback. post and putSubscription record the calling thread's connection in engagedThreads so
 * that unlock can close it from another thread.
 */
package it.pellelor.http;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;
import it.pellelor.models.AbstractModelUnsolicited;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import sun.net.www.MessageHeader;
import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Holds per-instance settings plus the cookies and engagedThreads tables; both are Hashtables, so
 * each single get or put is synchronized, but a check followed by a put across two calls is not
 * atomic.
 */
public class HttpConnection
{
  static final Logger logger = Logger.getLogger(HttpConnection.class);
  
  /**
   * Public and not final, so assigning it changes the default only for connections built
   * afterwards; existing instances keep the value they copied.
   */
  public static int DEFAULT_TIMEOUT = 60000;
  /**
   * The value -1 means no chunked streaming; post compares chunkLength against it to choose
   * between setChunkedStreamingMode and forcing the connection's private chunkLength field.
   */
  public static int NO_CHUNK_LENGTH = -1;
  public static int DEFAULT_CHUNK_LENGTH = NO_CHUNK_LENGTH;
  public static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 1;
  public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 1;
  
  protected URL url;
  
  protected int timeout = DEFAULT_TIMEOUT;
  protected int chunkLength = DEFAULT_CHUNK_LENGTH;
  
  protected boolean sessionless;
  protected boolean zipped;
  protected boolean briefTags;
  protected boolean oldVersion;
  
  protected int maxConnectionsPerHost = DEFAULT_MAX_CONNECTIONS_PER_HOST;
  protected int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
  
  /**
   * Copied from the static SSL fields when each instance is created; post applies these instance
   * values to HTTPS connections, while redirect reads the static fields directly.
   */
  protected SSLSocketFactory sslSocketFactory = disabledTrustCheckSslSocketFactory;
  protected HostnameVerifier sslHostnameVerifier = disabledHostnameVerifier;
  
  int activeHandshakes = 0;
  /**
   * Maps each URL to the full cookie string last received or set for it; that same string is sent
   * back verbatim as the Cookie request header.
   */
  Hashtable cookies = new Hashtable();
  
  /**
   * Reflective handles into JDK internal header storage, filled by the static block; they stay
   * null if the lookup fails, and manageResponseCookie then moves on to its next strategy.
   */
  static Field responsesField = null;
  static Field keysField = null;
  static Field valuesField = null;
  /**
   * Maps a thread to the connection it is using inside post or putSubscription; entries are
   * removed in finally blocks, so an entry exists only while such a call is running.
   */
  Hashtable engagedThreads = new Hashtable();
  
  
  /**
   * Lookup errors are swallowed so the class still loads on runtimes that lack these internal
   * classes or fields.
   */
  static
  {
    try
    {
      responsesField = HttpURLConnection.class.getDeclaredField("responses");
      responsesField.setAccessible(true);  
    
      keysField = MessageHeader.class.getDeclaredField("keys");
      keysField.setAccessible(true);
    
      valuesField = MessageHeader.class.getDeclaredField("values");
      valuesField.setAccessible(true);  
    } 
    catch (Throwable t)
    {
    }

  	try
  	{
      // Install a cookie handler that never supplies or stores cookies, unless one is already set
      if (!System.getProperty("java.version").startsWith("1.4"))
      {
    		CookieHandler ch = new CookieHandler()
    		{
    			// Returning an empty map from get means the connection adds no cookie headers of
    			// its own, and put discards response headers, so cookies move only through the
    			// cookies table.
    			Map empty = new HashMap();
    			public Map get(URI uri, Map requestHeaders)
    				throws IOException
    			{
    				return empty;
    			}
    	
    			public void put(URI uri, Map responseHeaders)
    				throws IOException
    			{
    			}
    		};
    	
          Class c = Class.forName("java.net.CookieHandler");
          Method m = c.getDeclaredMethod("getDefault", new Class[]{});
          if (m.invoke(null, (Object[])null)==null)
          {
            m = c.getDeclaredMethod("setDefault", new Class[]{c});
        	m.invoke(null, new Object[]{ch});
          }
      }
  	}
  	catch (Throwable ex)
  	{
  	  // Any failure is only logged, and the JVM's default cookie handling stays as it was.
  	  logger.error("Exception disabling Browser Cookies", ex);
  	}
  }
  
  public static void setCookieHandler() {
  }
  
  public static SSLSocketFactory disabledTrustCheckSslSocketFactory = null;
  public static HostnameVerifier disabledHostnameVerifier = null;
  
  /**
   * Runs after the first static block, in textual order, and sets the two public static fields
   * declared just above.
   */
  static
  {
  	try
  	{
      // Use the platform's default certificate and host name verification
      disabledTrustCheckSslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
      
      disabledHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  	}
  	catch (Throwable ex)
  	{
  	  // On failure both fields remain null, and post then skips applying them because of its null
  	  // checks.
  	  logger.error("Exception initializing ssl socket factory");
  	}
  }
  
  /**
   * Defaults to sessionless true and zipped false, so a post needs no stored cookie.
   */
  public HttpConnection()
  {
    this(null, DEFAULT_TIMEOUT, DEFAULT_MAX_CONNECTIONS_PER_HOST, DEFAULT_MAX_TOTAL_CONNECTIONS, true, false);
  }
  
  public HttpConnection(URL url)
  {
    this(url, DEFAULT_TIMEOUT, DEFAULT_MAX_CONNECTIONS_PER_HOST, DEFAULT_MAX_TOTAL_CONNECTIONS, true, false);
  }
  
  public HttpConnection(int maxConnectionsPerHost, int maxTotalConnections)
  {
    this(null, DEFAULT_TIMEOUT, maxConnectionsPerHost, maxTotalConnections, true, false);
  }
    
  public HttpConnection(URL url, int maxConnectionsPerHost, int maxTotalConnections, boolean sessionless)
  {
    this(url, DEFAULT_TIMEOUT, maxConnectionsPerHost, maxTotalConnections, sessionless, false);
  }
  
  public HttpConnection(URL url, int maxConnectionsPerHost, int maxTotalConnections, boolean sessionless, boolean zipped)
  {
    this(url, DEFAULT_TIMEOUT, maxConnectionsPerHost, maxTotalConnections, sessionless, zipped);
  }
  
  /**
   * Every value goes through its setter; setUrl runs while url is still null, so no cookie is
   * moved at construction.
   */
  public HttpConnection(URL url, int timeoutMsec, int maxConnectionsPerHost, int maxTotalConnections, boolean sessionless, boolean zipped)
  {
    setUrl(url);
    setTimeout(timeoutMsec);
    setMaxConnectionsPerHost(maxConnectionsPerHost);
    setMaxTotalConnections(maxTotalConnections);
    setSessionless(sessionless);
    setZipped(zipped);
  }
  
  /**
   * Moves the cookie stored for the old URL to the new one: switching from URL A holding 'ID=1' to
   * URL B leaves B mapped to 'ID=1' and A with no entry; a null new URL simply drops the old
   * cookie.
   */
  public void setUrl(URL url) 
  {
  	String cookie = null;
  	if (this.url!=null && cookies.get(this.url)!=null)
  	{
  	  cookie = (String) cookies.get(this.url);
  	  cookies.remove(this.url);
  	}
  	
    this.url = url;
    
    if (url!=null && cookie!=null)
      cookies.put(url, cookie);
  }
  
  public URL getUrl() 
  {
    return url;
  }
  
  /**
   * Used as both connect and read timeout in milliseconds; zero means wait indefinitely, as
   * putSubscription relies on.
   */
  public void setTimeout(int msec)
  {
    this.timeout = msec;
  }
  
  public int getTimeout()
  {
    return timeout;
  }

  public void setChunkLength(int length)
  {
    this.chunkLength = length;
  }
  
  public int getChunkLength()
  {
    return chunkLength;
  }

  public void setMaxConnectionsPerHost(int connections)
  {
    this.maxConnectionsPerHost = connections;  
  }
  
  public int getMaxConnectionsPerHost()
  {
    return maxConnectionsPerHost;
  }
  
  public void setMaxTotalConnections(int connections)
  {
    this.maxTotalConnections = connections;  
  }
  
  public int getMaxTotalConnections()
  {
    return maxTotalConnections;
  }
  
  /**
   * When false, post refuses to send unless a cookie is already stored for the target URL.
   */
  public void setSessionless(boolean s)
  {
    this.sessionless = s;  
  }
  
  public boolean isSessionless()
  {
    return sessionless;
  }
  
  /**
   * Sent as the Compressed header and passed to both the XML writer and the parser.
   */
  public void setZipped(boolean z)
  {
    this.zipped = z;
  }
  
  public boolean isZipped()
  {
    return zipped;
  }
  
  /**
   * Passed through to request.toXml by post only; redirect and putSubscription ignore it.
   */
  public void setBriefTags(boolean z)
  {
    this.briefTags = z;
  }
  
  public boolean isBriefTags()
  {
    return briefTags;
  }
  
  public void setOldVersion(boolean value)
  {
    this.oldVersion = value;
  }
  
  public boolean isOldVersion()
  {
    return oldVersion;
  }
  
  /**
   * A null factory leaves the connection's own default in place, because post applies only
   * non-null values.
   */
  public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory)
  {
  	this.sslSocketFactory = sslSocketFactory;
  }
  
  public SSLSocketFactory getSSLSocketFactory()
  {
  	return sslSocketFactory;
  }
  
  public void setSSLHostnameVerifier(HostnameVerifier sslHostnameVerifier)
  {
  	this.sslHostnameVerifier = sslHostnameVerifier;
  }
  
  public HostnameVerifier getSSLHostnameVerifier()
  {
  	return sslHostnameVerifier;
  }
      
  /**
   * These overloads post to this instance's url; they take the chunk length from the field and
   * send no request id or retry headers.
   */
  public AbstractModelResponse post(AbstractModelRequest request)
  {
    return post(request, getTimeout());
  }
   
  public AbstractModelResponse post(AbstractModelRequest request, int timeout)
  {
    return post(request, timeout, isSessionless());
  }
  
  public AbstractModelResponse post(AbstractModelRequest request, int timeout, boolean sessionless)
  {
    return post(url, request, timeout, sessionless, zipped);
  }
  
  public AbstractModelResponse post(URL url, AbstractModelRequest request)
  {
    return post(url, request, getTimeout(), isSessionless(), isZipped(), getChunkLength(), null, 0, 0);
  }
  
  /**
   * A non-null requestId adds the Request-id and Response-Timeout headers, and a retry above zero
   * also adds Retry and MaxRetry.
   */
  public AbstractModelResponse post(URL url, AbstractModelRequest request, String requestId, int retry, int maxRetry)
  {
    return post(url, request, getTimeout(), isSessionless(), isZipped(), getChunkLength(), requestId, retry, maxRetry);
  }
  
  public AbstractModelResponse post(URL url, AbstractModelRequest request, int timeout, boolean sessionless, boolean zipped)
  {
    return post(url, request, timeout, sessionless, zipped, getChunkLength(), null, 0, 0);
  }
  
  /**
   * Tries three sources in turn and keeps the first non-empty cookie; a missing or empty cookie
   * never clears the stored one, so the previous session value persists.
   */
  private void manageResponseCookie(java.net.HttpURLConnection connection, URL url)
  {
    String cookie = connection.getHeaderField("Set-Cookie");
    if (cookie==null || "".equals(cookie))
    {
      // Fall back on reading the raw response headers via reflection
      try
      {
        // A null reflective field throws here and is swallowed. The loop keeps the last exact-case
        // Set-Cookie match, so entries 'a=1' then 'b=2' yield 'b=2'.
        MessageHeader messageHeader = (MessageHeader) responsesField.get(connection);
        String[] keys = (String[]) keysField.get(messageHeader);
        String[] values = (String[]) valuesField.get(messageHeader);
        for (int i=0; i<values.length; i++)
          if ("Set-Cookie".equals(keys[i]))
            cookie = values[i];
      }
      catch (Throwable t)
      {
      }  	
    }
    if (cookie==null || "".equals(cookie))
    {
      // Fall back on the connection's private userCookies field
      try
      {
        // getDeclaredField searches only the runtime class itself, so this finds the field only
        // when the connection is exactly the class that declares it.
        Field f = connection.getClass().getDeclaredField("userCookies");
        f.setAccessible(true);
        cookie = (String) f.get(connection);    
      }
      catch (Throwable t)
      {
      }  	
    }
    
    // Finally set the cookie
    if (cookie!=null && cookie.length()>0)
    {
      // Storing only on change limits the debug log to real session switches.
      String prevCookie = (String) cookies.get(url);
      if (!cookie.equals(prevCookie))
      {
        logger.debug("COOKIE CHANGED FROM " + prevCookie + " TO "  + cookie + " (URL=" + url + ")");
        cookies.put(url, cookie);
      }
    }
    
    logger.trace("RESPONSE COOKIE = " + cookie);
  }
  
  /**
   * Each failure, including a non-200 status, reaches the catch at the bottom, where the streams
   * are closed and the cause is rethrown wrapped in a RuntimeException naming the URL; the thread
   * entry is removed in every case.
   */
  public AbstractModelResponse post(URL url, AbstractModelRequest request, int timeout, boolean sessionless, boolean zipped, int chunkLength, String requestId, int retry, int maxRetry)
  {
    // Session guard: with sessionless false and no cookie stored for this URL, nothing is sent.
    if (!sessionless && cookies.get(url) == null)
      throw new RuntimeException("Post request without an active session (url = " + url + ")");
      
    java.net.HttpURLConnection connection = null;
    try
    {
      connection = (java.net.HttpURLConnection) url.openConnection();
      // Registered before any I/O so that unlock can break a blocked write or read.
      engagedThreads.put(Thread.currentThread(), connection);
      
      try
      {
        // Errors while applying SSL settings are ignored, and the connection proceeds with its own
        // defaults.
        if (connection instanceof HttpsURLConnection && sslSocketFactory!=null)
        {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        
        if (connection instanceof HttpsURLConnection && sslHostnameVerifier!=null)
        {
            ((HttpsURLConnection) connection).setHostnameVerifier(sslHostnameVerifier);
        }
      }
      catch (Throwable t)
      {
        //  Let it go...
      }

      // PUT only when the request is named 'send' and holds exactly one element that is an
      // unsolicited model; for example, 'send' with two elements goes out as POST.
      connection.setRequestMethod(("send".equals(request.getName()) && request.getElementCount() == 1 && request.getElementAt(0) instanceof AbstractModelUnsolicited) ? "PUT" : "POST");
      connection.setUseCaches(false);

      try
      {
        // Only NoSuchMethodError is handled locally; any other failure here, such as from the
        // reflective field access, goes to the outer catch and aborts the post.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (chunkLength!=NO_CHUNK_LENGTH)
          connection.setChunkedStreamingMode(chunkLength);
        else
        {
          // Writes -1 straight into the private field instead of calling setChunkedStreamingMode,
          // keeping chunked mode off.
          Field chunkLengthField = java.net.HttpURLConnection.class.getDeclaredField("chunkLength");
          chunkLengthField.setAccessible(true);
          chunkLengthField.set(connection, new Integer(NO_CHUNK_LENGTH));
        }
      }
      catch (NoSuchMethodError ex)
      {
        logger.debug("Timeout and chunking not available (url = " + url + ")");
      }
      
      connection.setDoInput(true);
      connection.setDoOutput(true);

      // Accept-Language carries only the JVM default locale's language code, for example 'it'.
      connection.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");
      connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
      // The header value is the literal string 'true' or 'false'.
      connection.setRequestProperty("Compressed", "" + zipped);
      
      if (requestId != null)
      {
      	connection.setRequestProperty("Request-id", requestId);
      	connection.setRequestProperty("Response-Timeout", "" + timeout);
      	if (retry > 0)
      	{
      	  connection.setRequestProperty("Retry", "" + retry);
      	  connection.setRequestProperty("MaxRetry", "" + maxRetry);
      	}
      }
      
      if (cookies.get(url) != null) {
        connection.setRequestProperty("Cookie", (String) cookies.get(url));
        logger.trace("REQUEST COOKIE = " + cookies.get(url));
      }
      else
        logger.trace("REQUEST COOKIE = null");
      // request.toXml() is evaluated only when trace is enabled, so no extra serialization happens
      // otherwise.
      logger.trace("POST REQUEST" + (zipped ? " (ZIPPED)" : "") + " = " + (logger.isTraceEnabled() ? request.toXml() : "n.a."));

      // The round trip measured from here covers writing, server processing and parsing.
      long startRoundtrip = System.currentTimeMillis();

      request.toXml(connection.getOutputStream(), null, zipped, false, true, false, briefTags, oldVersion);
      // The flush comes before getResponseCode, which completes the request and reads the status
      // line.
      connection.getOutputStream().flush();

      // Any status other than 200, including redirects and 204, counts as a failure; the exception
      // thrown here is rewrapped by the catch below.
      if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
      {
        String errorDescr = "HTTP POST failed. Error code = " + connection.getResponseCode();
        logger.trace(errorDescr);

        throw new RuntimeException(errorDescr + " (url = " + url + ")");
      }

      // The cookie is captured only from successful responses, and before the body is parsed.
      manageResponseCookie(connection, url);
        
      // A byte buffer is handed to the parser only when trace is on; its contents are logged
      // afterwards as the response text.
      ByteArrayOutputStream logStream = logger.isTraceEnabled() ? new ByteArrayOutputStream() : null;
      AbstractModelResponse response = (AbstractModelResponse) AbstractModel.instanceFromXml(connection.getInputStream(), logStream, zipped);
      if (logger.isTraceEnabled())
      {
        long roundtripMsec = (System.currentTimeMillis() - startRoundtrip);
        logger.trace("POST RESPONSE - Roudtrip: " + roundtripMsec + " msec. - " + (zipped ? " (ZIPPED)" : "") + " = " + (logStream==null?"n.a.":logStream.toString()));
      }

      return response;
    }
    catch (Throwable t)
    {
      String errorDescr = "Exception in itswdeshttp post method";
      logger.trace(errorDescr, t);
            
      // connection is null if openConnection failed; cleanupStreams swallows the resulting errors.
      cleanupStreams(connection);

      throw new RuntimeException("Exception in itswdeshttp post method  (url = " + url + ")", t);
    }
    finally
    {
      // Runs on success and on failure, so a later unlock for this thread finds nothing to close.
      engagedThreads.remove(Thread.currentThread());
    }
  }
  
  /**
   * Relays a caller-supplied body to url with caller-chosen method and headers, and copies a 200
   * reply into resOs. It returns null on success, returns {status code, reason phrase} for other
   * statuses, and throws RuntimeException on I/O errors. Unlike post it takes its timeout from the
   * field, sends no Response-Timeout header, does not check the session and is not registered in
   * engagedThreads.
   */
  public String[] redirect(URL url, String method, String contentType, String acceptLanguage, boolean compressed, String requestId, int retry, int maxRetry, InputStream reqIs, OutputStream resOs)
  {
    java.net.HttpURLConnection connection = null;
    try
    {
      connection = (java.net.HttpURLConnection) url.openConnection();
      
      if (connection instanceof HttpsURLConnection)
      {
        ((HttpsURLConnection) connection).setSSLSocketFactory(disabledTrustCheckSslSocketFactory);
        ((HttpsURLConnection) connection).setHostnameVerifier(disabledHostnameVerifier);
      }
            
      connection.setRequestMethod(method);
      connection.setUseCaches(false);

      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      
      connection.setDoInput(true);
      connection.setDoOutput(true);

      connection.setRequestProperty("Content-Type", contentType);
      connection.setRequestProperty("Accept-Language", acceptLanguage);
      connection.setRequestProperty("Compressed", "" + compressed);
      
      if (requestId != null)
      {
      	connection.setRequestProperty("Request-id", requestId);
      	if (retry > 0)
      	{
      	  connection.setRequestProperty("Retry", "" + retry);
      	  connection.setRequestProperty("MaxRetry", "" + maxRetry);
      	}
      }
      
      if (cookies.get(url) != null) {
        connection.setRequestProperty("Cookie", (String) cookies.get(url));
        logger.trace("REQUEST COOKIE = " + cookies.get(url));
      }
      else
        logger.trace("REQUEST COOKIE = null");
      

      long startRoundtrip = System.currentTimeMillis();

      // Copies reqIs in 1 KB blocks until read returns -1; reqIs is left open for the caller.
      OutputStream os = connection.getOutputStream();
      byte[] buffer = new byte[1024];
      int nc = 0;
      while ((nc = reqIs.read(buffer))>=0)
      	os.write(buffer, 0, nc);

      if (connection.getResponseCode()==HttpURLConnection.HTTP_OK)
      {
        manageResponseCookie(connection, url);
        
        InputStream is = connection.getInputStream();
        // resOs is flushed and closed here on success; on other statuses it is left untouched.
        os = resOs;
        while ((nc = is.read(buffer))>=0)
      	  os.write(buffer, 0, nc);
      	os.flush();
      	os.close();
      	
        if (logger.isTraceEnabled())
        {
          long roundtripMsec = (System.currentTimeMillis() - startRoundtrip);
          logger.trace("REDIRECTION - Roudtrip: " + roundtripMsec + " msec. - ");
        }
        
        return null;
      }
      else
      {
        String errorDescr = "HTTP REDIRECTION failed. Error code = " + connection.getResponseCode();
        logger.warn(errorDescr);
        
        // A 404 reply, for example, yields {"404", the server's reason phrase}.
        return new String[] {Integer.toString(connection.getResponseCode()), connection.getResponseMessage()};
      }
    }
    catch (Throwable t)
    {
      String errorDescr = "Exception in itswdeshttp redirect (url = " + url + ")";
      logger.error(errorDescr, t);
      
      throw new RuntimeException(errorDescr, t);
    }
    finally
    {
      // Closes the connection's streams in every outcome, including success.
      cleanupStreams(connection);
    }
  }
  
  /**
   * Opens a PUT with no timeout and reads the response as an endless stream of frames, so it ends
   * only by throwing. Every ending, including a normal end of stream or a non-200 status, reports
   * the error to callBack before rethrowing.
   */
  public void putSubscription(URL url, AbstractModelRequest request, Subscriber subscriber, UnsolicitedCallBack callBack)
  {
    java.net.HttpURLConnection connection = null;
    try
    {
      connection = (java.net.HttpURLConnection) url.openConnection();
      engagedThreads.put(Thread.currentThread(), connection);

      connection.setRequestMethod("PUT");
      connection.setUseCaches(false);

      // Zero disables both timeouts, so a read blocks until data arrives, the peer closes, or
      // unlock closes the stream.
      connection.setConnectTimeout(0);
      connection.setReadTimeout(0);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      
      connection.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");
      connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
      connection.setRequestProperty("Compressed", "" + zipped);
      
      logger.trace("POST SUSCRIPTION REQUEST" + (zipped ? " (ZIPPED)" : "") + " = " + (logger.isTraceEnabled()?request.toXml():"n.a."));
      // Unlike post, there is no session check, no Cookie header and no briefTags or oldVersion
      // flag; getResponseCode completes the request.
      request.toXml(connection.getOutputStream(), null, zipped);

      if (connection.getResponseCode()==HttpURLConnection.HTTP_OK)
      {
        InputStream is = connection.getInputStream();

        // InputStreamReader uses the platform default charset, as does getBytes when a frame is
        // parsed below.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuffer response = new StringBuffer();
        while ((line = bufferedReader.readLine())!=null)
        {
          // A line starting with the dash delimiter ends a frame; the lines before it, each
          // followed by a carriage return, form the frame text.
          if (line.startsWith("-------------------"))
          {
          	String xmlFrameReceived = response.toString();
            // A blank frame is a keepalive: the callback receives the request's parameter with
            // null for the rest.
            if (xmlFrameReceived.trim().length()==0)
            {
              logger.trace("Subscription KEEPALIVE from " + url);
              
              response.delete(0, response.length());              
              callBack.callBack(subscriber, request.getParameter(), null, null, null);
              continue;
            }
            else
            {
              // Compression for parsing is taken from whether the response carries a Compressed
              // header at all, not from that header's value.
              AbstractModelUnsolicited unsolicited = (AbstractModelUnsolicited) AbstractModel.instanceFromXml(new ByteArrayInputStream(xmlFrameReceived.getBytes()), null, connection.getHeaderField("Compressed")!=null);
            
              logger.trace("UNSOLICITED" + (zipped ? " (ZIPPED)" : "") + " = " + (logger.isTraceEnabled()?response.toString():"n.a."));
              callBack.callBack(subscriber, unsolicited.getParameter(), unsolicited.getParameter(), unsolicited, null);
              response.delete(0, response.length());
            }
          }
          else
          {
            response.append(line);
            response.append('\r');
          }
        }
        bufferedReader.close();
        // End of stream means the server closed the subscription; throwing sends it through the
        // catch so the callback learns of it.
        throw new RuntimeException("Socket Closed");
      }
      else
      {
        String errorDescr = "HTTP PUT failed. Error code = " + connection.getResponseCode();
        logger.warn(errorDescr);
      
        cleanupStreams(connection);
        
        throw new RuntimeException(errorDescr);
      }
    }
    catch (Throwable t)
    {
      String errorDescr = "Exception in itswdeshttp putSubscription method (url = " + url + ")";
      logger.error(errorDescr, t);
      
      cleanupStreams(connection);
        
      RuntimeException runtimeException = new RuntimeException(errorDescr, t);
      // The callback receives the wrapped error together with the original request parameter, and
      // the same exception is then rethrown.
      callBack.callBack(subscriber, request.getParameter(), null, null, runtimeException);
        
      throw runtimeException;
    }
    finally
    {
      engagedThreads.remove(Thread.currentThread());
    }
  }
  
  /**
   * Closes the two streams independently and only logs failures: getInputStream throws after an
   * error status, getErrorStream may return null, and a null connection also ends up in the
   * catches.
   */
  void cleanupStreams(java.net.HttpURLConnection connection)
  {
    try
    {
      connection.getInputStream().close();
    }
    catch (Throwable t)
    {
      logger.trace("Exception cleaning up HttpURLConnection Input Stream", t);
    }

    try
    {
      connection.getErrorStream().close();
    }
    catch (Throwable t)
    {
      logger.trace("Exception cleaning up HttpURLConnection Error Stream", t);
    }
  }
  
  public String getCookie(URL url)
  {
    return (String) cookies.get(url);
  }
  
  /**
   * A null or empty cookie removes the entry and returns null; otherwise returns the previous
   * cookie for url, or null if there was none.
   */
  public String setCookie(URL url, String cookie)
  {
    if (cookie==null || "".equals(cookie))
    {
      logger.debug("COOKIE RESET");
      cookies.remove(url);
      return null;
    }
    else
      return (String) cookies.put(url, cookie);
  }
  
  /**
   * Closing the input stream from another thread makes a blocked read in post or putSubscription
   * fail, ending that call with an exception; a thread not currently in those calls is ignored.
   */
  public void unlock(Thread thread)
  {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) engagedThreads.get(thread);
    
    if (connection!=null)
	  {
	  	try
	    {
	      connection.getInputStream().close();
	    }
	   	catch (Exception ex)
	   	{
	      logger.debug("Exception unlocking thread");
	    }
	  }
  }
  
  /**
   * Only logs; no resources are released here.
   */
  protected void finalize() throws Throwable
  {
    super.finalize();
    logger.trace("HttpConnection finalized.");
  }
  
  /**
   * Packs the current url and its stored cookie into a new state object.
   */
  public org.apache.commons.httpclient.HttpState getHttpState()
  {
    org.apache.commons.httpclient.HttpState httpState = new org.apache.commons.httpclient.HttpState();
    httpState.setURL(url);
    httpState.setCookie(getCookie(url));

    return httpState;
  }

  /**
   * A null state, or one without a cookie, clears the cookie for the current url through
   * setCookie.
   */
  public void setHttpState(org.apache.commons.httpclient.HttpState httpState)
  {
    setCookie(url, httpState!=null ? httpState.getCookie() : null);
  }
  
  /**
   * Returns the same value as getCookie for the current url.
   */
  public String getSessionId()
  {
    return (String) cookies.get(url);
  }
  
  /**
   * Prints five values from each of two separately created Random instances to standard error,
   * separated by a blank line, and then exits the JVM.
   */
  public static void main(String [] args) throws Exception
  {
  	Random random1 = new Random();
  	Random random2 = new Random();
  	for (int i=0; i<5; i++)
  	  System.err.println(random1.nextLong());
    
    System.err.println("");
    	
    for (int i=0; i<5; i++)
  	  System.err.println(random2.nextLong());

    System.exit(0);
  	  
  	Properties properties = new Properties();
  	properties.setProperty("log4j.rootLogger","ALL, ConsoleAppender");
  	properties.setProperty("log4j.appender.ConsoleAppender","org.apache.log4j.ConsoleAppender");
  	properties.setProperty("log4j.appender.ConsoleAppender.layout","org.apache.log4j.PatternLayout");
    properties.setProperty("log4j.appender.ConsoleAppender.layout.ConversionPattern","%d{dd/MM/yyyy HH:mm:ss.SSS} [%-5p] %m%n");
  	PropertyConfigurator.configure(properties);
  	
    HttpConnection httpConnection = new HttpConnection(new URL("http://127.0.0.1:8080/umservlet"));
    httpConnection.setSessionless(true);
    
    AbstractModelRequest request = new AbstractModelRequest();
    request.setName("keepalive");
    AbstractModelResponse response = null;
    
    while (true)
    {
      try
      {
        response = httpConnection.post(request, 10000, true);
        System.err.println(response.toXml());
      }
      catch (Exception ex)
      {
        System.err.println(ex.getMessage());
      }
      
      Thread.sleep(4000);
    }
  }
}
