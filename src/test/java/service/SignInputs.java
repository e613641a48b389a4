/*
 * Builds the fixtures that the signing tests share and reads the signed PDF back with PDFBox.
 * SIGNATURE is a fixed block of bytes that response() base64-encodes into the DocSignature element
 * and that signature() compares against the PDF's signature contents. pdf() and tick() make the
 * input document and stamp image, and stamp() and stampText() report on the widget of the first
 * signature field.
 */
package service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Test input made in a temporary folder (a two-page Letter PDF, a PNG tick, a response XML) and
 * read-backs of the signed PDF.
 */
public class SignInputs {

	/**
	 * Seeding with 1 gives every run and every test the same 3000 bytes.
	 */
	public static final byte[] SIGNATURE = new byte[3000];
	static {
		new Random(1).nextBytes(SIGNATURE);
	}

	public static byte[] pdf() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			// Two Letter pages of 612 by 792 points let tests target page 2 and pages outside 1 to
			// 2.
			doc.addPage(new PDPage(PDRectangle.LETTER));
			doc.addPage(new PDPage(PDRectangle.LETTER));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	public static String tick(Path dir) throws IOException {
		File file = dir.resolve("tick.png").toFile();
		// A new TYPE_INT_RGB image is all black, which is enough for a readable PNG.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	public static String response(String status) {
		// The MIME encoder wraps the base64 text into 76-character lines separated by CRLF, so
		// DocSignature's text contains line breaks that parsing must get through.
		return "<EsignResp ver=\"2.1\" status=\"" + status + "\" txn=\"T1\"><UserX509Certificate>MIIB</UserX509Certificate><Signatures><DocSignature id=\"1\">"
				+ Base64.getMimeEncoder().encodeToString(SIGNATURE) + "</DocSignature></Signatures></EsignResp>";
	}

	/** Checks the input is kept as the output's start and the contents begin with the bytes, then zeros. */
	public static PDSignature signature(byte[] input, byte[] output, byte[] expected) throws IOException {
		// An unchanged prefix shows the signature was appended as an incremental update rather
		// than rewriting the file.
		assertArrayEquals(input, Arrays.copyOf(output, input.length));
		try (PDDocument doc = PDDocument.load(output)) {
			// Exactly one signature dictionary is allowed, so a second signing pass would fail
			// here.
			assertEquals(1, doc.getSignatureDictionaries().size());
			PDSignature signature = doc.getSignatureDictionaries().get(0);
			// getContents reads the signature's byte range out of the saved file bytes themselves.
			byte[] contents = signature.getContents(output);
			assertArrayEquals(expected, Arrays.copyOf(contents, expected.length));
			// The reserved space after the expected bytes must be all zeros; for the 3000-byte
			// fixture, that is everything from index 3000 on.
			assertArrayEquals(new byte[contents.length - expected.length], Arrays.copyOfRange(contents, expected.length, contents.length));
			return signature;
		}
	}

	/** The stamp's one-based page and rectangle. */
	public static String stamp(byte[] output) throws IOException {
		try (PDDocument doc = PDDocument.load(output)) {
			PDAnnotationWidget widget = doc.getSignatureFields().get(0).getWidgets().get(0);
			// indexOf returns a zero-based page index, hence the + 1. The rectangle prints as
			// lower-left x, lower-left y, upper-right x, upper-right y.
			return (doc.getPages().indexOf(widget.getPage()) + 1) + " " + widget.getRectangle();
		}
	}

	/** The stamp's appearance stream as text. */
	public static String stampText(byte[] output) throws IOException {
		try (PDDocument doc = PDDocument.load(output)) {
			// ISO-8859-1 maps each stream byte to exactly one character, so operators and text can
			// be matched as plain strings.
			return new String(doc.getSignatureFields().get(0).getWidgets().get(0).getAppearance().getNormalAppearance().getAppearanceStream().getContentStream().toByteArray(), "ISO-8859-1");
		}
	}
}
