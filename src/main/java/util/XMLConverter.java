package util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads an XML text with JAXB into an object of the given object's class.
 */
public class XMLConverter {

	public Object convertFromXMLToObject(Object object, String xml) throws JAXBException {
		return JAXBContext.newInstance(object.getClass()).createUnmarshaller().unmarshal(new StringReader(xml));
	}
}
