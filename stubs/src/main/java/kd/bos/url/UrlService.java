// Stand-in for the host platform's UrlService: the address the platform is reached at. It is a setting (stub.Settings
// key "url.domaincontext"), with the local address of a development install when not set.
package kd.bos.url;

import stub.Settings;

public class UrlService {
	public static final String DOMAIN_CONTEXT = "url.domaincontext";

	private UrlService() {
	}

	public static String getDomainContextUrl() {
		String url = Settings.get(DOMAIN_CONTEXT);
		return url == null ? "http://localhost:8080/ierp" : url;
	}
}
