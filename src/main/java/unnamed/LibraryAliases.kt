package unnamed

// The app's readable names for Glide types.
typealias ImageLoader = com.bumptech.glide.Glide
typealias TransformOptions = com.bumptech.glide.request.RequestOptions
typealias CircleCropTransform = com.bumptech.glide.load.resource.bitmap.CircleCrop
typealias RoundedCornersTransform = com.bumptech.glide.load.resource.bitmap.RoundedCorners
