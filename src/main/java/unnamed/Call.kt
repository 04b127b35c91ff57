package unnamed

import java.io.IOException

interface Call : Cloneable {

    fun request(): Request

    fun enqueue(callback: HttpCallback)

    fun cancel()

    @Throws(IOException::class)
    fun execute(): Response

    fun isExecuted(): Boolean

    interface Factory {
        fun newCall(request: Request): Call
    }
}
