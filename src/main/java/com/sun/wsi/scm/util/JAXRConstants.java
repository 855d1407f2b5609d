/*
 * Declares an interface with no constants and no methods.
 */
package com.sun.wsi.scm.util;

public interface JAXRConstants {
}
