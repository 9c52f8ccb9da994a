// Stand-in for ksoap2's org.ksoap2.SoapEnvelope, written for this project (ksoap2 is not served here).
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public int version;
	/** the request's method object */
	public Object bodyOut;
	/** the text of the method's Result element, set by the transport */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
