package com.lanvino.common.modules.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget

/**
 * The app's entry to Glide, in the shape of the API that Glide's annotation processor makes for
 * [MainGlideModule]: request options called straight on the request.
 */
object GlideApp {

    @JvmStatic
    fun with(context: Context): GlideRequests = GlideRequests(Glide.with(context))
}

class GlideRequests internal constructor(private val requestManager: com.bumptech.glide.RequestManager) {

    fun asBitmap(): GlideRequest<Bitmap> = GlideRequest(requestManager.asBitmap())

    fun load(model: Any?): GlideRequest<Drawable> = GlideRequest(requestManager.load(model))

    fun clear(view: View) = requestManager.clear(view)
}

class GlideRequest<T> internal constructor(private val builder: RequestBuilder<T>) {

    fun load(model: Any?): GlideRequest<T> = also { builder.load(model) }

    fun placeholder(@DrawableRes resourceId: Int): GlideRequest<T> = options(RequestOptions.placeholderOf(resourceId))

    fun circleCrop(): GlideRequest<T> = options(RequestOptions.circleCropTransform())

    fun skipMemoryCache(skip: Boolean): GlideRequest<T> = options(RequestOptions.skipMemoryCacheOf(skip))

    fun diskCacheStrategy(strategy: DiskCacheStrategy): GlideRequest<T> = options(RequestOptions.diskCacheStrategyOf(strategy))

    fun into(view: ImageView): ViewTarget<ImageView, T> = builder.into(view)

    /** Loads in the background at the given size; get() on the result waits for it. */
    fun into(width: Int, height: Int): FutureTarget<T> = builder.submit(width, height)

    private fun options(options: RequestOptions): GlideRequest<T> = also { builder.apply(options) }
}
