package it.pellelor.http;

import it.pellelor.models.AbstractModelRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Keeps long-lived subscriptions, each on its own thread with its own HttpConnection, delivering
 * unsolicited messages to a callback until unsubscribed.
 */
public class Subscriber {

	// Initialize Log4j logs
	static final Logger logger = Logger.getLogger(Subscriber.class);

    // Variables instanciated in constructors.
    protected URL url;
    protected UnsolicitedCallBack callBack;
    boolean zipped = false;
    boolean briefTags = false;
    boolean autoReconnection = false;
    Vector activeSubscriptions = new Vector();


    /**
     * Wraps a subscription failure. The failure is attached with setThrowable and printed before
     * this exception's own stack.
     */
    class SubscriberException extends RuntimeException {
        Throwable throwable;
        SubscriberException() {
        }
        SubscriberException(String s) {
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
                ps.write("Subscribed by: ".getBytes());
            } catch (IOException ex) {
            }
            super.printStackTrace(ps);
        }
        public void printStackTrace(PrintWriter pw) {
            throwable.printStackTrace(pw);
            pw.write("Subscribed by: ");
            super.printStackTrace(pw);
        }

    }

    /** The default Constructor: url and callBack can be set after, the channel is given when subscribing. Compression and briefTags are not used. */
    public Subscriber() {
        this(null, null, false, false, false);
    }

    /** The Constructor to generate the subscriber with the associated url. callBack can be set after, the channel is given when subscribing. Compression and briefTags are not used. */
    public Subscriber(URL url) {
        this(url, null, false, false, false);
    }

    /** The Constructor to generate the subscriber with the associated url. callBack can be set after, the channel is given when subscribing. Compression can be specified. briefTags are not used. */
    public Subscriber(URL url, boolean zipped) {
        this(url, null, zipped, false, false);
    }

    /** Generates the subscriber with the associated callback. Url can be set after, the channel is given when subscribing. Compression and briefTags are not used. */
    public Subscriber(UnsolicitedCallBack callBack) {
        this(null, callBack, false, false, false);
    }

    /** Generates the subscriber with the associated callback and url. The channel is given when subscribing. Compression and briefTags are not used. */
    public Subscriber(URL url, UnsolicitedCallBack callBack) {
        this(url, callBack, false, false, false);
    }

    /** Generates the subscriber with the associated callback and url. The channel is given when subscribing. Compression, briefTags and automatic reconnection can be specified. */
    public Subscriber(URL url, UnsolicitedCallBack callBack, boolean zipped, boolean briefTags, boolean autoReconnection) {
        // url, zipped and briefTags are copied into each subscription when it is made, so changing
        // them affects only later subscriptions.
        setUrl(url);
        setUnsolicitedCallBack(callBack);
        setZipped(zipped);
        setBriefTags(briefTags);
        setAutoReconnection(autoReconnection);
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public void setUnsolicitedCallBack(UnsolicitedCallBack callBack) {
        this.callBack = callBack;
    }

    public UnsolicitedCallBack getUnsolicitedCallBack() {
        return callBack;
    }

    public void setZipped(boolean zipped) {
        this.zipped = zipped;
    }

    public boolean isZipped() {
        return zipped;
    }

    public void setBriefTags(boolean briefTags) {
        this.briefTags = briefTags;
    }

    public boolean isBriefTags() {
        return briefTags;
    }

    public void setAutoReconnection(boolean autoReconnection) {
        this.autoReconnection = autoReconnection;
    }

    public boolean isAutoReconnection() {
        return autoReconnection;
    }

    /**
     * Holds its own copy of the subscription settings; autoReconnection is instead read from the
     * Subscriber on every loop.
     */
    class SubscriptionThread extends Thread {
        URL url;
        String channel;
        UnsolicitedCallBack callBack;
        boolean zipped;
        boolean briefTags;
        private volatile HttpConnection httpConnection;

        protected SubscriptionThread(URL url, String channel, UnsolicitedCallBack callBack, boolean zipped, boolean briefTags) {
            super("Subscription@"+ url +"@"+ channel +"@"+ Subscriber.this.hashCode());
            this.url = url;
            this.channel = channel;
            this.callBack = callBack;
            this.zipped = zipped;
            this.briefTags = briefTags;
        }

        public String getChannel() {
            return channel;
        }

        public String getUrl() {
            return url != null ? url.toString() : null;
        }

        public UnsolicitedCallBack getCallBack() {
            return callBack;
        }

        public boolean isZipped() {
            return zipped;
        }

        public boolean isBriefTags() {
            return briefTags;
        }

        public void run() {
            httpConnection = new HttpConnection(url);
            httpConnection.setZipped(zipped);
            httpConnection.setBriefTags(briefTags);
            SubscriberException subscriberException = new SubscriberException("Subscription for " + url);
            AbstractModelRequest subscriptionRequest = new AbstractModelRequest();
            subscriptionRequest.setName("subscribe");
            subscriptionRequest.setParameter(channel);
            // putSubscription blocks until the server closes the subscription or the call fails.
            // Without autoReconnection the loop runs once.
            do {
                // unsubscribed before this thread was reached
                if (isInterrupted()) break;
                try {
                    logger.trace("Subscriber.executeSubscription: Thread [" + getName() + "] posting request ...");
                    httpConnection.putSubscription(url, subscriptionRequest, Subscriber.this, callBack);
                    logger.trace("Subscriber.executeSubscriptionRequest: Thread [" + getName() + "] Server closes subscription.");
                } catch (Exception ex) {
                    subscriberException.setThrowable(ex);
                    logger.error("Subscriber.executeRequest: Thread [" + getName() + "] Exception posting request", subscriberException);
                    // Failures reach the callback with a null routing key and a null model.
                    callBack.callBack(Subscriber.this, channel, null, null, subscriberException);
                }
                // Reads the Subscriber's current autoReconnection, so turning it off also stops
                // reconnection of subscriptions already running.
                if(autoReconnection && !isInterrupted()) {
                	logger.debug("Subscriber autoreconnection 2.5 seconds pause");
                	// Waits 2500 ms between reconnections.
                	try{Thread.sleep(2500);}catch(Exception e){
                		logger.error("Exception sleeping between reconnections", e);
                		// keep the interrupt flag so that an unsubscribe ends the loop
                		if (e instanceof InterruptedException) interrupt();
                	}
                	logger.debug("Subscriber autoreconnection started ...");
                }
            } while(autoReconnection && !isInterrupted());
            activeSubscriptions.remove(this);
            logger.debug("Subscriber.executeSubscription terminated.");
        }

        public void unlock() {
            // null until run has created the connection
            if (httpConnection != null) httpConnection.unlock(this);
        }
    }

    /**
     * The thread is listed before it starts, so unsubscribe can find it.
     */
    protected void executeSubscription(URL url, String channel, UnsolicitedCallBack callBack, boolean zipped, boolean briefTags) {
        logger.trace("Subscriber.executeSubscription started.");
        SubscriptionThread subscriptionThread = new SubscriptionThread(url, channel, callBack, zipped, briefTags);
        activeSubscriptions.add(subscriptionThread);
        subscriptionThread.start();
    }

    public void subscribe(String channel) {
        subscribe(channel, callBack);
    }

    public void subscribe(String channel, UnsolicitedCallBack callBack) {
        subscribe(url, channel, callBack);
    }

    public void subscribe(URL url, String channel, UnsolicitedCallBack callBack) {
        subscribe(url, channel, callBack, zipped, briefTags);
    }

    /**
     * Channel and callback are required. A null url is passed on to the connection as it is.
     */
    public void subscribe(URL url, String channel, UnsolicitedCallBack callBack, boolean zipped, boolean briefTags) {
        if(channel == null || channel.length() == 0)
            throw new RuntimeException("Subscriber - subscribe invoked without channel.");
        if(callBack == null)
            throw new RuntimeException("Subscriber - subscribe invoked without callback listener.");
        executeSubscription(url, channel, callBack, zipped, briefTags);
    }

    public int unsubscribe(URL url) {
        return unsubscribe(url, null);
    }

    public int unsubscribe(URL url, String channel) {
        return unsubscribe(url, channel, null);
    }

    public int unsubscribe(String channel) {
        return unsubscribe(null, channel, null);
    }

    /**
     * Null arguments match any subscription, but at least one must be given. The url is compared
     * by its string form and the callback with equals. Returns the number of subscriptions
     * stopped.
     */
    public int unsubscribe(URL url, String channel, UnsolicitedCallBack callBack) {
        if(url == null && channel == null && callBack == null)
            throw new RuntimeException("Unsubscribe invalid parameters");
        int count=0;
        for(int i=0; i<activeSubscriptions.size(); i++) {
            SubscriptionThread subscriptionThread = (SubscriptionThread)activeSubscriptions.get(i);
            if((url==null || url.toString().equals(subscriptionThread.getUrl())) &&
                (channel==null || subscriptionThread.getChannel().equals(channel)) &&
                (callBack==null || subscriptionThread.getCallBack().equals(callBack))
            ) {
                // Interrupt comes before unlock so that, when the blocked call returns, the loop
                // sees the flag and does not reconnect.
                subscriptionThread.interrupt();
                subscriptionThread.unlock();
                activeSubscriptions.remove(subscriptionThread);
                // the next subscription has shifted to index i
                i--;
                count++;
            }
        }
        return count;
    }

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        super.finalize();
        logger.trace("Subscriber finalized");
    }


}
