/*
 * Shows the user's stored profile fields and lets them replace the avatar or open screens that
 * edit the other fields. An avatar change runs as a chain of activity results: the camera (300) or
 * the album (301) leads to a crop (302). The crop output is saved or read as a file, compressed,
 * turned into a string and posted. The reply's message is then posted again as the new head image.
 * cameraSavePath and uriTempFile carry file locations from launching an activity to handling its
 * result, and edits come back with request and result code 400 plus an extra naming the field to
 * redisplay from presenter.
 */
package com.dorrilor.homefurnishing.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import kotlinx.android.synthetic.main.aty_personalinfo.*
import kotlinx.android.synthetic.main.dialog_bottom.*
import okhttp3.Call
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import unnamed.BottomDialog
import unnamed.CompressListener
import unnamed.FilePathUtils
import unnamed.GsonHelper
import unnamed.GlideEngine
import unnamed.ImageCompressor
import unnamed.MessageDialog
import unnamed.MimeType
import unnamed.NetworkChecker
import unnamed.AlbumPicker
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * presenter must be non-null by the time initView runs, since every read here uses !!; every key
 * is read with an empty-string default.
 */
class PersonalInfoAty : BaseAty() {

    override fun getLayoutId(): Int = R.layout.aty_personalinfo

    /**
     * Keeps the full, unmasked number; only the text view shows the masked form.
     */
    private var mPhoneNumber: String = ""

    /**
     * Set just before the camera launches and read again when result 300 arrives to build the crop
     * URI; being lateinit, reading it before any camera launch or restore throws.
     */
    private lateinit var cameraSavePath: File    //拍照照片路径
    private lateinit var uri: Uri                //照片uri
    /**
     * Assigned only on the manufacturer-matched crop path, where the crop tool writes to this URI
     * instead of returning a bitmap in the result.
     */
    private lateinit var uriTempFile: Uri        //裁剪图片的uri

    override fun initView() {
        // Loads the stored avatar cropped to a circle, showing the default head image until it
        // loads.
        Glide.with(this)
            .load(presenter!!.get("HEAD_IMG", "").toString())
            .placeholder(R.mipmap.iv_default_head)
            .apply(bitmapTransform(CircleCrop()))
            .into(iv_head)
        tv_name.text = presenter!!.get("NICK_NAME", "").toString()

        mPhoneNumber = presenter!!.get("PHONE", "").toString()
        // Keeps the first three and everything from index 7, e.g. 12345678901 becomes 123****8901;
        // a stored number shorter than seven characters makes substring(7) throw.
        tv_phone.text = StringBuilder().append(mPhoneNumber.substring(0, 3)).append("****")
            .append(mPhoneNumber.substring(7)).toString()

        tv_company.text = presenter!!.get("COMPANY_NAME", "").toString()
        tv_address.text = presenter!!.get("COMPANY_ADDRESS", "").toString()

    }

    override fun initData() {
        // Every row routes to this activity's onClick, so each id handled there needs a listener
        // registered here.
        ll_back.setOnClickListener(this)
        ll_head.setOnClickListener(this)
        ll_name.setOnClickListener(this)
        ll_company.setOnClickListener(this)
        ll_address.setOnClickListener(this)
        ll_phone.setOnClickListener(this)
        ll_certification.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }
            R.id.ll_head -> {
                BottomPickDialog(this).show()
            }
            R.id.ll_name -> {
                // Request code 400 is shared by all edit screens; onActivityResult tells them
                // apart by the "modify" extra in the returned intent, not by the one sent here.
                startActivityForResult<ModifyInfoAty>(
                    400, "modify" to "name"
                )
            }
            R.id.ll_company -> {
                startActivityForResult<ModifyInfoAty>(
                    400, "modify" to "company"
                )
            }
            R.id.ll_address -> {
                startActivityForResult<ModifyInfoAty>(
                    400, "modify" to "address"
                )
            }
            R.id.ll_phone -> {
                // No extra is sent, but the result handler expects this screen to return "modify"
                // set to "phone" to refresh the masked number.
                startActivityForResult<ModifyPhoneNumberAty>(
                    400
                )
            }
            R.id.ll_certification -> {
                // Started without a request code, so nothing in onActivityResult reacts to it.
                startActivity<IdentityAuthenticationAty>()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // The screen may be recreated while the camera app is in front; the photo's path comes back with it
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check is needed because the path exists only after a camera launch;
        // saving without it would throw.
        if (::cameraSavePath.isInitialized) outState.putString("cameraSavePath", cameraSavePath.path)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString("cameraSavePath")?.let { cameraSavePath = File(it) }
    }

    //从相册中选择图片
    private fun pickFromAlbum() {
        // The picker opens only when every requested permission is granted, so a partial grant
        // ends with no message and no picker.
        XXPermissions.with(this).constantRequest()
            .permission(Permission.Group.STORAGE)
            .request(object : OnPermission {
                override fun noPermission(denied: MutableList<String>?, quick: Boolean) {
                    // quick selects the message that points the user to the system permission
                    // settings instead of the plain failure text.
                    if (quick) {
                        Toast.makeText(this@PersonalInfoAty, "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(this@PersonalInfoAty, "权限获取失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                    if (all) {
                        AlbumPicker.from(this@PersonalInfoAty)
                            .choose(MimeType.ofImage())
                            .apply {
                                theme(R.style.AlbumStyle)
                                enablePreview(true)
                                // Allowing a single selection is what lets the result handler take
                                // element 0.
                                maxSelectable(1)
                                capture(false)
                                spanCount(1)
                                thumbnailScale(1.0f)
                                imageEngine(GlideEngine())
                                isCompress(true)
                                // Request code 301 routes the chosen image to the crop step in
                                // onActivityResult.
                                forResult(301)
                            }
                    }
                }
            })
    }

    //拍照
    private fun openCamera() {
        // The camera path needs storage as well as camera access, because the photo is written to
        // external storage.
        XXPermissions.with(this).constantRequest()
            .permission(Permission.Group.STORAGE)
            .permission(Permission.CAMERA)
            .request(object : OnPermission {
                override fun noPermission(denied: MutableList<String>?, quick: Boolean) {
                    if (quick) {
                        Toast.makeText(this@PersonalInfoAty, "权限获取失败，前往权限设置进行开启", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(this@PersonalInfoAty, "权限获取失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                    if (all) {
                        val dir = Environment.getExternalStorageDirectory()
                        val storage_path = dir.path
                        // The photo is named by the current milliseconds at the external storage
                        // root, e.g. <root>/<millis>.jpg, so each capture gets a new file.
                        cameraSavePath = File(
                            storage_path + "/" + System.currentTimeMillis()
                                .toString() + ".jpg"
                        )
                        val intent = Intent("android.media.action.IMAGE_CAPTURE")
                        // From API 24 a file URI cannot be passed to another app, so a
                        // FileProvider content URI with a read grant is used; older versions pass
                        // the plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(
                                this@PersonalInfoAty,
                                "com.dorrilor.homefurnishing.fileProvider", cameraSavePath
                            )
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        } else {
                            uri = Uri.fromFile(cameraSavePath)
                        }
                        // EXTRA_OUTPUT makes the camera write the full image to that location, so
                        // the result intent carries no image and the handler relies on
                        // cameraSavePath.
                        intent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            uri
                        )

                        this@PersonalInfoAty.startActivityForResult(intent, 300)
                    }
                }
            })
    }

    //上传裁剪后的头像到服务器
    private fun uploadHead(icon: String) {
        // With no network the request is skipped silently and the displayed avatar stays
        // unchanged.
        if (NetworkChecker.isNetworkUnavailable(this@PersonalInfoAty)) {
            return
        }
        OkHttpUtils
            .post()
            .url("http://203.0.113.10:8091/sysUser/changeUserImg")
            .addParams("phone", presenter!!.get("PHONE", "").toString())
            .addParams("img", icon)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                }
                override fun onResponse(response: String?, id: Int) {
                    val result = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    // Only status 200 counts as success; it stores the headChanged marker in
                    // presenter and shows the new image.
                    if (result.status == 200) {
                        presenter!!.put("headChanged","headChanged")
                        // Loads the same string that was sent as img, which is the message
                        // returned by the upImg request.
                        Glide.with(this@PersonalInfoAty)
                            .load(icon)
                            .apply(bitmapTransform(CircleCrop()))
                            .into(iv_head)
                    }else {
                        val dialog = MessageDialog(this@PersonalInfoAty)
                        dialog.showMessage("头像上传失败，请重新上传", -1)
                        dialog.cancel()
                    }
                }
            })
    }

    //上传图片
    private fun uploadImage(img:String) {
        if (NetworkChecker.isNetworkUnavailable(this@PersonalInfoAty)) {
            return
        }
        // The loading dialog is dismissed in both the error and the response callback, so it never
        // outlives the request.
        showLoadingDialog()
        OkHttpUtils
            .post()
            .url("http://203.0.113.10:8091/sysUser/upImg")
            .addParams("file", img)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e.toString()
                    dismissLoadingDialog()
                }
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val result = GsonHelper.instance.gson.fromJson(response,
                        BaseBean::class.java)
                    if (result.status == 200) {
                        // The message from a successful upload becomes the avatar value for
                        // uploadHead; any other status ends the chain with no feedback.
                        uploadHead(result.message)
                    }
                }
            })
    }

    /**
     * 头像裁剪
     */
    private fun startCrop(uri: Uri) {
        // Sends the image to an external crop activity whose result comes back as request 302.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra("noFaceDetection", false)
            // From API 24 the crop app gets read and write grants on the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        intent.putExtra("crop", "true")
        // aspectX aspectY 是宽高的比例
        if(Build.MODEL.contains("HUAWEI",true)){
            // 裁剪框比例
            intent.putExtra("aspectX", 9998)
            intent.putExtra("aspectY", 9999)
        }else{
            // 裁剪框比例
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
        }
        // outputX outputY 是裁剪图片宽高
        // 输出是X方向的像素
        intent.putExtra("outputX", 200)
        intent.putExtra("outputY", 200)
        // On the matched manufacturer the crop writes to a new file whose URI is kept in
        // uriTempFile; elsewhere return-data asks for the bitmap inside the result extras.
        if (Build.MANUFACTURER.contains("xiaomi", true)) {
            val dcim =
                Environment.getExternalStorageDirectory()
            uriTempFile = Uri.parse("file:///" + dcim.path + "/" + System.currentTimeMillis().toString() + ".jpg")
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriTempFile)
        }else {
            //设置为true直接返回bitmap格式
            intent.putExtra("return-data", true)
        }
        //格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG)
        //启动裁剪
        startActivityForResult(intent, 302)
    }

    // 保存bitmap到SD card文件
    private fun saveBitmapToFile(fileName: String, bitmap: Bitmap): String? {
        val dcim = Environment
            .getExternalStorageDirectory()
        // Files go into a jjdImg folder at the external storage root; mkdir creates only that last
        // level.
        val myTargetDir = File(dcim.path + "/jjdImg")
        if (!myTargetDir.exists()) {
            myTargetDir.mkdir()
        }
        var name = fileName
        // The ".jpg" suffix is always appended, so callers pass a bare name such as the
        // millisecond string.
        name += ".jpg"
        val f = File(myTargetDir, name)
        try {
            val out = FileOutputStream(f)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            // Returns the absolute path on success; an IOException yields null, which makes
            // onActivityResult stop before compressing.
            return f.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch also requires its own success code, so cancelled camera, album and crop
        // results are ignored.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            //拿到照片路径
            cameraSavePath.toString()
            // The crop receives the same kind of URI the camera got, rebuilt from cameraSavePath;
            // that is why the path is restored when the screen is recreated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //获取转译后的fileProvider 给裁剪
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "com.dorrilor.homefurnishing.fileProvider", cameraSavePath
                )
                startCrop(photoURI)
            }else{
                val fileUri = Uri.fromFile(cameraSavePath)
                startCrop(fileUri)
            }
        } else if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            //获取选择器返回的数据
            val url = AlbumPicker.obtainResult(data)[0]
            // Takes the only selected item; with a single allowed selection, index 0 is the chosen
            // image.
            startCrop(url)
        } else if (requestCode == 302 && resultCode == Activity.RESULT_OK) {
            // A crop result without an intent ends the flow here, even on the manufacturer path
            // that reads from uriTempFile.
            if (data == null) return
            val bundle = data.extras
            //判断厂商 - 如果是小米 步骤一 按正常裁剪并拿到outputUri
            if(Build.MANUFACTURER.contains("xiaomi",true)){
                uriTempFile?.let {
                    // Reads the file the crop wrote to uriTempFile; if FilePathUtils cannot
                    // resolve a path, the !! throws.
                    ImageCompressor.with(this, File(FilePathUtils.getPath(this, it)!!))
                        .apply { ignoreBy(3) } //先压缩再传给服务器
                        .launch(object : CompressListener {
                            override fun onStart() {

                            }
                            override fun onSuccess(file: File?) {
                                """${file!!.length()} ++++ ${file!!.path}"""
                                    .toString()
                                // The compressed file is turned into a string and passed to
                                // uploadImage, which starts the two-request chain.
                                uploadImage(NetworkChecker.toBase64(file!!))
                            }
                            override fun onError(e: Throwable?) {

                            }
                        })
                }
            }else {//步骤二 用剪切返回的data生成bitmap 给文件输出流转file上传
                // Without extras nothing is uploaded; the bitmap arrives in the "data" extra
                // because return-data was set.
                if (bundle != null) {
                    val photo = bundle.getParcelable<Bitmap>("data")
                    val filename = "" + System.currentTimeMillis().toString()
                    // A failed save returns early, so no compression or upload runs.
                    val listPath = saveBitmapToFile(filename, photo) ?: return
                    ImageCompressor.with(this, File(listPath))
                        .apply { ignoreBy(3) } //先压缩再传给服务器
                        .launch(object : CompressListener {
                            override fun onStart() {

                            }
                            override fun onSuccess(file: File?) {
                                """${file!!.length()} ++++ ${file!!.path}"""
                                    .toString()
                                uploadImage(NetworkChecker.toBase64(file!!))
                            }
                            override fun onError(e: Throwable?) {

                            }
                        })

                }
            }
        }else if(requestCode==400&&resultCode==400){
            // Edit screens report a change with result code 400 rather than RESULT_OK, and the
            // "modify" extra decides which field is reread.
            if (data==null) return
            when (data.getStringExtra("modify")) {
                "name" -> {
                    // Stores the nameChanged marker in presenter before showing the updated nick
                    // name.
                    presenter!!.put("nameChanged","nameChanged")
                    tv_name.text = presenter!!.get("NICK_NAME","").toString()
                }
                "phone" -> {
                    val phone = presenter!!.get("PHONE","").toString()
                    // Uses the same masking as initView, with the same seven-character minimum,
                    // but reads PHONE fresh and leaves mPhoneNumber unchanged.
                    tv_phone.text = StringBuilder().append(phone.substring(0, 3)).append(
                        "****"
                    ).append(
                        phone.substring(
                            7
                        )
                    ).toString()
                }
                "company" -> {
                    tv_company.text = presenter!!.get("COMPANY_NAME","").toString()
                }
                "address" -> {
                    tv_address.text = presenter!!.get("COMPANY_ADDRESS","").toString()
                }
            }
        }
    }

    /**
     * Inner, so its buttons can call this activity's openCamera and pickFromAlbum directly.
     */
    inner class BottomPickDialog(context: Context) : BottomDialog(context) {
        override fun getLayoutResId(): Int = R.layout.dialog_bottom

        override fun initViews() {
            tv1.text = "拍照"
            tv2.text = "从相册上传"
            tv_cancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })
            tv1.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The sheet is dismissed before the permission request starts, so it is gone
                    // while the permission prompt and camera are in front.
                    dismiss()
                    openCamera()
                }
            })
            tv2.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                    pickFromAlbum()
                }
            })
        }
    }

}
