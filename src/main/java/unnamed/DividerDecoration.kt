package unnamed

typealias DividerDecoration = androidx.recyclerview.widget.DividerItemDecoration
