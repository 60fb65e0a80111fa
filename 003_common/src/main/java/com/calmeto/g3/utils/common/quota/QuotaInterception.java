/*
 * Deprecated empty subclass that behaves exactly like QuotaInterceptor.
 */
package com.calmeto.g3.utils.common.quota;

@Deprecated
public class QuotaInterception extends QuotaInterceptor{}
