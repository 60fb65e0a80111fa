package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jsqlparser.statement.Statement;

/**
 * Keeps parsed statements for the life of the class, keyed by the raw SQL text.
 */
public class ParsedStatementCache {
	private final static Logger logger = LoggerFactory.getLogger(ParsedStatementCache.class);
	private static Map<String, Statement> cache = new ConcurrentHashMap<String, Statement>();

	/**
	 * the first time execution may be time consuming . but after that. it become fast
	 */
	public static Statement getParsedStatment(String rawStatement, AbstractStatementParser parser) throws Exception {
		// The check and the put share one lock, so each distinct key is parsed only once.
		synchronized (ParsedStatementCache.class) {
			if (!cache.containsKey(rawStatement)) {
				logger.debug("starting parse sql: " + rawStatement);
				Statement statement = parser.createParsedStatement(rawStatement);
				cache.put(rawStatement, statement);
			}
		}
		return cache.get(rawStatement);
	}
}
