package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.XsiXml;

import org.w3c.dom.Element;

/**
 * One service assigned to the user, as listed by the server ("Call Forwarding Always", ...).
 */
public class Service {

	private final String mName;

	/** From a &lt;service&gt; element of the services list. */
	public Service(Element service) {
		mName = XsiXml.text(service, "name");
	}

	public String getName() {
		return mName;
	}
}
