/*
 * Runs CommentParser over a parsed object to fill an ObjectDoc, serialises its XML with a JAXP
 * transformer and compares the whole string.
 */
package com.weldero.oscript.parser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oscript.documentation.ObjectDoc;
import com.weldero.oscript.parser.Parsed;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class CommentParserTest {

	@Test
	void docCommentsBecomeObjectXml() throws Exception {
		Parsed p = Parsed.file("package p\n/** A greeter. */\npublic object Greeter inherits p::Base\n"
				+ "\tpublic String fName = 'x'\n"
				+ "\t/**\n\t * Greets.\n\t * @param {String} [who] the name\n\t * @return {String} the greeting\n\t */\n"
				+ "\tfunction String Greet( String who = 'you' )\n\t\treturn who\n\tend\nend\n");
		ObjectDoc objDoc = new ObjectDoc();
		// Visiting the AST together with the token stream fills objDoc in place; nothing is
		// returned.
		p.ast.accept(new CommentParser(p.tokens, objDoc));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(objDoc.toXML(doc));
		StringWriter out = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Leaving out the XML declaration makes the output start directly at the object element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		// fName has no doc comment, so it is marked synthetic and has an empty description. Greet
		// has no written modifier, so it prints modifier="". Its description keeps the comment's
		// leading space and trailing newline, while the tag texts come out trimmed.
		assertEquals("<object name=\"p::Greeter\" parent=\"p::Base\"><![CDATA[ A greeter. ]]><fields>"
				+ "<field modifier=\"public\" name=\"fName\" synthetic=\"true\" type=\"String\"><description/><tags/></field>"
				+ "<function modifier=\"\" name=\"Greet\" type=\"String\"><description><![CDATA[ Greets.\n]]></description><tags>"
				+ "<param depth=\"0\" name=\"who\" optional=\"true\" type=\"String\"><![CDATA[the name]]></param>"
				+ "<return type=\"String\"><![CDATA[the greeting]]></return></tags>"
				+ "<params><param name=\"who\" optional=\"true\" type=\"String\"/></params></function></fields></object>",
				out.toString());
	}
}
