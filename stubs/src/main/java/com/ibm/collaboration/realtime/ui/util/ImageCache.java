// Host stand-in: the host's shared image registry.
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;

public class ImageCache {

	public static ImageRegistry getImgRegistry() {
		return JFaceResources.getImageRegistry();
	}
}
