package org.apache.commons.httpclient;

import static org.junit.Assert.assertEquals;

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
    state.addCookies(new Cookie[] {cookie("JSESSIONID=1"), cookie("JSESSIONID=2")});
    state.addCookies(null);
    state.addCookies(new Cookie[0]);
    assertEquals("JSESSIONID=1", state.getCookie());
    assertEquals(1, state.getCookies().length);
    assertEquals("JSESSIONID=1", state.getCookies()[0].getPath());
  }
}
