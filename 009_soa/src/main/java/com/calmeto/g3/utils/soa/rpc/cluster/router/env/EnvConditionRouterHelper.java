/*
 * Works out an address role from a URL's "environment" and "role" parameters, and keeps a
 * configurable list of hosts that are always treated as OUT. init registers the listener that
 * replaces that list; until it runs, the list is empty.
 */
package com.calmeto.g3.utils.soa.rpc.cluster.router.env;

import com.alibaba.dubbo.common.URL;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.soa.common.AddressRoleEnum;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.config.SoaConfigChangeListener;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnvConditionRouterHelper implements Component {

	/**
	 * out 环境中需要保留的地址，不根据 environment 和 role 参数判断。
	 */
	private static List<String> outList = new ArrayList<String>();

	public static String getEnvironment(URL url) {
		return url.getParameter("environment",
				"product");
	}

	/**
	 * Examples: a null URL gives UNKNOWN; no environment parameter means "product", so the role
	 * defaults to OUT; environment "test" without a role parameter defaults to IN; a listed host
	 * is OUT whatever its parameters say.
	 */
	public static AddressRoleEnum getEnvRole(URL url) {
		if (url == null)
			return AddressRoleEnum.UNKNOWN;

		if (outList.contains(url.getHost())) {
			return AddressRoleEnum.OUT;
		}

		String env = url.getParameter("environment",
				"product");

		boolean isProduct = StringUtils.equals(env, "product");

		String roleStr = url.getParameter("role",
				isProduct ? AddressRoleEnum.OUT.name() : AddressRoleEnum.IN
						.name());

		return AddressRoleEnum.valueFrom(roleStr);
	}

	public static boolean isTestEnv(URL url) {
		return StringUtils.equals(getEnvironment(url), "test");
	}

	@Override
	public void init() {
		// A null config value or one of an unsupported type resets the list to empty; a single
		// String becomes a one-element list.
		SoaConfigurationUtils.addCommonCfgListener(
				"soa.router.envcondition.out", new SoaConfigChangeListener() {

					@SuppressWarnings("unchecked")
					@Override
					public synchronized void notify(Object configVal) {
						if (configVal == null) {
							outList = new ArrayList<String>();
						} else {
							if (configVal instanceof List) {
								outList = (List<String>) configVal;
							} else if (configVal instanceof String) {
								outList = Arrays.asList((String) configVal);
							} else {
								outList = new ArrayList<String>();
							}
						}

					}
				});
	}

	@Override
	public void destroy() {

	}
}
