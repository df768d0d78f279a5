package com.pelrora.uniclip.service

data class HistoryItem(
    val content: String,
    val isIncoming: Boolean,
    val status: ClipStatus
)
