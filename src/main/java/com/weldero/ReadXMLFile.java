/*
 * Fetches a daily currency-rate XML document and prints the rates for the codes in CODES. The
 * constructor opens the URL given by the daily.exchange system property, or a fixed default, and
 * passes the stream to a SAX parser with the handler field. The handler keeps flags and the latest
 * values across callbacks: a start tag arms a flag, the next characters call stores the text and
 * clears the flag, and a record is printed when its Value text arrives. Fetch and parse errors are
 * printed as stack traces, not thrown.
 */
package com.weldero;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReadXMLFile {

	final String[] CODES = {"USD", "EUR", "GBP", "BYN"};
	/**
	 * The source can be overridden with -Ddaily.exchange on the command line; otherwise the
	 * built-in default is used.
	 */
	final String DAILY_exchange = System.getProperty("daily.exchange", "http://www.cbr.ru/scripts/XML_daily.asp?date_req=26/01/2018");

	ReadXMLFile() {

		try {
			URL url = new URL(DAILY_exchange);
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs from the remote document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			// handler is already set at this point, because field initializers run before the
			// constructor body even when the field is declared further down.
			saxParser.parse(is, handler);			
			is.close();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relies on element order within each record: NumCode, CharCode, Nominal and Name must come
	 * before Value, since the Value text prints whatever values were stored last.
	 */
	DefaultHandler handler = new DefaultHandler() {

		String date = null;
		String market = null;
		
		String numcode = null;
		String charcode = null;
		String nominal = null;
		String value = null;
		String name = null;
		
		boolean t_numcode = false;
		boolean t_charcode = false;
		boolean t_nominal = false;
		boolean t_value = false;
		boolean t_name = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

			// Attribute 0 is taken as the date and attribute 1 as the name only when their local
			// names match ignoring case; otherwise the printed value stays null.
			if (qName.equalsIgnoreCase("ValCurs")) {
				if (attributes.getLocalName(0).equalsIgnoreCase("Date")) {
					date = attributes.getValue(0);
				}
				if (attributes.getLocalName(1).equalsIgnoreCase("name")) {
					market = attributes.getValue(1);
				}
				System.out.println("Date = '" + date + "', '" + market + "'");				
			}

			if (qName.equalsIgnoreCase("NumCode")) {
				t_numcode = true;
			}

			if (qName.equalsIgnoreCase("CharCode")) {
				t_charcode = true;
			}

			if (qName.equalsIgnoreCase("Nominal")) {
				t_nominal = true;
			}
			
			if (qName.equalsIgnoreCase("Name")) {
				t_name = true;
			}
			
			if (qName.equalsIgnoreCase("Value")) {
				t_value = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {

			// Each flag is cleared by the first text chunk after its start tag, so later text,
			// such as whitespace after the closing tag, is not stored.
			if (t_numcode) {
				numcode = new String(ch, start, length);
				t_numcode = false;
			}

			if (t_charcode) {
				charcode = new String(ch, start, length);
				t_charcode = false;
			}

			if (t_nominal) {
				nominal = new String(ch, start, length);
				t_nominal = false;
			}
			
			if (t_name) {
				name = new String(ch, start, length);
				t_name = false;
			}
			
			if (t_value) {
				value = new String(ch, start, length);
				t_value = false;
				// Only records whose CharCode is in CODES are printed, compared ignoring case, so
				// "usd" still matches USD; other currencies are parsed and dropped.
				for (int i = 0; i < CODES.length; i++){
					if (CODES[i].equalsIgnoreCase(charcode)){
						System.out.println("Numcode = " + numcode + ", charcode = " + charcode + 
								", nominal = " + nominal + ", value = " + value + " " + name);
						break;
					}
				}
			}
		}
	};

	public static void main(String argv[]) {
		new ReadXMLFile();
		// Ends with status 0 whether or not the fetch succeeded, since the constructor only prints
		// its errors.
		System.exit(0);
	}
}
