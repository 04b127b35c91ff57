/*
 * Finds the device's location once, then fetches and lists the nearby experience stores for the
 * commodity id passed in the launching intent. initView reads the id and asks for location and
 * storage permissions. Once location is granted, startLocation starts a one-shot fix.
 * onLocationChanged stores the coordinates and calls loadStoreList, which sends them with the id
 * and shows either the store list or the empty view. Pull-to-refresh repeats the request. Each row
 * opens MapChooserDialog for navigation or CallDialog for dialing.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.ExperienceStoreBean
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.BaseDialog
import unnamed.BottomDialog
import unnamed.GsonHelper
import unnamed.MapNavigationUtils
import unnamed.MessageDialog
import unnamed.NetworkChecker
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.api.RefreshLayout
import java.util.ArrayList

/**
 * 体验店
 */
class ExperienceStoreAty : BaseAty(), AMapLocationListener, OnRefreshListener {
    /**
     * Created only in startLocation and released in onDestroy; it stays null until location
     * permission is granted.
     */
    var locationClient: AMapLocationClient? = null
    /**
     * Read from the "commodityId" intent extra and appended as the last path segment of the store
     * request; while it is empty, a location fix triggers no request.
     */
    var commodityId: String = ""
    /**
     * Longitude and latitude of the last successful fix, kept as strings and sent as the "log" and
     * "lat" query parameters; both are empty strings until a fix arrives.
     */
    var longitude: String = ""
    var latitude: String = ""

    override fun getLayoutId(): Int = R.layout.aty_experiencestore

    /**
     * Registers this activity for pull-to-refresh and for the back button, whose clicks reach
     * onClick.
     */
    override fun initData() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(this)
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
    }

    override fun initView() {
        if (intent != null) {
            commodityId = intent.getStringExtra("commodityId")
        }
        XXPermissions.with(this)
            .constantRequest()
            .permission(
                Permission.Group.LOCATION,
                Permission.Group.STORAGE
            )
            .request(object : OnPermission {
                override fun hasPermission(granted: List<String>, isAll: Boolean) {
                    // Location starts once the location permissions are granted, storage or not.
                    if (granted.containsAll(Permission.Group.LOCATION.asList())) {
                        startLocation()
                    }
                }

                override fun noPermission(denied: List<String>, quick: Boolean) {
                    if (quick) {
                        Toast.makeText(
                            this@ExperienceStoreAty,
                            "权限获取失败，前往权限设置进行开启",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(this@ExperienceStoreAty, "权限获取失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        // Only the layout manager is set here; the adapter is attached later, when a successful
        // response with data arrives.
        val centerlayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val rv_nearby = findViewById<RecyclerView>(R.id.rv_nearby)
        rv_nearby.layoutManager = centerlayoutManager

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> {
                finish()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stays null when the location permissions were not granted, so there is then nothing to release.
        // Stop comes before destroy.
        locationClient?.let {
            it.stopLocation()
            //销毁定位客户端
            it.onDestroy()
        }
    }

    /**
     * With the once-location option, a single result is expected; on success the coordinates are
     * stored and the store list is requested, and otherwise a message dialog asks the user to turn
     * on location.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation) {
        if (aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
            val address = aMapLocation.city
            val lon = aMapLocation.longitude.toString()
            val lat = aMapLocation.latitude.toString()
            longitude = aMapLocation.longitude.toString()
            latitude = aMapLocation.latitude.toString()
            // Without a commodity id there is no store query to send.
            if (commodityId.isNotEmpty()) {
                loadStoreList()
            }
        } else {
            val myMessageDialog = MessageDialog(this)
            myMessageDialog.showMessage(
                "请手动打开状态栏中的位置信息开关，并重新进入此页面",
                R.mipmap.iv_exclamatory_mark
            )
            myMessageDialog.cancel()
            val errorInfo =
                "ErrCode:" + aMapLocation.errorCode + ",errInfo:" + aMapLocation.errorInfo
        }
    }

    /**
     * Returns silently when the network is unavailable, leaving the list and empty view as they
     * were.
     */
    private fun loadStoreList() {
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return
        }
        // If a refresh runs before any fix has arrived, the coordinates are sent as empty strings.
        OkHttpUtils.get()
            .url("http://203.0.113.10:8091/sysUser/fjmdNew/" + commodityId)
            .addParams("log", longitude)
            .addParams("lat", latitude)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: java.lang.Exception?, id: Int) {
                    e.toString()
                }

                override fun onResponse(response: String?, id: Int) {
                    // Any status other than 200, and a 200 with null or empty data, both hide the
                    // list and show ll_empty.
                    val bean = GsonHelper.instance.gson.fromJson<ExperienceStoreBean>(
                        response,
                        ExperienceStoreBean::class.java
                    )
                    if (bean.status == 200) {
                        if (bean.data != null && bean.data!!.size > 0) {
                            findViewById<RecyclerView>(R.id.rv_nearby).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            // A new adapter is built for each successful response and replaces the
                            // previous one.
                            findViewById<RecyclerView>(R.id.rv_nearby).adapter =
                                ExperienceStoreAdapter(
                                    this@ExperienceStoreAty,
                                    bean.data!!
                                )
                        } else {
                            findViewById<RecyclerView>(R.id.rv_nearby).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<RecyclerView>(R.id.rv_nearby).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    }
                }

            })
    }

    /**
     * 配置并执行定位
     */
    private fun startLocation() {
        //初始化client
        locationClient = AMapLocationClient(this)
        //设置定位回调监听
        locationClient!!.setLocationListener(this)
        //声明AMapLocationClientOption对象
        val locationOption =
            AMapLocationClientOption()
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.locationMode =
            AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //获取一次定位结果
        locationOption.isOnceLocation = true
        // Address lookup is requested so the result carries the city, and mock locations are
        // accepted.
        locationOption.isNeedAddress = true
        locationOption.isMockEnable = true
        // The option has to be applied before startLocation so that the one-shot, high-accuracy
        // settings take effect.
        locationClient!!.setLocationOption(locationOption)
        locationClient!!.startLocation()
    }

    /**
     * The refresh indicator is closed right away, before the request's response comes back.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshLayout.finishRefresh(true)
        loadStoreList()
    }

    inner class MapChooserDialog(context: Context, val lon: String, val lat: String, val name: String) : BottomDialog(context) {

        private val layoutId = R.layout.dialog_bottom

        override fun getLayoutResId(): Int = layoutId

        override fun initViews() {
            val tv1 = findViewById<TextView>(R.id.tv1)
            tv1.text = "百度地图"
            val tv2 = findViewById<TextView>(R.id.tv2)
            tv2.text = "高德地图"
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.tv1).setOnClickListener {
                if (MapNavigationUtils.isBaiduMapInstalled()) {
                    // The origin is passed as 0, 0 with a null name, and the destination is given
                    // latitude first, then longitude.
                    MapNavigationUtils.openBaiduNavigation(
                        context,
                        0.toDouble(),
                        0.toDouble(),
                        null,
                        lat.toDouble(),
                        lon.toDouble(),
                        name
                    )
                } else {
                    Toast.makeText(
                        this@ExperienceStoreAty,
                        "尚未安装百度地图或地图版本过低",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                // The sheet closes after either branch, whether or not the map app was found.
                dismiss()
            }
            findViewById<TextView>(R.id.tv2).setOnClickListener {

                if (MapNavigationUtils.isGaodeMapInstalled()) {
                    MapNavigationUtils.openGaodeNavigation(
                        context,
                        0.toDouble(),
                        0.toDouble(),
                        null,
                        lat.toDouble(),
                        lon.toDouble(),
                        name
                    )
                } else {
                    Toast.makeText(
                        this@ExperienceStoreAty,
                        "尚未安装高德地图或地图版本过低",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                dismiss()
            }
        }
    }

    /**
     * Binds each store model to one row; every model must have a non-null shop, because each field
     * read uses shop!!.
     */
    inner class ExperienceStoreAdapter(
        val context: Context,
        val list: ArrayList<ExperienceStoreBean.ExperienceStoreModel>
    ) :
        RecyclerView.Adapter<ExperienceStoreAdapter.StoreViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_experiencestore, parent, false)
            return StoreViewHolder(view)
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
            list[position].let { bean ->
                Glide.with(context)
                    .load(bean.shop!!.img)
                    .placeholder(R.mipmap.iv_default_head)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(holder.imageView)
                holder.nameView.text = bean.shop!!.name
                // far is a distance string in metres. Values under 1000 are truncated, so "856.7"
                // shows "856m". Larger values are rounded to one decimal in km: 1234 / 100 =
                // 12.34, rint gives 12, then / 10 gives "1.2km". rint rounds halves to even, so
                // 1250 shows "1.2km".
                if (bean.far.isNotEmpty()) {
                    val distance = bean.far.toDouble()
                    if (distance < 1000) {
                        holder.distanceView.text = "${distance.toInt()}m"
                    } else {
                        holder.distanceView.text = "${Math.rint(distance / 100) / 10}km"
                    }
                } else {
                    // The text is cleared explicitly so a recycled row does not keep the previous
                    // store's distance.
                    holder.distanceView.text = ""
                }

                holder.addressView.text = bean.shop!!.address
                // Both click listeners are reset on each bind, so a recycled holder acts on its
                // current store, not an earlier one.
                holder.navigationView.setOnClickListener {
                    MapChooserDialog(
                        context, bean.shop!!.log, bean.shop!!.lat, bean.shop!!.name
                    ).show()
                }
                holder.numberView.setOnClickListener {
                    CallDialog(context, bean.shop!!.phone).show()
                }
            }
        }

        /**
         * Looks up each row's six views once, when the holder is created, so binding only sets
         * their content.
         */
        inner class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.iv)
            val nameView: TextView = itemView.findViewById(R.id.name)
            val distanceView: TextView = itemView.findViewById(R.id.distance)
            val addressView: TextView = itemView.findViewById(R.id.address)
            val navigationView: TextView = itemView.findViewById(R.id.navigation)
            val numberView: TextView = itemView.findViewById(R.id.number)
        }

    }
    /**
     * Confirmation dialog for calling a store. Tapping the call button requests CALL_PHONE first
     * and only then opens the dialer.
     */
    inner class CallDialog(context: Context, val phone: String) : BaseDialog(context) {
        private val layoutId = R.layout.dialog_center
        override fun getLayoutId(): Int = layoutId
        override fun initViews() {
            val tv_dialog_tips = findViewById<TextView>(R.id.tv_dialog_tips)
            tv_dialog_tips.text = "是否确定拨打电话"
            val tv_dialog_bt1 = findViewById<TextView>(R.id.tv_dialog_bt1)
            tv_dialog_bt1.text = "关闭"
            val tv_dialog_bt2 = findViewById<TextView>(R.id.tv_dialog_bt2)
            tv_dialog_bt2.text = "呼叫"
            findViewById<TextView>(R.id.tv_dialog_bt1).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.tv_dialog_bt2).setOnClickListener {
                XXPermissions.with(this@ExperienceStoreAty)
                    .constantRequest()
                    .permission("android.permission.CALL_PHONE")
                    .request(object : OnPermission {
                        override fun hasPermission(granted: List<String?>, isAll: Boolean) {
                            // The number has its dashes removed before being put into a tel: URI;
                            // for example, "12-34-56" becomes "tel:123456". ACTION_DIAL opens the
                            // dialer with the number filled in rather than placing the call.
                            if (isAll) {
                                val intent = Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + phone.replace("-", ""))
                                )
                                // NEW_TASK is set on the intent before it is started.
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                            // The dialog closes once the permission callback returns, even if not
                            // every permission was granted. On the noPermission path it stays open
                            // and shows only a toast.
                            dismiss()
                        }

                        // quick selects which of two toasts is shown; the one for quick also
                        // points the user to the permission settings.
                        override fun noPermission(denied: List<String?>, quick: Boolean) {
                            if (quick) {
                                Toast.makeText(
                                    this@ExperienceStoreAty,
                                    "权限获取失败，前往权限设置进行开启",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            } else {
                                Toast.makeText(
                                    this@ExperienceStoreAty,
                                    "权限获取失败",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }

                    })
            }
        }
    }
}
