package it.pellelor.http;

import it.pellelor.models.AbstractModel;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

import umservlet.UmServlet;

/**
 * Starts the stand-in server of stubs/ in-process on a free port for the tests of the jobs.
 */
public abstract class StandInServerTest
{
  static HttpServer server;
  static URL url;

  @BeforeClass
  public static void startServer() throws Exception
  {
    server = UmServlet.start(0);
    url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/umservlet");
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop(0);
  }

  static AbstractModel model(AbstractModel model, String name, String parameter)
  {
    model.setName(name);
    model.setParameter(parameter);
    return model;
  }
}
