package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineService;

/**
 *  Interface for handling authentication
 */

public interface OFXAuthInterface {

	/**
	 * Callback from the connection, requesting user auth info.
	 */
	public OFXAuthInfo authenticateUser(OnlineService service, String serverMsg, OnlineAccountProxy account);

}
