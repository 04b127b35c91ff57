package unnamed

typealias ViewPagerAdapter = androidx.viewpager.widget.PagerAdapter
