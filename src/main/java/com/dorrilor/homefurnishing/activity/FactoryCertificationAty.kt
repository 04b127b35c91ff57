/*
 * Collects a factory's certification details in a form and forwards them to FactorySecondAty.
 * initView runs loadProvinceData, which reads the province.json asset and converts each array
 * element to a ProvinceBean through parseProvinces. It then builds cityItems, a list of city-name
 * lists in the same order as provinces. The area picker reads both lists. The style field is
 * filled from the result of MainProductStyleAty under request code 100. The Next button checks the
 * fields in a fixed order before it starts the next screen.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.ProvinceBean
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.android.synthetic.main.aty_factorycertification.*
import org.json.JSONArray
import unnamed.NetworkChecker
import unnamed.OptionsPickerBuilder
import org.jetbrains.anko.internals.AnkoInternals

class FactoryCertificationAty : BaseAty() {
    /**
     * Province list used as the picker's first level; position i here matches cityItems[i].
     */
    private var provinces: List<ProvinceBean> = arrayListOf()//省集合
    /**
     * cityItems[i] holds the city names of provinces[i] in their original order, filled once by
     * loadProvinceData; the picker depends on this index alignment.
     */
    private val cityItems = ArrayList<ArrayList<String>>()//城市集合
    /**
     * Id of the chosen main product style, sent as the "style" extra; stays empty until a result
     * arrives.
     */
    private var styleId = ""
    override fun getLayoutId() = R.layout.aty_factorycertification

    override fun initView() {
        loadProvinceData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 100 with result 100 and non-null data updates the style; any other code
        // pair is ignored.
        when (requestCode) {
            100 -> {
                when (resultCode) {
                    100 -> {
                        if (data == null) return
                        findViewById<TextView>(R.id.tv_style).text = data.getStringExtra("name")
                        styleId = data.getStringExtra("id")
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.tv_area -> {
                hideKeyboard()
                // options1 is the province index and options2 the city index, so options1 = 2 and
                // options2 = 0 picks the first city of the third province; only the city name is
                // shown, or empty text when there are no lists or that province has no cities.
                val builder = OptionsPickerBuilder(this) { options1, options2, _, _ ->
                    val city = if (cityItems.size > 0 && cityItems[options1].size > 0)
                        cityItems[options1][options2] else ""
                    findViewById<TextView>(R.id.tv_area).text = city
                }
                builder.setSubmitText("确定")
                builder.setCancelText("取消")
                builder.setSubCalSize(14)
                builder.setContentTextSize(16)
                builder.setOutSideCancelable(true)
                builder.setSubmitColor(resources.getColor(R.color.black33))
                builder.setCancelColor(resources.getColor(R.color.orange))
                builder.setBgColor(Color.WHITE)
                builder.setTitleBgColor(Color.WHITE)
                builder.isDialog(false)
                val mOptionsPickerView = builder.build<Any>()
                // The two lists are passed as linked levels, so the picker's second column follows
                // the province chosen in the first.
                mOptionsPickerView.setPicker(provinces, cityItems as List<MutableList<Any>>)
                mOptionsPickerView.show()
            }
            R.id.tv_style -> {
                // Request code 100 matches the branch handled in onActivityResult.
                AnkoInternals.internalStartActivityForResult(this, MainProductStyleAty::class.java, 100, arrayOf())
            }
            R.id.tv_next -> {
                // Checks run top to bottom and the first empty field shows its toast and returns,
                // so at most one message appears per tap.
                if (et_factoryName.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入工厂名称", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_brand.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入品牌名称", Toast.LENGTH_SHORT).show()
                    return
                }
                if (tv_area.text.toString().isEmpty()) {
                    Toast.makeText(this, "请选择工厂区域", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_address.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_person.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入工厂联系人", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_phone.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入联系人手机号码", Toast.LENGTH_SHORT).show()
                    return
                }
                // The phone number must be exactly 11 characters and also pass
                // NetworkChecker.isValidPhone; a 10-digit entry fails the length test first.
                if (!(et_phone.text.toString().length == 11 && NetworkChecker.isValidPhone(et_phone.text.toString()))) {
                    Toast.makeText(this, "请输入正确的联系人手机号码", Toast.LENGTH_SHORT).show()
                    return
                }
                // This checks the displayed style text, not styleId.
                if (tv_style.text.toString().isEmpty()) {
                    Toast.makeText(this, "请选择主营产品风格", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_info.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入工厂简介", Toast.LENGTH_SHORT).show()
                    return
                }
                // Extras go out under the keys shown; "adds" carries the picked city text and
                // "style" carries styleId rather than the style name.
                AnkoInternals.internalStartActivity(
                    this,
                    FactorySecondAty::class.java,
                    arrayOf(
                        "name" to et_factoryName.text.toString(),
                        "logname" to et_brand.text.toString(),
                        "adds" to tv_area.text.toString(),
                        "address" to et_address.text.toString(),
                        "username" to et_person.text.toString(),
                        "phone" to et_phone.text.toString(),
                        "style" to styleId,
                        "info" to et_info.text.toString()
                    )
                )
            }
        }
    }

    /**
     * Registers this activity as the click handler for the four ids that onClick handles.
     */
    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_area.setOnClickListener(this)
        tv_style.setOnClickListener(this)
        tv_next.setOnClickListener(this)
    }

    /**
     * The file is read line by line and joined without line breaks, which JSON parsing tolerates;
     * on IOException the stack trace is printed and whatever text was read is still parsed.
     */
    private fun loadProvinceData() {
        val stringBuilder = StringBuilder()
        try {
            val bf = BufferedReader(InputStreamReader(assets.open("province.json")))
            var line = bf.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bf.readLine()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        val data = stringBuilder.toString()
        provinces = parseProvinces(data)
        // One city list is added per province; with no provinces the range is empty and cityItems
        // stays empty.
        for (i in 0..provinces.size - 1) {
            val cities = ArrayList<String>()
            for (j in 0..provinces[i].cityList.size - 1) {
                val cityName = provinces[i].cityList[j].name
                cities.add(cityName)
            }
            cityItems.add(cities)
        }
    }

    /**
     * Each array element is turned back into JSON text and mapped to a ProvinceBean by Gson; any
     * exception stops the loop and returns only the provinces parsed before it, or an empty list
     * if the text is not a JSON array.
     */
    private fun parseProvinces(data: String): ArrayList<ProvinceBean> {
        val provinces = ArrayList<ProvinceBean>()
        try {
            val dataArray = JSONArray(data)
            val gson = Gson()
            val length = dataArray.length()
            for (i in 0 until length) {
                val provinceJson = dataArray.optJSONObject(i)
                val provinceInfo = gson.fromJson(provinceJson.toString(), ProvinceBean::class.java)
                provinces.add(provinceInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return provinces
    }
}
