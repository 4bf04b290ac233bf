package org.apache.commons.httpclient;

import java.net.URL;
import java.util.Objects;

// Minimal state holder: keeps a single URL and a single cookie value,
// which is exchanged with callers through the path field of a Cookie.
public class HttpState {
    private URL url;
    private String cookie;
    
    public void setURL(URL url) {
        this.url = url;
    }
    
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
    
    public URL getUrl() {
        return url;
    }
    
    public String getCookie() {
        return cookie;
    }
    
    @Override
    public boolean equals(Object object) {
        if (null == object || !(object instanceof HttpState)) {
            return false;
        }
        HttpState state = (HttpState) object;
        return (Objects.equals(url, state.getUrl()) && Objects.equals(cookie, state.getCookie()));
    }
    
    /**
     * Only the first cookie's path is kept; later cookies are ignored, and a null or empty array
     * leaves the stored value unchanged.
     */
    public void addCookies(Cookie[] cookies) {
        if (null != cookies && cookies.length > 0) {
            //we'll just consider the first one
            this.setCookie(cookies[0].getPath());
        }
    }
    
    /**
     * Always returns exactly one Cookie carrying the stored value in its path, even when no value
     * was set.
     */
    public Cookie[] getCookies() {
        Cookie[] cookies = { new Cookie() };
        cookies[0].setPath(this.cookie);
        return cookies;
    }
}
