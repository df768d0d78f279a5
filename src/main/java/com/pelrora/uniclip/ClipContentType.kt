/*
 * Three kinds of clipboard content: plain text, URLs and code.
 */
package com.pelrora.uniclip

enum class ClipContentType {
    PLAIN,
    URL,
    CODE
}
