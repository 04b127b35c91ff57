/*
 * Lets a user post a purchase request made of a phone number, a description and one to eight
 * pictures. Picked image URIs collect in uriList, and each grid rebuild clears base64List and
 * binds every picture again. Binding starts a compression whose Base64 result fills that picture's
 * slot. Releasing checks the inputs and copies the slots into img1Base64 to img8Base64. After a 2
 * s delay it uploads them one at a time, and each reply's message becomes the matching imgNUrl.
 * When the next slot is empty the lead is posted as JSON; on success the screen sets result 200
 * and closes.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import kotlinx.android.synthetic.main.aty_postbuyingleads.*

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull

import org.json.JSONObject

import unnamed.AlbumPicker
import unnamed.CompressListener
import unnamed.DensityUtils
import unnamed.FilePathUtils
import unnamed.GlideEngine
import unnamed.GsonHelper
import unnamed.ImageCompressor
import unnamed.MessageDialog
import unnamed.MimeType
import unnamed.NetworkChecker

/**
 * The screen's state lives in fields that the click, picker, compression and network callbacks all
 * share: the picked images, their encodings in the same order, and eight fixed slots for each
 * stage of the upload.
 */
class PostBuyingLeadsAty : BaseAty(){
    /**
     * Picked images in grid order. Its size decides how many slots are filled, and how many more
     * the picker may offer (8 minus the size).
     */
    var uriList = ArrayList<Uri>()
    /**
     * Base64 for each image, at the same index as in uriList; "" marks a compression still
     * running, which blocks a release.
     */
    var base64List = ArrayList<String>()
    /**
     * Slot N holds the Base64 of image N for the upload chain; an empty slot ends the chain.
     */
    var img1Base64 = ""
    var img2Base64 = ""
    var img3Base64 = ""
    var img4Base64 = ""
    var img5Base64 = ""
    var img6Base64 = ""
    var img7Base64 = ""
    var img8Base64 = ""
    /**
     * Slot N receives the server's message for uploaded image N. img1Url is always put into the
     * JSON; the other slots are left out when empty.
     */
    var img1Url = ""
    var img2Url = ""
    var img3Url = ""
    var img4Url = ""
    var img5Url = ""
    var img6Url = ""
    var img7Url = ""
    var img8Url = ""

    override fun getLayoutId(): Int = R.layout.aty_postbuyingleads

    override fun initView() {
        // uriList starts empty, so the first drawing shows only the add cell.
        refreshImageGrid()
    }

    override fun initData() {
        // Both listeners lead to onClick below.
        ll_back.setOnClickListener(this)
        tv_release.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {//返回多张图片
            // New picks are appended to earlier ones rather than replacing them; the picker was
            // opened with a cap of 8 minus the current count.
            uriList.addAll(AlbumPicker.obtainResult(data))
            // The rebuild binds every image again, so all of them, old and new, are compressed
            // again.
            refreshImageGrid()
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back ->{
                finish()
            }
            R.id.tv_release->{
                // The checks run in order and stop at the first failure: an image is present, a
                // phone number is given, it is 11 characters and accepted by isValidPhone, a
                // description is given, and all compressions have finished.
                if(uriList.size > 0) {
                    if (et_phone.text.toString().isEmpty()) {
                        Toast.makeText(this, "请输入您的手机号码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (et_phone.text.toString().length != 11 || !NetworkChecker.isValidPhone(et_phone.text.toString())) {
                        Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (et_content.text.toString().isEmpty()) {
                        Toast.makeText(this, "请输入求购产品描述", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // A slot still at "" means its compression has not called back yet; releasing
                    // now would send an empty image.
                    if (base64List.contains("")) {
                        Toast.makeText(this, "图片处理中，请稍后再试", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // a release uploads only the images in the list now
                    img2Base64 = ""; img3Base64 = ""; img4Base64 = ""; img5Base64 = ""; img6Base64 = ""; img7Base64 = ""; img8Base64 = ""
                    img2Url = ""; img3Url = ""; img4Url = ""; img5Url = ""; img6Url = ""; img7Url = ""; img8Url = ""
                    // Slot 1 is always filled. A list of one image matches no branch below, so
                    // slots 2 to 8 stay empty. With 3 images, slots 1 to 3 take base64List[0..2]
                    // and the chain stops after img3.
                    img1Base64 = base64List.get(0)
                    when (uriList.size) {
                        2 -> {
                            img2Base64 = base64List.get(1)
                        }
                        3 -> {
                            img2Base64 = base64List.get(1)
                            img3Base64 = base64List.get(2)
                        }
                        4 -> {
                            img2Base64 = base64List.get(1)
                            img3Base64 = base64List.get(2)
                            img4Base64 = base64List.get(3)
                        }
                        5 -> {
                            img2Base64 = base64List.get(1)
                            img3Base64 = base64List.get(2)
                            img4Base64 = base64List.get(3)
                            img5Base64 = base64List.get(4)
                        }
                        6 -> {
                            img2Base64 = base64List.get(1)
                            img3Base64 = base64List.get(2)
                            img4Base64 = base64List.get(3)
                            img5Base64 = base64List.get(4)
                            img6Base64 = base64List.get(5)
                        }
                        7 -> {
                            img2Base64 = base64List.get(1)
                            img3Base64 = base64List.get(2)
                            img4Base64 = base64List.get(3)
                            img5Base64 = base64List.get(4)
                            img6Base64 = base64List.get(5)
                            img7Base64 = base64List.get(6)
                        }
                        8 -> {
                            img2Base64 = base64List.get(1)
                            img3Base64 = base64List.get(2)
                            img4Base64 = base64List.get(3)
                            img5Base64 = base64List.get(4)
                            img6Base64 = base64List.get(5)
                            img7Base64 = base64List.get(6)
                            img8Base64 = base64List.get(7)
                        }
                    }
                    // The dialog stays up across the whole chain; the first failure or the submit
                    // response dismisses it.
                    showLoadingDialog()
                    // onClick runs on the UI thread, so this Handler posts to the main looper; the
                    // first upload starts 2000 ms later.
                    Handler().postDelayed(
                        object : Runnable {
                            override fun run() {
                                uploadImageFile(img1Base64, "img1")
                            }
                        }, 2000
                    )
                }else{
                    Toast.makeText(this, "请上传求购产品图片", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the lead once the last image upload is done. It reads the imgNUrl fields that
     * uploadImageFile filled, so it is only called at the end of that chain.
     */
    private fun submitLead(){
        // When offline, the dialog closes with no message and nothing is sent.
        if(NetworkChecker.isNetworkUnavailable(this)){
            dismissLoadingDialog()
            return
        }
        val json = JSONObject()
        // The user id comes from the presenter's stored "USER_ID", defaulting to "". The id "0"
        // and an empty build are sent as fixed values.
        json.put("user",presenter!!.get("USER_ID","").toString())
        json.put("id","0")
        json.put("build","")
        json.put("phone",et_phone.text.toString())
        json.put("info",et_content.text.toString())
        json.put("img1",img1Url)
        // org.json removes a key when it is put with null, so an unused slot is left out of the
        // body rather than sent as "". For example, with two images the body carries only img1 and
        // img2.
        json.put("img2",if(img2Url.isEmpty()) null else img2Url)
        json.put("img3",if(img3Url.isEmpty()) null else img3Url)
        json.put("img4",if(img4Url.isEmpty()) null else img4Url)
        json.put("img5",if(img5Url.isEmpty()) null else img5Url)
        json.put("img6",if(img6Url.isEmpty()) null else img6Url)
        json.put("img7",if(img7Url.isEmpty()) null else img7Url)
        json.put("img8",if(img8Url.isEmpty()) null else img8Url)

        // The JSON string goes out as the raw request body with an application/json type.
        OkHttpUtils.postString()
            .url("http://203.0.113.10:8091/qiugou/add")
            .content(json.toString())
            .mediaType("application/json".toMediaTypeOrNull())
            .build()
            .execute(object : StringCallback() {
                // On a transport failure only the dialog is closed; the user sees no message.
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                }

                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    // Success needs both status 200 and data equal to the string "true"; any other
                    // reply only closes the dialog.
                    val baseBean = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
                    if (baseBean.status ==200 && baseBean.data == "true") {
                        var md = MessageDialog(this@PostBuyingLeadsAty)
                        md.showMessage("发布成功", R.mipmap.iv_success)
                        md.cancel()
                        // Result code 200 tells the caller that a lead was posted. Finishing waits
                        // 1500 ms so the success message stays visible.
                        setResult(200)
                        Handler().postDelayed(
                            object : Runnable {
                                override fun run() {
                                    finish()
                                }
                            }, 1500
                        )
                    }
                }
            })
    }


    /**
     * Rebuilds the grid from uriList: one cell per picked image and, below eight images, an add
     * cell at the end. It also resets base64List, so each call encodes every image again.
     */
    private fun refreshImageGrid() {
        gridLayout.removeAllViews()
        val picSize = uriList.size
        // For example, it shows "(3/8)" with three images picked.
        tv_num.text = "(${picSize}/8)"
        // Each cell is a quarter of the screen width less the 12 dp offset. At 1080 px wide with
        // an offset of 36 px, each cell is (1080-36)/4 = 261 px square.
        val screenWidth = resources.displayMetrics.widthPixels - DensityUtils.dpToPx(this, 12)
        val gridSize = screenWidth / 4
        val params = ViewGroup.LayoutParams(gridSize, gridSize)

        // At eight images no add cell is built, so no more can be picked until one is deleted.
        if (picSize >= 8) {
            // bindImageItem appends one "" per image, so clearing first keeps base64List aligned
            // by index with uriList.
            base64List.clear()
            for (i in 0 until picSize) {
                val viewDefault =
                    LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                val start = DensityUtils.dpToPx(this, 5)
                viewDefault.layoutParams = params
                viewDefault.setPadding(start, start, start, start)
                bindImageItem(viewDefault, i)
                gridLayout.addView(viewDefault)
            }
        } else {
            val imgDefault = ImageView(this)
            imgDefault.layoutParams = params
            imgDefault.setImageDrawable(resources.getDrawable(R.mipmap.iv_add_pic))
            imgDefault.scaleType = ImageView.ScaleType.CENTER_CROP
            val start = DensityUtils.dpToPx(this, 5)
            imgDefault.setPadding(start, start, start, start)
            imgDefault.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // picSize is captured when the grid is built; with 3 images the picker allows
                    // 5 more.
                    requestPickPermission(8 - picSize)
                }

            })

            base64List.clear()

            for (i in 0 until picSize) {
                val viewDefault =
                    LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                val start = DensityUtils.dpToPx(this, 5)
                viewDefault.layoutParams = params
                viewDefault.setPadding(start, start, start, start)
                bindImageItem(viewDefault, i)
                gridLayout.addView(viewDefault)
            }
            // The add cell goes last, so the image cells keep the same indexes as in uriList.
            gridLayout.addView(imgDefault)
        }
    }

    /**
     * Asks for the storage permission group. Only when all of it is granted does it open the
     * multi-select picker with request code 200, the code onActivityResult checks.
     */
    private fun requestPickPermission(maxCount: Int) {
        XXPermissions.with(this)
            .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
            .permission(Permission.Group.STORAGE) //支持多个权限
            .request(object : OnPermission {
                override fun hasPermission(granted: List<String>, isAll: Boolean) {
                    if (isAll) {
                        val builder = AlbumPicker
                            .from(this@PostBuyingLeadsAty)
                            .choose(MimeType.ofImage())
                        builder.theme(R.style.AlbumStyle)
                            .singleChoice(false)
                            .maxSelectable(maxCount)
                            .capture(false)
                            .spanCount(1)
                            .thumbnailScale(1.0f)
                            .imageEngine(GlideEngine())
                            .enablePreview(true)
                            .forResult(200)
                    }
                }

                override fun noPermission(denied: List<String>, quick: Boolean) {
                    // The quick flag selects the toast that points the user to the permission
                    // settings; otherwise a plain failure toast is shown.
                    if (quick) {
                        Toast.makeText(this@PostBuyingLeadsAty,
                            "权限获取失败，可前往权限设置进行开启", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(this@PostBuyingLeadsAty,
                            "权限获取失败", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Fills one inflated cell: its first child shows the image and its second deletes it. It
     * appends a "" slot and starts compression, and the callback fills that slot. The caller must
     * have cleared base64List and must bind positions in ascending order, so the appended slot
     * lands at index position.
     */
    private fun bindImageItem(parent: RelativeLayout, position: Int) {
        val image = parent.getChildAt(0) as ImageView
        val delete = parent.getChildAt(1) as ImageView
        Glide.with(this).load(uriList.get(position)).into(image)

        delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // position is fixed when the cell is bound. The rebuild after a removal binds the
                // remaining images again at their new indexes.
                uriList.removeAt(position)
                refreshImageGrid()
            }

        })

        // The !! throws if the URI cannot be resolved to a file path.
        val path = FilePathUtils.getPath(this, uriList[position])!!

        // the image's Base64 goes to its own slot, "" until compressed; a slot whose image was removed meanwhile is left
        val uri = uriList[position]
        base64List.add("")
        val mBuilder = ImageCompressor.with(this, File(path))
        mBuilder.ignoreBy(3)
        mBuilder.launch(object : CompressListener {
            override fun onStart() {

            }

            override fun onSuccess(file: File?) {
                // getOrNull keeps a late callback from throwing after the list has shrunk. The
                // equality check stops it from writing over another image's slot.
                if (uriList.getOrNull(position) == uri) base64List[position] = NetworkChecker.toBase64(file!!)
            }

            override fun onError(e: Throwable) {
                // the image is sent as it was picked
                if (uriList.getOrNull(position) == uri) base64List[position] = NetworkChecker.toBase64(File(path))
            }

        })
    }

    /**
     * Uploads one Base64 image as the form field "file". On status 200 it stores the reply's
     * message as that slot's URL, then schedules the next non-empty slot 800 ms later or submits
     * the lead. key names the slot being uploaded, from img1 to img8.
     */
    private fun uploadImageFile(imageBase64: String, key: String){
        if(NetworkChecker.isNetworkUnavailable(this)){
            dismissLoadingDialog()
            return
        }
        OkHttpUtils.post()
            .url("http://203.0.113.10:8091/sysUser/upImg")
            .addParams("file", imageBase64)
            .build()
            .execute(object : StringCallback() {
                // A transport failure ends the chain with no message. A new release clears slots 2
                // to 8 and starts again from img1.
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                }

                override fun onResponse(response: String?, id: Int) {
                    val baseBean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    if (baseBean.status == 200) {
                        // Upload the images one after another, then submit once the last one is done
                        when(key){
                            "img1" -> {
                                img1Url = baseBean.message
                                if(img2Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img2Base64, "img2")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img2" -> {
                                img2Url = baseBean.message
                                if(img3Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img3Base64, "img3")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img3" -> {
                                img3Url = baseBean.message
                                if(img4Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img4Base64, "img4")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img4" -> {
                                img4Url = baseBean.message
                                if(img5Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img5Base64, "img5")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img5" -> {
                                img5Url = baseBean.message
                                if(img6Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img6Base64, "img6")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img6" -> {
                                img6Url = baseBean.message
                                if(img7Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img7Base64, "img7")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img7" -> {
                                img7Url = baseBean.message
                                if(img8Base64.isNotEmpty()){
                                    Handler().postDelayed(
                                        object : Runnable {
                                            override fun run() {
                                                uploadImageFile(img8Base64, "img8")
                                            }
                                        }, 800
                                    )
                                }else{
                                    submitLead()
                                }
                            }
                            "img8" -> {
                                // img8 is the last slot, so its upload always ends the chain.
                                img8Url = baseBean.message
                                submitLead()
                            }
                        }
                    } else {
                        // Any other status stops the chain and shows the server's message as a
                        // toast.
                        dismissLoadingDialog()
                        Toast.makeText(this@PostBuyingLeadsAty, baseBean.message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }


}
