/*
 * Lets the user pick up to three main product styles from a server list and hands the choice back
 * to the caller. loadStyles fetches all goods types, keeps those with goodsType 3, puts a fixed 无
 * entry in front and fills styleList, which the inner adapter reads and changes directly. Taps on
 * grid cells flip the selected flags under the adapter's rules. The confirm button then turns the
 * selected entries into comma-joined id and name strings returned with result code 100.
 */
package com.dorrilor.homefurnishing.activity

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import com.dorrilor.homefurnishing.bean.CommodityTypeBean
import com.dorrilor.homefurnishing.bean.ProductStyleBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.util.ArrayList

import kotlinx.android.synthetic.main.aty_mainproductstyle.*

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import unnamed.GsonHelper
import okhttp3.Call
import com.bumptech.glide.Glide
import unnamed.MessageDialog
import unnamed.NetworkChecker

class MainProductStyleAty : BaseAty() {


    override fun getLayoutId(): Int {
        return R.layout.aty_mainproductstyle
    }


    override fun initView() {
        // Three cells per row.
        val layoutManager = GridLayoutManager(this, 3)
        rv_style.layoutManager = layoutManager

        // The list is requested once as the screen is built; the adapter is attached only after a
        // successful response.
        loadStyles()
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ll_back ->finish()
            R.id.tv_sure ->{
                // Walks styleList in display order, so the returned ids follow the grid order, not
                // the order of taps.
                val idList = ArrayList<String>()
                val nameList = ArrayList<String>()

                val size = styleList.size
                for (i in 0 until size) {
                    if (styleList[i].selected) {
                        idList.add(styleList[i].id)
                        nameList.add(styleList[i].detail)
                    }
                }

                if (idList.size > 0) {
                    val stringBuilderId = StringBuilder()
                    stringBuilderId.append(idList[0])
                    val stringBuilderName = StringBuilder()
                    stringBuilderName.append(nameList[0])

                    // One to three picks are joined with commas; for example, ids 12 and 15 become
                    // "12,15", and the names are joined the same way. For any larger count both
                    // builders are emptied, so empty strings are returned.
                    when (idList.size) {
                        1 -> {
                        }
                        2 -> {
                            stringBuilderId.append(",").append(idList[1])
                            stringBuilderName.append(",").append(nameList[1])

                        }
                        3 -> {
                            stringBuilderId.append(",").append(idList[1])
                                .append(",").append(idList[2])
                            stringBuilderName.append(",").append(nameList[1])
                                .append(",").append(nameList[2])

                        }
                        else -> {
                            stringBuilderId.setLength(0)
                            stringBuilderName.setLength(0)
                        }
                    }
                    val toReturnIds = stringBuilderId.toString()
                    val toReturnNames = stringBuilderName.toString()
                    val test = toReturnIds + "+++++++" + toReturnNames



                    val returnIntent = Intent()
                    returnIntent.putExtra("id", toReturnIds)
                    returnIntent.putExtra("name", toReturnNames)
                    // Result code 100, with the extras id and name, is what the calling screen
                    // receives.
                    setResult(100, returnIntent)
                    finish()
                }else{
                    // With nothing selected, the screen stays open and a prompt is shown.
                    val dialog = MessageDialog(this)
                    dialog.showMessage("请选择主营产品风格",R.mipmap.iv_exclamatory_mark)
                    dialog.cancel()
                }
            }


        }


    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_sure.setOnClickListener(this)
    }



    /**
     * Shared by three parts: loadStyles appends to it, the adapter renders it and toggles its
     * selected flags, and the confirm handler reads those flags.
     */
    private var styleList = ArrayList<ProductStyleBean>()

    fun loadStyles() {
        if (NetworkChecker.isNetworkUnavailable(this))
            return
        showLoadingDialog()
        OkHttpUtils.get().url("http://203.0.113.1:8091/goodsType/getAll")
            .build().execute(object :StringCallback(){

                override fun onResponse( response: String?, id: Int) {
                    dismissLoadingDialog()
                    val bean = GsonHelper.instance.gson.fromJson(response, CommodityTypeBean::class.java)
                    if(bean.status==200) {
                        val commoditylistService: ArrayList<CommodityTypeBean.CommodityTypeModel> = ArrayList()
                        for (i in bean.data!!.indices) {
                            val appliance = bean.data!![i]
                            // Only goods types with goodsType 3 become style choices.
                            if (appliance.goodsType == 3) {
                                commoditylistService.add(bean.data!![i])
                            }
                        }
                        // Fixed first entry with detail 无; the adapter treats position 0 as this
                        // entry and makes it exclusive of all others.
                        val style1 = ProductStyleBean()
                        style1.id = "666"
                        style1.logo = "noLogo"
                        style1.detail = "无"
                        style1.selected = false

                        styleList.add(style1)

                        val size = commoditylistService.size
                        for (i in 0 until size) {
                            val style = ProductStyleBean()
                            style.id = commoditylistService[i].id
                            style.detail = commoditylistService[i].detail
                            style.logo = commoditylistService[i].logo
                            style.selected = false

                            styleList.add(style)
                        }
                        // A new adapter starts its selection count at zero, which matches every
                        // entry having been built unselected.
                        rv_style.adapter = ProductStyleAdapter(this@MainProductStyleAty)
                    }

                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    dismissLoadingDialog()
                    e.toString()
                }
            })

    }

    inner class ProductStyleAdapter(private val context: Context) :
        RecyclerView.Adapter<ProductStyleAdapter.ProductStyleViewHolder>() {

        /**
         * Counts the selected cells so the three-choice cap can be checked without rescanning the
         * list.
         */
        private var selectedCount = 0

        override fun getItemCount(): Int {
            return styleList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductStyleViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_productstyle, null, false)
            return ProductStyleViewHolder(view)
        }

        override fun onBindViewHolder(holder: ProductStyleViewHolder, position: Int) {
            when (position) {
                // The fixed entry has no logo URL, so a white circle drawable and dark text are
                // shown instead.
                0 -> {
                    Glide.with(context).load(R.drawable.circle_white)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(holder.icon)
                    holder.name.setTextColor(context.resources.getColor(R.color.black33))
                }
                else -> {
                    // Logos are cropped to circles, with a default image shown until loading
                    // finishes.
                    Glide.with(context).load(styleList[position].logo)
                        .placeholder(R.mipmap.iv_default_head)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(holder.icon)
                    holder.name.setTextColor(context.resources.getColor(R.color.white))
                }
            }
            holder.name.text = styleList[position].detail

            // Visibility is set in both branches because recycled holders keep their previous
            // state.
            if (styleList[position].selected)
                holder.selectedIcon.visibility = View.VISIBLE
            else
                holder.selectedIcon.visibility = View.GONE

            // The listener captures position from this bind. notifyDataSetChanged at the end
            // rebinds every cell, so the check marks and listeners follow the new flags.
            holder.container.setOnClickListener {
                //未选中
                if (!styleList[position].selected) {
                    // Picking the fixed entry clears every other choice and leaves exactly one
                    // selected.
                    if (position==0){
                        val size = styleList.size
                        for (i in 0 until size) {
                            styleList[i].selected = false
                        }
                        styleList[position].selected = true
                        selectedCount = 1
                    }
                    else{
                   // Picking a real style first drops the fixed entry and its count, so choosing 无
                   // and then two styles gives a count of 2.
                   if (styleList[0].selected){
                        styleList[0].selected=false
                       selectedCount--
                   }
                      // With three already chosen, a fourth tap shows the limit message and
                      // selects nothing.
                      if (selectedCount >= 3) {
                          val dialog = MessageDialog(context)
                          dialog.showMessage("最多选择3种风格",R.mipmap.iv_exclamatory_mark)
                          dialog.cancel()

                      } else {
                          styleList[position].selected = true
                          selectedCount++

                        }
                    }
                } else {
                    // Tapping a selected cell unselects it and frees one slot under the cap.
                    styleList[position].selected = false
                    selectedCount--

                }


                selectedCount.toString()
                notifyDataSetChanged()
            }


        }

        /**
         * Looks up the cell's container, logo, name and check mark once per inflated view.
         */
        inner class ProductStyleViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val container = itemView.findViewById<RelativeLayout>(R.id.all)
            val icon = itemView.findViewById<ImageView>(R.id.iv)
            val name = itemView.findViewById<TextView>(R.id.name)
            val selectedIcon = itemView.findViewById<ImageView>(R.id.selected)
        }
    }

}
