/*
 * Shows the screen after a payment: the amount paid, a nine-cell prize draw and a two-column grid
 * of goods, all filled from one lottery request made at the end of initView. The prize list in
 * that reply labels eight text cells and feeds the draw view. The draw view's listener looks up
 * the server-chosen prize by id when the centre is tapped. Once the draw ends, the listener swaps
 * the grid for a result panel and confirms the win with a second request. Leaving by the back key
 * or either button stores the origin page in preferences and returns to MainActivity.
 */
package com.dorrilor.homefurnishing.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.dorrilor.homefurnishing.MainActivity;
import com.dorrilor.homefurnishing.R;
import com.dorrilor.homefurnishing.base.BaseAty;
import com.dorrilor.homefurnishing.bean.GetLuckyInformationBean;
import com.dorrilor.homefurnishing.bean.MillionSubsidiesBean;
import com.dorrilor.homefurnishing.view.LotteryRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import unnamed.GsonHelper;
import unnamed.LotteryWheelView;
import unnamed.MillionSubsidiesAdapter;
import unnamed.NetworkChecker;
import unnamed.PreferenceStore;

/**
 * initData attaches listeners to views that initView looks up, so it depends on initView having
 * run first.
 */
public class PaymentSuccessfulAty extends BaseAty {

    public View statusBarView;
    public PreferenceStore prefs;
    public TextView tvComplete;
    public TextView tvMoney;
    public TextView tvLook;
    /**
     * Origin page from the "from" extra; while it is empty, the back key and both buttons leave
     * the screen open.
     */
    public String fromPage = "";
    /**
     * Amount paid from the "money" extra, shown after the 实付 ¥ prefix.
     */
    public String money = "";
    public LotteryRecyclerView lotteryView;
    /**
     * The eight outer cells of the grid; tvPrize1 to tvPrize8 show prizes 0 to 7 in order.
     */
    public TextView tvPrize1;
    public TextView tvPrize2;
    public TextView tvPrize3;
    public TextView tvPrize4;
    public TextView tvPrize5;
    public TextView tvPrize6;
    public TextView tvPrize7;
    public TextView tvPrize8;
    //中奖结果
    public String winningText = "";
    //9宫格布局
    public LinearLayout llNine;
    //中奖布局
    public LinearLayout llWinning;
    //中奖提示
    public TextView tvWinning;
    //奖品名称
    public TextView tvWinningName;
    //奖品图片
    public ImageView ivWinning;
    /**
     * Adapter for the goods grid, filled from the goods section of the lottery reply.
     */
    public MillionSubsidiesAdapter goodsAdapter;
    public RecyclerView goodsRecycler;

    @Override
    public int getLayoutId() {
        return R.layout.aty_payment_successful;
    }

    @Override
    public void initView() {
        // Content is drawn under the status bar with light status icons, so the status spacer
        // below is sized to the status bar height to keep the layout clear of it.
        ImmersionBar.with(this)
                .reset()
                .fitsSystemWindows(false)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.black33)
                .init();
        prefs = new PreferenceStore(this);
        if (getIntent() != null) {
            fromPage = getIntent().getStringExtra("from");
            money = getIntent().getStringExtra("money");
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImmersionBar.getStatusBarHeight(this));
        statusBarView = findViewById(R.id.status);
        statusBarView.setLayoutParams(params);
        tvComplete = findViewById(R.id.tv_complete);
        tvMoney = findViewById(R.id.tv_money);
        tvLook = findViewById(R.id.tv_look);
        lotteryView = findViewById(R.id.lrv);
        tvPrize1 = findViewById(R.id.tv_prize1);
        tvPrize2 = findViewById(R.id.tv_prize2);
        tvPrize3 = findViewById(R.id.tv_prize3);
        tvPrize4 = findViewById(R.id.tv_prize4);
        tvPrize5 = findViewById(R.id.tv_prize5);
        tvPrize6 = findViewById(R.id.tv_prize6);
        tvPrize7 = findViewById(R.id.tv_prize7);
        tvPrize8 = findViewById(R.id.tv_prize8);
        tvWinning = findViewById(R.id.tv_winning);
        tvWinningName = findViewById(R.id.tv_winningName);
        ivWinning = findViewById(R.id.iv_winning);
        //九宫格
        llNine = findViewById(R.id.ll_nine);
        //中奖布局
        llWinning = findViewById(R.id.ll_winning);
        // Set before the lottery reply arrives; for money "199" this reads 实付 ¥199.
        tvMoney.setText("实付 ¥" + money);
        goodsRecycler = findViewById(R.id.rv_goods);
        goodsRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        goodsAdapter = new MillionSubsidiesAdapter(this);
        goodsRecycler.setAdapter(goodsAdapter);
        goodsAdapter.setOnItemClickListener(new MillionSubsidiesAdapter.OnItemClickListener() {
            @Override
            public void onGoodsClick(int position, MillionSubsidiesBean.MillionSubsidiesEntry item) {
                // Any goods click stores the same fixed marker under MillionSubsidies; the
                // position and item do not change what is written.
                prefs.put("MillionSubsidies", "MillionSubsidies");
            }
        });
        // Called last so every view the response callback writes to has already been looked up.
        loadLuckyData();
    }

    @Override
    public void initData() {
        tvComplete.setOnClickListener(this);
        tvLook.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. With no origin page the press is swallowed and the screen
        // stays open. Otherwise the origin is saved under OrderSubmission before returning to
        // MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!fromPage.isEmpty()) {
                prefs.put("OrderSubmission", fromPage);
                Intent intent = new Intent(this, MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and finishes the
                // activities above it, this screen included, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both buttons share the back-key behaviour and do nothing while there is no origin
            // page.
            case R.id.tv_complete:
            case R.id.tv_look:
                if (!fromPage.isEmpty()) {
                    prefs.put("OrderSubmission", fromPage);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * 加载幸运消息数据
     */
    public final void loadLuckyData() {
        // Offline, no request is made and no loading dialog is shown, so the prize cells, draw
        // view and goods grid stay empty.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return;
        }
        // Dismissed in both onError and onResponse, so the dialog comes down however the request
        // ends.
        showLoadingDialog();
        OkHttpUtils.get()
                .url("http://203.0.113.30:8091/sysHhrPt/lottery")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.toString();
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        dismissLoadingDialog();
                        final GetLuckyInformationBean bean = GsonHelper.Companion.getInstance().getGson().fromJson(response, GetLuckyInformationBean.class);
                        // Only status 200 fills the screen, and any other status leaves it blank.
                        // The branch reads prizes 0 to 7 by index, so it expects at least eight
                        // prizes.
                        if (bean.getStatus() == 200) {
                            //九宫格数据
                            tvPrize1.setText(bean.getData().getPrize().get(0).getValue());
                            tvPrize2.setText(bean.getData().getPrize().get(1).getValue());
                            tvPrize3.setText(bean.getData().getPrize().get(2).getValue());
                            tvPrize4.setText(bean.getData().getPrize().get(3).getValue());
                            tvPrize5.setText(bean.getData().getPrize().get(4).getValue());
                            tvPrize6.setText(bean.getData().getPrize().get(5).getValue());
                            tvPrize7.setText(bean.getData().getPrize().get(6).getValue());
                            tvPrize8.setText(bean.getData().getPrize().get(7).getValue());
                            //初始化转盘项目数据
                            List<String> list = buildPrizeList(bean.getData().getPrize());
                            // Labels and draw entries come from the same prize list, so each grid
                            // position shows the prize the draw view holds there.
                            lotteryView.setPrizeList(list);
                            //添加转盘监听事件
                            lotteryView.setOnBtnClickListener(new LotteryWheelView.LotteryListener() {
                                // The server picks the prize in data.winning. Tapping the centre
                                // looks up the prize whose id equals that value and hands its
                                // label to setWin.
                                @Override
                                public void onDrawItem() {
                                    //点击中间抽奖
                                    for (int i = 0; i < bean.getData().getPrize().size(); i++) {
                                        if (bean.getData().getPrize().get(i).getId().equals(bean.getData().getWinning())) {
                                            winningText = bean.getData().getPrize().get(i).getValue();
                                            break;
                                        }
                                    }
                                    // If no prize id matches, winningText keeps its earlier value,
                                    // which is empty on the first draw.
                                    lotteryView.setWin(winningText);
                                }

                                // Runs when the draw ends. It ignores the item argument and reads
                                // winningText, so it relies on onDrawItem having set it.
                                @Override
                                public void onWinPrizeItem(Object item) {
                                    //转盘结束
                                    winningText = winningText;
                                    //显示该布局隐藏九宫格
                                    llNine.setVisibility(View.GONE);
                                    // The grid and draw view are hidden together so that only the
                                    // result panel remains.
                                    lotteryView.setVisibility(View.GONE);
                                    llWinning.setVisibility(View.VISIBLE);
                                    //填充数据
                                    //中奖显示
                                    tvWinning.setText("恭喜您，抽中" + winningText);
                                    //奖品图标替换--根据中奖结果对应奖品图标
                                    //打折券
                                    if (winningText.contains("折")) {
                                        // The icon is chosen from the label text: 折 gives the
                                        // coupon icon, then 元 the cash icon, and anything else the
                                        // free icon. 折 is tested first, so a label containing both
                                        // characters gets the coupon icon.
                                        ivWinning.setImageResource(R.mipmap.iv_coupon);
                                    } else if (winningText.contains("元")) {
                                        ivWinning.setImageResource(R.mipmap.iv_cash);
                                    } else {
                                        ivWinning.setImageResource(R.mipmap.iv_free);
                                    }
                                    tvWinningName.setText(winningText);
                                    // Confirms the draw with the server's winning id, not with the
                                    // prize label.
                                    confirmLottery(bean.getData().getWinning());
                                }
                            });
                            // Copies each goods record field by field into the
                            // MillionSubsidiesEntry type the adapter takes. An empty goods list
                            // leaves the grid empty.
                            ArrayList<MillionSubsidiesBean.MillionSubsidiesEntry> goods = new ArrayList<MillionSubsidiesBean.MillionSubsidiesEntry>();
                            for (int i = 0; i < bean.getData().getGoods().size(); i++) {
                                MillionSubsidiesBean.MillionSubsidiesEntry entry = new MillionSubsidiesBean.MillionSubsidiesEntry();
                                entry.setImg(bean.getData().getGoods().get(i).getImg());
                                entry.setTeDian(bean.getData().getGoods().get(i).getTeDian());
                                entry.setCity(bean.getData().getGoods().get(i).getCity());
                                entry.setPrice(bean.getData().getGoods().get(i).getPrice());
                                entry.setName(bean.getData().getGoods().get(i).getName());
                                entry.setId(bean.getData().getGoods().get(i).getId());
                                goods.add(entry);
                            }
                            // Replaces the adapter's list, then refreshes the whole grid.
                            goodsAdapter.setGoods(goods, false);
                            goodsAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }


    /**
     * 确认抽奖结果
     */
    public final void confirmLottery(String id) {
        // Offline, the confirmation is skipped and LOTTERY_ID stays in preferences.
        if (NetworkChecker.isNetworkUnavailable(this)) {
            return;
        }
        // Sends the winning id together with the LOTTERY_ID stored in preferences, or an empty
        // string if none is stored.
        OkHttpUtils.get()
                .url("http://203.0.113.30:8091/sysHhrPt/lotteryMakeSure")
                .addParams("id", id)
                .addParams("lotteryId", prefs.get("LOTTERY_ID", "").toString())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.toString();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // LOTTERY_ID is cleared on any reply, whatever the reply contains; after
                        // an error it is kept.
                        prefs.remove("LOTTERY_ID");
                    }
                });
    }

    /**
     * Builds nine entries for the 3×3 draw. Prizes 0 to 3 fill indices 0 to 3, index 4 is the
     * blank centre, and prizes 4 to 7 fill indices 5 to 8. At least eight prizes are needed, and
     * any beyond the eighth are dropped.
     */
    public final List<String> buildPrizeList(ArrayList<GetLuckyInformationBean.PrizeModel> prizeModel) {
        List<String> prizeList = new ArrayList<>();
        prizeList.add(prizeModel.get(0).getValue());
        prizeList.add(prizeModel.get(1).getValue());
        prizeList.add(prizeModel.get(2).getValue());
        prizeList.add(prizeModel.get(3).getValue());
        prizeList.add("");
        prizeList.add(prizeModel.get(4).getValue());
        prizeList.add(prizeModel.get(5).getValue());
        prizeList.add(prizeModel.get(6).getValue());
        prizeList.add(prizeModel.get(7).getValue());
        return prizeList;
    }
}
