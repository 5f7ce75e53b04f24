/*
 * Tests Util's favicon lookup against the local server and its check for a change of provider.
 */
package com.hcl.sametime.meeting;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest extends MeetingTestCase {

	@Test
	public void faviconUrlFromLinkThenRootThenNone() {
		// The page's link href is resolved against the page URL. When that image is missing the
		// site root's favicon.ico is used, and with both missing the result is null.
		served.put("/site/page", "<html><head><link type=\"image/png\" rel=\"icon\" href=\"img/f.png\"></head></html>".getBytes());
		served.put("/site/img/f.png", png(16, 16, 0));
		assertEquals(url("/site/img/f.png"), Util.getFaviconUrl(url("/site/page")));
		served.remove("/site/img/f.png");
		served.put("/favicon.ico", png(16, 16, 0));
		assertEquals(url("/favicon.ico"), Util.getFaviconUrl(url("/site/page")));
		served.remove("/favicon.ico");
		assertNull(Util.getFaviconUrl(url("/site/page")));
	}

	@Test
	public void providerChangesWithTheHostOnly() {
		// Only the host counts: a change of scheme, port or path is not a new provider, while a
		// different host or an empty old URL is.
		assertFalse(Util.hasProviderChanged("http://meet.test/a", "https://meet.test:8443/b"));
		assertTrue(Util.hasProviderChanged("https://meet.test/a", "https://other.test/a"));
		assertTrue(Util.hasProviderChanged("", "https://meet.test/a"));
	}
}
