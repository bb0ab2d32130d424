package com.elrador.util.xml;

/**
 * This class is used to configure an {@link XmlHandler} to
 * recognize desired events.
 */
public class XmlDataRequest {
  /**
   * Instructs the XmlHandler how to match this request with data available in the XML
   */
  public enum XmlType {
    ELEMENT,
    DATA,
  }

  /**
   * Neither equals nor hashCode is overridden, so XmlHandler matches and keys results by instance.
   */
  private XmlType typeToMatch;
  private String element;
  private String data;
  private String nextElement;

  /**
   * Matches on element name alone; data and nextElement stay null.
   */
  public XmlDataRequest(String placeToLookForInfo) {
    this(XmlType.ELEMENT, placeToLookForInfo, null, null);
  }

  /**
   * For DATA, the element's text must equal data before text of the following nextElement is
   * captured.
   */
  public XmlDataRequest(XmlType typeToMatch, String placeToLookForInfo, String data,
      String nextElement) {
    this.typeToMatch = typeToMatch;
    this.element = placeToLookForInfo;
    this.data = data;
    this.nextElement = nextElement;
  }

  public XmlType getTypeToMatch() {
    return this.typeToMatch;
  }

  public String getElement() {
    return this.element;
  }

  public String getData() {
    return this.data;
  }

  public String getNextElement() {
    return this.nextElement;
  }
}
