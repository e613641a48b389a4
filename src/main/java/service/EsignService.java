/*
 * Signs an in-memory PDF with signature bytes computed elsewhere and draws a visible stamp holding
 * a tick image and signer text. getSignOnPdf loads the bytes, sets the signature dictionary and
 * date, and places the stamp rectangle. It builds the appearance template with
 * createVisibleSignature and registers this object as the signer. Then, under the class lock, it
 * points the static PdfSigneture map at the caller's map and calls saveIncrementalForSign. PDFBox
 * calls sign during that save, and sign returns the bytes at key 1, so the map must be set before
 * the save runs.
 */
package service;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import model.SaveIncrementalSignObject;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;

public class EsignService implements SignatureInterface {
	
	/**
	 * Set only on the visual-signature branch and closed in the finally block of getSignOnPdf.
	 */
	public SignatureOptions options = null;
	
	/**
	 * Shared by all instances. It is replaced on each call under the class lock, and sign reads
	 * only key 1.
	 */
	public static Map PdfSigneture = new TreeMap();	

	public void getSignOnPdf(Map<Integer,byte[]> pdfSignatureMap,List<Long> documentIds, List<String> calTimeStamp,byte[] pdfArrayBytes, String tickImagePath, String tempFilePath, int serverTime, int pageNumberToInsertStamp, String name, String location, String reasonForSign, int xCo_ordinates, int yCo_ordinates, int signatureWidth, int signatureHeight) throws Exception{
		// Used when the requested page is out of range. In a 5-page document, a request for 7 or 0
		// stamps page 1, while a request for 3 stamps page 3.
		int pageNumForStamp = 1;
		PDDocument documentFinal = null;
		FileInputStream imageFile = null;
		FileOutputStream fos = null;
		try {
			File outFile = new File(tempFilePath);
			imageFile = new FileInputStream(tickImagePath);
			fos = new FileOutputStream(outFile);
			PDVisibleSigProperties visibleSignatureProp = new PDVisibleSigProperties();
			documentFinal = PDDocument.load(pdfArrayBytes);
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			Calendar cal = GregorianCalendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// Only the first entry is used, so the list must not be empty; the value must match
			// yyyyMMdd_HHmmss.
			String timeStamp = calTimeStamp.get(0);
			try {
				// On a parse failure the stack trace is printed and the calendar keeps the current
				// time.
				cal.setTime(dateFormat.parse(timeStamp));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A serverTime of 15 moves the sign date 15 minutes later.
			cal.add(Calendar.MINUTE, serverTime);
			signature.setSignDate(cal);
			documentFinal.setDocumentId(documentIds.get(0));
			// The stamp shows Date.toString of the shifted time, in the JVM default time zone.
			String dateToShowInSignature = cal.getTime().toString();
			int pageCount = documentFinal.getNumberOfPages();
			if (pageNumberToInsertStamp <= pageCount && pageNumberToInsertStamp > 0)
				pageNumForStamp = pageNumberToInsertStamp;
			Rectangle2D humanRect = new Rectangle2D.Float(xCo_ordinates, yCo_ordinates, signatureWidth, signatureHeight);
			// The rectangle is computed from the page's media box, so it depends on the chosen
			// page's size.
			PDRectangle rect = createStampRectangle(documentFinal, humanRect, pageNumForStamp);
			// buildSignature below reads the tick image from this stream.
			PDVisibleSignDesigner visibleSig = new PDVisibleSignDesigner(documentFinal, imageFile, pageNumForStamp);
			visibleSig.xAxis(xCo_ordinates).yAxis(yCo_ordinates).zoom(-95.0F).signatureFieldName("signature");
			// The fixed signer name, location and reason here feed only the first template. The
			// second setVisualSignature call below replaces it with the stamp built from the
			// method's arguments.
			visibleSignatureProp.signerName("name").signerLocation("location").signatureReason("Security").preferredSize(0).page(pageNumForStamp - 1).visualSignEnabled(true).setPdVisibleSignature(visibleSig).buildSignature();
			try {
				if (visibleSignatureProp.isVisualSignEnabled()) {
					options = new SignatureOptions();
					options.setVisualSignature(visibleSignatureProp);
					// getPage is zero-based, matching pageNumForStamp - 1 set above.
					options.setPage(visibleSignatureProp.getPage());
					options.setVisualSignature(createVisibleSignature(documentFinal, pageNumForStamp, rect, tickImagePath, name, location, dateToShowInSignature, reasonForSign));
					// Registers this object as the SignatureInterface; its sign method runs later,
					// during saveIncremental, not here.
					documentFinal.addSignature(signature, this, this.options);
				} else {
					documentFinal.addSignature(signature, this);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// Replacing the map and saving happen under one class lock, and saveIncrementalForSign
			// locks the same class. As a result, sign cannot read a map set by another thread's
			// call.
			synchronized (EsignService.class) {
				SaveIncrementalSignObject saveIncrementalSignObject = new SaveIncrementalSignObject();
				saveIncrementalSignObject.setFos(fos);
				saveIncrementalSignObject.setPDDocumentFromFile(documentFinal);
				PdfSigneture.clear();
				PdfSigneture = pdfSignatureMap;
				saveIncrementalForSign(saveIncrementalSignObject);
			} 
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new Error(exception);
		} finally {
			// The document was already closed by saveIncrementalForSign; closing it again here
			// also covers paths that never reached the save.
			IOUtils.closeQuietly(imageFile);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(documentFinal);
			IOUtils.closeQuietly(options);
		} 
	}

	/**
	 * Measures x from the right edge of the page and y from the bottom. For a page 612 wide with x
	 * 100, width 150, y 200 and height 50, the rectangle runs from 362 to 512 across and from 200
	 * to 250 up.
	 */
	private static PDRectangle createStampRectangle(PDDocument doc, Rectangle2D humanRect, int pageNumToStamp) {
		float x = (float) humanRect.getX();
		float y = (float) humanRect.getY();
		float width = (float) humanRect.getWidth();
		float height = (float) humanRect.getHeight();
		PDPage page = doc.getPage(pageNumToStamp - 1);
		PDRectangle rect = new PDRectangle();
		rect.setUpperRightX(page.getMediaBox().getWidth() - x);
		rect.setLowerLeftX(page.getMediaBox().getWidth() - x - width);
		rect.setLowerLeftY(y);
		rect.setUpperRightY(y + height);
		return rect;
	}

	/**
	 * Builds a one-page document the size of the target page, holding a signature field whose
	 * widget uses rect. It returns that document saved to bytes, to serve as the visual signature
	 * template.
	 */
	private static InputStream createVisibleSignature(PDDocument srcDoc, int pageNum, PDRectangle rect, String tickImage, String nameToShowInSignature, String locationToShowInSignature, String dateToShowInSignature, String reasonForSignatureSign) throws IOException {
	    PDDocument doc = new PDDocument();
	    try {
			File imageFile = new File(tickImage);
			PDPage page = new PDPage(srcDoc.getPage(pageNum - 1).getMediaBox());
			doc.addPage(page);
			PDAcroForm acroForm = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acroForm);
			PDSignatureField signatureField = new PDSignatureField(acroForm);
			PDAnnotationWidget widget = signatureField.getWidgets().get(0);
			List<PDField> acroFormFields = acroForm.getFields();
			// Marks the AcroForm as direct, so it is written inline in the catalog instead of as a
			// separate indirect object.
			acroForm.getCOSObject().setDirect(true);
			acroFormFields.add(signatureField);
			widget.setRectangle(rect);
			PDStream stream = new PDStream(doc);
			PDFormXObject form = new PDFormXObject(stream);
			PDResources res = new PDResources();
			form.setResources(res);
			form.setFormType(1);
			// The form's bounding box starts at the origin and has the rectangle's size, so
			// drawing coordinates inside it are local to the stamp.
			PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
			float height = bbox.getHeight();
			form.setBBox(bbox);
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
			appearance.setNormalAppearance(appearanceStream);
			widget.setAppearance(appearance);
			try {
				PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream);
				cs.addRect(-5000.0F, -5000.0F, 2000.0F, 2000.0F);
				cs.fill();
				cs.saveGraphicsState();
				// The image is drawn at a quarter of its size; for example, a 200 by 200 image
				// covers 50 by 50 units.
				cs.transform(Matrix.getScaleInstance(0.25F, 0.25F));
				PDImageXObject img = PDImageXObject.createFromFileByExtension(imageFile, doc);
				cs.drawImage(img, 0.0F, 0.0F);
				cs.restoreGraphicsState();
				PDType1Font font = PDType1Font.TIMES_ITALIC;
				cs.beginText();
				cs.setFont(font, 8.0F);
				// Text starts 8 units in from the left and 8 below the top, with 8-unit lines.
				// With a height of 50 and all five lines shown, the baselines fall at 42, 34, 26,
				// 18 and 10.
				cs.newLineAtOffset(8.0F, height - 8.0F);
				cs.setLeading(8.0F);
				if (nameToShowInSignature != null && !nameToShowInSignature.trim().isEmpty()) {
					cs.showText("Digitally Signed by:");
					cs.newLine();
					cs.showText("Name:" + nameToShowInSignature);
				} 
				if (locationToShowInSignature != null && !locationToShowInSignature.trim().isEmpty()) {
					cs.newLine();
					cs.showText("Location:" + locationToShowInSignature);
				} 
				if (reasonForSignatureSign != null && !reasonForSignatureSign.trim().isEmpty()) {
					cs.newLine();
					cs.showText("Reason:"+ reasonForSignatureSign);
				} 
				// The date line appears only when at least one of name, location or reason is
				// non-blank. With all three blank, the stamp shows only the image.
				if ((nameToShowInSignature != null && !nameToShowInSignature.trim().isEmpty()) || (locationToShowInSignature != null && !locationToShowInSignature.trim().isEmpty()) || (reasonForSignatureSign != null && !reasonForSignatureSign.trim().isEmpty())) {
					cs.newLine();
					cs.showText("Date:" + dateToShowInSignature.trim());
				} 
				cs.endText();
				cs.close();
			} catch (Exception exception) {
				throw new Error(exception);
			} 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			doc.save(baos);
			// The byte copy lets the template outlive doc, which the finally block closes.
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception exception) {
			throw new Error(exception);
		} finally {
			doc.close();
		} 
	}

	/**
	 * Static and synchronized, so saves from all instances run one at a time. The document is
	 * always closed; a save failure is printed and thrown as an Error.
	 */
	public static synchronized void saveIncrementalForSign(SaveIncrementalSignObject saveIncrementalObject) {
		PDDocument documentFinal = null;
	    try {
			documentFinal = saveIncrementalObject.getPDDocumentFromFile();
			// Appends only the changes after the original bytes. PDFBox calls sign during this
			// write to get the signature bytes it embeds.
			documentFinal.saveIncremental(saveIncrementalObject.getFos());
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new Error(exception);
		} finally {
			try {
				documentFinal.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 
	}

	// Returns the externally computed signature bytes supplied for this document.
	@Override
	public byte[] sign(InputStream content) throws IOException {
		// The content passed in is not read; the result depends only on the map set by
		// getSignOnPdf, where EsignApplication stores the value at key 1.
		if (PdfSigneture.get(1) != null) {
			return (byte[]) PdfSigneture.get(1);
		} 
		throw new Error("Cannot sign document");
	}
}
