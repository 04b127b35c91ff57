/*
 * Shows the signed-in user's shipping addresses in a list and lets the user add, edit, delete or,
 * when opened from the order-confirmation screen, pick one. initView reads the "from" extra and
 * calls loadAddresses, which fetches the list for the stored user ID and binds a new
 * AddressListAdapter. A successful delete, or a return from the add or edit screen with result
 * 200, calls loadAddresses again. The `from` field is shared state: when it equals
 * "ConfirmOrderAty", going back sets result 200 and tapping a row returns the chosen address with
 * result 300.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.AddressListBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import okhttp3.Call
import org.jetbrains.anko.startActivityForResult

import unnamed.GsonHelper
import unnamed.NetworkChecker
import unnamed.ViewIds

class ReceivingAddressAty : BaseAty() {

    private val layoutId = R.layout.aty_receivingaddress
    /**
     * Starts empty, so every "ConfirmOrderAty" check is false unless the launching intent supplied
     * that extra.
     */
    private var from = ""

    /**
     * Does nothing when the network is unavailable; no loading dialog is shown for a delete.
     */
    private fun deleteAddress(addressId: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        OkHttpUtils.delete().url("http://203.0.113.1:8091/sysUser/shdz/" + addressId).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                val bean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                // Success needs both status 200 and the string "true" in data; the list is then
                // fetched again rather than the row being removed locally.
                if (bean.status == 200 && bean.data == "true") {
                    loadAddresses()
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                e.toString()
            }
        })
    }

    override fun initView() {
        // Must run before loadAddresses, because the adapter's rows read `from` to decide whether
        // to attach selection listeners.
        if (intent != null) {
            from = intent.getStringExtra("from")
        }
        loadAddresses()
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * Request code 200 is used for both AddAddressAty and ModifyAddressAty, so a result of 200
     * from either screen reloads the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == 200) {
            loadAddresses()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Same handling as the hardware back key in onKeyDown, so both exits report result 200
            // to the confirm-order screen.
            R.id.ll_back -> {
                if (from == "ConfirmOrderAty") {
                    setResult(200)
                }
                finish()
            }
            R.id.tv_addAddress -> startActivityForResult<AddAddressAty>(200)
        }
    }

    /**
     * Consumes the back key after finishing, so the base class never handles it; other keys pass
     * through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (from == "ConfirmOrderAty") {
                setResult(200)
            }
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The activity itself is the click listener; onClick dispatches on the view's id.
     */
    override fun initData() {
        findViewById<LinearLayout>(ViewIds.ll_back).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tv_addAddress).setOnClickListener(this)
    }

    /**
     * The user ID is read from the presenter under "USER_ID", with "" as the default; the loading
     * dialog is shown only after the network check passes and is dismissed in both callbacks.
     */
    private fun loadAddresses() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.1:8091/sysUser/shdz/" + presenter!!.get("USER_ID", "")).build().execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                val bean = GsonHelper.instance.gson.fromJson(response, AddressListBean::class.java)
                if (bean.status == 200 && bean.data != null) {
                    // A fresh adapter is set on every load, so reloads after add, edit or delete
                    // replace the whole list.
                    findViewById<ListView>(ViewIds.listView).adapter = AddressListAdapter(this@ReceivingAddressAty, bean.data!!)
                }
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                dismissLoadingDialog()
                e.toString()
            }
        })
    }

    private inner class AddressListAdapter internal constructor(private val context: Context, private val list: ArrayList<AddressListBean.AddressListModel>) : BaseAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): AddressListBean.AddressListModel {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView and its tagged ViewHolder when present, and inflates item_addresslist
         * with a new holder only for new rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_addresslist, parent, false)
                holder = ViewHolder()
                holder.ll = view.findViewById(R.id.ll)
                holder.tv_firstName = view.findViewById(R.id.tv_firstName)
                holder.tv_name = view.findViewById(R.id.tv_name)
                holder.tv_phone = view.findViewById(R.id.tv_phone)
                holder.tv_default = view.findViewById(R.id.tv_default)
                holder.tv_address = view.findViewById(R.id.tv_address)
                holder.tv_edit = view.findViewById(R.id.tv_edit)
                holder.tv_delete = view.findViewById(R.id.tv_delete)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            val address = list[position]
            // The first character of the name is shown on its own, e.g. "Lee" gives "L".
            holder.tv_firstName.text = address.name.substring(0, 1)
            holder.tv_name.text = address.name
            holder.tv_phone.text = address.phone
            // Removes every '+' from the address for display, e.g. "Road+12" becomes "Road12"; the
            // edit screen below receives the address unchanged.
            holder.tv_address.text = address.address.replace("+", "")
            // An isIndex of 0 hides the default badge; any other value shows it.
            if (address.isIndex == 0) {
                holder.tv_default.visibility = View.GONE
            } else {
                holder.tv_default.visibility = View.VISIBLE
            }
            // Listeners are set on every bind, so a recycled row always acts on the address at its
            // current position.
            holder.tv_edit.setOnClickListener {
                // Passes id, name, phone, raw address and isIndex to the edit screen under request
                // code 200, so a save triggers the reload in onActivityResult.
                startActivityForResult<ModifyAddressAty>(200, "id" to address.id, "name" to address.name, "phone" to address.phone, "address" to address.address, "isIndex" to address.isIndex)
            }
            holder.tv_delete.setOnClickListener { deleteAddress(address.id) }
            // Selection listeners are attached only in confirm-order mode; the row container,
            // name, phone and address views all return the same extras.
            if (from == "ConfirmOrderAty") {
                val intent = Intent()
                holder.ll.setOnClickListener {
                    intent.putExtra("name", address.name)
                    intent.putExtra("phone", address.phone)
                    intent.putExtra("address", address.address.replace("+", ""))
                    intent.putExtra("addressId", address.id)
                    // Result 300 marks an address choice, while result 200 marks a plain return
                    // from this screen.
                    setResult(300, intent)
                    finish()
                }
                holder.tv_name.setOnClickListener {
                    intent.putExtra("name", address.name)
                    intent.putExtra("phone", address.phone)
                    intent.putExtra("address", address.address.replace("+", ""))
                    intent.putExtra("addressId", address.id)
                    setResult(300, intent)
                    finish()
                }
                holder.tv_phone.setOnClickListener {
                    intent.putExtra("name", address.name)
                    intent.putExtra("phone", address.phone)
                    intent.putExtra("address", address.address.replace("+", ""))
                    intent.putExtra("addressId", address.id)
                    setResult(300, intent)
                    finish()
                }
                holder.tv_address.setOnClickListener {
                    intent.putExtra("name", address.name)
                    intent.putExtra("phone", address.phone)
                    intent.putExtra("address", address.address.replace("+", ""))
                    intent.putExtra("addressId", address.id)
                    setResult(300, intent)
                    finish()
                }
            }
            return view
        }

        /**
         * Caches the row's subviews so getView skips findViewById on recycled rows.
         */
        private inner class ViewHolder {
            internal lateinit var ll: LinearLayout
            internal lateinit var tv_firstName: TextView
            internal lateinit var tv_name: TextView
            internal lateinit var tv_phone: TextView
            internal lateinit var tv_default: TextView
            internal lateinit var tv_address: TextView
            internal lateinit var tv_edit: TextView
            internal lateinit var tv_delete: TextView
        }
    }
}
