// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, written for this project.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the properties are written in the method's namespace */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** the text of the method's Result element (its toString() is that text), or null if there was none */
	public Object getResponse() {
		return bodyIn;
	}
}
