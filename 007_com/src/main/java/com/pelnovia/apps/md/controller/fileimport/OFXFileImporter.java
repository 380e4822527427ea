/*
 * Imports a downloaded statement file by passing its input to an OFC or an OFX connection, chosen
 * by the spec's file extension; the public lists give the MIME types and extensions tied to these
 * formats.
 */
package com.pelnovia.apps.md.controller.fileimport;

import com.pelnovia.apps.md.controller.olb.ofc.OFCConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.view.PelnoviaUI;

import java.util.Arrays;
import java.util.List;

public class OFXFileImporter extends FileImporter
{
	public static final List<String> OFX_MIME_TYPES = Arrays.asList(
		"application/vnd.intu.qbo",
		"application/vnd.intu.ofx",
		"application/vnd.intu.qfx",
		"application/ofx",
		"application/x-ofx");
	public static final List<String> FILE_EXTENSIONS = Arrays.asList("ofx","qfx","ofc","qbo");
	
	OFXFileImporter(PelnoviaUI mdGUI, FileImportSpec spec) {
		super(mdGUI, spec);
	}

	@Override
	public void doImport() throws Exception {
		// The match ignores case, so "OFC" also takes the OFC path, while "ofx", "qfx", "qbo" and
		// any other extension go to the OFX parser.
		if(spec.getFileExtension().equalsIgnoreCase("ofc")) {
			final OFCConnection ofc = new OFCConnection(spec.getUIProxy());
			ofc.processDownloadedOFC(getInput());
		} else {
			final OFXConnection ofx = new OFXConnection(null, spec.getUIProxy());
			ofx.processDownloadedOFX(getInput());
		}
	}
}
