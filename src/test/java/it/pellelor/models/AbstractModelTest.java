/*
 * Round-trips a small model tree through every XML form, checking class, name, parameter and
 * children at each level. It also checks that the log stream receives exactly the bytes that were
 * read, and that malformed XML throws.
 */
package it.pellelor.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AbstractModelTest
{
  static AbstractModel model(AbstractModel model, String name, String parameter)
  {
    model.setName(name);
    model.setParameter(parameter);
    return model;
  }

  static void assertSameTree(AbstractModel expected, AbstractModel actual)
  {
    assertSame(expected.getClass(), actual.getClass());
    assertEquals(expected.getName(), actual.getName());
    assertEquals(expected.getParameter(), actual.getParameter());
    assertEquals(expected.getElementCount(), actual.getElementCount());
    for (int i=0; i<expected.getElementCount(); i++)
      assertSameTree(expected.getElementAt(i), actual.getElementAt(i));
  }

  @Test
  public void treeComesBackInEveryForm() throws Exception
  {
    AbstractModel request = model(new AbstractModelRequest(), "send", "a<b&\"c\"");
    // A null name must stay absent; "è", "€" and the newline go out as character references and
    // must read back the same.
    AbstractModel response = model(new AbstractModelResponse(), null, "caff\u00e8 \u20ac\n");
    response.addElement(model(new AbstractModelUnsolicited(), "inner", null));
    request.addElement(response);
    request.addElement(model(new AbstractModelUnsolicited(), "second", "2"));

    // Each row is {zipped, briefTags, oldVersion}, and indenting is on for even f; row 4 is
    // zipped, brief, old and indented.
    boolean[][] forms = {{false, false, false}, {false, true, false}, {true, false, false}, {false, false, true}, {true, true, true}};
    for (int f=0; f<forms.length; f++)
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      request.toXml(os, null, forms[f][0], f % 2 == 0, true, false, forms[f][1], forms[f][2]);
      ByteArrayOutputStream logStream = new ByteArrayOutputStream();
      AbstractModel read = AbstractModel.instanceFromXml(new ByteArrayInputStream(os.toByteArray()), logStream, forms[f][0]);
      assertSameTree(request, read);
      // The log gets the raw input, so for zipped forms it holds the Base64 text, not the XML.
      assertArrayEquals(os.toByteArray(), logStream.toByteArray());
    }
  }

  @Test(expected = Exception.class)
  public void malformedInputThrows() throws Exception
  {
    // The unclosed tag makes the XML parser fail before any model is built.
    AbstractModel.instanceFromXml(new ByteArrayInputStream("<model class=\"x\"".getBytes()), null, false);
  }
}
