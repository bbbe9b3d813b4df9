/*
 * Annotated app-wide Glide module that keeps AppGlideModule's default configuration.
 */
package com.lanvino.common.modules.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MainGlideModule : AppGlideModule()
