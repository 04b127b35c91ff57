/*
 * Wraps a RealConnectionPool. The secondary constructors build one on TaskRunner.INSTANCE, and the
 * no-argument form allows 5 idle connections kept alive for 5 minutes.
 */
package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool

class ConnectionPool(val delegate: RealConnectionPool) {

    constructor(
        maxIdleConnections: Int,
        keepAliveDuration: Long,
        timeUnit: TimeUnit
    ) : this(RealConnectionPool(TaskRunner.INSTANCE, maxIdleConnections, keepAliveDuration, timeUnit))

    constructor() : this(5, 5L, TimeUnit.MINUTES)

}
