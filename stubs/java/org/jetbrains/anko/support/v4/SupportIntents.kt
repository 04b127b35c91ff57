// Stand-in for Anko's support Fragment forms (org.jetbrains.anko.support.v4, which no registry serves), on androidx Fragments.
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import unnamed.xy0

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    xy0.b(requireActivity(), T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(xy0.a(requireActivity(), T::class.java, params), requestCode)
