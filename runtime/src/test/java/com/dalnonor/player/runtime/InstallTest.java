package com.dalnonor.player.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stubs.web.WebServer;

/**
 * Boots the assembled install (target/install) with EclipseStarter, without the application, and
 * checks that every bundle resolves and that every class our plugin.xml files name can be created.
 * Needs a display (Xvfb): some of those classes make images.
 */
class InstallTest {

	@Test
	void bundlesResolveAndContributionsCreate() throws Exception {
		File install = new File(System.getProperty("install.dir", "target/install")).getAbsoluteFile();
		Path config = Files.createTempDirectory(Path.of("").toAbsolutePath(), "configuration");
		Files.copy(install.toPath().resolve("configuration/config.ini"), config.resolve("config.ini"));
		EclipseStarter.setInitialProperties(Map.of(
				"osgi.install.area", install.toURI().toString(),
				"osgi.syspath", new File(install, "plugins").toString(),
				"osgi.configuration.area", config.toUri().toString(),
				"osgi.instance.area", config.resolve("workspace").toUri().toString(),
				"eclipse.ignoreApp", "true",
				"osgi.noShutdown", "true",
				// as run.sh starts it: the start host stand-in, not the code's fixed address
				"eclipse.pluginCustomization", System.getProperty("eclipse.pluginCustomization")));
		BundleContext context = EclipseStarter.startup(new String[] { "-consoleLog" }, null);
		try {
			List<String> unresolved = new ArrayList<>();
			List<Bundle> ours = new ArrayList<>();
			for (Bundle bundle : context.getBundles()) {
				String name = bundle.getSymbolicName();
				if (bundle.getState() == Bundle.INSTALLED)
					unresolved.add(name);
				if (name.equals("javazoom") || name.startsWith("com.dalnonor.") || name.startsWith("com.melrobex."))
					ours.add(bundle);
			}
			assertEquals(List.of(), unresolved);
			Object registry = context.getService(context.getAllServiceReferences("org.eclipse.core.runtime.IExtensionRegistry", null)[0]);
			for (Bundle bundle : ours)
				for (Object extension : (Object[]) call(registry, "getExtensions", bundle.getSymbolicName()))
					for (Object element : (Object[]) call(extension, "getConfigurationElements"))
						create(element);
			restoresTheSavedAlarm(context);
			loadsSvgImages(context);
			findsTheUpdateOnTheProgramsSite(context);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * The alarm clock saves its alarm in its preferences (alarmSet, nextAlarm, alarmSong) and, on
	 * its next start, sets it again at the same time of day, moved on by whole days into the future.
	 */
	private static void restoresTheSavedAlarm(BundleContext context) throws Exception {
		Bundle alarmclock = bundle(context, "com.dalnonor.player.alarmclock");
		alarmclock.stop();
		Object preferences = context.getService(context.getAllServiceReferences(
				"org.eclipse.core.runtime.preferences.IPreferencesService", null)[0]);
		Object node = call(call(call(preferences, "getRootNode"), "node", "instance"), "node", alarmclock.getSymbolicName());
		Calendar saved = Calendar.getInstance();
		saved.add(Calendar.DATE, -3);
		saved.add(Calendar.MINUTE, 5);
		call(node, "put", "alarmSet", "true");
		call(node, "put", "nextAlarm", Long.toString(saved.getTimeInMillis()));
		call(node, "put", "alarmSong", "7");
		alarmclock.start();

		Object plugin = alarmclock.loadClass("com.dalnonor.player.internal.alarmclock.AlarmclockPlugin")
				.getMethod("getDefault").invoke(null);
		Calendar next = (Calendar) call(call(call(plugin, "getAlarmManager"), "getAlarm"), "getNextAlarmTime");
		saved.add(Calendar.DATE, 3);
		assertEquals(saved.getTimeInMillis(), next.getTimeInMillis());
	}

	/** JFace's dialog images are SVG: SWT rasterizes them through org.eclipse.swt.svg and jsvg. */
	private static void loadsSvgImages(BundleContext context) throws Exception {
		Bundle jface = bundle(context, "org.eclipse.jface");
		Object loader = jface.loadClass("org.eclipse.swt.graphics.ImageLoader").getConstructor().newInstance();
		try (InputStream svg = jface.getResource("org/eclipse/jface/dialogs/images/message_error.svg").openStream()) {
			Object[] images = (Object[]) loader.getClass().getMethod("load", InputStream.class).invoke(loader, svg);
			assertEquals(1, images.length);
		}
	}

	/**
	 * Help > Search for Updates, searching as UpdateAction does: the installed feature names its
	 * update site, answered by the web stand-in, which offers a newer compatible version.
	 */
	private static void findsTheUpdateOnTheProgramsSite(BundleContext context) throws Exception {
		WebServer site = new WebServer(0, new File(System.getProperty("stubs.data")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(site.getPort()));
		try {
			Bundle update = bundle(context, "org.eclipse.update.core");
			Class<?> request = update.loadClass("org.eclipse.update.search.UpdateSearchRequest");
			Class<?> collector = update.loadClass("org.eclipse.update.search.IUpdateSearchResultCollector");
			Class<?> monitor = update.loadClass("org.eclipse.core.runtime.IProgressMonitor");
			List<String> found = new ArrayList<>();
			Object collect = Proxy.newProxyInstance(collector.getClassLoader(), new Class<?>[] { collector },
					(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(found, args)
							: found.add(call(call(args[0], "getVersionedIdentifier"), "toString").toString()));
			Object search = request.getConstructors()[0].newInstance(
					request.getMethod("createDefaultUpdatesSearchCategory").invoke(null),
					update.loadClass("org.eclipse.update.search.UpdateSearchScope").getConstructor().newInstance());
			request.getMethod("performSearch", collector, monitor).invoke(search, collect,
					update.loadClass("org.eclipse.core.runtime.NullProgressMonitor").getConstructor().newInstance());
			assertEquals(List.of("com.dalnonor.player_1.1.0"), found);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			site.stop();
		}
	}

	private static Bundle bundle(BundleContext context, String name) {
		for (Bundle bundle : context.getBundles())
			if (bundle.getSymbolicName().equals(name))
				return bundle;
		throw new IllegalStateException(name);
	}

	/** Creates the class of the element and of its children, as the extension's reader would. */
	private static void create(Object element) throws Exception {
		if (call(element, "getAttribute", "class") != null)
			assertNotNull(call(element, "createExecutableExtension", "class"));
		for (Object child : (Object[]) call(element, "getChildren"))
			create(child);
	}

	/** The registry's classes are the framework's, not those of the test class path. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length
					&& (args.length == 0 || method.getParameterTypes()[0] == String.class)) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}
}
