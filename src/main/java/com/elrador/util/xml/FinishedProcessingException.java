package com.elrador.util.xml;

import org.xml.sax.SAXException;

/**
 * Exception thrown by an XmlHandler when we've
 * parsed the file far enough and are done reading.
 */
public class FinishedProcessingException extends SAXException {
  private static final long serialVersionUID = 8339724374866681772L;
  
  /**
   * Thrown to end a SAX parse early; the catcher treats it as normal completion.
   */
  public FinishedProcessingException() {
    super();
  }
  
  public FinishedProcessingException(String message) {
    super(message);
  }
}
