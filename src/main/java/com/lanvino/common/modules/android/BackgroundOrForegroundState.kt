package com.lanvino.common.modules.android

/**
 * Whether any of the app's activities is visible.
 */
enum class BackgroundOrForegroundState
{
	Background,
	Foreground
}
