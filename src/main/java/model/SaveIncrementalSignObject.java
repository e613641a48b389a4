/*
 * Carries the output stream and the loaded PDF document together, so saveIncrementalForSign
 * receives both in one argument; it neither opens nor closes them.
 */
package model;

import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

public class SaveIncrementalSignObject {
	
	private FileOutputStream fos;
	private PDDocument pDDocumentFromFile;
	
	public FileOutputStream getFos() {
		return fos;
	}
	public void setFos(FileOutputStream fos) {
		this.fos = fos;
	}
	public PDDocument getPDDocumentFromFile() {
		return pDDocumentFromFile;
	}
	public void setPDDocumentFromFile(PDDocument pDDocumentFromFile) {
		this.pDDocumentFromFile = pDDocumentFromFile;
	}
}
