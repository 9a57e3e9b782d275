/*
 * Turns SAX events from one shared XMLReader into simpler callbacks, startElement(rawName,
 * attributes) and endElement(rawName), which subclasses override. A handler can hand the reader to
 * a child handler with pushParser; the child then gets every later event until popParser gives the
 * reader back to the parent and passes the closing tag on to it. Text from characters() builds up
 * in a per-handler buffer until the subclass resets it. Parse problems are only printed, tagged
 * with an identifier that each pushed child copies from its parent.
 */
package com.weldero.cside.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
* Base class for SAX content handlers. Parsers can be stacked with pushParser/popParser so that nested
* elements are handled by their own ParserWrapper sharing a single XMLReader.
* 
*/
public abstract class ParserWrapper implements ContentHandler, ErrorHandler
{
	/**
	 * Used only to tag the warning and error messages; pushParser copies it to the child.
	 */
	private Object									fIdentifier		= "";			//$NON-NLS-1$
	private XMLReader								fXMLReader		= null;
	/**
	 * Links a pushed handler to the handler that pushed it, forming a stack that popParser unwinds
	 * one level at a time.
	 */
	private ParserWrapper							fPreviousParser	= null;
	/**
	 * Replaced rather than cleared by resetCharacters, so a String from getCharacters stays
	 * unchanged.
	 */
	private StringBuilder							fBuffer			= new StringBuilder();

	public ParserWrapper()
	{
		// We need to create a XMLReader so the class can become a Content Handler.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			fXMLReader = factory.newSAXParser().getXMLReader();
			// Do not resolve external entities in parsed documents.
			fXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			// Both entity features are turned off before any parse, so the reader does not load
			// external general or parameter entities.
			fXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}

		// The handler must be set after the reader exists, because parse sends every event to
		// whichever handler is set at that moment.
		fXMLReader.setContentHandler(this);
		fXMLReader.setErrorHandler(this);
	}

	/**
	 * Gives the child this reader and makes the child its handler, so the next SAX event goes to
	 * the child; the parent keeps its own reference for popParser.
	 */
	private void pushParser(final ParserWrapper newParser)
	{
		newParser.fPreviousParser = this;
		newParser.fXMLReader = fXMLReader;
		newParser.fIdentifier = fIdentifier;

		newParser.fXMLReader.setContentHandler(newParser);
		newParser.fXMLReader.setErrorHandler(newParser);
	}

	public void pushParser(final ParserWrapper newParser, final String name, final Attributes attrs)
	{
		pushParser(newParser);
		// Replays the element that triggered the push, so the child also sees its own opening tag.
		newParser.startElement(name, attrs);
	}

	public void pushParser(final ParserWrapper newParser, final String namespaceURI, final String localName, final String name, final Attributes attrs)
	{
		pushParser(newParser);
		newParser.startElement(namespaceURI, localName, name, attrs);
	}

	/**
	 * After this call, this handler no longer holds a reader or an identifier, so it must be
	 * pushed again before it can take more events.
	 */
	public void popParser()
	{
		if (fPreviousParser != null)
		{
			fPreviousParser.fXMLReader.setContentHandler(fPreviousParser);
			fPreviousParser.fXMLReader.setErrorHandler(fPreviousParser);
		}

		fPreviousParser = null;
		fXMLReader = null;
		fIdentifier = null;
	}

	public void popParser(final String name)
	{
		// Saved before popParser clears the field; otherwise the closing tag could not be passed
		// to the parent.
		ParserWrapper previousParser = fPreviousParser;
		popParser();
		// The parent gets the end tag of the element that started the child, so it matches the
		// startElement that led to the push.
		if (previousParser != null) previousParser.endElement(name);
	}

	public void popParser(final String namespaceURI, final String localName, final String name)
	{
		ParserWrapper previousParser = fPreviousParser;
		popParser();
		if (previousParser != null) previousParser.endElement(namespaceURI, localName, name);
	}

	public ParserWrapper getPreviousParser()
	{
		return fPreviousParser;
	}

	public void parse(final File file) throws FileNotFoundException, IOException, SAXException
	{
		// The try-with-resources block closes the stream even when the parse throws.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file)))
		{
			parse(inputStream);
		}
	}

	public void parse(final String text) throws IOException, SAXException
	{
		parse(new StringReader(text));
	}

	public void parse(final URL url) throws IOException, SAXException
	{
		// Only the URL's system id is passed, so the reader opens the URL itself, and relative
		// references resolve against it.
		parse(new InputSource(url.toString()));
	}

	public void parse(final Reader reader) throws IOException, SAXException
	{
		parse(new InputSource(reader));
	}

	public void parse(final InputStream inputStream) throws IOException, SAXException
	{
		parse(new InputSource(inputStream));
	}

	public void parse(final InputSource inputSource) throws IOException, SAXException
	{
		// Uses the shared reader, so the events go to whatever handler is set at that time, which
		// may be a pushed child.
		fXMLReader.parse(inputSource);
	}

	//========================================================================
	// ContentHandler methods
	//========================================================================

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void setDocumentLocator(Locator locator)
	{
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void startDocument()
	{
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void endDocument()
	{
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void startPrefixMapping(String prefix, String uri)
	{
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void endPrefixMapping(String prefix)
	{
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void skippedEntity(String name)
	{
	}

	/*************************************************************
	 * Wraps the SAX attributes and forwards the element.
	 * 
	 *************************************************************/
	
	public void startElement(String namespaceURI, String localName, String rawName, org.xml.sax.Attributes attributes)
	{
		// Wraps the SAX attributes, which the SAX contract makes valid only during this callback.
		startElement(namespaceURI, localName, rawName, new Attributes(attributes));
	}
	
	/*************************************************************
	 * Forwards the element by its raw name with a copy of the attributes.
	 * 
	 *************************************************************/
	public void startElement(final String namespaceURI, final String localName, final String rawName, final Attributes attributes)
	{
		// Copies the attributes into an AttributesImpl, so subclasses may keep the Attributes
		// object after the callback returns.
		startElement(rawName, new Attributes(attributes));
	}

	/*************************************************************
	 * Forwards the end of the element by its raw name.
	 * 
	 *************************************************************/
	public void endElement(String namespaceURI, String localName, String rawName)
	{
		endElement(rawName);
	}

	public void characters(char[] ch, int start, int length)
	{
		// SAX may split one text run over several calls, so the pieces are joined here; text from
		// different elements also collects until resetCharacters is called.
		fBuffer.append(ch, start, length);
	}

	protected String getCharacters()
	{
		return fBuffer.toString();
	}

	/**
	 * Subclasses usually call this at an element boundary, so that getCharacters returns only that
	 * element's text.
	 */
	protected void resetCharacters()
	{
		fBuffer = new StringBuilder();
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	/*************************************************************
	 * This method does nothing.
	 * 
	 *************************************************************/
	public void processingInstruction(String target, String data)
	{
	}

	//========================================================================
	// ErrorHandler methods
	//========================================================================

	/*************************************************************
	 * Method Purpose: To handle the case where an XML document has a warning in it.
	 * 
	 *************************************************************/
	public void warning(SAXParseException exception)
	{
		// Warnings and recoverable errors are printed and not thrown, so they do not stop the
		// parse; the output reads "Warning: id, message ( systemId:line,column )".
		System.out.println(new StringBuilder("<ParserWrapper> Warning: ").append(fIdentifier).append(", ").append(exception.getMessage()).append(" ( ").append(exception.getSystemId()).append(":").append(exception.getLineNumber()).append(",").append(exception.getColumnNumber()).append(" )").toString()); //$NON-NLS-1$ 
	}


	public void error(SAXParseException exception)
	{
		System.out.println(new StringBuilder("<ParserWrapper> Recoverable Error: ").append(fIdentifier).append(", ").append(exception.getMessage()).append(" ( ").append(exception.getSystemId()).append(":").append(exception.getLineNumber()).append(",").append(exception.getColumnNumber()).append(" )").toString()); //$NON-NLS-1$ 
	}

	public void fatalError(SAXParseException exception)
	{
		// Only prints the problem; the parse may still stop, depending on the SAX reader in use.
		System.out.println(new StringBuilder("<ParserWrapper> Fatal Error: ").append(fIdentifier).append(", ").append(exception.getMessage()).append(" (").append(exception.getSystemId()).append(":").append(exception.getLineNumber()).append(",").append(exception.getColumnNumber()).append(" )").toString()); //$NON-NLS-1$ 
	}

	public void setIdentifier(Object identifier)
	{
		fIdentifier = identifier;
	}

	public Object getIdentifier()
	{
		return fIdentifier;
	}

	// 
	// Methods that should be overriden by subclasses.
	// 

	public void startElement(final String rawName, final Attributes attributes)
	{
	}

	/**
	 * Overridden by subclasses; popParser(name) also calls it on the parent.
	 */
	public void endElement(final String rawName)
	{
	}

	/**
	 * A thin wrapper around org.xml.sax.Attributes that provides the attribute access features we need, including
	 * typed getters with default values.
	 */
	public class Attributes
	{
		/**
		 * This inner class is not static, so each instance is tied to an enclosing ParserWrapper.
		 */
		org.xml.sax.Attributes fAttributes = null;

		public Attributes(org.xml.sax.Attributes attributes)
		{
			fAttributes = attributes;
		}

		/**
		 * Creates a copy of the given attributes.
		 */
		public Attributes(Attributes attributes)
		{
			// Makes a snapshot of the wrapped attributes, so later reuse of the SAX object does
			// not change this copy.
			fAttributes = new AttributesImpl(attributes.fAttributes);
		}

		public String getValue(String name)
		{
			return fAttributes.getValue(name);
		}

		public String getValue(String name, String dft)
		{
			String s = fAttributes.getValue(name);
			// Only a missing attribute takes the default; an empty value such as "" is returned as
			// it is.
			if (s == null) s = dft;
			return s;
		}

		public int getInt(String name, int dft)
		{
			int rv = dft;
			String s = fAttributes.getValue(name);
			// A missing attribute gives dft, but a present value that is not numeric, for example
			// "", throws NumberFormatException; "12" gives 12.
			if (s != null) rv = Integer.parseInt(s);
			return rv;
		}

		public long getLong(String name, long dft)
		{
			long rv = dft;
			String s = fAttributes.getValue(name);
			// Follows the same rules as getInt, with the range of a long.
			if (s != null) rv = Long.parseLong(s);
			return rv;
		}

		public boolean getBoolean(String name)
		{
			// A missing attribute counts as false.
			return getBoolean(name, false);
		}

		public boolean getBoolean(String name, boolean dft)
		{
			boolean rv = dft;
			String s = fAttributes.getValue(name);
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" give
			// false and not dft.
			if (s != null) rv = Boolean.valueOf(s);
			return rv;
		}
	}
}
