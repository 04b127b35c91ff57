/*
 * Edits an existing delivery address. It fills the form from the launching intent's extras and
 * splits the stored address into province, city, area and detail. It can re-pick the region from a
 * three-level picker built from a bundled JSON asset. loadProvinceData fills provinceList,
 * cityItems and areaItems in parallel, so index i in each refers to the same province, and the
 * picker's callback relies on that alignment. On save, onClick validates the fields, and
 * submitAddress sends a PUT form with the address rejoined by "+". A successful reply shows a
 * message and closes the screen with result code 200.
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
import org.json.JSONArray
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import unnamed.GsonHelper
import unnamed.MessageDialog
import unnamed.NetworkChecker
import okhttp3.Call
import unnamed.OptionsPickerBuilder
import okhttp3.FormBody
import unnamed.OnOptionsSelectListener

class ModifyAddressAty: BaseAty(), SwitchView.OnStateChangedListener{

    private val layoutId = R.layout.aty_addaddress

    private var addressId = ""
    /**
     * Nonzero means the default-address switch starts on. The value actually sent comes from the
     * switch state at submit time.
     */
    private var isIndex = 0
    private var receiverName = ""
    private var receiverPhone = ""
    /**
     * Stored as "province+city+area+detail", the same layout that submitAddress rebuilds.
     */
    private var detailAddress = ""

    /**
     * provinceList is reassigned by loadProvinceData. cityItems[i] holds the city names of
     * province i, and areaItems[i][c] holds the areas of city c in that province.
     */
    private var provinceList = mutableListOf<ProvinceBean>()
    private val cityItems = arrayListOf<ArrayList<String>>()
    private val areaItems = arrayListOf<ArrayList<ArrayList<String>>>()

    /**
     * These start as the parts of the stored address and are replaced whenever the picker confirms
     * a choice.
     */
    private var selectedProvince = ""
    private var selectedCity = ""
    private var selectedArea = ""

    override fun getLayoutId(): Int { return layoutId }

    override fun initView() {
        if (intent != null) {
            addressId = intent.getStringExtra("id")
            receiverName = intent.getStringExtra("name")
            receiverPhone = intent.getStringExtra("phone")
            detailAddress = intent.getStringExtra("address")
            isIndex = intent.getIntExtra("isIndex", 0)
        }
        tv_title.text = "编辑收货地址"

        et_name.setText(receiverName)
        et_phone.setText(receiverPhone)

        // The "+" is wrapped in a character class because it is a regex metacharacter, and
        // trailing empty pieces are dropped. For example, "P+C+A+Road 5" gives [P, C, A, Road 5].
        // The indexes 0 to 3 below need at least four pieces.
        val addressArray = detailAddress.split("[+]".toRegex()).dropLastWhile { it.isEmpty() }
        selectedProvince = addressArray[0]
        selectedCity = addressArray[1]
        selectedArea = addressArray[2]
        tv_area.text = selectedProvince + selectedCity + selectedArea

        et_address.setText(addressArray[3])

        // The switch starts on for any nonzero isIndex, such as 1.
        sv.setOpened(isIndex != 0)

        loadProvinceData()
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_save.setOnClickListener(this)
        tv_area.setOnClickListener(this)
        sv.setOnStateChangedListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back ->{
                finish()
            }
            R.id.tv_save ->{
                if(et_name.text.toString().isEmpty()){
                    Toast.makeText(this,"请输入收货人名字",Toast.LENGTH_SHORT).show()
                    return
                }
                if(et_phone.text.toString().isEmpty()){
                    Toast.makeText(this,"请输入电话号码",Toast.LENGTH_SHORT).show()
                    return
                }
                // The checks run in order, so only the first failing field is reported. A phone
                // number must be exactly 11 characters and also pass NetworkChecker.isValidPhone.
                if(et_phone.text.length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())){
                    Toast.makeText(this,"请输入正确的电话号码",Toast.LENGTH_SHORT).show()
                    return
                }
                if(et_address.text.toString().isEmpty()){
                    Toast.makeText(this,"请输入详细地址",Toast.LENGTH_SHORT).show()
                    return
                }
                //提交编辑好的收货地址
                submitAddress()
            }
            R.id.tv_area ->{
                hideKeyboard()

                // The three indexes are the chosen positions at each level. Each name falls back
                // to "" when its level has no entries, for example when the asset failed to load.
                val pvOptions = OptionsPickerBuilder(this, object: OnOptionsSelectListener{
                    override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                        selectedProvince = if (provinceList.isNotEmpty()) provinceList[options1].pickerViewText else ""
                        selectedCity = if (cityItems.size > 0 && cityItems[options1].size > 0) cityItems[options1][options2] else ""
                        // An area is taken only when the chosen city has at least one area;
                        // otherwise the area part becomes empty.
                        selectedArea = if (cityItems.size > 0 && areaItems[options1].size > 0 && areaItems[options1][options2].size > 0) areaItems[options1][options2][options3] else ""
                        tv_area.text = selectedProvince + selectedCity + selectedArea
                    }
                })
                        .setSubmitText("确定")
                        .setCancelText("取消")
                        .setSubCalSize(14)
                        .setContentTextSize(16)
                        .setOutSideCancelable(true)
                        .setSubmitColor(resources.getColor(R.color.black33))
                        .setCancelColor(resources.getColor(R.color.orange))
                        .setBgColor(Color.WHITE)
                        .setTitleBgColor(Color.WHITE)
                        .isDialog(false)
                        .build<Any>()

                // The String lists are cast to the element types setPicker declares. The first
                // level shows each ProvinceBean's pickerViewText.
                pvOptions.setPicker(provinceList, cityItems as List<MutableList<Any>>, areaItems as List<MutableList<MutableList<Any>>>)
                pvOptions.show()
            }
        }
    }

    /**
     * The switch only changes its own state here; submitAddress reads sv.isOpened when saving.
     */
    override fun toggleToOn(view: SwitchView) { view.setOpened(true) }

    override fun toggleToOff(view: SwitchView) { view.setOpened(false) }

    private fun loadProvinceData(){
        val builder = StringBuilder()
        try {
            // Lines are appended with no separators, which is harmless for JSON. On an IOException
            // the builder keeps whatever was read, possibly nothing, and parsing then yields fewer
            // or no provinces.
            val reader = BufferedReader(InputStreamReader(assets.open("province.json")))
            let {
                var str: String?
                do {
                    str = reader.readLine()
                    if (str == null)
                        break
                    builder.append(str)
                }while (true)
            }
        }catch (e: IOException){
            e.printStackTrace()
        }

        provinceList = parseProvinces(builder.toString())

        // This builds both nested lists in province order, so the picker's index paths line up
        // with provinceList.
        for (i in 0 until provinceList.size) {
            val cityList = ArrayList<String>()   //该省的城市列表（第二级）
            val areaList = ArrayList<ArrayList<String>>()  //该省各城市的区县列表（第三级）

            for (c in 0 until provinceList[i].cityList.size) {
                //遍历该省份的所有城市
                cityList.add(provinceList[i].cityList[c].name)

                val areas = ArrayList<String>()
                areas.addAll(provinceList[i].cityList[c].area) //区域

                areaList.add(areas)
            }
            cityItems.add(cityList)
            areaItems.add(areaList)
        }

    }

    /**
     * 提交地址信息
     */
    private fun submitAddress(){
        // Nothing is sent and no loading dialog appears when NetworkChecker reports no network.
        if (NetworkChecker.isNetworkUnavailable(this)){
            return
        }
        val builder = FormBody.Builder()
        // The user id is read from presenter with "" as the default.
        builder.add("user", "${presenter!!["USER_ID", ""]}")
        builder.add("name",et_name.text.toString())
        builder.add("phone",et_phone.text.toString())
        // This rebuilds the format that initView splits, for example "P+C+A+Road 5".
        builder.add("address",selectedProvince + "+" + selectedCity + "+" + selectedArea + "+" +et_address.text)
        builder.add("isIndex", if (sv.isOpened) "1" else "0")

        val body = builder.build()

        showLoadingDialog()

        // The address id is appended to the URL path to name the record being replaced.
        OkHttpUtils
                .put()
                .url("http://203.0.113.10:8091/sysUser/shdz/" + addressId)
                .requestBody(body)
                .build()
                .execute(object: StringCallback(){
                    // A failed request only closes the loading dialog; the user sees no message.
                    override fun onError(call: Call, e: Exception, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }

                    override fun onResponse(response: String, id: Int) {
                        dismissLoadingDialog()
                        val singleDataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                        // Success needs both status 200 and data equal to the string "true". Any
                        // other reply just leaves the form open.
                        if (singleDataBean.status == 200 && singleDataBean.data == "true") {
                            val dialog = MessageDialog(this@ModifyAddressAty)
                            dialog.showMessage("保存成功", R.mipmap.iv_success)
                            dialog.cancel()
                            hideKeyboard()
                            val handler = Handler()
                            // After 1500 ms the caller receives result code 200 and the screen
                            // closes.
                            handler.postDelayed({
                                setResult(200)
                                finish()
                            }, 1500)
                        }
                    }
                })
    }

    /**
     * 获取省市区
     */
    private fun parseProvinces(response: String): ArrayList<ProvinceBean> {
        // Each array element goes through Gson into a ProvinceBean. Any exception stops the loop,
        // and the provinces parsed so far are still returned.
        val list = ArrayList<ProvinceBean>()
        try {
            //获取JSONArray 数组
            val array = JSONArray(response)
            val gson = Gson()
            for (i in 0 until array.length()) {
                val `object` = array.optJSONObject(i)
                val province = gson.fromJson(`object`.toString(), ProvinceBean::class.java)
                list.add(province)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }

}
