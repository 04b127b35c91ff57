package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.internal.concurrent.TaskRunner as ThreadPoolConfig
import okhttp3.internal.connection.RealConnectionPool as ThreadPoolExecutorHolder

class ExecutorHolder(val delegate: ThreadPoolExecutorHolder) {

    constructor(
        corePoolSize: Int,
        keepAliveTime: Long,
        timeUnit: TimeUnit
    ) : this(ThreadPoolExecutorHolder(ThreadPoolConfig.INSTANCE, corePoolSize, keepAliveTime, timeUnit))

    constructor() : this(5, 5L, TimeUnit.MINUTES)

}
