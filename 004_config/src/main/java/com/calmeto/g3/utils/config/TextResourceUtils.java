/*
 * Both getters use getText and differ only in the key suffix; a missing group and a missing key
 * both end in null rather than an exception.
 */
package com.calmeto.g3.utils.config;

/**
 * 异常码和异常信息, 从配置中心的配置组 config_type_exception 读取:
 * 键 "异常类名.defineCode.code" 是异常码, "异常类名.defineCode.message" 是异常信息; 没有配置时返回 null
 */
public class TextResourceUtils {

	private static final String CONFIG_TYPE = "config_type_exception";

	public static String getExceptionCode(String realClassName, String defineCode) {
		// For example, class a.B with defineCode E1 gives the key a.B.E1.code.
		return getText(realClassName + "." + defineCode + ".code");
	}

	public static String getExceptionMessage(String realClassName, String defineCode) {
		return getText(realClassName + "." + defineCode + ".message");
	}

	private static String getText(String key) {
		ConfigParamGroup group = ConfigurationUtils.getConfigParamGroup(CONFIG_TYPE);
		if (group == null) {
			return null;
		}
		ConfigParam param = group.getConfig(key);
		return param == null ? null : (String) param.getValue();
	}
}
