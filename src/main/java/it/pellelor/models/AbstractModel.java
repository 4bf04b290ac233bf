package it.pellelor.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A model has a name, a parameter and an ordered list of child models (elements). It travels as
 * XML: one element per model, whose class attribute names the model's class, so that every
 * subclass is read back as itself.
 */
public abstract class AbstractModel
{
  public static final String DEFAULT_ENCODING = "ISO-8859-1";
  
  protected String name;
  protected String parameter;
  protected Vector elements = new Vector();
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setParameter(String parameter)
  {
    this.parameter = parameter;
  }
  
  public String getParameter()
  {
    return parameter;
  }
  
  public void addElement(AbstractModel element)
  {
    elements.add(element);
  }
  
  public int getElementCount()
  {
    return elements.size();
  }
  
  public AbstractModel getElementAt(int index)
  {
    return (AbstractModel) elements.get(index);
  }
  
  public void toXml(OutputStream os, String encoding, boolean zipped) throws IOException
  {
    toXml(os, encoding, zipped, false, true, false, false, false);
  }
  
  /**
   * A null encoding means ISO-8859-1. Zipped XML is gzip-compressed and then Base64-encoded in
   * lines, so that it stays text. The stream is closed only when close is true.
   */
  public void toXml(OutputStream os, String encoding, boolean zipped, boolean indent, boolean header, boolean close, boolean briefTags, boolean oldVersion) throws IOException
  {
    if (encoding==null)
      encoding = DEFAULT_ENCODING;
    StringBuffer xml = new StringBuffer();
    if (header)
      xml.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + (indent ? "\n" : ""));
    appendXml(xml, 0, indent, briefTags, oldVersion ? "1" : "2");
    byte[] bytes = xml.toString().getBytes(encoding);
    
    if (zipped)
    {
      ByteArrayOutputStream zippedBytes = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(zippedBytes);
      gzip.write(bytes);
      gzip.close();
      bytes = Base64.getMimeEncoder().encode(zippedBytes.toByteArray());
    }
    
    os.write(bytes);
    if (close)
      os.close();
    else
      os.flush();
  }
  
  /**
   * The plain, indented XML with its header, for logs.
   */
  public String toXml()
  {
    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      toXml(os, null, false, true, true, true, false, false);
      return os.toString(DEFAULT_ENCODING);
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  void appendXml(StringBuffer xml, int level, boolean indent, boolean briefTags, String version)
  {
    String tag = briefTags ? "m" : "model";
    String margin = "";
    if (indent)
      for (int i=0; i<level; i++)
        margin += "  ";
    String lineEnd = indent ? "\n" : "";
    xml.append(margin + "<" + tag);
    if (version!=null)
      appendAttribute(xml, briefTags ? "v" : "version", version);
    appendAttribute(xml, briefTags ? "c" : "class", getClass().getName());
    appendAttribute(xml, briefTags ? "n" : "name", name);
    appendAttribute(xml, briefTags ? "p" : "parameter", parameter);
    if (elements.isEmpty())
    {
      xml.append("/>" + lineEnd);
      return;
    }
    xml.append(">" + lineEnd);
    for (int i=0; i<getElementCount(); i++)
      getElementAt(i).appendXml(xml, level + 1, indent, briefTags, null);
    xml.append(margin + "</" + tag + ">" + lineEnd);
  }
  
  /**
   * Characters outside printable ASCII are written as character references, so that the XML reads
   * the same in any encoding.
   */
  static void appendAttribute(StringBuffer xml, String attribute, String value)
  {
    if (value==null)
      return;
    xml.append(" " + attribute + "=\"");
    for (int i=0; i<value.length(); i=value.offsetByCodePoints(i, 1))
    {
      int c = value.codePointAt(i);
      if (c=='<') xml.append("&lt;");
      else if (c=='>') xml.append("&gt;");
      else if (c=='&') xml.append("&amp;");
      else if (c=='"') xml.append("&quot;");
      else if (c<0x20 || c>0x7e) xml.append("&#" + c + ";");
      else xml.append((char) c);
    }
    xml.append('"');
  }
  
  /**
   * Reads the stream to its end, copying what was read to logStream when it is not null, and
   * returns the root model.
   */
  public static AbstractModel instanceFromXml(InputStream is, OutputStream logStream, boolean zipped) throws Exception
  {
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int nc = 0;
    while ((nc = is.read(buffer))>=0)
      read.write(buffer, 0, nc);
    byte[] bytes = read.toByteArray();
    if (logStream!=null)
      logStream.write(bytes);
    
    InputStream xml = new ByteArrayInputStream(bytes);
    if (zipped)
      xml = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(bytes)));
    
    return fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement());
  }
  
  static AbstractModel fromElement(Element element) throws Exception
  {
    String className = attribute(element, "class", "c");
    AbstractModel model = Class.forName(className, false, AbstractModel.class.getClassLoader()).asSubclass(AbstractModel.class).newInstance();
    model.setName(attribute(element, "name", "n"));
    model.setParameter(attribute(element, "parameter", "p"));
    for (Node child = element.getFirstChild(); child!=null; child = child.getNextSibling())
      if (child instanceof Element)
        model.addElement(fromElement((Element) child));
    return model;
  }
  
  /**
   * Returns the value under the full or the brief name, or null when neither is present.
   */
  static String attribute(Element element, String fullName, String briefName)
  {
    if (element.hasAttribute(fullName))
      return element.getAttribute(fullName);
    return element.hasAttribute(briefName) ? element.getAttribute(briefName) : null;
  }
}
