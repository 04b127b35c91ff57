/*
 * Collects certification images in four groups (up to three, exactly two, up to three, up to
 * three), previews them in grids, and compresses each picked image into a Base64 string as soon as
 * it is bound. Text fields and some image values arrive as Intent extras and are passed through
 * unchanged. On submit the activity waits for pending compressions, copies the Base64 strings into
 * per-slot fields, then uploads images one at a time, each server reply triggering the next upload
 * after a delay. The stored reply messages, with the extras, are finally posted as one JSON
 * record, and a confirmation dialog opens on success.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.io.File

import kotlinx.android.synthetic.main.aty_factorythird.*
import kotlinx.android.synthetic.main.dialog_certification.*

import okhttp3.Call
import org.json.JSONObject

import unnamed.CompressListener
import unnamed.DensityUtils
import unnamed.GlideEngine
import unnamed.GsonHelper
import unnamed.ImageCompressor
import okhttp3.MediaType.Companion.toMediaType
import unnamed.MimeType
import unnamed.NetworkChecker
import unnamed.AlbumPicker
import unnamed.ActivityNavigator
import unnamed.FilePathUtils

class FactoryThirdAty : BaseAty() {
    /**
     * Text values read from the launching Intent in initView and sent unchanged by
     * submitCertification, apart from the null rules applied there.
     */
    private var name = ""
    private var logName = ""
    private var adds = ""
    private var address = ""
    private var username = ""
    private var phone = ""
    private var style = ""
    private var info = ""
    private var storePhoto = ""
    /**
     * Image values passed in as extras; they are not uploaded here but forwarded as they are, and
     * the optional ones are sent only when non-empty.
     */
    private var gct1 = ""
    private var gct2 = ""
    private var gct3 = ""
    private var cp1 = ""
    private var cp2 = ""
    private var cp3 = ""
    private var cpbc1 = ""
    private var cpbc2 = ""
    private var cpbc3 = ""


    /**
     * Picked image Uris per group; each Base64 list is rebuilt by refreshGrid to the same size, so
     * index i of both lists refers to the same picture.
     */
    private val firstUris = ArrayList<Uri>()
    private var firstBase64 = ArrayList<String>()
    private val secondUris = ArrayList<Uri>()
    private var secondBase64 = ArrayList<String>()
    private val thirdUris = ArrayList<Uri>()
    private var thirdBase64 = ArrayList<String>()
    private val fourthUris = ArrayList<Uri>()
    private var fourthBase64 = ArrayList<String>()
    /**
     * Count of compressions started by bindItem and not yet finished; submit is deferred while it
     * is above zero.
     */
    private var compressing = 0

    /**
     * Per-slot Base64 copies filled by onClick before uploading; uploadImage reads them to decide
     * whether the next upload in the chain exists.
     */
    private var base64First1 = ""
    private var base64First2 = ""
    private var base64Third0 = ""
    private var base64Third1 = ""
    private var base64Third2 = ""
    private var base64Fourth0 = ""
    private var base64Fourth1 = ""
    private var base64Fourth2 = ""


    /**
     * Server reply messages from each upload, filled one by one by uploadImage and read only by
     * submitCertification.
     */
    private var businessLicense = ""
    private var businessLicense2 = ""
    private var businessLicense3 = ""
    private var idCardFront = ""
    private var idCardBack = ""
    private var manager1 = ""
    private var manager2 = ""
    private var manager3 = ""
    private var enterprise1 = ""
    private var enterprise2 = ""
    private var enterprise3 = ""

    private val layoutId: Int = R.layout.aty_factorythird
    /**
     * Supplies the layout that BaseAty inflates; the synthetic view references used below come
     * from that layout.
     */
    override fun getLayoutId() = layoutId

    /**
     * Copies every extra into its field, then draws the four empty grids so each shows only its
     * add tile and a zero counter.
     */
    override fun initView() {
        if (intent != null) {
            name = intent.getStringExtra("name")
            logName = intent.getStringExtra("logname")
            adds = intent.getStringExtra("adds")
            address = intent.getStringExtra("address")
            username = intent.getStringExtra("username")
            phone = intent.getStringExtra("phone")
            style = intent.getStringExtra("style")
            info = intent.getStringExtra("info")
            storePhoto = intent.getStringExtra("imdzp")
            gct1 = intent.getStringExtra("gct1")
            gct2 = intent.getStringExtra("gct2")
            gct3 = intent.getStringExtra("gct3")
            cp1 = intent.getStringExtra("cp1")
            cp2 = intent.getStringExtra("cp2")
            cp3 = intent.getStringExtra("cp3")
            cpbc1 = intent.getStringExtra("cpbc1")
            cpbc2 = intent.getStringExtra("cpbc2")
            cpbc3 = intent.getStringExtra("cpbc3")
        }
        refreshGrid(gl_first, firstUris, 3, "first")
        refreshGrid(gl_second, secondUris, 2, "second")
        refreshGrid(gl_third, thirdUris, 3, "third")
        refreshGrid(gl_fourth, fourthUris, 3, "fourth")
    }

    /**
     * Both clickable views route to this activity's onClick.
     */
    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
    }

    /**
     * Each request code returns to the group whose add tile launched the picker (200 first, 300
     * second, 400 third, 500 fourth); new Uris are appended and the grid is redrawn, which also
     * starts their compression. Cancelled or unknown results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            firstUris.addAll(result)
            refreshGrid(gl_first, firstUris, 3, "first")
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            secondUris.addAll(result)
            refreshGrid(gl_second, secondUris, 2, "second")
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            thirdUris.addAll(result)
            refreshGrid(gl_third, thirdUris, 3, "third")
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            fourthUris.addAll(result)
            refreshGrid(gl_fourth, fourthUris, 3, "fourth")
        }
    }

    /**
     * Submit checks the required groups, waits for compression, snapshots Base64 strings into slot
     * fields, then starts the upload chain.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.tv_submit -> {
                // The first group must hold at least one picture and the second exactly two, since
                // the chain later reads the first and last entries of the second list.
                if (firstUris.size == 0) {
                    Toast.makeText(this, "请上传营业执照", Toast.LENGTH_SHORT).show()
                    return
                }
                if (secondUris.size != 2) {
                    Toast.makeText(this, "请上传法人或联系人身份证正反面", Toast.LENGTH_SHORT).show()
                    return
                }
                // Re-runs this same click every 200 ms until every compression reported back, so
                // the Base64 lists are filled before they are copied.
                if (compressing > 0) {
                    Handler().postDelayed({ onClick(v) }, 200)
                    return
                }

                // Slot 0 of the first group is not copied because it is uploaded directly from
                // firstBase64[0]; with two pictures only slot 1 is set, with three slots 1 and 2.
                if (firstBase64.size > 0) {
                    when (firstBase64.size) {
                        2 -> {
                            base64First1 = firstBase64[1]
                        }
                        3 -> {
                            base64First1 = firstBase64[1]
                            base64First2 = firstBase64[2]
                        }
                    }
                }

                // For example, two pictures in the third group set base64Third0 and base64Third1
                // and leave base64Third2 as it was, so the chain stops after the second of them.
                if (thirdBase64.size > 0) {
                    when (thirdBase64.size) {
                        2 -> {
                            base64Third0 = thirdBase64[0]
                            base64Third1 = thirdBase64[1]
                        }
                        1 -> {
                            base64Third0 = thirdBase64[0]
                        }
                        3 -> {
                            base64Third0 = thirdBase64[0]
                            base64Third1 = thirdBase64[1]
                            base64Third2 = thirdBase64[2]
                        }
                    }
                }

                if (fourthBase64.size > 0) {
                    when (fourthBase64.size) {
                        2 -> {
                            base64Fourth0 = fourthBase64[0]
                            base64Fourth1 = fourthBase64[1]
                        }
                        1 -> {
                            base64Fourth0 = fourthBase64[0]
                        }
                        3 -> {
                            base64Fourth0 = fourthBase64[0]
                            base64Fourth1 = fourthBase64[1]
                            base64Fourth2 = fourthBase64[2]
                        }
                    }
                }
                // The loading dialog stays up until the chain ends with a submit, a non-200 reply,
                // a network error or no network; the first upload starts after four seconds.
                showLoadingDialog()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        uploadImage(firstBase64[0], "iyyzz")
                    }
                }, 4000)
            }
        }
    }

    /**
     * Builds the certification record from the text extras and the upload replies and posts it as
     * JSON; runs only as the last step of the upload chain.
     */
    private fun submitCertification() {
        // Without a network the loading dialog is closed and nothing is sent, so the user has to
        // tap submit again.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            dismissLoadingDialog()
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("id", "0")
        // The user id comes from the presenter's stored "USER_ID" value, with an empty string as
        // the default.
        jsonObject.put("user", presenter!!.get("USER_ID", "").toString())
        jsonObject.put("type", "3")
        jsonObject.put("name", name)
        jsonObject.put("logname", logName)
        jsonObject.put("username", username)
        jsonObject.put("phone", phone)
        // A style equal to "666" is sent as null; with org.json, put with a null value removes the
        // key, so the field is left out of the record.
        jsonObject.put("style", if (style == "666") null else style)
        jsonObject.put("adds", adds)
        jsonObject.put("address", address)
        jsonObject.put("info", info)
        jsonObject.put("imdzp", storePhoto)

        jsonObject.put("iyyzz", businessLicense)
        jsonObject.put("icardZ", idCardFront)
        jsonObject.put("icardF", idCardBack)

        jsonObject.put("gct1", gct1)
        // Optional values follow the same rule: an empty string becomes null and the key is
        // omitted, while required ones such as gct1 and cp1 are always present.
        jsonObject.put("gct2", if (gct2.isNotEmpty()) gct2 else null)
        jsonObject.put("gct3", if (gct3.isNotEmpty()) gct3 else null)
        jsonObject.put("cp1", cp1)
        jsonObject.put("cp2", if (cp2.isNotEmpty()) cp2 else null)
        jsonObject.put("cp3", if (cp3.isNotEmpty()) cp3 else null)
        jsonObject.put("cpbc1", if (cpbc1.isNotEmpty()) cpbc1 else null)
        jsonObject.put("cpbc2", if (cpbc2.isNotEmpty()) cpbc2 else null)
        jsonObject.put("cpbc3", if (cpbc3.isNotEmpty()) cpbc3 else null)

        // Upload results for optional slots stay empty when their upload never ran, so those keys
        // are dropped from the record.
        jsonObject.put("yyzz2", if (businessLicense2.isNotEmpty()) businessLicense2 else null)
        jsonObject.put("yyzz3", if (businessLicense3.isNotEmpty()) businessLicense3 else null)
        jsonObject.put("gzzm1", if (manager1.isNotEmpty()) manager1 else null)
        jsonObject.put("gzzm2", if (manager2.isNotEmpty()) manager2 else null)
        jsonObject.put("gzzm3", if (manager3.isNotEmpty()) manager3 else null)
        jsonObject.put("qyzz1", if (enterprise1.isNotEmpty()) enterprise1 else null)
        jsonObject.put("qyzz2", if (enterprise2.isNotEmpty()) enterprise2 else null)
        jsonObject.put("qyzz3", if (enterprise3.isNotEmpty()) enterprise3 else null)

        // Sends the record as a raw JSON body rather than as form parameters.
        val okHttpRequest = OkHttpUtils.postString()
            .url("http://203.0.113.10:8091/sysUserRz/add")
            .content(jsonObject.toString())
            .mediaType("application/json".toMediaType())
            .build()
        okHttpRequest.execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                dismissLoadingDialog()
                // Success needs both status 200 and the data string "true"; any other reply only
                // closes the loading dialog and shows nothing.
                val result = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                if (result.status == 200 && result.data == "true") {
                    CertificationDialog(this@FactoryThirdAty).show()
                }
            }

            // A failed request just closes the loading dialog; no message is shown.
            override fun onError(call: Call?, e: Exception?, id: Int) {
                dismissLoadingDialog()
                e.toString()
            }
        })
    }

    /**
     * Rebuilds a group's grid from its Uri list: updates the count label, resets that group's
     * Base64 list to empty strings and adds one preview per Uri, plus an add tile while the group
     * is below maxSize.
     */
    private fun refreshGrid(
        gridLayout: GridLayout,
        uris: ArrayList<Uri>,
        maxSize: Int,
        group: String
    ) {
        // clear children
        gridLayout.removeAllViews()

        // The label shows count over capacity, e.g. "(1/3)" after one pick in the first group.
        val netPrefPics = uris.size
        when (group) {
            "first" -> tv_first.text = "(${netPrefPics}/3)"
            "second" -> tv_second.text = "(${netPrefPics}/2)"
            "third" -> tv_third.text = "(${netPrefPics}/3)"
            "fourth" -> tv_fourth.text = "(${netPrefPics}/3)"
        }

        // calculate the pic size
        val lpAndPadding = DensityUtils.dpToPx(this, 12)
        // Cells are square, a quarter of the screen width minus a 12 dp margin; if dpToPx returns
        // 36 on a 1080-pixel-wide screen, each cell is (1080 − 36) / 4 = 261 pixels.
        val picWith = (resources.displayMetrics.widthPixels - lpAndPadding) / 4
        val lp = ViewGroup.LayoutParams(picWith, picWith)

        // At capacity the add tile is left out, so a full group can only shrink through the delete
        // buttons.
        if (netPrefPics < maxSize) {
            val imageView = ImageView(this)
            imageView.layoutParams = lp
            imageView.setImageDrawable(resources.getDrawable(R.mipmap.iv_add_pic))
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setPadding(
                DensityUtils.dpToPx(this, 5),
                DensityUtils.dpToPx(this, 5),
                DensityUtils.dpToPx(this, 5),
                DensityUtils.dpToPx(this, 5)
            )
            // The picker is limited to the free slots; with one of three pictures chosen it allows
            // two more.
            imageView.setOnClickListener { pickPictures(maxSize - netPrefPics, group) }
            // Every redraw clears the group's Base64 strings; bindItem below starts a new
            // compression for each picture, including ones compressed before.
            when (group) {
                "first" -> firstBase64 = ArrayList(uris.map { "" })
                "second" -> secondBase64 = ArrayList(uris.map { "" })
                "third" -> thirdBase64 = ArrayList(uris.map { "" })
                "fourth" -> fourthBase64 = ArrayList(uris.map { "" })
            }
            for (i in 0 until netPrefPics) {
                val relativeLayout = LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                relativeLayout.layoutParams = lp
                relativeLayout.setPadding(
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5)
                )
                bindItem(relativeLayout, i, uris, group)
                gridLayout.addView(relativeLayout)
            }
            // The add tile is appended after the previews so it always sits in the last cell.
            gridLayout.addView(imageView)
        } else {
            // Same rebuild as above without the add tile.
            when (group) {
                "first" -> firstBase64 = ArrayList(uris.map { "" })
                "second" -> secondBase64 = ArrayList(uris.map { "" })
                "third" -> thirdBase64 = ArrayList(uris.map { "" })
                "fourth" -> fourthBase64 = ArrayList(uris.map { "" })
            }
            for (i in 0 until netPrefPics) {
                val relativeLayout = LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                relativeLayout.layoutParams = lp
                relativeLayout.setPadding(
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5)
                )
                bindItem(relativeLayout, i, uris, group)
                gridLayout.addView(relativeLayout)
            }
        }
    }

    /**
     * Asks for storage permission, then opens the album picker for up to maxSelected images with
     * the group's request code, which onActivityResult maps back to the group.
     */
    private fun pickPictures(maxSelected: Int, group: String) {
        // constantRequest keeps asking for the permission until it is granted or the user denies
        // it permanently.
        XXPermissions.with(this)
            .constantRequest().permission(Permission.Group.STORAGE).request(object :
                OnPermission {
                override fun hasPermission(
                    granted: MutableList<String>?,
                    isAll: Boolean
                ) {
                    // The picker opens only when every requested permission was granted; a partial
                    // grant does nothing.
                    if (isAll) {
                        // capture is set twice and the later call with true comes last in the
                        // chain.
                        AlbumPicker.from(this@FactoryThirdAty).
                                choose(MimeType.ofImage()).
                                theme(R.style.AlbumStyle).
                                countable(true).
                                maxSelectable(maxSelected).
                                capture(false).
                                spanCount(1).
                                thumbnailScale(1.0f).
                                imageEngine(GlideEngine()).
                                capture(true).
                                forResult(
                                        when (group) {
                                            "first" -> 200
                                            "second" -> 300
                                            "third" -> 400
                                            "fourth" -> 500
                                            else -> 500
                                        }
                                )
                    }
                }

                // The quick flag selects the longer message, which points the user to the
                // permission settings.
                override fun noPermission(denied: MutableList<String>?, quick: Boolean) {
                    if (quick) {
                        Toast.makeText(
                            this@FactoryThirdAty,
                            "权限获取失败，可前往权限设置进行开启",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@FactoryThirdAty,
                            "权限获取失败",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Binds one preview cell: loads the picture, wires its delete button and starts compressing
     * the file into the group's Base64 list at the same index.
     */
    private fun bindItem(
        relativeLayout: RelativeLayout,
        index: Int,
        uris: ArrayList<Uri>,
        group: String
    ) {
        // view_select is expected to hold the preview image as child 0 and the delete button as
        // child 1.
        val imageView = relativeLayout.getChildAt(0) as ImageView
        val deleteView = relativeLayout.getChildAt(1) as ImageView
        Glide.with(this).load(uris[index]).into(imageView)
        // Deleting removes the Uri and redraws the whole group, so remaining cells shift down and
        // are rebound and compressed again under their new indexes.
        deleteView.setOnClickListener {
            when (group) {
                "first" -> {
                    firstUris.removeAt(index)
                    refreshGrid(gl_first, firstUris, 3, "first")
                }
                "second" -> {
                    secondUris.removeAt(index)
                    refreshGrid(gl_second, secondUris, 2, "second")
                }
                "third" -> {
                    thirdUris.removeAt(index)
                    refreshGrid(gl_third, thirdUris, 3, "third")
                }
                "fourth" -> {
                    fourthUris.removeAt(index)
                    refreshGrid(gl_fourth, fourthUris, 3, "fourth")
                }
            }
        }

        // The Uri is kept so the callback can tell whether this index still holds the same picture
        // when compression ends.
        val uri = uris[index]
        // The Uri is resolved to a file path because the compressor works on a File.
        val path =
            FilePathUtils.getPath(this, uris[index])!!
        val imageCompressor = ImageCompressor.with(
            this,
            File(path)
        )
        imageCompressor.ignoreBy(3)
        // Counted before launch so a submit tap made now waits for this result.
        compressing++
        imageCompressor.launch(object : CompressListener {
            override fun onSuccess(file: File?) {
                "${file!!.length()} ++++ ${file.path}"
                // Decremented before the check below so even a stale result releases the wait in
                // onClick; a result is stored only when the list still has this Uri at this index,
                // so a picture deleted or moved meanwhile does not overwrite another picture's
                // slot.
                compressing--
                if (uris.getOrNull(index) != uri) return
                when (group) {
                    "first" -> firstBase64[index] = NetworkChecker.toBase64(file)
                    "second" -> secondBase64[index] = NetworkChecker.toBase64(file)
                    "third" -> thirdBase64[index] = NetworkChecker.toBase64(file)
                    "fourth" -> fourthBase64[index] = NetworkChecker.toBase64(file)
                }
            }

            // A failed compression still releases the counter, leaving that slot's Base64 string
            // empty.
            override fun onError(error: Throwable?) { compressing-- }

            override fun onStart() {}

        })
    }

    /**
     * Uploads one Base64 image and, on a 200 reply, stores the reply message under the slot named
     * by type and schedules the next upload 800 ms later, or submits the record when no slot is
     * left.
     */
    private fun uploadImage(base64: String, type: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            dismissLoadingDialog()
            return
        }
        // The Base64 string goes as a form parameter named "file".
        val okHttpRequest = OkHttpUtils.post()
            .url("http://203.0.113.10:8091/sysUser/upImg")
            .addParams("file", base64)
            .build()
        okHttpRequest.execute(object : StringCallback() {
            override fun onResponse(response: String?, id: Int) {
                val jsonCar = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                if (jsonCar.status == 200) {
                    when (type) {
                        "iyyzz" -> {
                            // Chain order: business licence slots 1 to 3, ID front, ID back, then
                            // third-group slots 1 to 3, then fourth-group slots 1 to 3; each step
                            // moves on only while the next slot string is non-empty.
                            businessLicense = jsonCar.message
                            if (base64First1.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64First1, "yyzz2")
                                    }
                                }, 800)
                            } else {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        // With no second licence picture the chain jumps straight
                                        // to the ID front, which is the first entry of the second
                                        // group.
                                        uploadImage(secondBase64[0], "icardZ")
                                    }
                                }, 800)
                            }
                        }
                        "yyzz2" -> {
                            businessLicense2 = jsonCar.message
                            if (base64First2.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64First2, "yyzz3")
                                    }
                                }, 800)
                            } else {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(secondBase64[0], "icardZ")
                                    }
                                }, 800)
                            }
                        }
                        "yyzz3" -> {
                            businessLicense3 = jsonCar.message
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    uploadImage(secondBase64[0], "icardZ")
                                }
                            }, 800)
                        }
                        "icardZ" -> {
                            idCardFront = jsonCar.message
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    // The back of the ID is the last entry, which is index 1 since
                                    // the second group always holds exactly two.
                                    uploadImage(secondBase64.last(), "icardF")
                                }
                            }, 800)
                        }
                        "icardF" -> {
                            idCardBack = jsonCar.message
                            // After the ID pair the chain skips any group whose first slot is
                            // empty; if both optional groups are empty it submits right away.
                            if (base64Third0.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Third0, "gzzm1")
                                    }
                                }, 800)
                            } else if (base64Fourth0.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Fourth0, "qyzz1")
                                    }
                                }, 800)
                            } else {
                                // Submitting here reuses the loading dialog still shown, which
                                // submitCertification closes.
                                submitCertification()
                            }
                        }
                        "gzzm1" -> {
                            manager1 = jsonCar.message
                            if (base64Third1.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Third1, "gzzm2")
                                    }
                                }, 800)
                            } else if (base64Fourth0.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Fourth0, "qyzz1")
                                    }
                                }, 800)
                            } else {
                                submitCertification()
                            }
                        }
                        "gzzm2" -> {
                            manager2 = jsonCar.message
                            if (base64Third2.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Third2, "gzzm3")
                                    }
                                }, 800)
                            } else if (base64Fourth0.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Fourth0, "qyzz1")
                                    }
                                }, 800)
                            } else {
                                submitCertification()
                            }
                        }
                        "gzzm3" -> {
                            manager3 = jsonCar.message
                            if (base64Fourth0.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Fourth0, "qyzz1")
                                    }
                                }, 800)
                            } else {
                                submitCertification()
                            }
                        }
                        "qyzz1" -> {
                            enterprise1 = jsonCar.message
                            if (base64Fourth1.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Fourth1, "qyzz2")
                                    }
                                }, 800)
                            } else {
                                submitCertification()
                            }
                        }
                        "qyzz2" -> {
                            enterprise2 = jsonCar.message
                            if (base64Fourth2.isNotEmpty()) {
                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        uploadImage(base64Fourth2, "qyzz3")
                                    }
                                }, 800)
                            } else {
                                submitCertification()
                            }
                        }
                        "qyzz3" -> {
                            enterprise3 = jsonCar.message
                            submitCertification()
                        }
                    }
                } else {
                    // Any non-200 status stops the chain; already uploaded values stay in their
                    // fields, but nothing is submitted.
                    dismissLoadingDialog()
                }
            }

            // Network failures end the chain the same way, without retry.
            override fun onError(call: Call?, e: Exception?, id: Int) {
                dismissLoadingDialog()
                e.toString()
            }
        })
    }

    /**
     * Confirmation shown after a successful submit; as an inner class it can start activities from
     * this one.
     */
    private inner class CertificationDialog constructor(context: Context) :
        Dialog(context, R.style.DialogTransparent) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_certification)
            val w: Window = window
            val lp = w.attributes
            // The dialog is sized to 85% of the screen width; e.g. 1080 pixels gives 918.
            lp.width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
            w.attributes = lp
            w.setGravity(Gravity.CENTER)
            // Not cancelable, so leaving the dialog is only possible through the confirm button.
            setCancelable(false)
            tv_sure.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                    val intent =
                        ActivityNavigator
                            .createIntent(this@FactoryThirdAty, PersonalInfoAty::class.java)
                    // Together these flags bring an existing PersonalInfoAty to the front and
                    // close every activity above it, including this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            })
        }
    }
}
