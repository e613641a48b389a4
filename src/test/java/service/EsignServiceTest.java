/*
 * Calls EsignService.getSignOnPdf directly with one-entry signature maps, id lists and timestamp
 * lists. It checks where the stamp lands, what the signature contents hold, that concurrent calls
 * keep their inputs apart, and which stamp lines appear. The sign helper fixes the timestamp and
 * the 15 minutes, varies only the signature, page and text, and returns the bytes written to
 * out.pdf.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EsignServiceTest {

	@TempDir
	Path dir;

	private byte[] sign(byte[] input, byte[] signature, int page, String name, String location, String reason) throws Exception {
		TreeMap<Integer, byte[]> signatureMap = new TreeMap<>();
		signatureMap.put(1, signature);
		Path out = dir.resolve("out.pdf");
		// The map key and the single id are both 1. The timestamp reads as 23 July 2021 19:49:00,
		// and adding 15 minutes gives the 20:04 date seen in the stamp text.
		new EsignService().getSignOnPdf(signatureMap, Collections.singletonList(1L), Collections.singletonList("20210723_194900"), input, SignInputs.tick(dir), out.toString(), 15, page, name, location, reason, 100, 50, 150, 50);
		return Files.readAllBytes(out);
	}

	@Test
	public void getSignOnPdfPutsTheMapSignatureOnPageOneForAPageOutsideTheDocument() throws Exception {
		byte[] input = SignInputs.pdf();
		// Only the first 500 of the 3000 fixture bytes are kept, so the check expects those 500
		// bytes followed by zeros.
		byte[] signature = Arrays.copyOf(SignInputs.SIGNATURE, 500);
		// Page 0 lies below the range and page 3 lies past the two pages; both must fall back to
		// page 1 with the same rectangle.
		for (int page : new int[] { 0, 3 }) {
			byte[] output = sign(input, signature, page, "Asha", "Pune", "Approval");
			SignInputs.signature(input, output, signature);
			assertEquals("1 [362.0,50.0,512.0,100.0]", SignInputs.stamp(output));
		}
		// More than the 9472 bytes kept for the contents: the failed save must not pass as done.
		assertThrows(Error.class, () -> sign(input, new byte[12000], 1, "Asha", "Pune", "Approval"));
	}

	@Test
	public void concurrentSignsOnTwoServicesEachKeepTheirOwnSignature() throws Exception {
		byte[] input = SignInputs.pdf();
		String tick = SignInputs.tick(dir);
		Thread[] threads = new Thread[2];
		// Holding the class lock lines both calls up at it, so they reach it at the same time.
		synchronized (EsignService.class) {
			for (int i = 0; i < 2; i++) {
				TreeMap<Integer, byte[]> signatureMap = new TreeMap<>();
				// Lengths 100 and 101 differ, so a thread that wrote the other's signature fails
				// its own contents check.
				signatureMap.put(1, Arrays.copyOf(SignInputs.SIGNATURE, 100 + i));
				String out = dir.resolve("out" + i + ".pdf").toString();
				threads[i] = new Thread(() -> {
					try {
						new EsignService().getSignOnPdf(signatureMap, Collections.singletonList(1L), Collections.singletonList("20210723_194900"), input, tick, out, 15, 1, "Asha", "Pune", "Approval", 100, 50, 150, 50);
					} catch (Exception e) {
						// An Error here only ends that thread. The test sees the failure later,
						// when the file is missing or its check fails.
						throw new Error(e);
					}
				});
				threads[i].start();
			}
			// Each thread is waited on until it has finished or is blocked on a lock this thread
			// owns, as getLockOwnerId reports. Leaving the block then releases both threads
			// together.
			for (Thread thread : threads)
				while (thread.isAlive() && ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockOwnerId() != Thread.currentThread().getId())
					Thread.sleep(10);
		}
		for (int i = 0; i < 2; i++) {
			// Joining first makes sure the thread has finished writing before the file is read.
			threads[i].join();
			SignInputs.signature(input, Files.readAllBytes(dir.resolve("out" + i + ".pdf")), Arrays.copyOf(SignInputs.SIGNATURE, 100 + i));
		}
	}

	@Test
	public void stampShowsOnlyTheLinesThatAreNotBlank() throws Exception {
		// A blank name and a null location hide the signer lines, while the reason and date lines
		// remain.
		String text = SignInputs.stampText(sign(SignInputs.pdf(), SignInputs.SIGNATURE, 1, " ", null, "Approval"));
		assertFalse(text.contains("Digitally Signed by:") || text.contains("Name:") || text.contains("Location:"));
		assertTrue(text.contains("(Reason:Approval)") && text.contains("(Date:Fri Jul 23 20:04:00 "));
		// When the reason is also null, neither the reason line nor the date line is written.
		text = SignInputs.stampText(sign(SignInputs.pdf(), SignInputs.SIGNATURE, 1, "", " ", null));
		assertFalse(text.contains("Location:") || text.contains("Reason:") || text.contains("Date:"));
		text = SignInputs.stampText(sign(SignInputs.pdf(), SignInputs.SIGNATURE, 1, "Asha", "Pune", ""));
		// With an empty reason, the remaining lines appear in this order, each shown by Tj and
		// separated by a T* line move, and no Reason line appears.
		assertTrue(text.contains("(Digitally Signed by:) Tj\nT*\n(Name:Asha) Tj\nT*\n(Location:Pune) Tj\nT*\n(Date:"));
	}
}
