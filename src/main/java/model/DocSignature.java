package model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A DocSignature element; its base64 text is decoded into the signature bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DocSignature {
	
	@XmlValue
	private byte[] value;
	
	public byte[] getValue() {
		return value;
	}
}
