// Stand-in for ML Kit's Barcode: the decoded text of one code.
package com.google.mlkit.vision.barcode.common

/**
 * Holds only rawValue, unlike ML Kit's Barcode.
 */
class Barcode(val rawValue: String?)
