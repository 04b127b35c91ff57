package unnamed

// The app's name for okhttp3.Call (the call handed to each onError override).
typealias Call = okhttp3.Call
