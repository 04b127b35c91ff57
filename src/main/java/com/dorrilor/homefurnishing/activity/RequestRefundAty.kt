/*
 * Runs the refund-request screen for an order. It shows the goods and amount passed in the Intent
 * and lets the user pick a cargo status and a return reason in two bottom dialogs. The user can
 * also attach up to three photos and type an explanation, and the whole form is then submitted to
 * the server. Picked photos live in uriList, and every rebuild of the grid restarts their
 * compression into a fresh base64List. A submit sets uploadPending and waits until each slot is
 * filled, then uploads the images one after another, keeping each returned URL in img1Url to
 * img3Url. Only after the last upload is the refund request sent with those URLs.
 */
package com.dorrilor.homefurnishing.activity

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
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.BaseBean
import com.dorrilor.homefurnishing.bean.RefundGoodsBean
import com.dorrilor.homefurnishing.bean.ReturnReasonsBean
import com.dorrilor.homefurnishing.bean.ReturnReasonsDialogBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.io.File

import okhttp3.Call
import unnamed.ActivityNavigator
import unnamed.AlbumPicker
import unnamed.CompressListener
import unnamed.DensityUtils
import unnamed.FilePathUtils
import unnamed.GsonHelper
import unnamed.ImageCompressor
import unnamed.GlideEngine
import unnamed.MessageDialog
import unnamed.MimeType
import unnamed.NetworkChecker

class RequestRefundAty : BaseAty() {
    /**
     * Order id from the Intent, appended to the refund URL path; the goods list and amount are
     * shown only when it is non-empty.
     */
    private var orderId = ""
    private var refundGoods: ArrayList<RefundGoodsBean>? = null
    /**
     * Refund amount as passed in the Intent, shown in tv_amount and sent unchanged as the price
     * parameter.
     */
    private var price = ""
    /**
     * Reason lists filled by loadReturnReasons; they stay empty if that request fails or the
     * network is down, and the reason dialog then shows no rows.
     */
    private var notReceiveGoods = ArrayList<ReturnReasonsBean.NotReceiveGoods>()
    private var haveReceivedGoods = ArrayList<ReturnReasonsBean.HaveReceivedGoods>()
    private var uriList = ArrayList<Uri>()
    private var base64List = ArrayList<String?>() // the picked images compressed, in their order: null while compressing, "" if that failed
    private var uploadPending = false // submit was tapped: the images go up once each is compressed
    /**
     * Compressed images to upload, filled in order by uploadWhenCompressed with failed ones
     * skipped, so base64Img2 may hold the third picked photo.
     */
    private var base64Img1 = ""
    private var base64Img2 = ""
    private var base64Img3 = ""
    /**
     * URLs returned by the upload endpoint in its message field; unused ones are sent as empty
     * parameters.
     */
    private var img1Url = ""
    private var img2Url = ""
    private var img3Url = ""
    /**
     * "1" when the status reads 未收到货 (goods not received), "2" otherwise; set again on each
     * submit.
     */
    private var goodsType = ""
    /**
     * Id, not the display text, of the reason confirmed in ReasonDialog; sent as the why
     * parameter.
     */
    private var reason = ""
    /**
     * Created lazily by cachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Read-only list of the refund goods. Each row shows the image with 4dp rounded corners, the
     * name, the count prefixed with x (a num of 2 shows x2) and the price text.
     */
    class GoodsAdapter(private val context: Context, private val list: ArrayList<RefundGoodsBean>) :
        RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_confirmorder_child, parent, false)
            return GoodsViewHolder(view)
        }

        override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
            // The logo is shown as a placeholder until the item image loads.
            Glide.with(context).load(list[position].img).placeholder(R.mipmap.iv_logo)
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCorners(
                            DensityUtils.dpToPx(
                                context,
                                4
                            )
                        )
                    )
                ).into(holder.imageView)
            holder.nameView.text = list[position].name
            holder.numView.text = "x" + list[position].num
            holder.moneyView.text = list[position].price
        }

        override fun getItemCount(): Int {
            return list.size
        }

        class GoodsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.iv)
            val nameView: TextView = itemView.findViewById(R.id.name)
            val numView: TextView = itemView.findViewById(R.id.num)
            val moneyView: TextView = itemView.findViewById(R.id.money)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.aty_requestrefund
    }

    /**
     * Registers the activity as click listener for back, status, reason and submit; onClick
     * dispatches on the view id.
     */
    override fun initData() {
        (cachedView(R.id.ll_back) as LinearLayout).setOnClickListener(this)
        (cachedView(R.id.ll_status) as LinearLayout).setOnClickListener(this)
        (cachedView(R.id.ll_reason) as LinearLayout).setOnClickListener(this)
        (cachedView(R.id.tv_submit) as TextView).setOnClickListener(this)
    }

    /**
     * Reads orderId, the goods list and price from the launching Intent. The goods list and amount
     * are bound only when all three are present and non-empty, while the photo grid and the reason
     * download run regardless.
     */
    override fun initView() {
        intent?.let {
            orderId = intent.getStringExtra("orderId")
            refundGoods = intent.getParcelableArrayListExtra("goodsList")
            price = intent.getStringExtra("price")
        }
        if (orderId.isNotEmpty() && refundGoods != null) {
            if (refundGoods!!.isNotEmpty() && price.isNotEmpty()) {
                val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                (cachedView(R.id.rv_refund) as RecyclerView).layoutManager = layoutManager
                val adapter = GoodsAdapter(this, refundGoods!!)
                (cachedView(R.id.rv_refund) as RecyclerView).adapter = adapter
                (cachedView(R.id.tv_amount) as TextView).text = price
            }
        }
        // With no photos yet this builds a grid holding only the add button and shows (0/3).
        refreshImageGrid()
        loadReturnReasons()
    }

    /**
     * Handles the four click targets registered in initData.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.ll_status -> {
                StatusDialog(this, cachedView(R.id.tv_status) as TextView).show()
            }
            R.id.ll_reason -> {
                // The reasons offered depend on the status, so a status must be picked first; the
                // toast asks for the cargo status.
                if ((cachedView(R.id.tv_status) as TextView).text.toString().isEmpty()) {
                    Toast.makeText(this, "请选择货物状态", Toast.LENGTH_SHORT).show()
                    return
                }
                // Fresh beans with selected set to false are built on every open, so a reason
                // chosen earlier is not pre-checked in the dialog.
                val returnReasonsList = ArrayList<ReturnReasonsDialogBean>()
                // The status text written by StatusDialog decides which of the two server lists is
                // offered.
                if ((cachedView(R.id.tv_status) as TextView).text.toString() == "未收到货") {
                    for (index in notReceiveGoods.indices) {
                        val re = ReturnReasonsDialogBean()
                        re.id = notReceiveGoods[index].id
                        re.value = notReceiveGoods[index].value
                        re.selected = false
                        returnReasonsList.add(re)
                    }
                } else {
                    for (index in haveReceivedGoods.indices) {
                        val re = ReturnReasonsDialogBean()
                        re.id = haveReceivedGoods[index].id
                        re.value = haveReceivedGoods[index].value
                        re.selected = false
                        returnReasonsList.add(re)
                    }
                }
                ReasonDialog(this, returnReasonsList, cachedView(R.id.tv_reason) as TextView).show()
            }
            R.id.tv_submit -> {
                if ((cachedView(R.id.tv_status) as TextView).text.toString().isEmpty()) {
                    Toast.makeText(this, "请选择货物状态", Toast.LENGTH_SHORT).show()
                    return
                }
                if ((cachedView(R.id.tv_reason) as TextView).text.toString().isEmpty()) {
                    Toast.makeText(this, "请选择退货原因", Toast.LENGTH_SHORT).show()
                    return
                }
                goodsType = if ((cachedView(R.id.tv_status) as TextView).text.toString() == "未收到货") "1" else "2"
                // a submit sends only the images picked now, none left from a failed one
                base64Img2 = ""; base64Img3 = ""; img1Url = ""; img2Url = ""; img3Url = ""
                // With images picked, the upload waits until all compressions end.
                // uploadWhenCompressed may proceed at once if they already have, or later from a
                // compression callback. Without images the request goes straight out with empty
                // img parameters.
                if (base64List.size > 0) {
                    showLoadingDialog()
                    uploadPending = true
                    uploadWhenCompressed()
                } else {
                    showLoadingDialog()
                    submitRefund()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 200 matches the request code passed to forResult in openAlbum; new URIs are appended to
        // those already picked.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            uriList.addAll(AlbumPicker.obtainResult(data))
            refreshImageGrid()
        }
    }

    /**
     * Rebuilds the photo grid from uriList and restarts compression for every picked image,
     * because base64List is replaced by a list of nulls the same size as uriList.
     */
    private fun refreshImageGrid() {
        (cachedView(R.id.gridLayout) as GridLayout).removeAllViews()
        val actualNum = uriList.size
        (cachedView(R.id.tv_num) as TextView).text = "($actualNum/3)"
        // Each cell is a third of the screen width less 24dp. On a 1080px screen at density 3 that
        // is (1080 - 72) / 3 = 336px square.
        val contentWidth =
            (resources.displayMetrics.widthPixels - DensityUtils.dpToPx(this, 24)) / 3
        val lp = ViewGroup.LayoutParams(contentWidth, contentWidth)
        // With three images the add button is left out. Below that it goes after the images and
        // opens the album for the remaining slots, for example 2 when one image is picked.
        if (actualNum >= 3) {
            // 已达上限, 不显示添加按钮
            base64List = arrayListOf(*arrayOfNulls<String>(actualNum))
            for (index in 0 until actualNum) {
                val rl =
                    LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                rl.layoutParams = lp
                rl.setPadding(
                    DensityUtils.dpToPx(this, 10),
                    DensityUtils.dpToPx(this, 8),
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5)
                )
                bindImageItem(rl, index)
                (cachedView(R.id.gridLayout) as GridLayout).addView(rl)
            }
        } else {
            val iv_add = ImageView(this)
            iv_add.layoutParams = lp
            iv_add.setImageDrawable(resources.getDrawable(R.mipmap.iv_add_pic))
            iv_add.scaleType = ImageView.ScaleType.CENTER_CROP
            iv_add.setPadding(
                DensityUtils.dpToPx(this, 10),
                DensityUtils.dpToPx(this, 8),
                DensityUtils.dpToPx(this, 5),
                DensityUtils.dpToPx(this, 5)
            )
            // actualNum is captured when the grid is built, which matches uriList because every
            // change to the list rebuilds the grid.
            iv_add.setOnClickListener { openAlbum(3 - actualNum) }
            base64List = arrayListOf(*arrayOfNulls<String>(actualNum))
            for (index in 0 until actualNum) {
                val rl =
                    LayoutInflater.from(this).inflate(R.layout.view_select, null) as RelativeLayout
                rl.layoutParams = lp
                rl.setPadding(
                    DensityUtils.dpToPx(this, 10),
                    DensityUtils.dpToPx(this, 8),
                    DensityUtils.dpToPx(this, 5),
                    DensityUtils.dpToPx(this, 5)
                )
                bindImageItem(rl, index)
                (cachedView(R.id.gridLayout) as GridLayout).addView(rl)
            }
            (cachedView(R.id.gridLayout) as GridLayout).addView(iv_add)
        }
    }

    /**
     * Asks for the storage permission group through XXPermissions and opens the album picker only
     * if every permission in it was granted; rem caps how many images may be picked.
     */
    private fun openAlbum(rem: Int) {
        XXPermissions.with(this).constantRequest()
            .permission(Permission.Group.STORAGE)
            .request(object : OnPermission {
                override fun hasPermission(
                    granted: MutableList<String>?,
                    isAll: Boolean
                ) {
                    if (isAll) {
                        AlbumPicker.from(this@RequestRefundAty)
                            .choose(MimeType.ofImage())
                            .theme(R.style.AlbumStyle)
                            .capture(true)
                            .maxSelectable(rem)
                            .enablePreview(false)
                            .spanCount(1)
                            .thumbnailScale(1.0F)
                            .imageEngine(GlideEngine())
                            .singleChoice(true)
                            .forResult(200)
                    }
                }

                override fun noPermission(
                    denied: MutableList<String>?,
                    quick: Boolean
                ) {
                    // When quick is true, the toast also tells the user the permission can be
                    // enabled in settings.
                    if (quick) {
                        Toast.makeText(
                            this@RequestRefundAty,
                            "权限获取失败，可前往权限设置进行开启",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(this@RequestRefundAty, "权限获取失败", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Binds one grid cell: child 0 shows the image and child 1 deletes it. It also starts a
     * compression of the image file whose Base64 result lands in slot index.
     */
    private fun bindImageItem(rl: RelativeLayout, index: Int) {
        val iv = rl.getChildAt(0) as ImageView
        val iv_del = rl.getChildAt(1) as ImageView
        Glide.with(this@RequestRefundAty).load(uriList[index]).into(iv)
        // Deleting removes the URI and rebuilds the grid, which reindexes every cell and
        // recompresses the remaining images.
        iv_del.setOnClickListener {
            uriList.removeAt(index)
            refreshImageGrid()
        }
        // Compression needs a file path, so the content URI is resolved first; the !! throws if no
        // path is found.
        val path = FilePathUtils.getPath(this@RequestRefundAty, uriList[index])!!
        val original = File(path)
        val compressor = ImageCompressor.with(this@RequestRefundAty, original).ignoreBy(3)
        // a compression started for an earlier grid fills that grid's list
        val compressed = base64List
        compressor.launch(object : CompressListener {
            override fun onStart() {
            }

            // Each callback fills its slot and then retries the upload, so whichever compression
            // finishes last starts it when a submit is pending.
            override fun onSuccess(compressedFile: File?) {
                "${compressedFile!!.length()} ++++ ${compressedFile.path}"
                compressed[index] = NetworkChecker.toBase64(compressedFile)
                uploadWhenCompressed()
            }

            override fun onError(e: Throwable?) {
                // A failed image gets an empty string rather than null, so the wait can end and
                // the image is left out of the upload.
                compressed[index] = ""
                uploadWhenCompressed()
            }
        })
    }

    // Once submit was tapped and every image is compressed, uploads them in their order, those that failed left out
    private fun uploadWhenCompressed() {
        // Returns until a submit is pending and no slot is still null. Clearing the flag first
        // keeps later callbacks from starting a second upload.
        if (!uploadPending || base64List.contains(null)) return
        uploadPending = false
        // Example: three images with the second failed give [a, c], so base64Img1 = a and
        // base64Img2 = c, and only two uploads run.
        val images = base64List.filter { it!!.isNotEmpty() }
        // If every compression failed, the request goes out without images.
        if (images.isEmpty()) return submitRefund()
        base64Img1 = images[0]!!
        when {
            images.size == 2 -> {
                // 有 2 张图片
                base64Img2 = images[1]!!
            }
            images.size == 3 -> {
                // 有 3 张图片
                base64Img2 = images[1]!!
                base64Img3 = images[2]!!
            }
        }
        // Only the first upload is started here; uploadImage chains the next ones from its
        // response.
        uploadImage(base64Img1, "img1")
    }

    /**
     * Sends the refund as a GET with all fields as query parameters. It must run after the uploads
     * so that the img URLs are already set.
     */
    private fun submitRefund() {
        // Without network the loading dialog is closed and nothing is sent, leaving the form as it
        // is for another try.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            dismissLoadingDialog()
            return
        }
        OkHttpUtils.get().url("http://203.0.113.1:8091/sysPay/refund/" + orderId)
            .addParams("goodsType", goodsType)
            .addParams("why", reason)
            .addParams("price", price)
            .addParams(
                "info",
                if ((cachedView(R.id.et_explanation) as EditText).text.toString().isEmpty()
                ) "" else
                    (cachedView(R.id.et_explanation) as EditText).text.toString()
            )
            .addParams("user", presenter!!.get("USER_ID", "").toString())
            .addParams("img1", if (img1Url.isEmpty()) "" else img1Url)
            .addParams("img2", if (img2Url.isEmpty()) "" else img2Url)
            .addParams("img3", if (img3Url.isEmpty()) "" else img3Url)
            .build().execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    // The reply is parsed as a BaseBean. Status 200 means the refund was accepted;
                    // any other status shows the server's message.
                    val baseBean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    if (baseBean.status == 200) {
                        val messageDialog = MessageDialog(this@RequestRefundAty)
                        messageDialog.showMessage("提交成功", R.mipmap.iv_success)
                        messageDialog.cancel()
                        // After 1500 ms the screen returns to OrderAty. CLEAR_TOP with SINGLE_TOP
                        // reuses an OrderAty already in the task and closes the activities above
                        // it, this one included.
                        Handler().postDelayed({
                            val orderIntent = ActivityNavigator.createIntent(
                                this@RequestRefundAty,
                                OrderAty::class.java)
                            orderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(orderIntent)
                        }, 1500)
                    } else {
                        val messageDialog = MessageDialog(this@RequestRefundAty)
                        messageDialog.showMessage(
                            baseBean.message,
                            R.mipmap.iv_exclamatory_mark
                        )
                        messageDialog.cancel()
                    }
                }

                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })
    }

    /**
     * Posts one Base64 image and, on success, stores the returned URL under keyName. It then
     * either schedules the next image after 800 ms or sends the refund. The chain runs img1, img2,
     * img3 and stops at the first empty Base64 string.
     */
    private fun uploadImage(base64: String, keyName: String) {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            dismissLoadingDialog()
            return
        }
        OkHttpUtils.post().url("http://203.0.113.1:8091/sysUser/upImg")
            .addParams("file", base64)
            .build().execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    val baseBean = GsonHelper.instance.gson.fromJson(response, BaseBean::class.java)
                    if (baseBean.status == 200) {
                        when (keyName) {
                            "img1" -> {
                                img1Url = baseBean.message
                                if (base64Img2.isNotEmpty()) {
                                    Handler().postDelayed({
                                        uploadImage(base64Img2, "img2")
                                    }, 800)
                                } else {
                                    submitRefund()
                                }
                            }
                            "img2" -> {
                                img2Url = baseBean.message
                                if (base64Img3.isNotEmpty()) {
                                    Handler().postDelayed({
                                        uploadImage(base64Img3, "img3")
                                    }, 800)
                                } else {
                                    submitRefund()
                                }
                            }
                            "img3" -> {
                                img3Url = baseBean.message
                                submitRefund()
                            }
                        }
                    } else {
                        // A rejected upload ends the chain without sending the refund; the next
                        // submit clears the URLs and uploads again.
                        dismissLoadingDialog()
                        val messageDialog = MessageDialog(this@RequestRefundAty)
                        messageDialog.showMessage(baseBean.message, R.mipmap.iv_exclamatory_mark)
                        messageDialog.cancel()
                    }
                }

                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })
    }

    /**
     * Fetches both reason lists once per screen; without network it returns silently and the lists
     * stay empty.
     */
    private fun loadReturnReasons() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.1:8091/sysPay/getThxx")
            .build().execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    dismissLoadingDialog()
                    val baseBean = GsonHelper.instance.gson.fromJson(response, ReturnReasonsBean::class.java)
                    if (baseBean.status == 200) {
                        // The !! makes a 200 reply that lacks either list throw.
                        notReceiveGoods = baseBean.data!!.wsdh!!
                        haveReceivedGoods = baseBean.data!!.ysdh!!
                    }
                }

                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    dismissLoadingDialog()
                }
            })
    }

    // Looks up a view by id once and keeps it for later calls
    fun cachedView(id: Int): View? {
        // The map is built on first use. An id that finds no view stores null and is looked up
        // again on the next call.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Bottom sheet listing the return reasons with single choice. It is an inner class so that
     * confirming can write the chosen id into the activity's reason.
     */
    inner class ReasonDialog(
        context: Context,
        private val reasonList: ArrayList<ReturnReasonsDialogBean>,
        private val reasonView: TextView
    ) :
        Dialog(context, R.style.DialogTransparent) {
        private var resultList = ArrayList<ReturnReasonsDialogBean>()

        inner class ReasonAdapter(private val context: Context) : BaseAdapter() {

            override fun getCount(): Int {
                return resultList.size
            }

            override fun getItem(position: Int): ReturnReasonsDialogBean {
                return resultList[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            inner class ReasonHolder {
                lateinit var allLayout: LinearLayout
                lateinit var tvLabel: TextView
                lateinit var ivCheck: ImageView
            }

            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val holder: ReasonHolder
                val view: View
                if (convertView == null) {
                    view =
                        LayoutInflater.from(context).inflate(R.layout.item_reason, parent, false)
                    holder = ReasonHolder()
                    holder.allLayout = view.findViewById(R.id.all)
                    holder.tvLabel = view.findViewById(R.id.tv)
                    holder.ivCheck = view.findViewById(R.id.iv)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = view.tag as ReasonHolder
                }
                holder.tvLabel.text = resultList[position].value
                if (resultList[position].selected) {
                    holder.ivCheck.setImageResource(R.mipmap.iv_selected_yes)
                } else {
                    holder.ivCheck.setImageResource(R.mipmap.iv_selected_no)
                }
                // Tapping a row clears every flag, checks this one and redraws, so at most one
                // reason is selected at a time.
                holder.allLayout.setOnClickListener {
                    for (index in 0 until resultList.size) {
                        resultList[index].selected = false
                    }
                    resultList[position].selected = true
                    notifyDataSetChanged()
                }
                return view
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_returnreasons)
            // The window spans the full screen width and is pinned to the bottom with the
            // BottomDialog animation; StatusDialog sets its window the same way.
            val dialogWindow: Window = window
            val lp: WindowManager.LayoutParams = dialogWindow.attributes
            lp.width = context.resources.displayMetrics.widthPixels
            dialogWindow.attributes = lp
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.BottomDialog)
            // The adapter reads resultList, which is the caller's list itself, so selection flags
            // are set on those beans.
            resultList = reasonList
            findViewById<ListView>(R.id.listView).adapter = ReasonAdapter(context)
            // Confirm takes the first selected reason, writes its text to reasonView and its id to
            // reason, and closes the dialog. With none selected the tap does nothing and the
            // dialog stays open.
            findViewById<TextView>(R.id.sure).setOnClickListener {
                for (index in 0 until resultList.size) {
                    if (!resultList[index].selected) {
                        continue
                    }
                    reasonView.text = resultList[index].value
                    this@RequestRefundAty.reason = resultList[index].id
                    dismiss()
                    break
                }
            }
        }
    }

    /**
     * Bottom dialog choosing between goods not received (ll1) and goods received (ll2); the choice
     * reaches statusView only on confirm.
     */
    class StatusDialog(context: Context, private val statusView: TextView) :
        Dialog(context, R.style.DialogTransparent) {
        /**
         * Starts true, so confirming without tapping either row writes 未收到货.
         */
        var yesSelected = true

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_cargostatus)
            val dialogWindow: Window = window
            val lp: WindowManager.LayoutParams = dialogWindow.attributes
            lp.width = context.resources.displayMetrics.widthPixels
            dialogWindow.attributes = lp;
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setWindowAnimations(R.style.BottomDialog)
            findViewById<LinearLayout>(R.id.ll1).setOnClickListener {
                findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.iv_selected_yes)
                findViewById<ImageView>(R.id.iv2).setImageResource(R.mipmap.iv_selected_no)
                yesSelected = true
            }
            findViewById<LinearLayout>(R.id.ll2).setOnClickListener {
                findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.iv_selected_no)
                findViewById<ImageView>(R.id.iv2).setImageResource(R.mipmap.iv_selected_yes)
                yesSelected = false
            }
            findViewById<TextView>(R.id.sure).setOnClickListener {
                // These exact strings matter, because onClick compares tv_status with 未收到货 to pick
                // both the reason list and goodsType.
                statusView.text = if (yesSelected) "未收到货" else "已收到货"
                dismiss()
            }
        }
    }
}
