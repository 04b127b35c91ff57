package unnamed

/**
 * Holds the listener of the lottery board: a tap on its centre asks for a draw, the end of the run
 * reports the prize.
 */
class LotteryWheelView {
    interface LotteryListener {
        fun onDrawItem()

        fun onWinPrizeItem(item: Any?)
    }
}
