package com.pelrora.uniclip.ui.theme

enum class ThemeMode { AUTO, LIGHT, DARK }
