// Stand-in for Anko commons (org.jetbrains.anko, which no registry serves): dp sizes, toasts, and activities started with extras (through the app's own helpers).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import unnamed.DensityUtils
import org.jetbrains.anko.internals.AnkoInternals

fun Context.dip(value: Int): Int = DensityUtils.dpToPx(this, value)

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent = AnkoInternals.createIntent(this, T::class.java, params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) = AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)
