package com.dorrito.mobile.lib;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {
	/**
	 * Devuelve el registro en formato XML
	 * @param record registro
	 * @param name_tag nombre del contenedor
	 * @return String
	 */
	public static String Record2XML(Record record, String name_tag) {
		// record must not be null; its own getXmlNametag builds the element.
		return record.getXmlNametag(name_tag);
	}
	
	/**
	 * Devuelve el registro formato XML
	 * @param lista registros
	 * @param name_tag nombre del contenedor
	 * @return String
	 */
	public static String ListRecord2XML(List<Record> lista, String name_tag) {
		StringBuffer sb = new StringBuffer ();
		// The wrapper tag is name_tag plus "s". "item" gives <items>…</items>, and an empty list
		// gives just "<items></items>".
		sb.append("<").append(name_tag).append("s").append(">");
		for (Record record : lista) {
			sb.append(Record2XML(record,name_tag));
		}
		sb.append("</").append(name_tag).append("s").append(">");
		return sb.toString();
	}

	/**
	 * Convierte un objeto Document a una cadena XML
	 * @param doc objeto Document
	 * @return cadena XML
	 * @throws Exception
	 */
	public static String Document2String(Document doc ) throws Exception {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // No output properties are set, so the serialized form follows the platform Transformer
        // defaults.
        Transformer transformer = tFactory.newTransformer();

        DOMSource source = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        transformer.transform(source, result);
        String xmlString = sw.toString();
        return xmlString;
	}
	
	/**
	 * Convierte una cadena XML a un objeto Document
	 * @param xmlString cadena XML
	 * @return objeto Document
	 * @throws Exception
	 */
	public Document String2Document(String xmlString ) throws Exception {
		 // This is an instance method, unlike the other methods here, so it needs an XMLUtil
		 // object.
		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		 // no resolver entidades externas
		 dbf.setExpandEntityReferences(false);
		 // Features must be set on the factory before newDocumentBuilder, because only builders
		 // created afterwards pick them up.
		 try {
			 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 } catch (Exception e) {
			 // el parser no admite estas características
		 }
		 DocumentBuilder db = dbf.newDocumentBuilder();
		 Document xmlDocument = db.parse(new InputSource(new StringReader(xmlString)));
		 return xmlDocument;
	}

}
