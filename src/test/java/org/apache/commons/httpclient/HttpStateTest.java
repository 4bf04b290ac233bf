/*
 * Checks two HttpState rules that the session tests rely on. Only the first cookie added is kept,
 * and equality compares fields that may be unset.
 */
package org.apache.commons.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class HttpStateTest
{
  static Cookie cookie(String path)
  {
    Cookie cookie = new Cookie();
    cookie.setPath(path);
    return cookie;
  }

  @Test
  public void cookiesCarryTheFirstPath()
  {
    HttpState state = new HttpState();
    // The second cookie, the null array and the empty array all leave the first cookie in place.
    state.addCookies(new Cookie[] {cookie("JSESSIONID=1"), cookie("JSESSIONID=2")});
    state.addCookies(null);
    state.addCookies(new Cookie[0]);
    // getCookie returns the kept cookie's path, "JSESSIONID=1".
    assertEquals("JSESSIONID=1", state.getCookie());
    assertEquals(1, state.getCookies().length);
    assertEquals("JSESSIONID=1", state.getCookies()[0].getPath());
  }

  @Test
  public void equalsComparesUnsetFields() throws Exception
  {
    HttpState state = new HttpState();
    assertTrue(state.equals(new HttpState()));
    state.setURL(new URL("http://127.0.0.1/umservlet"));
    // Setting the URL on one side breaks equality in both directions.
    assertFalse(state.equals(new HttpState()));
    assertFalse(new HttpState().equals(state));
  }
}
