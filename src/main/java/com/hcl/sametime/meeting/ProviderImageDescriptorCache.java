package com.hcl.sametime.meeting;

import com.ibm.collaboration.realtime.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Caches image descriptors per favicon URL, backed by image files in the plugin state folder.
 */
public class ProviderImageDescriptorCache {
	static final Logger logger = Logger.getLogger(ProviderImageDescriptorCache.class.getPackage().getName());
	
	static File _providerCacheFolder;
	private static Map<String, ImageDescriptor> _cache = new ConcurrentHashMap<>();
	
	public static ImageDescriptor getByUrl(String faviconUrl, ImageDescriptor defaultImage) {
		// computeIfAbsent stores no null result. With a null default, a failed load is retried on
		// the next call, while a non-null default stays cached for good.
		return _cache.computeIfAbsent(faviconUrl,
				url -> {
					try {
						ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(fileUrlFromRemoteUrl(new URL(url)));
						return imageDescriptor != null ? imageDescriptor : defaultImage;
					} catch (IOException e) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.log(Level.WARNING, "Failed to load provider image from " + url, e);
						}
						return defaultImage;							
					}
				});
	}	
	
	/**
	 * Utility to load a local file from a remote URL and return it as a file URL.
	 */
    public static URL fileUrlFromRemoteUrl(URL url) throws IOException {
        
    	// The local filename should end with .img. A sample filename will be something like 101150050.img
    	File f = new File(getProviderImageCacheFolder(), getLocalImageFilename(url));
        // If the file already exists, we don't need to re-load it
        if(!f.exists()) {
            NetUtils.createLocalFileFromRemoteUrl(url, f);
        }

        return f.toURI().toURL();
    }
	
	private static String getLocalImageFilename(URL loadImageUrl) {
		// The name is the hash code of the URL string, which can be negative and give a name like
		// -42.img. URLs with equal hash codes share one file.
		return loadImageUrl.toString().hashCode() + ".img";
	}	
	
	private static synchronized File getProviderImageCacheFolder() {
		// Synchronized so that concurrent callers create and publish the folder only once.
		if (_providerCacheFolder == null) {
			LaunchMeetingPlugin plugin = LaunchMeetingPlugin.getDefault();  
			IPath location = plugin.getStateLocation();
			_providerCacheFolder = new File(location.toFile(), "cache"); //$NON-NLS-1$
			
			if (!_providerCacheFolder.exists()){
				_providerCacheFolder.mkdirs();
			}
		}

		return _providerCacheFolder;
	}	
}
