// Host stand-in: the chat client's boot. Starts Equinox with every bundle on the class path and
// the directory bundles (a folder with META-INF/MANIFEST.MF, such as target/classes), and runs an
// application. Usage: Launcher <application id> [workspace folder]; with no workspace folder a
// fresh one is made. The server's storage (host.storage) defaults to a folder in the workspace.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {
	private static final Set<String> STARTED = Set.of("org.apache.felix.scr", "org.eclipse.equinox.event",
			"org.eclipse.core.runtime");

	public static void main(String[] args) throws Exception {
		Path workspace = args.length > 1 ? Paths.get(args[1]).toAbsolutePath() : Files.createTempDirectory("workspace");
		Path configuration = Files.createTempDirectory("configuration");
		if (System.getProperty("host.storage") == null) {
			System.setProperty("host.storage", workspace.resolve("server-storage").toString());
		}
		List<String> bundles = new ArrayList<>();
		List<Path> batikJars = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path path = Paths.get(entry).toAbsolutePath();
			Attributes manifest = readManifest(path);
			String name = manifest == null ? null : manifest.getValue("Bundle-SymbolicName");
			if (name == null) {
				if (path.getFileName().toString().matches("(batik-|xmlgraphics-commons|xml-apis-ext).*\\.jar")) {
					batikJars.add(path);
				}
				continue;
			}
			name = name.split(";")[0].trim();
			if (name.equals("org.eclipse.osgi")) {
				continue;
			}
			// The bundles built here (directories) are the host's plug-ins: they start, fragments aside.
			boolean start = STARTED.contains(name)
					|| Files.isDirectory(path) && manifest.getValue("Fragment-Host") == null;
			bundles.add("reference:file:" + path + (start ? "@start" : ""));
		}
		bundles.add("reference:file:" + writeBatikBundle(configuration, batikJars));

		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", String.join(",", bundles));
		properties.put("osgi.instance.area", workspace.toUri().toString());
		properties.put("osgi.configuration.area", configuration.toUri().toString());
		properties.put("eclipse.application", args[0]);
		// Plain jars on the class path (JUnit for the tests) reach the bundles through the parent.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "org.junit.*,junit.*,org.hamcrest.*,com.sun.net.httpserver");
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(new String[0], null);
		EclipseStarter.shutdown();
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	private static Attributes readManifest(Path path) throws IOException {
		if (Files.isDirectory(path)) {
			Path file = path.resolve("META-INF/MANIFEST.MF");
			if (!Files.isRegularFile(file)) {
				return null;
			}
			try (InputStream in = Files.newInputStream(file)) {
				return new Manifest(in).getMainAttributes();
			}
		}
		try (JarFile jar = new JarFile(path.toFile())) {
			return jar.getManifest() == null ? null : jar.getManifest().getMainAttributes();
		}
	}

	/**
	 * Writes the bundle org.apache.batik.css that the e4 CSS bundles require, over the plain batik
	 * jars, exporting all their packages.
	 */
	private static Path writeBatikBundle(Path configuration, List<Path> jars) throws IOException {
		Set<String> packages = new TreeSet<>();
		List<String> classPath = new ArrayList<>();
		for (Path jar : jars) {
			classPath.add("external:" + jar);
			try (JarFile file = new JarFile(jar.toFile())) {
				file.stream().map(e -> e.getName())
						.filter(n -> n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF"))
						.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.') + ";version=\"1.3.0\""));
			}
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		attributes.putValue("Bundle-Version", "1.17.0");
		attributes.putValue("Bundle-ClassPath", String.join(",", classPath));
		attributes.putValue("Export-Package", String.join(",", packages));
		Path bundle = configuration.resolve("org.apache.batik.css");
		Files.createDirectories(bundle.resolve("META-INF"));
		try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		return bundle;
	}
}
