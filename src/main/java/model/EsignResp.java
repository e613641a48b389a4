package model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The eSign response, root element EsignResp; only its status and signatures are read, other
 * elements and attributes are ignored.
 */
@XmlRootElement(name = "EsignResp")
@XmlAccessorType(XmlAccessType.FIELD)
public class EsignResp {
	
	@XmlAttribute(name = "status")
	private String status;
	@XmlElement(name = "Signatures")
	private Signatures signatures;
	
	public String getStatus() {
		return status;
	}
	public Signatures getSignatures() {
		return signatures;
	}
}
