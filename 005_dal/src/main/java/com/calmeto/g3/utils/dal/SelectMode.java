package com.calmeto.g3.utils.dal;

/**
 * DEFAULT is used by queryList and queryOne without a mode and by queryPage.
 */
public enum SelectMode {
	DEFAULT,				// 单分表或分库时的缺省值
	PIVOT_LEFT_STOP,		// 做枢纽, 按group by条件聚合
	PIVOT_LEFT_NOSTOP,		// 做枢纽, 不按group by条件聚合
	PIVOT_RIGHT_STOP,		// 做枢纽, 按group by条件聚合
	PIVOT_RIGHT_NOSTOP		// 做枢纽, 不按group by条件聚合
}
