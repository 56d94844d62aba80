/*
 * Feeds ReadXMLFile an exchange-rate address through the daily.exchange system property and
 * compares what its constructor prints to System.out. The @After method clears the property, so
 * each test sets its own address.
 */
package com.weldero;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class ReadXMLFileTest {
	
	/**
	 * Of the five Valute entries, the expected output leaves out JPY (nominal 100), so the reader
	 * prints only the currencies it lists.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ValCurs Date=\"01.02.2026\" name=\"Market\">\n"
		+ valute("840", "USD", "1", "Dollar", "80,10") + valute("978", "EUR", "1", "Euro", "90,20")
		+ valute("392", "JPY", "100", "Yen", "50,30") + valute("826", "GBP", "1", "Pound", "100,40")
		+ valute("933", "BYN", "1", "Ruble", "27,50") + "</ValCurs>\n";
	
	private static String valute(String num, String code, String nominal, String name, String value){
		return "<Valute><NumCode>" + num + "</NumCode><CharCode>" + code + "</CharCode><Nominal>" + nominal
			+ "</Nominal><Name>" + name + "</Name><Value>" + value + "</Value></Valute>\n";
	}
	
	private static String read(String address) throws Exception {
		System.setProperty("daily.exchange", address);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			new ReadXMLFile();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}
	
	@After
	public void clearProperty(){
		System.clearProperty("daily.exchange");
	}
	
	@Test
	public void printsTheDateAndTheListedCurrenciesOnly() throws Exception {
		File file = new File(TestFolder.DIR, "daily.xml");
		TestFolder.write(file, XML);
		// The expected lines end with the platform line separator, matching what println writes
		// through the captured stream.
		String n = System.lineSeparator();
		assertEquals("Date = '01.02.2026', 'Market'" + n
			+ "Numcode = 840, charcode = USD, nominal = 1, value = 80,10 Dollar" + n
			+ "Numcode = 978, charcode = EUR, nominal = 1, value = 90,20 Euro" + n
			+ "Numcode = 826, charcode = GBP, nominal = 1, value = 100,40 Pound" + n
			+ "Numcode = 933, charcode = BYN, nominal = 1, value = 27,50 Ruble" + n, read(file.toURI().toString()));
	}
	
	@Test
	public void unreachableAddressPrintsNothing() throws Exception {
		// Binding port 0 and then closing the socket yields a local port that no longer has a
		// listener, so the connection fails and the reader must print nothing.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals("", read("http://127.0.0.1:" + port + "/daily"));
	}
}
