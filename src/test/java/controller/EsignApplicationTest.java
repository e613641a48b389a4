/*
 * Drives EsignApplication through main and getSignOnDocument, using fixtures that SignInputs
 * writes into a fresh temporary folder for each test: a two-page PDF, a tick image and a response
 * XML with a status chosen per test. The success cases read the written PDF back to check the
 * signature date and the stamp's page and rectangle. The failure cases check that an Error is
 * thrown and that no output file appears.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.SignInputs;

public class EsignApplicationTest {

	@TempDir
	Path dir;

	@Test
	public void mainSignsThePageAskedForWithTheResponseSignature() throws Exception {
		byte[] input = SignInputs.pdf();
		Path pdf = Files.write(dir.resolve("in.pdf"), input);
		Path out = dir.resolve("out.pdf");
		// The ten arguments are response XML, input path, tick path, output path, name, location,
		// reason, page and two numbers. The expected rectangle has its right edge 100 in from the
		// 612-point Letter width: 612 − 100 = 512, 512 − 150 = 362, and its top is 50 + 50 = 100.
		EsignApplication.main(new String[] { SignInputs.response("1"), pdf.toString(), SignInputs.tick(dir), out.toString(), "Asha", "Pune", "Approval", "2", "100", "50" });
		byte[] output = Files.readAllBytes(out);
		// GregorianCalendar months start at zero, so 6 is July. The expected time is 20:04,
		// fifteen minutes after the 19:49 that passing 0 minutes gives in the next test.
		assertEquals(new GregorianCalendar(2021, 6, 23, 20, 4, 0).getTimeInMillis(), SignInputs.signature(input, output, SignInputs.SIGNATURE).getSignDate().getTimeInMillis());
		assertEquals("2 [362.0,50.0,512.0,100.0]", SignInputs.stamp(output));
	}

	@Test
	public void getSignOnDocumentTakesTheCallersMinutesAndStampSize() throws Exception {
		byte[] input = SignInputs.pdf();
		Path out = dir.resolve("out.pdf");
		// With 0 minutes, page 1 and a 200 by 60 stamp at 100, 50, the rectangle becomes 612 − 100
		// − 200 = 312 to 512 across and 50 to 110 up.
		new EsignApplication().getSignOnDocument(SignInputs.response("1"), input, SignInputs.tick(dir), out.toString(), 0, 1, "Asha", "Pune", "Approval", 100, 50, 200, 60);
		byte[] output = Files.readAllBytes(out);
		assertEquals(new GregorianCalendar(2021, 6, 23, 19, 49, 0).getTimeInMillis(), SignInputs.signature(input, output, SignInputs.SIGNATURE).getSignDate().getTimeInMillis());
		assertEquals("1 [312.0,50.0,512.0,110.0]", SignInputs.stamp(output));
	}

	@Test
	public void getSignOnDocumentWritesNothingUnlessStatusIsOneAndRejectsBadXml() throws Exception {
		Path out = dir.resolve("out.pdf");
		new EsignApplication().getSignOnDocument(SignInputs.response("0"), SignInputs.pdf(), SignInputs.tick(dir), out.toString(), 15, 1, "Asha", "Pune", "Approval", 100, 50, 150, 50);
		assertFalse(Files.exists(out));
		// The response is cut off mid-tag, so parsing fails and the Error's message must match
		// this text exactly.
		Error error = assertThrows(Error.class, () -> new EsignApplication().getSignOnDocument("<EsignResp status=\"1\"><Sig", SignInputs.pdf(), SignInputs.tick(dir), out.toString(), 15, 1, "Asha", "Pune", "Approval", 100, 50, 150, 50));
		assertEquals("Exception occured while parsing XML", error.getMessage());
		assertFalse(Files.exists(out));
	}

	@Test
	public void mainEndsInAnErrorOnMissingOrNonNumericArguments() throws Exception {
		Path pdf = Files.write(dir.resolve("in.pdf"), SignInputs.pdf());
		String tick = SignInputs.tick(dir);
		String out = dir.resolve("out.pdf").toString();
		// Nine arguments, one short of ten, and then a non-numeric page must each end in an Error
		// before any output is written.
		assertThrows(Error.class, () -> EsignApplication.main(new String[] { SignInputs.response("1"), pdf.toString(), tick, out, "Asha", "Pune", "Approval", "2", "100" }));
		assertThrows(Error.class, () -> EsignApplication.main(new String[] { SignInputs.response("1"), pdf.toString(), tick, out, "Asha", "Pune", "Approval", "two", "100", "50" }));
		assertFalse(Files.exists(dir.resolve("out.pdf")));
	}
}
