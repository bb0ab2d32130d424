/*
 * Captures the text of chosen XML elements during a SAX parse and stops the parse once every
 * request is served. startElement picks the first pending request whose element, or whose
 * nextElement once a DATA key has matched, names the tag. characters then either appends the text
 * to that request's builder or, for a DATA request, compares it with getData. endElement retires
 * the request and throws FinishedProcessingException when the count reaches the list size.
 */
package com.elrador.util.xml;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * It is strongly discouraged to reuse a single XmlHandler across
 * multiple parses. This class is also not threadsafe.
 */
public class XmlHandler extends DefaultHandler {
  /**
   * Pending requests only; endElement removes each one once fulfilled.
   */
  private Set<XmlDataRequest> elementsToMatch;
  private Hashtable<XmlDataRequest, StringBuilder> resultSet;
  private boolean read;
  private boolean readNext;
  private int numFulfilled;
  private XmlDataRequest currentReq;
  private int numElementsToFill;

  /**
   * Constructor
   * @param elements A list of elements to extract information from.
   * @throws UnsupportedOperationException If elements has a size of 0.
   */
  public XmlHandler(List<XmlDataRequest> elements) {
    this.numElementsToFill = elements.size();
    
    if (this.numElementsToFill == 0) {
      throw new UnsupportedOperationException();
    }
    
    this.elementsToMatch = new HashSet<XmlDataRequest>(elements);
    this.numFulfilled = 0;
    this.currentReq = null;
    this.resultSet = new Hashtable<XmlDataRequest, StringBuilder>();
  }

  /**
   * Returns the results from the XML parse, keyed by request.
   */
  public Hashtable<XmlDataRequest,StringBuilder> getResults() {
    return resultSet;
  }

  @Override
  public void endElement(String uri, String localName, String name)
    throws FinishedProcessingException
  {
    if (this.read) {
      this.read = false;
      this.readNext = false;
      // Any closing tag ends the capture, and the request counts as fulfilled even if no text
      // arrived.
      this.elementsToMatch.remove(currentReq);
      this.numFulfilled++;
      
      if (this.numFulfilled == this.numElementsToFill) {
        throw new FinishedProcessingException();
      }
    }    
  }

  @Override
  public void startElement(String uri, String localName, String name,
      Attributes attributes) {
    for (XmlDataRequest r : this.elementsToMatch) {
      if (name.equals(r.getElement()) || (this.readNext && name.equals(r.getNextElement()))) {
        this.read = true;
        this.currentReq = r;
        break;
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.read) {
      String s = new String(ch, start, length);
      if (currentReq.getTypeToMatch() == XmlDataRequest.XmlType.ELEMENT ||
          (currentReq.getTypeToMatch() == XmlDataRequest.XmlType.DATA && this.readNext)) {
        if (!this.resultSet.containsKey(currentReq)) {
          this.resultSet.put(currentReq, new StringBuilder());
        }
          
        this.resultSet.get(currentReq).append(s);
      } else if (currentReq.getTypeToMatch() == XmlDataRequest.XmlType.DATA) {
        this.read = false;
        // The first text chunk is only compared here; if it equals getData, the next tag named
        // nextElement or element is captured.
        this.readNext = currentReq.getData().equals(s);
      }
    }
  }
}
