/*
 * Runs an embedded Tomcat server as a single shared instance. start builds one engine named local,
 * holding a localhost host and a root context served from webapps/zk-web.war under the web.home
 * directory. It then adds an HTTP connector, an HTTPS connector or both, as WebServerProperties
 * enables them, and starts the container. shutdown stops and destroys that container, then deletes
 * every subdirectory of webapps through removeTempDirs and the recursive deleteDir. started turns
 * true only after a full start and false only after a full shutdown; failures are wrapped in
 * StartupException or ShutdownException with one of the message keys declared here.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.WebServerProperties;

import java.io.File;
import java.net.InetAddress;

import mazz.i18n.annotation.I18NMessage;

import org.apache.catalina.Engine;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Embedded;

public class TomcatWrapper implements Wrapper {
	
	@I18NMessage("Web server terminated abnormally")
	public static final String WEB_SERVER_TERMINATED_ABNORMALLY = "Messages.Main.web-server-terminated-abnormally"; 
	
	@I18NMessage("Could not start web server")
	public static final String COULD_NOT_START_WEB_SERVER = "Messages.Main.could-not-start-web-server"; 
	
	@I18NMessage("Could not remove temporary directory - {0}")
	public static final String COULD_NOT_REMOVE_TEMP_DIRECTORY = "Errors.Main.could-not-remove-temp-directory"; 
	
	@I18NMessage("Could not identify webapps directory")
	public static final String COULD_NOT_IDENTIFY_WEBAPPS_DIRECTORY = "Errors.Main.could-not-identify-webapps-directory";

	@I18NMessage("At least one web protocol must be enabled in web.properties")
	public static final String AT_LEAST_ONE_WEB_PROTOCOL_MUST_BE_ENABLED = "Errors.Main.at-least-one-web-protocol-must-be-enabled";
	
	/**
	 * Comma-separated cipher suite list passed as the HTTPS connector's ciphers attribute,
	 * limiting the suites that connector offers.
	 */
	private static final String ciphers = "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
	
	private static final String NAME = "Tomcat Wrapper";

	private Boolean started = false;
	
	 /**
	  * Created on the first getInstance call and reused after that.
	  */
	 private static TomcatWrapper instance=null;
	
	private Embedded container;
	
	/**
	 * Directory in which WARs are deployed
	 */
	private static final String WEB_APP_DIR = "webapps";	
	
	/**
	 * Temporary path to maintain webapp files like JSPs
	 */
	private static final String TEMP_DIR = WEB_APP_DIR + "/web-temp";

	/**
	 * Idle limit in milliseconds (30 seconds), applied to each connector as both keepAliveTimeout
	 * and connectionTimeout.
	 */
	private static final Integer MAX_IDLE_TIME = 30000;

	/**
	 * Application base directory
	 */
	protected String appBase = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private TomcatWrapper(){		
	}
	
	public static TomcatWrapper getInstance(){
		if(instance == null){
			instance = new TomcatWrapper();
		}
		return instance;
	}
	
	public String getName() {
		return NAME;
	}


	public Boolean isStarted() {
		return this.started;
	}

	

	/**
	 * Does nothing if start never assigned a container. The container is stopped and destroyed
	 * before the directories it worked in are deleted. If any step throws, started stays true.
	 */
	public void shutdown() throws ShutdownException {
		if(this.container != null){
			try {
				this.container.stop();
				this.container.destroy();
				// A ShutdownException from here propagates as is, without the abnormal-termination
				// wrapper.
				removeTempDirs();
				this.started = false;
			} catch (LifecycleException e) {
				throw new ShutdownException(e, WEB_SERVER_TERMINATED_ABNORMALLY);
			}
		}
	}
	
	

	/**
	 * Deletes each subdirectory directly under web.home/webapps (web.home defaults to the current
	 * directory), such as web-temp, and leaves plain files like zk-web.war in place. Throws if
	 * webapps is missing or is not a directory.
	 */
	protected void removeTempDirs() throws ShutdownException{
		String webAppsDirName = System.getProperty("web.home", ".") + "/" + WEB_APP_DIR;
		
		File webAppsDir = new File(webAppsDirName);
		if (webAppsDir.exists() && webAppsDir.isDirectory()) {
			String[] jarFileNames = webAppsDir.list();
			for (String jarFileName : jarFileNames) {
				File candidate = new File(webAppsDir, jarFileName);
				if (candidate.isDirectory()) {					
					deleteDir(candidate);					
				}
			}
		}else{
			throw new ShutdownException(COULD_NOT_IDENTIFY_WEBAPPS_DIRECTORY);
		}
	}

	/**
	 * Depth-first delete: children go before their parent because File.delete fails on a non-empty
	 * directory. A path that no longer exists is skipped. The first delete that fails stops the
	 * walk and reports that path.
	 */
	private static void deleteDir(File dir) throws ShutdownException {
		if (dir.exists()){
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					deleteDir(new File(dir, children[i]));
				}
			}
	
			boolean success = dir.delete();
			if (!success) {			
				throw new ShutdownException(COULD_NOT_REMOVE_TEMP_DIRECTORY, dir.toString());
			}
		}
	}


	/**
	 * Builds the container bottom-up (context, host, engine, then connectors) before starting it,
	 * so the whole tree is in place when start runs.
	 */
	public void start() throws StartupException {
		try {
			String webHome = System.getProperty("web.home", ".");
			WebServerProperties webServerProps = ServerFacade.getWebServerProperties();
			
			/*
			 * Create container and create first context
			 */
			this.container = new Embedded();
			container.setCatalinaHome(webHome);
			// The webapp loader uses this class's own class loader as its parent, so the webapp
			// can see the server's classes.
			WebappLoader loader = new WebappLoader(getClass().getClassLoader());
			// The empty path makes this the root context; its docBase is the WAR file itself.
			StandardContext ctx = (StandardContext)container.createContext("", webHome + "/" + WEB_APP_DIR + "/zk-web.war");
			ctx.setLoader(loader);
			ctx.setReloadable(true);
			// JSP work files go to webapps/web-temp, which is one of the subdirectories
			// removeTempDirs clears at shutdown.
			ctx.setWorkDir(TEMP_DIR);
						
			
			// The host's appBase is the canonical form of web.home, so the default "." becomes an
			// absolute path.
			StandardHost host = (StandardHost)container.createHost("localhost", new File(webHome).getCanonicalPath());
			host.addChild(ctx);
			host.setWorkDir(TEMP_DIR);
			// Unpacking and auto-deploy both follow the single hot-deploy flag.
			host.setUnpackWARs(ServerConstants.WEB_HOT_DEPLOY_ENABLED);
			host.setAutoDeploy(ServerConstants.WEB_HOT_DEPLOY_ENABLED);
			

			Engine engine = container.createEngine();
			engine.setName("local");
			engine.addChild(host);
			// The default host must name an existing child host; requests whose Host header
			// matches no host are routed to localhost.
			engine.setDefaultHost(host.getName());
			this.container.addEngine(engine);
			
			
			if(webServerProps.isHttpEnabled()){
				// A null address binds on all local interfaces, and false makes this a plain HTTP
				// connector.
				Connector conn = container.createConnector((InetAddress)null, webServerProps.getHttpPort(), false);
				conn.setAttribute("maxThreads", webServerProps.getHttpMaxConnections());
				conn.setAttribute("keepAliveTimeout",	MAX_IDLE_TIME);
				conn.setAttribute("connectionTimeout", MAX_IDLE_TIME);			
				container.addConnector(conn);
			}			
			
			if(webServerProps.isSslEnabled()){
				// true marks this connector as secure (SSL).
				Connector conn = container.createConnector((InetAddress)null, webServerProps.getSslPort(), true);
				conn.setAttribute("maxThreads", webServerProps.getSslMaxConnections());
				conn.setAttribute("scheme", "https");
				conn.setAttribute("secure", true);
				conn.setAttribute("ciphers", ciphers);
				conn.setAttribute("keystoreFile", webServerProps.getSslKeystorePath());
				conn.setAttribute("keystorePass", webServerProps.getSslKeystorePassword());
				
				// The keystore path and password are also used as the truststore.
				conn.setAttribute("truststoreFile", webServerProps.getSslKeystorePath());
				conn.setAttribute("truststorePass", webServerProps.getSslKeystorePassword());
				
				conn.setAttribute("keepAliveTimeout",	MAX_IDLE_TIME);
				conn.setAttribute("connectionTimeout", MAX_IDLE_TIME);
				container.addConnector(conn);								
			}
			container.setAwait(true);			
			container.start();
			this.started = true;
			
		} catch (Exception e) {			
			// Any failure, including IOException from getCanonicalPath, is wrapped here, and
			// started stays false.
			throw new StartupException(e, COULD_NOT_START_WEB_SERVER);
		} 
	}
}
