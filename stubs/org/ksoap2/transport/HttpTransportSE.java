// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE, written for this project: a SOAP 1.1 call over HttpURLConnection.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url.trim();
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] body = requestXml(envelope).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setFixedLengthStreamingMode(body.length);
		try {
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
			byte[] answer = readAll(in);
			String fault = null;
			Element response = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
				response = firstChildElement(firstElement(root, "Body", false));
			} catch (Exception e) {
				if (code >= 200 && code < 300)
					throw new IOException("Unreadable SOAP answer from " + url + ": " + e, e);
			}
			if (response != null && "Fault".equals(response.getLocalName()) && SOAP_ENV.equals(response.getNamespaceURI())) {
				Element faultString = firstElement(response, "faultstring", false);
				fault = faultString != null ? faultString.getTextContent() : response.getTextContent();
			}
			// A fault becomes a plain IOException carrying the faultstring text, whereas ksoap2
			// itself throws its SoapFault, a subclass of IOException.
			if (fault != null)
				throw new IOException("SOAP fault: " + fault);
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " from " + url);
			Element result = response == null ? null : firstElement(response, "Result", true);
			// bodyIn gets the Result element's text as a String, or null if there is none, whereas
			// ksoap2 itself parses the body into a SoapPrimitive or SoapObject.
			envelope.bodyIn = result == null ? null : result.getTextContent();
		} finally {
			connection.disconnect();
		}
	}

	private static String requestXml(SoapEnvelope envelope) {
		SoapObject method = (SoapObject) envelope.bodyOut;
		boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
		String tag = dotNet ? method.getName() : "n0:" + method.getName();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"").append(SOAP_ENV).append("\">");
		xml.append("<v:Header /><v:Body><").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(method.getNamespace())).append("\">");
		for (PropertyInfo property : method.getProperties()) {
			String name = property.getName();
			if (property.getValue() == null)
				xml.append('<').append(name).append(" i:nil=\"true\" />");
			else
				xml.append('<').append(name).append('>').append(escape(String.valueOf(property.getValue())))
						.append("</").append(name).append('>');
		}
		xml.append("</").append(tag).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	/** the first element under parent (depth first) whose local name is name, or ends with it when suffix is set */
	private static Element firstElement(Node parent, String name, boolean suffix) {
		if (parent == null)
			return null;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String local = child.getLocalName();
			if (suffix ? local.endsWith(name) : local.equals(name))
				return (Element) child;
			Element found = firstElement(child, name, suffix);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Element firstChildElement(Node parent) {
		if (parent == null)
			return null;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return (Element) child;
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in == null)
			return bytes.toByteArray();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
