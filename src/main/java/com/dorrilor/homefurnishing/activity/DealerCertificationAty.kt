/*
 * Collects a dealer's store details, a product style, a city and four photos, then posts them as
 * one JSON certification request. initView loads the province list from assets into provinces and
 * cityItems, which feed the two-level area picker. Each photo tap goes through pickImage to the
 * album, returns in onActivityResult under its request code, then handleImagePicked compresses the
 * file and uploadImage sends it as Base64. A successful upload stores the returned URL, sets that
 * slot's uploaded flag and shows a preview. Submit checks the fields and the four flags in order,
 * and a confirmed submission shows CertificationDialog, which moves on to PersonalInfoAty.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.dorrilor.homefurnishing.bean.ProvinceBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import unnamed.CompressListener
import unnamed.AlbumPicker
import unnamed.MimeType
import unnamed.NetworkChecker
import unnamed.GlideEngine
import unnamed.OptionsPickerBuilder
import unnamed.ImageCompressor
import unnamed.OnOptionsSelectListener
import unnamed.ActivityNavigator
import unnamed.FilePathUtils
import okhttp3.MediaType.Companion.toMediaType
import unnamed.GsonHelper

/**
 * Request codes tie the flows together: 100 is the style screen, and 200, 300, 400 and 500 are the
 * store, license, front and back photo slots. The same four slots are named by the strings
 * "store", "license", "front" and "back" in pickImage, handleImagePicked and uploadImage.
 */
class DealerCertificationAty : BaseAty() {
    private val layoutId: Int = R.layout.aty_dealercertification

    /**
     * Each Uri is assigned in onActivityResult just before it is passed to handleImagePicked, and
     * is read nowhere else.
     */
    private lateinit var storeUri: Uri
    private lateinit var licenseUri: Uri
    private lateinit var frontUri: Uri
    private lateinit var backUri: Uri
    /**
     * Set from the "id" extra of the style screen's result and sent as the style field; it stays
     * empty until a style is picked.
     */
    private var styleId = ""
    /**
     * Parsed from assets/province.json; index i here matches row i of cityItems, and the picker
     * uses it as its first column.
     */
    private var provinces: List<ProvinceBean> = ArrayList()
    /**
     * One row per province, holding that province's city names in order, so cityItems[i][j] is
     * city j of provinces[i]; the picker uses it as its second column.
     */
    private val cityItems = arrayListOf<ArrayList<String>>()
    /**
     * Each URL is taken from the message field of a successful upload response and sent in the
     * submission body.
     */
    private var storeImageUrl = ""
    private var licenseImageUrl = ""
    private var frontImageUrl = ""
    private var backImageUrl = ""
    /**
     * Submit checks these flags, not the URL strings. The close icon clears a flag but leaves the
     * old URL in place, so submission stays blocked until a new upload overwrites that URL.
     */
    private var storeUploaded = false
    private var licenseUploaded = false
    private var frontUploaded = false
    private var backUploaded = false

    override fun getLayoutId(): Int = layoutId

    /**
     * Loads the province data synchronously, so the area picker has its rows before the first tap.
     */
    override fun initView() {
        loadProvinceData()
    }

    /**
     * Every tappable view reports to the shared onClick below.
     */
    override fun initData() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_style).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_area).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_store).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_license).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_front).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()

            // onActivityResult accepts this result only when the style screen also sets result
            // code 100 and returns data.
            R.id.ll_style -> ActivityNavigator.startActivityForResult(this, MainProductStyleAty::class.java, 100)

            R.id.tv_area -> {
                // options1 is the province index and option2 the city index. The guard covers an
                // empty province list or a province with no cities. Only the city name is shown,
                // so province 2, city 0 gives cityItems[2][0].
                val picker = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
                    val area = if (cityItems.size > 0 && cityItems[options1].size > 0)
                        cityItems[options1][option2] else ""
                    findViewById<TextView>(R.id.tv_area).text = area
                }).apply {
                    setSubmitText("确定")
                    setCancelText("取消")
                    setSubCalSize(14)
                    setContentTextSize(16)
                    setOutSideCancelable(true)
                    setSubmitColor(resources.getColor(R.color.black33))
                    setCancelColor(resources.getColor(R.color.orange))
                    setBgColor(Color.WHITE)
                    setTitleBgColor(Color.WHITE)
                    isDialog(false)
                }.build<Any>()
                // Two columns only: provinces as the first level and cityItems as the second; no
                // third level is supplied.
                picker.setPicker(provinces, cityItems as List<MutableList<Any>>)
                picker.show()
            }

            // pickImage turns each slot name into the request code that onActivityResult
            // dispatches on.
            R.id.iv_store -> pickImage("store")
            R.id.iv_license -> pickImage("license")
            R.id.iv_front -> pickImage("front")
            R.id.iv_back -> pickImage("back")

            R.id.tv_submit -> {
                // Checks run top to bottom and only the first failing one shows its toast, so the
                // user fixes one field at a time. submitCertification runs only when every check
                // passes.
                when {
                    findViewById<EditText>(R.id.et_store).text.toString().isEmpty() -> Toast.makeText(this, "请输入门店全称", Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.et_brand).text.toString().isEmpty() -> Toast.makeText(this, "请输入品牌名称", Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.et_person).text.toString().isEmpty() -> Toast.makeText(this, "请输入门店联系人姓名", Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.et_phone).text.toString().isEmpty() -> Toast.makeText(this, "请输入联系人电话", Toast.LENGTH_SHORT).show()
                    // The phone must be exactly 11 characters and also pass
                    // NetworkChecker.isValidPhone. A 10-digit entry fails on length before the
                    // helper is consulted.
                    findViewById<EditText>(R.id.et_phone).text.toString().length != 11 || !NetworkChecker.isValidPhone(findViewById<EditText>(R.id.et_phone).text.toString()) -> {
                        Toast.makeText(this, "请输入正确的联系人电话", Toast.LENGTH_SHORT).show()
                    }
                    // tv_style is only filled from the style screen's result, so this check fails
                    // until the user has picked a style.
                    findViewById<TextView>(R.id.tv_style).text.toString().isEmpty() -> Toast.makeText(this, "请选择主营产品风格", Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.tv_area).text.toString().isEmpty() -> Toast.makeText(this, "请选择区域", Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.et_address).text.toString().isEmpty() -> Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.et_info).text.toString().isEmpty() -> Toast.makeText(this, "请输入名店简介", Toast.LENGTH_SHORT).show()
                    // The four photo checks read the uploaded flags, which become true only after
                    // the server accepts an upload.
                    !storeUploaded -> Toast.makeText(this, "请上传门店照片", Toast.LENGTH_SHORT).show()
                    !licenseUploaded -> Toast.makeText(this, "请上传营业执照", Toast.LENGTH_SHORT).show()
                    !frontUploaded -> Toast.makeText(this, "请上传法人或经营人的身份证正面照", Toast.LENGTH_SHORT).show()
                    !backUploaded -> Toast.makeText(this, "请上传法人或经营人的身份证反面照", Toast.LENGTH_SHORT).show()
                    else -> submitCertification()
                }
            }
        }
    }

    /**
     * Confirms a successful submission. The dialog cannot be cancelled, so tv_sure is its only way
     * out.
     */
    inner class CertificationDialog internal constructor(context: Context) : Dialog(context, R.style.DialogTransparent) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_certification)

            val dialogWindow = window
            val lp = dialogWindow!!.attributes
            val d = context.resources.displayMetrics
            // The width is 85% of the screen width, so a 1080 px wide screen gives a 918 px
            // dialog.
            lp.width = (d.widthPixels * 0.85).toInt()
            dialogWindow.attributes = lp
            dialogWindow.setGravity(Gravity.CENTER)

            setCancelable(false)

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                dismiss()
                // SINGLE_TOP with CLEAR_TOP reuses a PersonalInfoAty already in the task and
                // finishes every activity above it, this one included.
                ActivityNavigator.createIntent(this@DealerCertificationAty, PersonalInfoAty::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(this)
                }
            }
        }
    }

    private fun submitCertification() {
        // Returns without sending anything when NetworkChecker reports the network as unavailable.
        if (NetworkChecker.isNetworkUnavailable(this)) return

        val json = JSONObject()
        // id "0" and type "4" are fixed literals. user comes from the presenter's "USER_ID" value
        // and defaults to an empty string.
        json.put("id", "0")
        json.put("user", presenter!!.get("USER_ID", "").toString())
        json.put("type", "4")
        json.put("name", findViewById<EditText>(R.id.et_store).text.toString())
        json.put("logname", findViewById<EditText>(R.id.et_brand).text.toString())
        json.put("username", findViewById<EditText>(R.id.et_person).text.toString())
        json.put("phone", findViewById<EditText>(R.id.et_phone).text.toString())
        // When styleId equals "666" a null value is put instead of the id.
        json.put("style", if (styleId == "666") null else styleId)
        json.put("adds", findViewById<TextView>(R.id.tv_area).text.toString())
        json.put("address", findViewById<EditText>(R.id.et_address).text.toString())
        json.put("info", findViewById<EditText>(R.id.et_info).text.toString())
        json.put("imdzp", storeImageUrl)
        json.put("iyyzz", licenseImageUrl)
        json.put("icardZ", frontImageUrl)
        json.put("icardF", backImageUrl)
        // org.json's put with a null value removes the key instead of writing a JSON null, so
        // these lines add no fields to the body.
        json.put("gct1", null)
        json.put("gct2", null)
        json.put("gct3", null)
        json.put("cp1", null)
        json.put("cp2", null)
        json.put("cp3", null)
        json.put("cpbc1", null)
        json.put("cpbc2", null)
        json.put("cpbc3", null)
        json.put("yyzz2", null)
        json.put("yyzz3", null)
        json.put("gzzm1", null)
        json.put("gzzm2", null)
        json.put("gzzm3", null)
        json.put("qyzz1", null)
        json.put("qyzz2", null)
        json.put("qyzz3", null)

        // The loading dialog is dismissed in both onError and onResponse, so it closes whatever
        // the outcome.
        showLoadingDialog()
        OkHttpUtils.postString()
                .url("http://203.0.113.10:8091/sysUserRz/add")
                .content(json.toString())
                .mediaType("application/json".toMediaType())
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call, e: Exception, id: Int) {
                        dismissLoadingDialog()
                        e.toString()
                    }

                    override fun onResponse(response: String, id: Int) {
                        dismissLoadingDialog()
                        // The confirmation dialog appears only when status is 200 and data is the
                        // string "true"; any other reply closes the loader and shows nothing.
                        val dataBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)

                        if (dataBean.status == 200 && dataBean.data == "true") CertificationDialog(this@DealerCertificationAty).show()
                    }
                })
    }

    /**
     * The style screen answers with its own result code 100 and must return data. The photo slots
     * use RESULT_OK and take the first Uri, since pickImage allows only one selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Both the label and styleId are taken from the same result, so the text shown and the
            // id submitted always come from one style choice.
            requestCode == 100 && resultCode == 100 && data != null -> {
                findViewById<TextView>(R.id.tv_style).text = data.getStringExtra("name")
                styleId = data.getStringExtra("id")
            }

            requestCode == 200 && resultCode == Activity.RESULT_OK -> {
                storeUri = AlbumPicker.obtainResult(data)[0]

                handleImagePicked(storeUri, "store")
            }

            requestCode == 300 && resultCode == Activity.RESULT_OK -> {
                licenseUri = AlbumPicker.obtainResult(data)[0]
                handleImagePicked(licenseUri, "license")
            }

            requestCode == 400 && resultCode == Activity.RESULT_OK -> {
                frontUri = AlbumPicker.obtainResult(data)[0]
                handleImagePicked(frontUri, "front")
            }

            requestCode == 500 && resultCode == Activity.RESULT_OK -> {
                backUri = AlbumPicker.obtainResult(data)[0]
                handleImagePicked(backUri, "back")
            }
        }
    }

    /**
     * Reads province.json line by line into one string; JSON does not depend on the dropped
     * newlines. On an IOException the text stays partial or empty, parseProvinces then yields
     * fewer or no provinces, and the picker's empty guard applies.
     */
    private fun loadProvinceData() {
        val builder = StringBuilder()
        try {
            val bf = BufferedReader(InputStreamReader(assets.open("province.json")))
            var line: String? = null
            while (true) {
                line = bf.readLine()
                if (line == null) break
                builder.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val jsonStr = builder.toString()
        val provinces = parseProvinces(jsonStr)
        this.provinces = provinces

        // For each province, its city names are copied in order into a new row of cityItems, which
        // keeps the row index aligned with provinces.
        provinces.forEachIndexed { index, _ ->
            val cities = mutableListOf<String>()
            val areaArray = Array<ArrayList<String>>(provinces[index].cityList.size) {
                ArrayList<String>()
            }
            provinces[index].cityList.forEachIndexed { index1, _ ->
                cities.add(provinces[index].cityList[index1].name)
                areaArray[index1].addAll(provinces[index].cityList[index1].area)
            }

            val rows = arrayListOf<String>()
            rows.addAll(cities)
            cityItems.add(rows)
        }
    }

    /**
     * Each array element is turned back into text and read by Gson as a ProvinceBean. Any
     * exception stops the loop and returns the provinces parsed so far, so bad or empty input
     * yields a shorter or empty list instead of a crash.
     */
    private fun parseProvinces(json: String): ArrayList<ProvinceBean> {
        val province = ArrayList<ProvinceBean>()
        try {
            val data = JSONArray(json)
            val gson = Gson()
            for (i in 0 until data.length()) {
                val entity = gson.fromJson(data.optJSONObject(i).toString(), ProvinceBean::class.java)
                province.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return province
    }

    /**
     * The album opens only when the whole storage group is granted (isAll); a partial grant does
     * nothing. Any slot name other than store, license or front falls through to request code 500.
     */
    private fun pickImage(type: String) {
        XXPermissions.with(this)
                .constantRequest()
                .permission(Permission.Group.STORAGE)
                .request(object : OnPermission {
                    override fun hasPermission(granted: List<String>, isAll: Boolean) {
                        if (isAll) {
                            val album = AlbumPicker.from(this@DealerCertificationAty).choose(MimeType.ofImage())

                            // Request codes: store 200, license 300, front 400, back 500
                            album.theme(R.style.AlbumStyle)
                                    .countable(true)
                                    .maxSelectable(1)
                                    .capture(false)
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                                    .thumbnailScale(1.0f)
                                    .imageEngine(GlideEngine())
                                    .showSingleMediaType(true)
                                    .forResult(if (type == "store") 200 else if (type == "license") 300 else if (type == "front") 400 else 500)
                        }
                    }

                    // When quick is true the toast points the user to the permission settings;
                    // otherwise it reports only that the request failed.
                    override fun noPermission(denied: List<String>, quick: Boolean) {
                        if (quick) {
                            Toast.makeText(this@DealerCertificationAty, "权限获取失败，可前往权限设置进行开启", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@DealerCertificationAty, "权限获取失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * Turns the picked Uri into a file path, and the !! throws if no path can be resolved. The
     * file is compressed with ignoreBy(3), and the result is Base64-encoded and handed to
     * uploadImage with the same slot name. onError is empty, so a failed compression leaves the
     * slot as it was.
     */
    private fun handleImagePicked(uri: Uri, type: String) {
        val path = FilePathUtils.getPath(this, uri)!!
        val file = File(path)
        val compressor = ImageCompressor.with(this, file)
        compressor.ignoreBy(3)
        compressor.launch(object : CompressListener {
            override fun onStart() {}
            override fun onSuccess(f: File?) {
                "${f!!.length()} ++++ ${f.path}"
                uploadImage(NetworkChecker.toBase64(f), type)
            }

            override fun onError(e: Throwable) {}
        })
    }

    /**
     * imagePath receives the Base64 text from handleImagePicked and is sent as the form field
     * "file". A reply with status 200 carries the image URL in its message field; other replies
     * and network errors leave the slot unchanged.
     */
    private fun uploadImage(imagePath: String, type: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) return

        OkHttpUtils.post()
                .url("http://203.0.113.10:8091/sysUser/upImg")
                .addParams("file", imagePath)
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call, e: Exception, id: Int) {
                        e.toString()
                    }

                    // The response callback matches the slot name; a name outside the four known
                    // slots updates nothing.
                    override fun onResponse(response: String, id: Int) {
                        val dataBean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)

                        if (dataBean.status == 200) {
                            when (type) {
                                "store" -> {
                                    // On success the preview loads from the returned URL and the
                                    // close icon appears. The image is made non-clickable so the
                                    // slot cannot be re-picked until it is cleared, and the flag
                                    // unblocks submit.
                                    storeImageUrl = dataBean.message
                                    Glide.with(this@DealerCertificationAty).load(storeImageUrl).into(findViewById(R.id.iv_store))
                                    findViewById<ImageView>(R.id.iv_close1).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.iv_store).isClickable = false
                                    storeUploaded = true
                                    // Clearing restores the placeholder, hides the icon, makes the
                                    // image tappable again and clears the flag, but keeps
                                    // storeImageUrl until a new upload replaces it.
                                    findViewById<ImageView>(R.id.iv_close1).setOnClickListener {
                                        Glide.with(this@DealerCertificationAty).load(R.mipmap.iv_add_pic).into(findViewById(R.id.iv_store))
                                        findViewById<ImageView>(R.id.iv_close1).visibility = View.INVISIBLE
                                        findViewById<ImageView>(R.id.iv_store).isClickable = true
                                        storeUploaded = false
                                    }
                                }

                                "license" -> {
                                    // Same steps as the store slot, using iv_close2 and the
                                    // license fields.
                                    licenseImageUrl = dataBean.message
                                    Glide.with(this@DealerCertificationAty).load(licenseImageUrl).into(findViewById(R.id.iv_license))
                                    findViewById<ImageView>(R.id.iv_close2).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.iv_license).isClickable = false
                                    licenseUploaded = true
                                    findViewById<ImageView>(R.id.iv_close2).setOnClickListener {
                                        Glide.with(this@DealerCertificationAty).load(R.mipmap.iv_add_pic).into(findViewById(R.id.iv_license))
                                        findViewById<ImageView>(R.id.iv_close2).visibility = View.INVISIBLE
                                        findViewById<ImageView>(R.id.iv_license).isClickable = true
                                        licenseUploaded = false
                                    }
                                }

                                "front" -> {
                                    // Same steps as the store slot, using iv_close3 and the front
                                    // ID photo fields.
                                    frontImageUrl = dataBean.message
                                    Glide.with(this@DealerCertificationAty).load(frontImageUrl).into(findViewById(R.id.iv_front))
                                    findViewById<ImageView>(R.id.iv_close3).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.iv_front).isClickable = false
                                    frontUploaded = true
                                    findViewById<ImageView>(R.id.iv_close3).setOnClickListener {
                                        Glide.with(this@DealerCertificationAty).load(R.mipmap.iv_add_pic).into(findViewById(R.id.iv_front))
                                        findViewById<ImageView>(R.id.iv_close3).visibility = View.INVISIBLE
                                        findViewById<ImageView>(R.id.iv_front).isClickable = true
                                        frontUploaded = false
                                    }
                                }

                                "back" -> {
                                    // Same steps as the store slot, using iv_close4 and the back
                                    // ID photo fields.
                                    backImageUrl = dataBean.message
                                    Glide.with(this@DealerCertificationAty).load(backImageUrl).into(findViewById(R.id.iv_back))
                                    findViewById<ImageView>(R.id.iv_close4).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.iv_back).isClickable = false
                                    backUploaded = true
                                    findViewById<ImageView>(R.id.iv_close4).setOnClickListener {
                                        Glide.with(this@DealerCertificationAty).load(R.mipmap.iv_add_pic).into(findViewById(R.id.iv_back))
                                        findViewById<ImageView>(R.id.iv_close4).visibility = View.INVISIBLE
                                        findViewById<ImageView>(R.id.iv_back).isClickable = true
                                        backUploaded = false
                                    }
                                }
                            }
                        }
                    }
                })
    }

}
