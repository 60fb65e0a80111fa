package com.calmeto.g3.utils.config;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.enumtype.ConfigModeEnum;
import com.calmeto.g3.utils.config.mock.MockConfigRepository;
import com.calmeto.g3.utils.config.mock.NoneConfigRepository;

/**
 * 配置中心外观类，对接各类型的配置中心
 */
public class ConfigRepositoryFacatory {
	private static final Logger logger = LoggerFactory.getLogger(ConfigRepositoryFacatory.class);

	private static boolean disableconfig = false;

	private static boolean mockconfig = false;

	private static ConfigModeEnum initMode;
	
	private static String repositoryTypePath = "_repositoryType";	

	static {
		// The repository is chosen once, at class load. Only the exact value "true" counts, and
		// disableconfig wins over mockconfig. With neither set, a repository is built from
		// initMode and its init() is run.
		String disableconfig_prop = System.getProperty("disableconfig");
		String mockconfig_prop = System.getProperty("mockconfig");
		if ("true".equals(disableconfig_prop)) {
			disableconfig = true;
			currentConfigRepository = new NoneConfigRepository();
			logger.info("disableconfig=true, using NoneConfigRepository");
		} else if ("true".equals(mockconfig_prop)) {
			mockconfig = true;
			currentConfigRepository = new MockConfigRepository();
			logger.info("mockconfig=true, using MockConfigRepository");
		}
		
		if (!disableconfig && !mockconfig){
			monitor();
			currentConfigRepository = getConfigRepository(initMode);
		}
	}
	

	/**
	 * Always sets and returns DEFAULT. The static block calls it before building the repository.
	 */
	protected static ConfigModeEnum monitor(){
		initMode = ConfigModeEnum.DEFAULT;
		logger.info("initMode:{}", initMode);
		return initMode;
	}

	/**
	 * The daemon thread calls refresh() on the current repository over and over, until destory()
	 * clears it. Exceptions are logged so the loop keeps running, and as a daemon it does not keep
	 * the JVM alive.
	 */
	private static void daemon() {
		Thread refreshDaemon = new Thread(new Runnable() {
			public void run() {
				while (currentConfigRepository != null) {
					try {
						currentConfigRepository.refresh();
					} catch (Exception e) {
						logger.warn("refresh ConfigRepository error", e);
					}
				}
			}
		});
		refreshDaemon.setDaemon(true);
		refreshDaemon.start();
	}

	/**
	 * 当前配置仓库
	 */
	protected static ConfigRepository currentConfigRepository;

	/**
	 * Reports whether a repository is present; destory() clears it.
	 */
	public static boolean initialized() {
		if (currentConfigRepository != null) {
			return true;
		}
		return false;
	}

	public synchronized static void destory() {
		if (!initialized()) {
			return;
		}
		currentConfigRepository = null;
	}

	/**
	 * This flag only records whether init() has started the refresh thread. It is separate from
	 * initialized().
	 */
	private static boolean initialized = false;

	private static RepositoryBuilder builder;

	/**
	 * Builds a new repository on every call and runs its init(). The builder is shared and created
	 * on first use.
	 */
	public static ConfigRepository getConfigRepository(ConfigModeEnum mode) {
		if(builder == null){
			builder = new RepositoryBuilder();
		}
		ConfigRepository configRepository = builder.build(mode);	
		configRepository.init();
		return configRepository;
	}	

	/**
	 * Runs only once, since later calls return early, so at most one refresh thread is started.
	 * The mock and none repositories have nothing to refresh and get no thread.
	 */
	public synchronized static void init() {
		if (initialized) {
			return;
		}
		if (!disableconfig && !mockconfig) {
			daemon();
		}
		initialized = true;
		logger.info("init ConfigurationUtils, using:{}", currentConfigRepository.getClass().getSimpleName());
	}	
	
}
