package com.calmeto.g3.utils.dal.executor;

/**
 * 属性值对(仅用于ProperyValuePairGroup的分组)
 */
public class ProperyValuePair {
}
