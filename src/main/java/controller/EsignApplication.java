/*
 * Parses an e-sign response XML into EsignResp. When its status is "1", it passes the first
 * document signature value and the PDF bytes to EsignService, which writes the signed file. main
 * reads ten command-line arguments and a PDF file to drive this. Every failure reaches the caller
 * as an Error, not a checked exception.
 */
package controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.EsignResp;

import service.EsignService;

import util.XMLConverter;

public class EsignApplication {

	public void getSignOnDocument(String responseXml, byte[] pdfBytes, String tickImagePath, 
			String tempFilePath, int serverTime, int pageNumberToInsertSignatureStamp, String nameToShowOnSignatureStamp, String locationToShowOnSignatureStamp, String reasonForSign, int xCo_ordinates, int yCo_ordinates, int signatureWidth, int signatureHeight) throws Exception {
	    
		XMLConverter xmlConverter = new XMLConverter();
	    String errorString = "Cannot sign document some error occured";
	    EsignResp eSignResponse = new EsignResp();
	    try {
			try {
		        // The result is cast to EsignResp, so the converter must return the same type as
		        // the object passed in.
		        eSignResponse = (EsignResp) xmlConverter.convertFromXMLToObject(eSignResponse, responseXml.trim());
			} catch (Exception e) {
				// Error is not an Exception, so the outer catch below does not rewrap this
				// message; it reaches the caller unchanged.
				throw new Error("Exception occured while parsing XML");
			}
	        // Any other status returns without writing output. A null status throws
	        // NullPointerException, which the outer catch turns into the generic Error.
	        if(eSignResponse.getStatus().equalsIgnoreCase("1")) {
	        	TreeMap<Integer, byte[]> pdfSignatureMap= new TreeMap<>();
				List<Long> documentIds = new ArrayList<>();
				List<String> calTimeStamp = new ArrayList<>();
				// The service reads only index 0 of both lists and key 1 of the map, so one entry
				// each is enough.
				documentIds.add(Long.parseLong("1234456"));
				calTimeStamp.add("20210723_194900");
			    pdfSignatureMap.put(1, eSignResponse.getSignatures().getDocSignature()[0].getValue());
				try {
					new EsignService().getSignOnPdf(pdfSignatureMap, documentIds, calTimeStamp, pdfBytes, tickImagePath, tempFilePath, serverTime, pageNumberToInsertSignatureStamp, nameToShowOnSignatureStamp, locationToShowOnSignatureStamp, reasonForSign, xCo_ordinates, yCo_ordinates, signatureWidth, signatureHeight);
				} catch (IOException ioException) {
					throw new Error("Exception occured while signing document");
				}
			}
		} catch (Exception exception) {
			throw new Error(errorString);
		}
	}
	
	public static void main(String[] args) {

		// Silences PDFBox logging for the whole run.
		Logger logger = Logger.getLogger("org.apache.pdfbox");
		logger.setLevel(Level.OFF);
		try {
			// Indexes 0 to 9 are required. Fewer arguments throw ArrayIndexOutOfBoundsException,
			// and a non-numeric page or coordinate throws NumberFormatException; both are rethrown
			// as an Error.
			String xmlResponse = args[0];
			String pdfFilePath = args[1];
			String tickImagePath = args[2];
			String tempFilePath = args[3];
			String nameToShowOnSignatureStamp =args[4];
			String locationToShowOnSignatureStamp = args[5];
			String reasonForSign = args[6];
			int pageNumber = Integer.parseInt(args[7]);
			int xCoord = Integer.parseInt(args[8]);
			int yCoord = Integer.parseInt(args[9]);
			File pdfFile = new File(pdfFilePath);
			byte[] pdfBuffer = Files.readAllBytes(pdfFile.toPath());
			// Fixed values are passed here: 15 minutes are added to the sign date, and the stamp
			// is 150 wide and 50 high.
			new EsignApplication().getSignOnDocument(xmlResponse, pdfBuffer, tickImagePath, tempFilePath, 15, pageNumber, nameToShowOnSignatureStamp, locationToShowOnSignatureStamp, reasonForSign, xCoord, yCoord, 150, 50);
		} catch (Exception e) {
			throw new Error(e);
		}
	}
}
