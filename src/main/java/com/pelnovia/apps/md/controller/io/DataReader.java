package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.RootAccount;

import java.io.InputStream;

/*************************************************************************\
* Generic interface for reading data off of a stream
* @see DataWriter
\*************************************************************************/

public interface DataReader {

	/**
	 * Read the accounts from the specified input stream.
	 */
	public RootAccount readAccounts(InputStream in) throws Exception;

}
