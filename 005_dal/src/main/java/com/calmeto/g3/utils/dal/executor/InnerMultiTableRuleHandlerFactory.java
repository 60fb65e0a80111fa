/*
 * Chooses a threaded or a sequential inner handler from the number of rules and the request's
 * select mode. More rules than the configured concurrent threshold selects the threaded handler.
 * The exception is PIVOT_LEFT_STOP or PIVOT_RIGHT_STOP, which stay sequential. A new handler
 * wrapping the given MultiTableRuleHandler is returned on each call.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.SelectMode;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.Rule;

import java.util.List;

/**
 * Concret inner handler helper for multi table route rule creator
 * 
 *
 */
public class InnerMultiTableRuleHandlerFactory {
	public static InnerMultiTableRuleHandler createInnerMultiTableRuleHandler(DALConfiguration dalConfig,
			DALSessionRequest request, List<Rule> rules, MultiTableRuleHandler multiRuleHandler) {
		InnerMultiTableRuleHandler ret = null;
		int ruleSize = rules.size();
		SelectMode selectMode = request.getSelectMode();
		if (selectMode == null) {
			// With no select mode, the threaded handler is used only above the threshold. Example:
			// threshold 4 with 5 rules gives the threaded handler, and 4 rules gives the normal
			// one. This matches the other branch, since isPivotSelectWithStop is false for null.
			if (isOverConcurrentThreshold(dalConfig, ruleSize)) {
				ret = new ThreadInnerMultiTableRuleHandler(multiRuleHandler);
			} else {
				ret = new NormalInnerMultiTableRuleHandler(multiRuleHandler);
			}
		} else {
			// A stopping pivot mode forces the normal handler even above the threshold. Example:
			// threshold 2, 10 rules and PIVOT_LEFT_STOP give the normal handler.
			if (!isOverConcurrentThreshold(dalConfig, ruleSize) || isPivotSelectWithStop(selectMode)) {
				ret = new NormalInnerMultiTableRuleHandler(multiRuleHandler);
			} else {
				ret = new ThreadInnerMultiTableRuleHandler(multiRuleHandler);
			}
		}
		return ret;
	}

	private static boolean isPivotSelectWithStop(SelectMode selectMode) {
		if (selectMode != null
				&& (SelectMode.PIVOT_LEFT_STOP.equals(selectMode) || SelectMode.PIVOT_RIGHT_STOP
						.equals(selectMode))) {
			return true;
		}
		return false;
	}

	private static boolean isOverConcurrentThreshold(DALConfiguration dalConfig, int ruleSize) {
		// The comparison is strict, so a rule count equal to the threshold stays sequential. A
		// null threshold throws NullPointerException from intValue.
		if (dalConfig.getConcurrentThreshold().intValue() < ruleSize) {
			return true;
		}
		return false;
	}

}
