/*
 * Enumerates three clip outcomes: sent, failed and received.
 */
package com.pelrora.uniclip.service

enum class ClipStatus { SENT, FAILED, RECEIVED }
