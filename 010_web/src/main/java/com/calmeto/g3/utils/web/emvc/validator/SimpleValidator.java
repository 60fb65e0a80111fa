/*
 * Declares an empty validator class with no fields or methods.
 */
package com.calmeto.g3.utils.web.emvc.validator;

public class SimpleValidator {

}
