/*
 * Runs a local Jetty server that handles encoded JSON requests by loading adapter jars through
 * reflection and invoking them per session. handleRequest decodes a Base64 JSON request and keeps
 * a static map from session id to adapter objects, creating a session on first use. Each new
 * adapter jar is copied into a temp folder and loaded with its own URLClassLoader; ServiSignClose
 * later closes those loaders. Other JSON entries become positional arguments for the adapter's
 * callMethod. main clears the temp folder before it starts the server, so stale copies from an
 * earlier run are removed.
 */
package com.lanmenex.servisign;

import com.lanmenex.util.codec.Base64Utils;
import com.lanmenex.util.server.web.SecureCheck;
import com.lanmenex.util.tools.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * ServiSign, loads adapters per session and calls their methods<br>
 **/
public class ServiSign {
	private static final String tmpDir = new SecureCheck()
			.getString(System.getProperty("java.io.tmpdir") + File.separator + "ServiSign");
	/**
	 * Session id mapped to a map of component name to adapter instance; shared by every request
	 * and filled lazily by handleRequest.
	 */
	private static Map<String, Map<String, Object>> sessions = new HashMap<>();
	/**
	 * Control keys read directly by handleRequest; parseArgs treats any other key as a call
	 * argument.
	 */
	private static final String knownKeys[] = { "functionname", "comname", "libdir", "classname", "minserverversion",
			"minlibversion", "sessionid", "KeepAlive", "url" };

	static final Logger log = Logger.getLogger(ServiSign.class);

	// parse args from JSON object
	private static Object[] parseArgs(JsonObject recv) {
		// fails early when the function name is missing
		recv.get("functionname").getAsString();
		// Every entry not in knownKeys must be a JSON primitive, since both loops call
		// getAsJsonPrimitive on it.
		List<Object> args = new ArrayList<>();
		Set<String> knownKeySet = new HashSet<>(Arrays.asList(knownKeys));
		Set<Map.Entry<String, JsonElement>> flagKvs = new HashSet<>();
		Map<String, Integer> flagKIndexMap = new HashMap<>();
		List<Integer> discardIndice = new ArrayList<>();

		// Position each unknown entry will have in args, counted in the object's iteration order;
		// the second loop must add exactly one arg per unknown entry for these positions to line
		// up.
		int argIndex = 0;
		// scan argument that using flag
		for (Map.Entry<String, JsonElement> entry : recv.entrySet()) {
			if (!knownKeySet.contains(entry.getKey())) {
				// A flag is a numeric entry named after another argument plus "_servisignflag".
				// The flag's own position is recorded so its value can later be dropped from args.
				if (entry.getKey().endsWith("_servisignflag") && entry.getValue().getAsJsonPrimitive().isNumber()) {
					flagKvs.add(entry);
					flagKIndexMap.put(entry.getKey(), argIndex);

					log.info("servisignflag arg: " + entry.getKey() + ", " + argIndex);
				}
				argIndex++;
			}
		}

		// collect argument values
		for (Map.Entry<String, JsonElement> entry : recv.entrySet()) {
			String key = entry.getKey();
			JsonElement e = entry.getValue();
			if (!knownKeySet.contains(key)) {
				// Only string arguments can carry a flag; numbers and booleans are added
				// unchanged.
				if (e.getAsJsonPrimitive().isString()) {
					// Values whose key looks like a PIN or password are masked in the log; other
					// strings are logged Base64-encoded.
					if (key.toLowerCase().contains("pin") || key.toLowerCase().contains("pass")
							|| key.toLowerCase().contains("pwd")) {
						log.info(new SecureCheck().getString("receive arg String " + key + " = ****** "));
					} else {
						log.info(new SecureCheck()
								.getString("receive arg String " + key + " = " + Base64Utils.encode(e.getAsString().getBytes())));
					}
					String temp = e.getAsString();
					for (Map.Entry<String, JsonElement> flagKv : flagKvs) {
						if (flagKv.getKey().equals(key + "_servisignflag")) {
							// replace
							if (flagKv.getValue().getAsInt() > 0) {
								// A positive flag turns every '*' into '/', e.g. "a*b*c" becomes
								// "a/b/c"; a flag of zero or less leaves the string as it is but
								// still gets removed.
								temp = temp.replaceAll("\\*", "/");
							}
							discardIndice.add(flagKIndexMap.get(flagKv.getKey()));
							log.info("discardIndice.add " + flagKIndexMap.get(flagKv.getKey()));
							break;
						}
					}
					args.add(temp);
				} else if (e.getAsJsonPrimitive().isNumber()) {
					log.info("receive arg int " + key + " = " + e.getAsInt());
					// Numbers are read with getAsInt, so a fractional value loses its fraction.
					args.add(e.getAsInt());
				} else if (e.getAsJsonPrimitive().isBoolean()) {
					log.info("receive arg boolean " + key + " = " + e.getAsBoolean());
					args.add(e.getAsBoolean());
				}
			}
		}

		// Removing from the highest position down keeps the lower positions valid. Example:
		// {"functionname":"Sign","data":"a*b","data_servisignflag":1,"n":5} gives positions
		// data=0, flag=1, n=2, args ["a/b",1,5], and after removing 1 the result is ["a/b",5].
		Collections.sort(discardIndice);
		Collections.reverse(discardIndice);
		for (int index : discardIndice) {
			// index is an int here, so this is remove-by-position rather than remove-by-value.
			args.remove(index);
		}
		if (args.isEmpty()) {
			log.info("no process arg found");
		}
		return args.toArray();
	}

	/**
	 * Returns a JSON string for the caller, or null when one of the caught reflection or I/O
	 * exceptions occurs; any other runtime exception propagates.
	 */
	static String handleRequest(String request) {
		try {
			request = new String(new SecureCheck().getByteArray(Base64Utils.decode(new SecureCheck().getString(request))), "UTF-8");
			JsonObject recv = (JsonObject) new JsonParser().parse(new SecureCheck().getString(request));
			// functionname, comname, libdir and url are required; classname is optional and
			// defaults to an empty string.
			String functionName = recv.get("functionname").getAsString();
			String comName = recv.get("comname").getAsString();
			String libDir = recv.get("libdir").getAsString();
			String className = recv.get("classname") == null ? "" : recv.get("classname").getAsString();
			String url = recv.get("url").getAsString();
			Object[] argsArray = parseArgs(recv);

			// Removes < > : " / \ | ? * ; & $ so these names cannot add path segments to the jar
			// and temp paths built below.
			comName = comName.replaceAll("<|>|:|\"|/|\\\\|\\||\\?|\\*|;|\\&|\\$", "");
			libDir = libDir.replaceAll("<|>|:|\"|/|\\\\|\\||\\?|\\*|;|\\&|\\$", "");
			className = className.replaceAll("<|>|:|\"|/|\\\\|\\||\\?|\\*|;|\\&|\\$", "");

			int keepAlive = recv.get("KeepAlive") == null ? 0 : recv.get("KeepAlive").getAsInt();

			Object ret = null;
			// libDir has no separators left, so this resolves against the working directory, e.g.
			// "lib/Card.jar".
			File adapterJar = new File(libDir + File.separator + comName + ".jar");

			String sessionId = null;
			if (recv.get("sessionid") != null && recv.get("sessionid").getAsString() != null
					&& recv.get("sessionid").getAsString().length() != 0) {
				sessionId = recv.get("sessionid").getAsString().replaceAll("<|>|:|\"|/|\\\\|\\||\\?|\\*|;|\\&|\\$", "");
				// Three cases follow: a known session lacking this component, a session id not
				// seen before, and no session id, for which a random UUID is issued. The last two
				// create a new session map.
				if (!sessions.containsKey(sessionId)) {
					log.info("\nsession info:\n[recv session ID not recognized: " + sessionId + ", record]\n");
					File tempAdapter = new File(new SecureCheck().getString(tmpDir + File.separator + sessionId + "-" + comName + ".jar"));
					// Files.copy without options fails if the target exists, so any old copy is
					// deleted first; a false return, which also occurs when no copy existed, is
					// only logged.
					if (!tempAdapter.delete()) {
						log.warn(new SecureCheck().getString(tempAdapter + " delete failed"));
					}
					Files.copy(adapterJar.toPath(), tempAdapter.toPath());
					Class Adapter = loadAdapterFromTemp(tempAdapter.toString());
					// getAdapter is invoked as a static method with a null receiver and must
					// return the adapter instance stored for this session.
					Method m = Adapter.getMethod("getAdapter");
					Object adapter = m.invoke(null);

					HashMap<String, Object> md = new HashMap<>();
					md.put(comName, adapter);
					sessions.put(sessionId, md);
				} else {
					if (sessions.get(sessionId).get(comName) == null) {
						log.info("\nsession info:\n[recv session ID: " + sessionId + " doesn't have adapter " + comName + ", new adapter]\n");

						File tempAdapter = new File(new SecureCheck().getString(tmpDir + File.separator + sessionId + "-" + comName + ".jar"));
						if (!tempAdapter.delete()) {
							log.warn(new SecureCheck().getString(tempAdapter + " delete failed"));
						}
						Files.copy(adapterJar.toPath(), tempAdapter.toPath());
						Class Adapter = loadAdapterFromTemp(tempAdapter.toString());
						Method m = Adapter.getMethod("getAdapter");
						Object adapter = m.invoke(null);

						sessions.get(sessionId).put(comName, adapter);
					} else {
						log.info("\nsession info:\n[recv session ID: " + sessionId + " has adapter " + comName + ", process]\n");
					}
				}
			} else {
				sessionId = UUID.randomUUID().toString();
				log.info("\nsession info:\n[recv session ID is empty, new one: " + sessionId + "]\n");
				File tempAdapter = new File(new SecureCheck().getString(tmpDir + File.separator + sessionId + "-" + comName + ".jar"));
				if (!tempAdapter.delete()) {
					log.warn(new SecureCheck().getString(tempAdapter + " delete failed"));
				}
				Files.copy(adapterJar.toPath(), tempAdapter.toPath());
				Class Adapter = loadAdapterFromTemp(tempAdapter.toString());
				Method m = Adapter.getMethod("getAdapter");
				Object adapter = m.invoke(null);

				HashMap<String, Object> md = new HashMap<>();
				md.put(comName, adapter);
				sessions.put(sessionId, md);
			}
			log.info("\n----- functionName : [" + functionName + "] -----\n");
			log.info("comName=" + comName);
			log.info("libDir=" + libDir);
			log.info("className=" + className);
			log.info("sessionId=" + sessionId);

			if (functionName.equals("Echo")) {
				String retVer = "";
				String ServerVersion = "";

				// Echo additionally requires minserverversion and minlibversion, which are only
				// logged.
				String minServerVersion = recv.get("minserverversion").getAsString();
				String minLibVersion = recv.get("minlibversion").getAsString();

				// Built-in version; InstallVersion.txt in the working directory can override the
				// reported install version but not ServerVersion.
				retVer = "1.0.24.0419";
				ServerVersion = retVer;

				if (new File("InstallVersion.txt").isFile()) {
					FileReader fr = new FileReader("InstallVersion.txt");
					BufferedReader br = new BufferedReader(fr);
					try {
						// Only the first line is used, and only when the reader reports data is
						// ready.
						if (br.ready()) {
							String extractVersion = br.readLine();
							retVer = extractVersion;
						}
					} finally {
						br.close();
						fr.close();
					}
					log.info("Found Install Version File = " + retVer);
				} else {
					log.info("Not Found Install Version File");
				}

				log.info("ServiSignInstallVersion=" + retVer);
				log.info("minServerVersion=" + minServerVersion);
				log.info("minLibVersion=" + minLibVersion);

				JsonObject rt = new JsonObject();
				rt.addProperty("ServiSignInstallVersion", Base64Utils.encode(retVer.getBytes()));
				rt.addProperty("SessionID", Base64Utils.encode(sessionId.getBytes()));
				rt.addProperty("ServerVersion", Base64Utils.encode(ServerVersion.getBytes()));
				rt.addProperty("LibVersion", Base64Utils.encode("2.5.12.1212".getBytes()));
				return rt.toString();
			} else if (functionName.equals("ServiSignClose")) {
				// Closes the class loader of every adapter in the session. Without a session id, a
				// fresh session is created above and released here at once.
				for (Object adapter : sessions.remove(sessionId).values()) {
					((URLClassLoader) adapter.getClass().getClassLoader()).close();
				}
				log.info("sessionId " + sessionId + " removed");
				JsonObject rt = new JsonObject();
				rt.addProperty("result", Base64Utils.encode(("sessionId " + sessionId + " released").getBytes()));
				return rt.toString();
			} else {
				// Invokes the adapter's public callMethod(String url, String className, String
				// functionName, Object[] args, int keepAlive) and returns its result's toString,
				// Base64-encoded.
				ret = sessions.get(sessionId).get(comName).getClass().getMethod("callMethod",
						new Class[] { String.class, String.class, String.class, Object[].class, int.class }).invoke(
								sessions.get(sessionId).get(comName),
								new Object[] { url, className, functionName, argsArray, keepAlive });
			}

			JsonObject rt = new JsonObject();
			rt.addProperty("SessionID", Base64Utils.encode(sessionId.getBytes()));
			rt.addProperty("result", Base64Utils.encode(ret.toString().getBytes()));
			return rt.toString();

		} catch (IOException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		} catch (IllegalAccessException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		} catch (IllegalArgumentException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		} catch (InvocationTargetException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		} catch (NoSuchMethodException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		} catch (SecurityException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		} catch (ClassNotFoundException e) {
			log.error(new SecureCheck().getString("tryInvoke exception: " + e));
		}
		return null;
	}

	/**
	 * The class name comes from the file name between the last '-' and ".jar", e.g.
	 * ".../<uuid>-Card.jar" loads com.lanmenex.servisign.adapter.custom.Card; because UUIDs
	 * contain hyphens, only the text after the last '-' is used, so a component name containing
	 * '-' contributes only its tail.
	 */
	private static Class loadAdapterFromTemp(String name) throws MalformedURLException, ClassNotFoundException {
		try {
			File f = new File(name);
			log.info("tryLoadAdapterFromTemp: " + f);
			URL url = f.toURI().toURL();
			// Wraps the file URL as "jar:file:...!/" so the loader reads classes from the archive
			// root.
			String uri = "jar:" + url + "!/";
			URL pkg = new URL(uri);
			URLClassLoader cl = new URLClassLoader(new URL[] { pkg });
			String classname = "com.lanmenex.servisign.adapter.custom."
					+ name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf(".jar"));
			log.info("adapter className: " + classname);
			Class Adapter = Class.forName(classname, true, cl);
			// Reassigned only so the log shows where the class was actually loaded from.
			f = new File(Adapter.getProtectionDomain().getCodeSource().getLocation().getPath());
			log.info("loaded file: " + f);
			return Adapter;
		} catch (MalformedURLException e) {
			log.error(new SecureCheck().getString("tryLoadAdapterFromTemp exception: " + e));
			throw e;
		} catch (ClassNotFoundException e) {
			log.error(new SecureCheck().getString("tryLoadAdapterFromTemp exception: " + e));
			throw e;
		}
	}

	public static boolean deleteTempDirectory() {
		return deleteDirectory(new File(new SecureCheck().getString(tmpDir)));
	}

	/**
	 * Removes files recursively but never deletes a directory, including dir itself; returns true
	 * when dir does not exist, otherwise true only if every file delete succeeded.
	 */
	private static boolean deleteDirectory(File dir) {
		boolean result = true;
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						result &= deleteDirectory(files[i]);
					} else {
						result &= files[i].delete();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Tries each port in order and stops at the first server that starts; a failed attempt stops
	 * that server before the next port is tried.
	 */
	public static void main(String[] args) {
		System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");

		try {
			PropertyConfigurator.configure("/Library/Mega/ServiSign/logs/properties/Log4j.properties");

			log.info("first log, TMP_DIR = " + tmpDir);

			// clean temp adapter folder
			deleteTempDirectory();
			// recreate
			if (!new File(new SecureCheck().getString(tmpDir)).mkdir()) {
				log.warn(new SecureCheck().getString(tmpDir + " mkdir failed"));
			}

			// start Jetty
			int ports[] = {56354, 56364};
			for (int p : ports) {
				Server server = null;
				try {
					log.info("trying port: " + p);
					log.info("tryStartJetty");

					server = new Server();

					final ContextHandler contextHandler = new ContextHandler() ;
					final ServiSignCorsHandler serviSignCorsHandler = new ServiSignCorsHandler() ;

					// A negative limit removes Jetty's maximum form content size.
					server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", -1);

					contextHandler.setAllowNullPathInfo(true);
					contextHandler.setResourceBase(".");
					contextHandler.setClassLoader(Thread.currentThread().getContextClassLoader());
					contextHandler.setHandler(serviSignCorsHandler);
					server.setHandler(contextHandler);

					HttpConfiguration httpConfig = new HttpConfiguration();
					httpConfig.addCustomizer(new SecureRequestCustomizer());
					httpConfig.setSecurePort(p);
					httpConfig.setSecureScheme("https");
					ServerConnector httpConnector = new ServerConnector(server);
					httpConnector.addConnectionFactory(new HttpConnectionFactory(httpConfig));

					HttpConfiguration httpsConfig = new HttpConfiguration();
					httpsConfig.addCustomizer(new SecureRequestCustomizer());

					SslContextFactory ssl_context_factory = new SslContextFactory();
					ssl_context_factory.setKeyStore(ServiSignKeyStore.getKeyStore());
					ssl_context_factory.setKeyStorePassword(ServiSignKeyStore.getKeyStorePass());
					ssl_context_factory.setKeyManagerPassword(ServiSignKeyStore.getKeyStorePass());

					// HTTPS connector on the chosen port, using the key store and password
					// supplied by ServiSignKeyStore for both the store and the key manager.
					ServerConnector httpsConnector= new ServerConnector(server, new ConnectionFactory[]{new SslConnectionFactory(ssl_context_factory,"http/1.1"), new HttpConnectionFactory(httpsConfig)});
					httpsConnector.setPort(p);

					server.setConnectors(new Connector[]{httpConnector,httpsConnector});


					// Local session manager
					server.setSessionIdManager(new HashSessionIdManager());
					HashSessionManager jettyHashSessionManager = new HashSessionManager();
					final SessionHandler jettySessionHandler = new SessionHandler(jettyHashSessionManager);
					// Replaces the handler set earlier, so the chain becomes context, session
					// handler, then the CORS handler.
					contextHandler.setHandler(jettySessionHandler);
					jettySessionHandler.setHandler(serviSignCorsHandler);
					log.info("Jetty before start()") ;
					server.start();
					break;
				} catch (Exception ex) {
					log.error(new SecureCheck().getString("tryStartJetty Exception"), ex);
					log.error("no port success") ;
					try {
						server.stop();
					} catch (Exception e) {
						log.error(new SecureCheck().getString("tryStopJetty Exception: " + e));
					}
				}
			}
		} catch (Exception e) {
			log.error(new SecureCheck().getString("main Exception: " + e));
		}
	}

	public static int serviSignVerifyURL(String url, int safe_token) {
		String safeServers = "" ;
		if (StringUtils.isBlank(safeServers )) {
			return 0;
		}
		String host = null;
		try {
			URI uri = new URI(url);
			host = uri.getHost();
		} catch (URISyntaxException e) {
			log.warn(new SecureCheck().getString("ServiSignVerifyURL getHost: " + e));
			return 0x0000f1d4;
		}
		log.debug("host = [" + host + "]");
		if (StringUtils.isBlank(host)) {
			log.warn("Can't get host");
			return 0x0000f1d4;
		}
		String[] servers = safeServers.split(";");
		if (servers.length == 0) {
			return 0;
		}
		for (String s : servers) {
			// Turns a wildcard entry into a regex, e.g. "*.local" becomes a pattern that matches
			// "pc-1.local"; the host is tested against the entry both as written and lowercased.
			s = s.replace("*", "[\\w-]+");
			if (host.matches(s) || host.matches(s.toLowerCase())) {
				return 0;
			}
		}
		return 0x0000f1d4;
	}

	// true when prefix is null or str starts with prefix
	static boolean isPrefixOf(String prefix, String str) {
		if (prefix != null) {
			if (prefix.length() > str.length()) {
				return false;
			}
			// indexOf returns the first occurrence, so a prefix found only later in str fails,
			// e.g. prefix "ab" in "cab" gives index 1 and returns false.
			int index = str.indexOf(prefix);
			if (index == -1) {
				return false;
			}
			if (index > 0) {
				return false;
			}
		}
		return true;
	}

}
