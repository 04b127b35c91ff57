/*
 * Collects a new delivery address and posts it to the server. On start, loadProvinceData reads a
 * bundled province JSON into three parallel lists (provinces, cities per province, areas per
 * city), and the cascading picker behind tv_area uses them. The picker stores the chosen names in
 * provinceName, cityName and areaName. The save button runs its field checks in order and stops at
 * the first failure with a toast. Only then does saveAddress send the fields, with the switch
 * state as isIndex, and close the screen with result code 200 on success.
 */
package com.dorrilor.homefurnishing.activity

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.Toast
import com.google.gson.Gson
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.ProvinceBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.dorrilor.homefurnishing.view.SwitchView
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_addaddress.*
import okhttp3.Call
import org.json.JSONArray
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import unnamed.OnOptionsSelectListener
import unnamed.OptionsPickerBuilder
import unnamed.OptionsPickerView

/**
 * 添加收货地址

 */
class AddAddressAty : BaseAty(), SwitchView.OnStateChangedListener {

    /**
     * Filled once by loadProvinceData; index i here lines up with index i of cityList and
     * areaList.
     */
    private var provinceList: List<ProvinceBean> = ArrayList()
    /**
     * cityList[i] holds the city names of province i, in the same order as that province's own
     * cityList.
     */
    private val cityList = ArrayList<ArrayList<String>>()
    /**
     * areaList[i][j] holds the area names of city j in province i; all three lists stay empty when
     * the asset cannot be read or parsed.
     */
    private val areaList = ArrayList<ArrayList<ArrayList<String>>>()

    /**
     * Picker selections, which this code only assigns in the picker callback; saveAddress reads
     * them to build the address.
     */
    private var provinceName = ""
    private var cityName = ""
    private var areaName = ""
    
    private val layoutId: Int = R.layout.aty_addaddress
    override fun initView() {
        tv_title.text = "添加收货地址"
        // Loads the region data synchronously on the main thread, before the picker can be opened.
        loadProvinceData()
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back->finish()
            R.id.tv_save->{
                if (et_name.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入收货人名字", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_phone.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show()
                    return
                }
                // Besides being non-empty, the number must be exactly 11 characters and also pass
                // NetworkChecker.isValidPhone; a 10-digit entry fails the length test before the
                // validator is reached.
                if (et_phone.text.toString().length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())
                ) {
                    Toast.makeText(this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show()
                    return
                }
                // The area check reads the label text, which this code only sets in the picker
                // callback, so it confirms a region was picked.
                if (tv_area.text.toString().isEmpty()) {
                    Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_address.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show()
                    return
                }
                saveAddress()
            }
            R.id.tv_area->{
                hideKeyboard()
                val pvOptions: OptionsPickerView<Any> = OptionsPickerBuilder(
                    this,
                    OnOptionsSelectListener { options1, options2, options3, v ->
                        //返回的分别是三个级别的选中位置
                        provinceName =
                            if (provinceList.size > 0) provinceList[options1].pickerViewText else ""
                        cityName = if (cityList.size > 0 && cityList[options1].size > 0)
                            cityList[options1][options2]
                        else ""
                        // areaName is reset before the check so a city without areas clears an
                        // earlier area; the label joins the three names with no separator, e.g.
                        // indexes 2, 0, 3 give provinceList[2] name + cityList[2][0] +
                        // areaList[2][0][3].
                        areaName = "" //默认
                        if (cityList.size > 0 && areaList[options1].size > 0 && areaList[options1][options2].size > 0)
                            areaName = areaList[options1][options2][options3]

                        tv_area.text = provinceName + cityName + areaName
                    })
                    .setSubmitText("确定") //确定按钮文字
                    .setCancelText("取消") //取消按钮文字
                    .setSubCalSize(14) //确定按钮文字字体大小
                    .setContentTextSize(16) //滚轮文字大小
                    .setOutSideCancelable(true) //点击外部可取消
                    .setSubmitColor(resources.getColor(R.color.black33)) //确定按钮文字颜色
                    .setCancelColor(resources.getColor(R.color.orange)) //取消按钮文字颜色
                    .setBgColor(Color.WHITE) //滚轮背景颜色
                    .setTitleBgColor(Color.WHITE)
                    .isDialog(false)
                    .build<Any>()

                // The three parallel lists are handed to the picker as linked levels, so the
                // options1/options2/options3 indexes in the callback index straight into them.
                pvOptions.setPicker(
                    provinceList,
                    cityList as List<MutableList<Any>>,
                    areaList as List<MutableList<MutableList<Any>>>
                )
                pvOptions.show()
            }
        }

    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_save.setOnClickListener(this)
        tv_area.setOnClickListener(this)
        // The switch listener only mirrors each toggle into isOpened, which saveAddress reads to
        // send isIndex.
        sv.setOnStateChangedListener(this);
    }

    override fun toggleToOff(view: SwitchView) {
        view.isOpened = false
    }

    override fun toggleToOn(view: SwitchView) {
        view.isOpened = true
    }

    private fun saveAddress() {
        // Returns without sending or showing the loading dialog when NetworkChecker reports no
        // network.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()

        // The user id read through presenter is appended to the request path; the address goes out
        // as one string joined with literal '+' characters, e.g. province A, city B, area C and
        // detail D are sent as "A+B+C+D".
        OkHttpUtils.post()
            .url("http://203.0.113.1:8091/sysUser/shdz/" + presenter!!.get("USER_ID", ""))
            .addParams("name", et_name.text.toString())
            .addParams("phone", et_phone.text.toString())
            .addParams("address", "$provinceName+$cityName+$areaName+${et_address.text}")
            .addParams("isIndex", if (sv.isOpened) "1" else "0")
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()

                    // The response is parsed into SingleDataBean; only status 200 with data equal
                    // to the string "true" counts as saved, and any other response just dismisses
                    // the loading dialog.
                    val result =
                        GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                    if (result.status == 200 && result.data == "true") {
                        val dialog = MessageDialog(this@AddAddressAty)
                        dialog.showMessage("保存成功", R.mipmap.iv_success)
                        dialog.cancel()
                        hideKeyboard()
                        // The delay leaves the success message on screen for 1500 ms, then returns
                        // result code 200 to the caller and closes the screen.
                        Handler().postDelayed({
                            setResult(200)
                            finish() }, 1500)
                    }


                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()

                }

            })

    }

    /**
     * 加载省市区数据
     * */
    private fun loadProvinceData() {
        // Reads the asset line by line; a read failure is only printed, and whatever text was
        // gathered so far goes on to parsing.
        val sb = StringBuilder()
        try {
            val br =
                BufferedReader(InputStreamReader(assets.open("province.json")))
            var str: String?
            while (br.readLine().also { str = it } != null)
                sb.append(str)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        provinceList =
            parseProvinceJson(sb.toString())
        // Flattens each ProvinceBean into name lists: one list of city names per province and, per
        // city, a copy of its area names, keeping the nesting order the picker expects.
        for (i in provinceList.indices) {
            val cityList1 = ArrayList<String>()
            val cityAreaList = ArrayList<ArrayList<String>>()
            for (j in provinceList[i].cityList.indices) {
                cityList1.add(
                    provinceList[i].cityList[j].name
                )
                val cityAreaList1: ArrayList<String> = ArrayList()
                cityAreaList1.addAll(provinceList[i].cityList[j].area)

                cityAreaList.add(cityAreaList1)
            }
            cityList.add(cityList1)
            areaList.add(cityAreaList)
        }
    }

    /**
     * 解析  Json 文件
     */
    private fun parseProvinceJson(json: String): ArrayList<ProvinceBean> {
        val provinceList =
            ArrayList<ProvinceBean>()
        try {
            // Each array element is turned back into a JSON string and mapped to ProvinceBean with
            // Gson; a parse error stops the loop, keeps the provinces parsed so far and is only
            // printed, so malformed input gives a shorter or empty list.
            val array = JSONArray(json)

            val gson = Gson()
            for (i in 0 until array.length()) {
                val bean = gson.fromJson<ProvinceBean>(
                    array.optJSONObject(i).toString(),
                    ProvinceBean::class.java
                )
                provinceList.add(bean)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return provinceList
    }


}
