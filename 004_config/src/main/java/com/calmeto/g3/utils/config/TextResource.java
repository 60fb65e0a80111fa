package com.calmeto.g3.utils.config;

/**
 * 文本资源, 作为视图助手放入视图 (ActionContext "_textResource")
 */
public class TextResource {

}
