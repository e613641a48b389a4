package model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The Signatures element of the eSign response, one DocSignature per signed document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Signatures {
	
	@XmlElement(name = "DocSignature")
	private DocSignature[] docSignature;
	
	public DocSignature[] getDocSignature() {
		return docSignature;
	}
}
