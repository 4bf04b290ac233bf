/*
 * Sends model requests over one HttpConnection, either blocking with retries or asynchronously
 * with one thread per request of a batch. An asynchronous batch is registered first: its status
 * flags, callback and optional batch listener are stored in hashtables keyed by the request array
 * itself. Then each worker thread posts its request, retrying the same request id up to maxRetry
 * times, and hands the response or failure to the batch callback. Each worker then marks its index
 * done; the last one to finish removes the batch entries and fires the processed event. The
 * executions counter tracks live worker threads for isBusy and isIdle.
 */
package it.pellelor.http;

import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResponse;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Requestor {

    // Initialize Log4j logs
    static final Logger logger = Logger.getLogger(Requestor.class);
    /**
     * Shared by all instances to draw one request id per logical request, which is reused on every
     * retry of that request.
     */
    static final Random random = new Random();

    // Variables instanciated in constructors.
    protected HttpConnection httpConnection;
    // List of statuses of requests. Each value is the status of the requests identified by the index of the key array.
    protected Hashtable requestsStatuses = new Hashtable();
    // The following two hashtables record the callback and the optional listener of each asynch requests array.
    protected Hashtable requestsCallBack = new Hashtable();
    protected Hashtable requestListeners = new Hashtable();
    protected ResponseCallBack defaultCallBack;
    // Vector of requestor listeners to notify of started & processed requests.
    protected Vector requestorListeners = new Vector();
    /**
     * Kept here as well as on the connection, so that a connection created later by setUrl gets
     * the same setting.
     */
    protected boolean oldVersion;
    /**
     * Number of retries after the first attempt, so the default 2 allows up to 3 posts; a
     * non-numeric system property makes construction throw NumberFormatException.
     */
    protected int maxRetry = Integer.parseInt(System.getProperty("itswdeshttpMaxRetry", "2"));

    /**
     * Guards executions, which counts asynchronous requests sent and not yet finished.
     */
    protected Object executionMonitorObject = new Object();
    protected int executions = 0;

    /**
     * Created in the thread that sends the request, so its own stack trace records where the
     * request came from; printing shows the thread's failure set by setThrowable first and this
     * initiator trace after it.
     */
    class RequestorException extends RuntimeException {
        Throwable throwable;
        RequestorException() {
        }
        RequestorException(String s) {
            super(s);
        }
        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }
        public void printStackTrace() {
            throwable.printStackTrace();
            System.err.println("Caused by:");
            super.printStackTrace();
        }
        public void printStackTrace(PrintStream ps) {
            throwable.printStackTrace(ps);
            try {
                ps.write("Request initiated by: ".getBytes());
            } catch (IOException ex) {
            }
            super.printStackTrace(ps);
        }
        public void printStackTrace(PrintWriter pw) {
            throwable.printStackTrace(pw);
            pw.write("Request initiated by: ");
            super.printStackTrace(pw);
        }

    }

    /**
     * The default Constructor: the url must be set before sending any request.
     * Default Call Back is null. SetDefaultResponseCallBack() must be used to setup it after creation.
     * Compression is not used.
     */
    public Requestor() {
        this(null, null, false);
    }

    /**
     * The Constructor to generate the requestor with the associated url.
     * Default Call Back is null. SetDefaultResponseCallBack() must be used to setup it after creation.
     * Compression is not used.
     */
    public Requestor(URL url) {
        this(null, url, false);
    }

    /**
     * The Constructor to generate the requestor with the associated url.
     * Default Call Back is null. SetDefaultResponseCallBack() must be used to setup it after creation.
     * Compression can be specified.
     */
    public Requestor(URL url, boolean zipped) {
        this(null, url, zipped);
    }

    /**
     * The Constructor to generate the requestor with the given default call back, used by the
     * sendRequest(s) methods that take none. The url must be set before sending any request.
     * Compression is not used.
     */
    public Requestor(ResponseCallBack defaultCallBack) {
        this(defaultCallBack, null, false);
    }

    /**
     * The Constructor to generate the requestor with the given default call back, used by the
     * sendRequest(s) methods that take none, and the associated url. Compression is not used.
     */
    public Requestor(ResponseCallBack defaultCallBack, URL url) {
        this(defaultCallBack, url, false);
    }

    /**
     * The Constructor to generate the requestor with the given default call back, used by the
     * sendRequest(s) methods that take none, and the associated url. Compression can be specified.
     */
    public Requestor(ResponseCallBack defaultCallBack, URL url, boolean zipped) {
        setDefaultResponseCallBack(defaultCallBack);
        setUrl(url);
        // Works because setUrl always leaves a connection in place, even for a null url.
        httpConnection.setZipped(zipped);
    }

    public HttpConnection getHttpConnection() {
        return httpConnection;
    }

    public void setUrl(URL url) {
        // A null url discards the current connection, so a new one is built below; only oldVersion
        // is reapplied to it, while settings such as compression on the old connection are lost.
        if (url == null) httpConnection = null;
        if (httpConnection == null) {
            httpConnection = new HttpConnection(url);
            httpConnection.setOldVersion(oldVersion);
        } else httpConnection.setUrl(url);
    }

    public URL getUrl() {
        return (httpConnection != null) ? httpConnection.getUrl() : null;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public AbstractModelResponse sendSyncRequest(AbstractModelRequest request) {
        // Posts to the url currently held by the connection.
        return sendSyncRequest(getHttpConnection().getUrl(), request);
    }

    public AbstractModelResponse sendSyncRequest(URL url, AbstractModelRequest request) {
        AbstractModelRequest[] requests = {request};
        fireStarted(requests);
        try {
            Exception lastException = new Exception();
            // The same id goes with every attempt, together with the attempt number and maxRetry,
            // so the connection can tell retries of one request apart from new requests.
            String requestId = "" + random.nextLong();
            // With maxRetry 2 the attempts are i = 0, 1 and 2; a failure at i = 2 is wrapped and
            // thrown, while earlier failures are kept for the warning logged on a later success.
            for (int i = 0; i <= maxRetry; i++) {
                try {
                    AbstractModelResponse response = getHttpConnection().post(url, request, requestId, i, maxRetry);
                    if (i > 0) {
                        // Reports the root cause of the failure before the successful attempt,
                        // found by getFirstCauseDescription.
                        logger.warn("Http request successfully executed after " + i + " retries (Issue: " + getFirstCauseDescription(lastException) + ")");
                    }
                    return response;
                } catch (Exception e) {
                    if (i < maxRetry) {
                        logger.debug("Post Failed. Retying ...");
                        lastException = e;
                        continue;
                    }
                    throw new RuntimeException("Unrecoverable Post Error.", e);
                }
            }
        } finally {
            // Runs on success and on the final failure alike; only global listeners are told,
            // since no batch listener is registered for a synchronous request.
            fireProcessed(requests);
        }
        // Reached only when maxRetry is negative and the loop makes no attempt.
        return null;
    }

    protected void executeRequests(URL url, final AbstractModelRequest[] requests, final ResponseCallBack callBack, RequestorListener requestsListener) {
        // Registered before fireStarted so the batch listener also receives the started event.
        if (requestsListener != null) requestListeners.put(requests, requestsListener);
        // The flags array must exist before any worker starts, because setCompleted looks it up by
        // this same array instance.
        requestsStatuses.put(requests, new boolean[requests.length]);
        requestsCallBack.put(requests, callBack);
        fireStarted(requests);
        for (int i = 0; i < requests.length; i++) {
            executeRequest(url, requests, i, requestsListener);
        }
    }

    /**
     * Follows getCause to the innermost throwable, e.g. a RuntimeException wrapping a
     * SocketTimeoutException yields "java.net.SocketTimeoutException: " followed by its message.
     */
    static String getFirstCauseDescription(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getClass().getName() + ": " + t.getMessage();
    }

    protected void executeRequest(URL url, final AbstractModelRequest[] requests, final int index, RequestorListener requestsListener) {
        // Built in the caller's thread before the worker starts, so its stack trace shows who sent
        // the request.
        RequestorException requestException = new RequestorException("Request for " + url);
        // counted before the thread starts, so isIdle is false as soon as the batch is sent
        synchronized (executionMonitorObject) {
            logger.trace("Requestor.executeRequest: executions " + executions + " httpConnection.getMaxTotalConnections() " + getHttpConnection().getMaxTotalConnections());
            // Counted before the thread starts, so the count is already raised when sendRequests
            // returns.
            executions++;
        }
        // The thread name carries this requestor's hash code and the index of the request within
        // its batch.
        new Thread("Requestor@" + hashCode() + "/" + index) {
            public void run() {
                try {
                    AbstractModelResponse response = null;
                    logger.trace("Requestor.executeRequest: Thread [" + getName() + "] posting request ...");
                    // Starts non-null only so the loop below runs at least once; a successful post
                    // sets it to null, which ends the loop.
                    Exception lastException = new Exception();
                    String requestId = "" + random.nextLong();
                    // Every failure is caught and retried while i <= maxRetry, so with maxRetry 2
                    // three failures leave the last exception here and the post is abandoned.
                    for (int i = 0; lastException != null && i <= maxRetry; i++) {
                        try {
                            response = getHttpConnection().post(url, requests[index], requestId, i, maxRetry);
                            if (i > 0) {
                                logger.warn("Http request successfully executed after " + i + ((i == 1) ? " retry" : " retries") + " (Issue: " + getFirstCauseDescription(lastException) + ")");
                            }
                            lastException = null;
                        } catch (Exception e) {
                            lastException = e;
                            logger.debug("Post Failed." + ((i < maxRetry) ? " Retry ..." : ""));
                            continue;
                        }
                    }
                    if (lastException != null) {
                        // Thrown only to reach the outer catch, which passes it to the callback as
                        // the cause of the failure.
                        throw new RuntimeException("Unrecoverable Post Error.", lastException);
                    }
                    logger.trace("Requestor.executeRequest: Thread [" + getName() + "] Request successfully posted.");
                    // The callback is looked up by the batch array; an exception thrown by it on
                    // success is only logged and does not trigger the failure callback.
                    try {
                        ((ResponseCallBack) requestsCallBack.get(requests)).callBack(Requestor.this, requests, index, response, null);
                    } catch (Throwable t) {
                        requestException.setThrowable(t);
                        logger.error("Exception calling back. Thread [" + getName() + "].", requestException);
                    }
                } catch (Exception ex) {
                    // On failure the callback receives a null response and the exception that
                    // carries the initiator trace.
                    requestException.setThrowable(ex);
                    logger.error("Requestor.executeRequest: Thread [" + getName() + "] Exception posting request", requestException);
                    ((ResponseCallBack) requestsCallBack.get(requests)).callBack(Requestor.this, requests, index, null, requestException);
                } finally {
                    // Runs whatever happened, so every index is marked exactly once and only the
                    // last worker of the batch cleans up.
                    if (setCompleted(requests, index)) {
                        requestsStatuses.remove(requests);
                        requestsCallBack.remove(requests);
                        // Fired before the batch listener is removed, so that listener still gets
                        // the processed event.
                        fireProcessed(requests);
                        requestListeners.remove(requests);
                    }
                    synchronized (executionMonitorObject) {
                        executions--;
                        // Wakes one thread waiting on the monitor so it can see the lowered count.
                        executionMonitorObject.notify();
                    }
                }
            }
        }.start();
    }

    public void setDefaultResponseCallBack(ResponseCallBack defaultCallBack) {
        this.defaultCallBack = defaultCallBack;
    }

    public void setOldVersion(boolean value) {
        oldVersion = value;
        if (httpConnection != null) httpConnection.setOldVersion(oldVersion);
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void sendRequests(AbstractModelRequest[] requests) {
        // Uses the callback given at construction or by setDefaultResponseCallBack, which may be
        // null.
        sendRequests(requests, defaultCallBack);
    }

    public void sendRequests(AbstractModelRequest[] requests, ResponseCallBack responseCallBack) {
        sendRequests(getHttpConnection().getUrl(), requests, responseCallBack, null);
    }

    public void sendRequests(AbstractModelRequest[] requests, ResponseCallBack responseCallBack, RequestorListener requestsListener) {
        sendRequests(getHttpConnection().getUrl(), requests, responseCallBack, requestsListener);
    }

    public void sendRequests(URL url, AbstractModelRequest[] requests, ResponseCallBack responseCallBack) {
        sendRequests(url, requests, responseCallBack, null);
    }

    public void sendRequests(URL url, AbstractModelRequest[] requests, ResponseCallBack responseCallBack, RequestorListener requestsListener) {
        // An empty batch is rejected because it would register entries that no worker ever
        // completes.
        if (requests == null || requests.length == 0)
            throw new RuntimeException("Requestor - sendRequests invoked without requests.");
        executeRequests(url, requests, responseCallBack, requestsListener);
    }

    public void sendRequest(AbstractModelRequest request, ResponseCallBack responseCallBack, RequestorListener requestsListener) {
        sendRequests(new AbstractModelRequest[]{request}, responseCallBack, requestsListener);
    }

    public void sendRequest(AbstractModelRequest request, ResponseCallBack responseCallBack) {
        sendRequests(new AbstractModelRequest[]{request}, responseCallBack, null);
    }

    public void sendRequest(URL url, AbstractModelRequest request, ResponseCallBack responseCallBack) {
        sendRequests(url, new AbstractModelRequest[]{request}, responseCallBack, null);
    }

    public void sendRequest(AbstractModelRequest request) {
        sendRequest(request, defaultCallBack);
    }

    /**
     * Returns the stored flags array itself, so it changes as workers finish; null once the batch
     * is finished or for an array never sent.
     */
    public boolean[] getStatuses(AbstractModelRequest[] requests) {
        return (boolean[]) requestsStatuses.get(requests);
    }

    public boolean isBusy() {
        return executions > 0;
    }

    public boolean isIdle() {
        return executions == 0;
    }

    public int getExecutionCount() {
        return executions;
    }

    /**
     * Synchronized so that when workers finish together exactly one sees all flags set; e.g. with
     * three requests, flags true, false, true return false and the third completion returns true.
     */
    public synchronized boolean setCompleted(AbstractModelRequest[] requests, int index) {
        ((boolean[]) requestsStatuses.get(requests))[index] = true;
        boolean[] requestStatuses = getStatuses(requests);
        for (int i = 0; i < requestStatuses.length; i++) {
            if (!requestStatuses[i]) return false;
        }
        return true;
    }

    public void addRequestorListener(RequestorListener l) {
        requestorListeners.add(l);
    }

    public void removeRequestorListener(RequestorListener l) {
        requestorListeners.remove(l);
    }

    /**
     * Global listeners are told first, in the order they were added, then the listener registered
     * for this batch, if any.
     */
    protected void fireStarted(AbstractModelRequest[] requests) {
        for (int i = 0; i < requestorListeners.size(); i++) {
            ((RequestorListener) requestorListeners.get(i)).requestsStarted(requests);
        }
        if (requestListeners.containsKey(requests)) {
            ((RequestorListener) requestListeners.get(requests)).requestsStarted(requests);
        }
    }

    protected void fireProcessed(AbstractModelRequest[] requests) {
        for (int i = 0; i < requestorListeners.size(); i++) {
            ((RequestorListener) requestorListeners.get(i)).requestsProcessed(requests);
        }
        if (requestListeners.containsKey(requests)) {
            ((RequestorListener) requestListeners.get(requests)).requestsProcessed(requests);
        }
    }

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        // Only logs that the requestor was collected.
        super.finalize();
        logger.trace("Requestor finalized");
    }

    /**
     * @param args
     * @throws MalformedURLException
     */
    public static void main(String[] args) throws MalformedURLException {

        // For test and debug purpose, properties of logger are defined programmatically.
        // But we suggest to use an external properties/xml file.
        Properties properties = new Properties();
        // Sends every log level to the console with a timestamped pattern.
        properties.setProperty("log4j.rootLogger", "ALL, ConsoleAppender");
        properties.setProperty("log4j.appender.ConsoleAppender", "org.apache.log4j.ConsoleAppender");
        properties.setProperty("log4j.appender.ConsoleAppender.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.ConsoleAppender.layout.ConversionPattern", "%d{dd/MM/yyyy HH:mm:ss.SSS} [%-5p] %m%n");
        PropertyConfigurator.configure(properties);

        Requestor requestor = new Requestor(new URL("http://appserver.example:8080/umservlet"));
        AbstractModelRequest request = new AbstractModelRequest();
        request.setName("ping");
        // Sends a blocking ping request in an endless loop, which exercises the retry and logging
        // path until the process is stopped.
        while (true) {
            requestor.sendSyncRequest(request);
        }
    }

}
