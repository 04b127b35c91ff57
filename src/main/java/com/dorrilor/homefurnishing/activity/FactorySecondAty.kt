/*
 * Collects pictures for a factory in four groups (a logo group with a limit of one, and three
 * groups with a limit of three), shows them in grids, turns each picked picture into compressed
 * Base64 text, then uploads them one by one and opens FactoryThirdAty. Picker results arrive in
 * onActivityResult, which appends URIs and calls refreshGrid. refreshGrid resets the group's
 * Base64 store and rebinds every tile, and bindImageItem starts a compression whose callback fills
 * that store and lowers the compressing counter. The next button checks the first three groups,
 * waits for compressing to reach zero and copies list slots into the *ImageUrl fields. It then
 * starts uploadImage, which chains itself from each successful reply and finally forwards the text
 * extras and the ten returned addresses.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import java.io.File
import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.NetworkChecker
import unnamed.DensityUtils
import unnamed.FilePathUtils
import unnamed.GsonHelper
import unnamed.ImageCompressor
import unnamed.AlbumPicker
import unnamed.MimeType
import unnamed.CompressListener
import unnamed.GlideEngine

/**
 * Every piece of state lives in fields of this activity, and every callback below reads and writes
 * them: the picker result, the compressor's listener, the delayed handlers and the upload reply
 * handler.
 */
class FactorySecondAty: BaseAty() {

    /**
     * The layout must provide the grids gl_first to gl_fourth, the counters tv_first to tv_fourth,
     * and the ll_back and tv_next controls that are looked up by id below.
     */
    override fun getLayoutId(): Int {
        return R.layout.aty_factorysecond
    }

    /**
     * The eight text values from here down are read from the starting intent's extras in initView.
     * Each finish of the upload chain passes them on unchanged to FactoryThirdAty under the same
     * keys.
     */
    private var factoryName:String = ""
    private var logName:String = ""
    private var region:String = ""
    private var address:String = ""
    private var userName:String = ""
    private var phone:String = ""
    private var style:String = ""
    private var info:String = ""

    /**
     * Logo picks. The grid gives this group a limit of 1, so while it is empty the picker is
     * opened for a single image, and once one is chosen the add tile disappears.
     */
    private val firstImages = ArrayList<Uri>()
    /**
     * Holds the Base64 text of the compressed logo.
     */
    private var firstBase64:String = ""
    /**
     * Picks for the other three groups, each with a limit of 3. refreshGrid recreates the Base64
     * list next to each one with one slot per URI in the same order, so slot i always belongs to
     * image i.
     */
    private val secondImages = ArrayList<Uri>()
    private var secondBase64 = ArrayList<String>()
    private val thirdImages = ArrayList<Uri>()
    private var thirdBase64 = ArrayList<String>()
    private val fourthImages = ArrayList<Uri>()
    private var fourthBase64 = ArrayList<String>()
    /**
     * Compressions started and not yet reported back; the uploads wait until none is left.
     */
    private var compressing = 0

    /**
     * Copies of slots 1 and 2 of secondBase64 and thirdBase64, and of slots 0 to 2 of
     * fourthBase64, made in onClick once compression is done. uploadImage reads slot 0 of the
     * second and third groups straight from the lists. An empty copy makes the upload chain skip
     * ahead.
     */
    private var secondImageUrl1:String = ""
    private var secondImageUrl2:String = ""
    private var thirdImageUrl1:String = ""
    private var thirdImageUrl2:String = ""
    private var fourthImageUrl0:String = ""
    private var fourthImageUrl1:String = ""
    private var fourthImageUrl2:String = ""

    /**
     * The reply message stored for each upload type, one field per step. A step that is never
     * reached keeps its empty string, and that empty string is still sent to FactoryThirdAty.
     */
    private var imdzpUrl:String = ""
    private var gct1Url:String = ""
    private var gct2Url:String = ""
    private var gct3Url:String = ""
    private var cp1Url:String = ""
    private var cp2Url:String = ""
    private var cp3Url:String = ""
    private var cpbc1Url:String = ""
    private var cpbc2Url:String = ""
    private var cpbc3Url:String = ""

    /**
     * The text extras are copied first. Each grid is then drawn once with its group's limit, so
     * that with no picks yet every grid shows a counter of 0 and just the add tile.
     */
    override fun initView() {
        if (intent != null) {
            factoryName = intent.getStringExtra("name")
            logName = intent.getStringExtra("logname")
            region = intent.getStringExtra("adds")
            address = intent.getStringExtra("address")
            userName = intent.getStringExtra("username")
            phone = intent.getStringExtra("phone")
            style = intent.getStringExtra("style")
            info = intent.getStringExtra("info")
        }
        val gridFirst = findViewById<GridLayout>(R.id.gl_first)
        refreshGrid(gridFirst, firstImages, 1,"first")
        val gridSecond = findViewById<GridLayout>(R.id.gl_second)
        refreshGrid(gridSecond, secondImages, 3,"second")
        val gridThird = findViewById<GridLayout>(R.id.gl_third)
        refreshGrid(gridThird, thirdImages, 3,"third")
        val gridFourth = findViewById<GridLayout>(R.id.gl_fourth)
        refreshGrid(gridFourth, fourthImages, 3,"fourth")
    }

    override fun initData() {
        // Both controls use this activity as their click listener, and onClick tells them apart by
        // view id.
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_next).setOnClickListener(this)
    }

    /**
     * Redraws one group from its URI list. It updates the counter, resets the group's Base64
     * store, inflates one tile per image through bindImageItem (which restarts compression for
     * each), and adds an add tile only while the group is below maxLimit. type chooses the
     * counter, store and request code, and it must be first, second, third or fourth.
     */
    private fun refreshGrid(gridLayout: GridLayout, images: ArrayList<Uri>, maxLimit:Int, type:String) {
        // Old tiles are removed first, so the rebuild never leaves a tile behind for an image that
        // is no longer in the list.
        gridLayout.removeAllViews()

        // The counter shows the number of picks over the group's limit. For example, two
        // storefront-group picks show (2/3), and a chosen logo shows (1/1).
        when (type) {
            "first" -> {
                val tvFirst = findViewById<TextView>(R.id.tv_first)
                tvFirst.text = "(${images.size}/1)"
            }
            "second" -> {
                val tvSecond = findViewById<TextView>(R.id.tv_second)
                tvSecond.text = "(${images.size}/3)"
            }
            "third" -> {
                val tvThird = findViewById<TextView>(R.id.tv_third)
                tvThird.text = "(${images.size}/3)"
            }
            "fourth" -> {
                val tvFourth = findViewById<TextView>(R.id.tv_fourth)
                tvFourth.text = "(${images.size}/3)"
            }
        }

        val gap = DensityUtils.dpToPx(this, 12)
        // The tile width is the screen width minus the gap, split four ways. If the gap comes back
        // as 36 px on a 1080 px wide screen, each tile is (1080 - 36) / 4 = 261 px square, and
        // params is shared by every tile in the grid.
        val itemWidth = (resources.displayMetrics.widthPixels-gap)/4
        val params = ViewGroup.LayoutParams(itemWidth, itemWidth)
        // At the limit the add tile is left out, so no further pick can be started for this group
        // until an image is removed.
        if (images.size >= maxLimit) {
            // The group's Base64 store gets one empty slot per image because bindImageItem below
            // compresses each image again and puts its result in the image's slot. Keeping the old
            // entries would keep images that were removed or have moved.
            when (type) {
                "first" -> {
                    firstBase64 = ""
                }
                "second" -> {
                    secondBase64 = ArrayList(images.map { "" })
                }
                "third" -> {
                    thirdBase64 = ArrayList(images.map { "" })
                }
                "fourth" -> {
                    fourthBase64 = ArrayList(images.map { "" })
                }
            }
            for (i in images.indices) {
                // Each tile is inflated from view_select. bindImageItem relies on child 0 of this
                // layout being the picture and child 1 being the remove button.
                val pictureSelected = LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                pictureSelected.layoutParams = params
                pictureSelected.setPadding(DensityUtils.dpToPx(this,5), DensityUtils.dpToPx(this, 5), DensityUtils.dpToPx(this,5), DensityUtils.dpToPx(this,5))
                bindImageItem(pictureSelected, i, images,type)
                gridLayout.addView(pictureSelected)
            }
        } else {
            // Below the limit, an add tile is built in code and placed after all the image tiles,
            // so the image indices in the grid start at 0 and match the list.
            val takePhoto = ImageView(this)
            takePhoto.layoutParams = params
            takePhoto.setImageDrawable(resources.getDrawable(R.mipmap.iv_add_pic))
            takePhoto.scaleType = ImageView.ScaleType.CENTER_CROP
            takePhoto.setPadding(DensityUtils.dpToPx(this,5), DensityUtils.dpToPx(this, 5), DensityUtils.dpToPx(this,5), DensityUtils.dpToPx(this,5))
            // The picker only allows as many picks as there are free places. With one image in a
            // group of three it opens for two, and with an empty logo group it opens for one.
            takePhoto.setOnClickListener { pickImage(maxLimit-images.size,type) }
            // Made afresh for the same reason as in the full-group branch: each rebind below stores
            // the Base64 again.
            when (type) {
                "first" -> {
                    firstBase64 = ""
                }
                "second" -> {
                    secondBase64 = ArrayList(images.map { "" })
                }
                "third" -> {
                    thirdBase64 = ArrayList(images.map { "" })
                }
                "fourth" -> {
                    fourthBase64 = ArrayList(images.map { "" })
                }
            }
            for (i in images.indices) {
                val pictureSelected = LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                pictureSelected.layoutParams = params
                pictureSelected.setPadding(DensityUtils.dpToPx(this,5), DensityUtils.dpToPx(this, 5), DensityUtils.dpToPx(this,5), DensityUtils.dpToPx(this,5))
                bindImageItem(pictureSelected, i, images,type)
                gridLayout.addView(pictureSelected)
            }
            gridLayout.addView(takePhoto)
        }
    }

    /**
     * Requests the storage permission group. Only when all of it is granted does it open the album
     * picker for up to selectNum images, with a request code chosen from type. The picks come back
     * through onActivityResult.
     */
    private fun pickImage(selectNum:Int,type:String){
        XXPermissions.with(this)
            .constantRequest()
            .permission(Permission.Group.STORAGE)
            .request(object : OnPermission {
                // When permission is refused, one of two toast texts is shown depending on quick,
                // and no picker is opened.
                override fun noPermission(denied: MutableList<String>?, quick: Boolean) {
                    if (quick) {
                        val toast = Toast.makeText(this@FactorySecondAty, "权限获取失败，可前往权限设置进行开启" , Toast.LENGTH_SHORT)
                        toast.show()
                    }else{
                        val toast = Toast.makeText(this@FactorySecondAty, "权限获取失败" , Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                override fun hasPermission(granted: MutableList<String>?, all: Boolean) {
                    // Only a full grant opens the picker. A partial grant (all is false) does
                    // nothing here and shows no message.
                    if (all) {
                        // The codes 200 to 500 match the checks in onActivityResult. Any type
                        // other than first, second or third maps to 500, which is the fourth
                        // group.
                        val requestCode = when (type) {
                            "first" -> {
                                200
                            }
                            "second" -> {
                                300
                            }
                            "third" -> {
                                400
                            }
                            else -> {
                                500
                            }
                        }
                        // Camera capture is turned off, so every pick comes from the album. The
                        // URIs are read back with AlbumPicker.obtainResult when the result
                        // arrives.
                        AlbumPicker.from(this@FactorySecondAty)
                            .choose(MimeType.ofImage())
                            .theme(R.style.AlbumStyle)
                            .countable(true)//统计选了多少张图片
                            .maxSelectable(selectNum)//最大可以选择多少张图片
                            .capture(false)//是否可以直接调用相机
                            .spanCount(1)
                            .thumbnailScale(1f)
                            .imageEngine(GlideEngine())
                            .originalEnable(true)//是否支持原图
                            .forResult(requestCode)
                    }
                }

            })

    }


    /**
     * Fills one tile: it loads images[index] into the picture view, makes the remove button drop
     * that index and redraw the group, and starts compressing the image's file. It is called only
     * from refreshGrid, right after that method has recreated the group's Base64 store with a slot
     * for index.
     */
    private fun bindImageItem(pictureSelected: RelativeLayout, index: Int, images: ArrayList<Uri>,type: String) {
        val ivPicture = pictureSelected.getChildAt(0) as ImageView
        val ivRemove = pictureSelected.getChildAt(1) as ImageView

        Glide.with(this).load(images[index]).into(ivPicture)
        // index is captured per tile. It stays correct because every removal redraws the whole
        // group and binds each remaining tile again with its new index. For example, removing the
        // middle image of three moves the third one to index 1, and it is rebound there.
        ivRemove.setOnClickListener {
            when (type) {
                "first" -> {
                    firstImages.removeAt(index)
                    refreshGrid(findViewById(R.id.gl_first), firstImages,1,"first")
                }
                "second" -> {
                    secondImages.removeAt(index)
                    refreshGrid(findViewById(R.id.gl_second), secondImages,3,"second")
                }
                "third" -> {
                    thirdImages.removeAt(index)
                    refreshGrid(findViewById(R.id.gl_third), thirdImages,3,"third")
                }
                "fourth" -> {
                    fourthImages.removeAt(index)
                    refreshGrid(findViewById(R.id.gl_fourth), fourthImages,3,"fourth")
                }
            }
        }
        // Each bind compresses the image file and stores its Base64. The logo replaces
        // firstBase64; the other groups put it in the image's slot of their list, whatever order
        // the callbacks arrive in. A result for an image no longer in that slot is dropped, and a
        // failed compression leaves the slot empty.
        val uri = images[index]
        // Compression works on a File, so the picked URI is turned into a path first. The
        // compressing counter is raised before launch, so onClick cannot see zero while this image
        // is still being compressed.
        val file = File(FilePathUtils.getPath(this, images[index])!!)
        // 压缩后转为Base64保存
        compressing++
        ImageCompressor.with(this@FactorySecondAty, file)
            .ignoreBy(3)
            .launch(object : CompressListener {
                override fun onStart() { }
                // The counter is lowered before the slot check, so a result that is dropped still
                // counts as reported back and lets onClick's wait end.
                override fun onSuccess(file: File) {
                    "${file.length()} ++++ ${file.path}"
                    compressing--
                    if (images.getOrNull(index) != uri) return
                    // The write uses the index into the list that refreshGrid built for this
                    // group. That list has one entry per image, so the slot exists whenever the
                    // uri check above passes.
                    when (type) {
                        "first" -> {
                            firstBase64 = NetworkChecker.toBase64(file)
                        }
                        "second" -> {
                            secondBase64[index] = NetworkChecker.toBase64(file)
                        }
                        "third" -> {
                            thirdBase64[index] = NetworkChecker.toBase64(file)
                        }
                        "fourth" -> {
                            fourthBase64[index] = NetworkChecker.toBase64(file)
                        }
                    }

                }

                // Lowering the counter here as well means a failed image does not keep onClick
                // replaying the click for ever.
                override fun onError(e: Throwable?) {
                    compressing--
                }
            })


    }

    /**
     * Each request code from pickImage adds its URIs to the matching group and redraws it. A
     * cancelled pick (result not OK) leaves the group untouched. The redraw compresses every image
     * of the group again, not only the new ones.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            // addAll appends, so new picks take the indices after the existing ones, and their
            // Base64 slots follow in the same order.
            firstImages.addAll(result)
            val gridFirst = findViewById<GridLayout>(R.id.gl_first)
            refreshGrid(gridFirst, firstImages,1,"first")
        }
        if (requestCode == 300 && resultCode == RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            secondImages.addAll(result)
            val gridSecond = findViewById<GridLayout>(R.id.gl_second)
            refreshGrid(gridSecond, secondImages,3,"second")
        }
        if (requestCode == 400 && resultCode == RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            thirdImages.addAll(result)
            val gridThird = findViewById<GridLayout>(R.id.gl_third)
            refreshGrid(gridThird, thirdImages,3,"third")
        }
        if (requestCode == 500 && resultCode == RESULT_OK) {
            val result = AlbumPicker.obtainResult(data)
            fourthImages.addAll(result)
            val gridFourth = findViewById<GridLayout>(R.id.gl_fourth)
            refreshGrid(gridFourth, fourthImages,3,"fourth")
        }
    }

    /**
     * Back closes the screen. Next checks the groups, waits for compression, copies the slots and
     * starts the upload chain.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_back -> {
                finish()
            }
            R.id.tv_next -> {
                // The first, second and third groups must each hold at least one image, while the
                // fourth group may be empty. The first empty group ends the click with its own
                // toast.
                if (firstImages == null || firstImages.size == 0) {
                    val toast = Toast.makeText(this@FactorySecondAty, "请上传工厂LOGO" , Toast.LENGTH_SHORT)
                    toast.show()
                    return
                }
                if (secondImages == null || secondImages.size == 0) {
                    val toast = Toast.makeText(this@FactorySecondAty, "请上传工厂门头图片" , Toast.LENGTH_SHORT)
                    toast.show()
                    return
                }
                if (thirdImages == null || thirdImages.size == 0) {
                    val toast = Toast.makeText(this@FactorySecondAty, "请上传产品代表图片" , Toast.LENGTH_SHORT)
                    toast.show()
                    return
                }
                // Images still being compressed have no Base64 yet, so the step is taken again
                // once every compression has reported back.
                if (compressing > 0) {
                    // The whole click is replayed every 200 ms, so the group checks above run
                    // again on each retry before the counter is tested.
                    Handler().postDelayed({ onClick(v) }, 200)
                    return
                }
                // Only slots 1 and 2 are copied, because slot 0 is read straight from the list
                // later. With two images, for example, size 2 copies just slot 1, and
                // secondImageUrl2 is not written.
                if (secondBase64 != null && secondBase64.size > 0) {
                    if (secondBase64.size == 2) {
                        secondImageUrl1 = secondBase64[1]
                    }else if (secondBase64.size == 3) {
                        secondImageUrl1 = secondBase64[1]
                        secondImageUrl2 = secondBase64[2]
                    }
                }
                // Same rule for the third group: size 1 copies nothing, size 2 fills
                // thirdImageUrl1, and size 3 fills thirdImageUrl1 and thirdImageUrl2.
                if (thirdBase64 != null && thirdBase64.size > 0) {
                    if (thirdBase64.size == 2) {
                        thirdImageUrl1 = thirdBase64[1]
                    }else if (thirdBase64.size == 3) {
                        thirdImageUrl1 = thirdBase64[1]
                        thirdImageUrl2 = thirdBase64[2]
                    }
                }
                // The fourth group is optional, so all of its slots are copied. An empty list
                // leaves fourthImageUrl0 empty, and the chain then ends after the product-group
                // uploads.
                if (fourthBase64 != null && fourthBase64.size > 0) {
                    if (fourthBase64.size == 1) {
                        fourthImageUrl0 = fourthBase64[0]
                    } else if (fourthBase64.size == 2) {
                        fourthImageUrl0 = fourthBase64[0]
                        fourthImageUrl1 = fourthBase64[1]
                    } else if (fourthBase64.size == 3) {
                        fourthImageUrl0 = fourthBase64[0]
                        fourthImageUrl1 = fourthBase64[1]
                        fourthImageUrl2 = fourthBase64[2]
                    }
                }
                // The dialog stays open for the whole chain. It is closed by the finishing step,
                // by a reply status other than 200, by a transport error, or when no network is
                // found.
                showLoadingDialog()
                Handler().postDelayed(
                    {
                        // The upload reads firstBase64 and the Base64 lists, which are filled
                        // only inside the compressor's onSuccess callbacks; all of them came before
                        // this step started. From here the uploads run one at a time, each started
                        // by the previous one's success.
                        uploadImage(firstBase64,"imdzp")
                    }, 4000)
            }
        }
    }

    /**
     *  文件上传
     *  type:String    imdzp/gct1/gct2/gct3/cp1/cp2/cp3/cpbc1/cpbc2/cpbc3
     *  file:String    图片Base64
     */
    private fun uploadImage(file:String,type:String) {
        // With no network, the method returns before any request, and the chain stops at this
        // step with the loading dialog closed.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            dismissLoadingDialog()
            return
        }
        // The Base64 text is posted as the form field file. The reply handlers below decide which
        // upload comes next, or whether the chain ends.
        OkHttpUtils
            .post()//
            .url("http://203.0.113.10:8091/sysUser/upImg")//
            .addParams("file", file)
            .build()//
            .execute(object : StringCallback() {
                // A transport error closes the dialog and stops the chain without posting a next
                // step. The screen stays open, so tapping next again restarts from the logo.
                override fun onError(call: Call, e: Exception, id: Int) {
                    dismissLoadingDialog()
                    val errorMsg = "$e"
                }
                override fun onResponse(response: String?, id: Int) {
                    // The reply is parsed as BaseBean. Only status 200 moves the chain forward,
                    // and its message is stored as the uploaded image's address for the current
                    // type. Any other status ends the chain and closes the loading dialog.
                    val baseBean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    if(baseBean.status == 200){
                        // The steps run in this order: imdzp, then gct1 to gct3, cp1 to cp3, and
                        // cpbc1 to cpbc3. A step is skipped when its copied slot is empty, and
                        // each next upload is posted 800 ms after the previous reply. With two
                        // second-group images, one third-group image and no fourth-group image,
                        // the chain runs imdzp, gct1, gct2 and cp1, then opens FactoryThirdAty.
                        when (type) {
                            "imdzp" -> {
                                imdzpUrl = baseBean.message
                                Handler().postDelayed(
                                    {
                                        // Slot 0 of the second group exists here because onClick
                                        // only starts the chain when that group has an image, and
                                        // its list has one slot per image.
                                        uploadImage(secondBase64[0],"gct1")
                                    }, 800)
                            }
                            "gct1" -> {
                                gct1Url = baseBean.message
                                if (secondImageUrl1.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(secondImageUrl1,"gct2")
                                        }, 800)
                                } else {
                                    Handler().postDelayed(
                                        {
                                            // The third group's slot 0 exists for the same reason:
                                            // onClick required at least one image in that group.
                                            uploadImage(thirdBase64[0],"cp1")
                                        }, 800)
                                }
                            }
                            "gct2" -> {
                                gct2Url = baseBean.message
                                if (secondImageUrl2.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(secondImageUrl2,"gct3")
                                        }, 800)
                                } else {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(thirdBase64[0],"cp1")
                                        }, 800)
                                }
                            }
                            "gct3" -> {
                                // gct3 is the last possible image of the second group, so the
                                // chain goes straight on to the first product-group upload.
                                gct3Url = baseBean.message
                                Handler().postDelayed(
                                    {
                                        uploadImage(thirdBase64[0],"cp1")
                                    }, 800)
                            }
                            "cp1" -> {
                                cp1Url = baseBean.message
                                if (thirdImageUrl1.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(thirdImageUrl1,"cp2")
                                        }, 800)
                                } else {
                                    // With no second image in the third group, the chain jumps to
                                    // the fourth group, or ends here when that group is empty.
                                    if (fourthImageUrl0.isNotEmpty()) {
                                        Handler().postDelayed(
                                            {
                                                uploadImage(fourthImageUrl0, "cpbc1")
                                            }, 800)
                                    } else {
                                        dismissLoadingDialog()
                                        // Each finish passes the eight text values and all ten
                                        // address fields. The fields of skipped steps go as empty
                                        // strings.
                                        ActivityNavigator.startActivity(this@FactorySecondAty, FactoryThirdAty::class.java,
                                            "name" to factoryName,
                                            "logname" to logName,
                                            "adds" to region,
                                            "address" to address,
                                            "username" to userName,
                                            "phone" to phone,
                                            "style" to style,
                                            "info" to info,
                                            "imdzp" to imdzpUrl,
                                            "gct1" to gct1Url,
                                            "gct2" to gct2Url,
                                            "gct3" to gct3Url,
                                            "cp1" to cp1Url,
                                            "cp2" to cp2Url,
                                            "cp3" to cp3Url,
                                            "cpbc1" to cpbc1Url,
                                            "cpbc2" to cpbc2Url,
                                            "cpbc3" to cpbc3Url)
                                    }
                                }
                            }
                            "cp2" -> {
                                cp2Url = baseBean.message
                                // A second product-group image without a third sends the chain on
                                // to the fourth group in the same way as cp1 does.
                                if (thirdImageUrl2.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(thirdImageUrl2,"cp3")
                                        }, 800)
                                } else {
                                    if (fourthImageUrl0.isNotEmpty()) {
                                        Handler().postDelayed(
                                            {
                                                uploadImage(fourthImageUrl0, "cpbc1")
                                            }, 800)
                                    } else {
                                        dismissLoadingDialog()
                                        ActivityNavigator.startActivity(this@FactorySecondAty, FactoryThirdAty::class.java,
                                            "name" to factoryName,
                                            "logname" to logName,
                                            "adds" to region,
                                            "address" to address,
                                            "username" to userName,
                                            "phone" to phone,
                                            "style" to style,
                                            "info" to info,
                                            "imdzp" to imdzpUrl,
                                            "gct1" to gct1Url,
                                            "gct2" to gct2Url,
                                            "gct3" to gct3Url,
                                            "cp1" to cp1Url,
                                            "cp2" to cp2Url,
                                            "cp3" to cp3Url,
                                            "cpbc1" to cpbc1Url,
                                            "cpbc2" to cpbc2Url,
                                            "cpbc3" to cpbc3Url)
                                    }
                                }
                            }
                            "cp3" -> {
                                // cp3 is the last product-group image, so only the fourth group
                                // decides whether the chain goes on.
                                cp3Url = baseBean.message
                                if (fourthImageUrl0.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(fourthImageUrl0, "cpbc1")
                                        }, 800)
                                } else {
                                    dismissLoadingDialog()
                                    ActivityNavigator.startActivity(this@FactorySecondAty, FactoryThirdAty::class.java,
                                        "name" to factoryName,
                                        "logname" to logName,
                                        "adds" to region,
                                        "address" to address,
                                        "username" to userName,
                                        "phone" to phone,
                                        "style" to style,
                                        "info" to info,
                                        "imdzp" to imdzpUrl,
                                        "gct1" to gct1Url,
                                        "gct2" to gct2Url,
                                        "gct3" to gct3Url,
                                        "cp1" to cp1Url,
                                        "cp2" to cp2Url,
                                        "cp3" to cp3Url,
                                        "cpbc1" to cpbc1Url,
                                        "cpbc2" to cpbc2Url,
                                        "cpbc3" to cpbc3Url)
                                }
                            }
                            "cpbc1" -> {
                                // The fourth group continues slot by slot and ends the chain at
                                // the first empty copy. One fourth-group image, for example,
                                // finishes right after cpbc1.
                                cpbc1Url = baseBean.message
                                if (fourthImageUrl1.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(fourthImageUrl1, "cpbc2")
                                        }, 800)
                                } else {
                                    dismissLoadingDialog()
                                    ActivityNavigator.startActivity(this@FactorySecondAty, FactoryThirdAty::class.java,
                                        "name" to factoryName,
                                        "logname" to logName,
                                        "adds" to region,
                                        "address" to address,
                                        "username" to userName,
                                        "phone" to phone,
                                        "style" to style,
                                        "info" to info,
                                        "imdzp" to imdzpUrl,
                                        "gct1" to gct1Url,
                                        "gct2" to gct2Url,
                                        "gct3" to gct3Url,
                                        "cp1" to cp1Url,
                                        "cp2" to cp2Url,
                                        "cp3" to cp3Url,
                                        "cpbc1" to cpbc1Url,
                                        "cpbc2" to cpbc2Url,
                                        "cpbc3" to cpbc3Url)
                                }
                            }
                            "cpbc2" -> {
                                cpbc2Url = baseBean.message
                                if (fourthImageUrl2.isNotEmpty()) {
                                    Handler().postDelayed(
                                        {
                                            uploadImage(fourthImageUrl2, "cpbc3")
                                        }, 800)
                                } else {
                                    dismissLoadingDialog()
                                    ActivityNavigator.startActivity(this@FactorySecondAty, FactoryThirdAty::class.java,
                                        "name" to factoryName,
                                        "logname" to logName,
                                        "adds" to region,
                                        "address" to address,
                                        "username" to userName,
                                        "phone" to phone,
                                        "style" to style,
                                        "info" to info,
                                        "imdzp" to imdzpUrl,
                                        "gct1" to gct1Url,
                                        "gct2" to gct2Url,
                                        "gct3" to gct3Url,
                                        "cp1" to cp1Url,
                                        "cp2" to cp2Url,
                                        "cp3" to cp3Url,
                                        "cpbc1" to cpbc1Url,
                                        "cpbc2" to cpbc2Url,
                                        "cpbc3" to cpbc3Url)
                                }
                            }
                            "cpbc3" -> {
                                // The tenth upload always ends the chain, because there is no
                                // later step.
                                cpbc3Url = baseBean.message
                                dismissLoadingDialog()
                                ActivityNavigator.startActivity(this@FactorySecondAty, FactoryThirdAty::class.java,
                                    "name" to factoryName,
                                    "logname" to logName,
                                    "adds" to region,
                                    "address" to address,
                                    "username" to userName,
                                    "phone" to phone,
                                    "style" to style,
                                    "info" to info,
                                    "imdzp" to imdzpUrl,
                                    "gct1" to gct1Url,
                                    "gct2" to gct2Url,
                                    "gct3" to gct3Url,
                                    "cp1" to cp1Url,
                                    "cp2" to cp2Url,
                                    "cp3" to cp3Url,
                                    "cpbc1" to cpbc1Url,
                                    "cpbc2" to cpbc2Url,
                                    "cpbc3" to cpbc3Url)
                            }
                        }

                    } else {
                        // The addresses stored so far stay in their fields. A new tap on next
                        // starts again from imdzp and overwrites them step by step.
                        dismissLoadingDialog()
                    }
                }
            })
    }
}
