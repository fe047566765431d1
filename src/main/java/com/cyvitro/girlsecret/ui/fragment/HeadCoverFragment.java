/*
 * Shows a grid of home cover choices fetched with "Secret.getHeadCoverList" and parsed by Gson
 * into HeadCoverInfo items. Each cell shows a thumbnail, a chosen marker when the cover's image
 * sign equals the user's current one, and a price label. Tapping a cell remembers its position and
 * opens CoverPreviewDialog. A later UseThemeEvent delivered through EventBus marks the remembered
 * item with status "Y" and redraws the grid. The fragment registers with EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.event.UseThemeEvent;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.helper.ViewHolder;
import com.cyvitro.girlsecret.model.HeadCoverInfo;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.CoverPreviewDialog;
import com.cyvitro.girlsecret.utils.PosterUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 个性化主页封面
 *
 */
public class HeadCoverFragment extends BaseGridFragment implements AdapterView.OnItemClickListener {

    /**
     * Null until the first tap; after that it holds the position of the last tapped cell, which
     * the event handler updates.
     */
    private Integer mCurrentClickPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering the same subscriber twice makes greenrobot EventBus throw, so registration
        // is skipped if it has already happened.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleName("主页封面个性化");
        setTitleBackImgVisible(true);
        getGridView().setOnItemClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_headcover;
    }

    @Override
    public ParamBuild payload() {
        return ParamBuild.create().add("cmd", "Secret.getHeadCoverList");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
        HeadCoverInfo headCoverModel = (HeadCoverInfo) data;
        ViewHolder viewHolder = ViewHolder.get(getActivity(), convertView, parent, R.layout.item_head_cover, position);
        ImageView mIVCover = (ImageView) viewHolder.getView(R.id.iv_cover_item_headcover);
        ImageView mIVChoose = (ImageView) viewHolder.getView(R.id.iv_choose_item_headcover);
        TextView mTVName = (TextView) viewHolder.getView(R.id.tv_name_item_headcover);
        TextView mTVPrice = (TextView) viewHolder.getView(R.id.tv_price_item_headcover);

        // A cover with an empty image sign skips image loading entirely.
        if (!TextUtils.isEmpty(headCoverModel.getImageSign())) {
            ImageLoader.getInstance()
                    .displayImage(PosterUtil.genImageUrl(headCoverModel.getImageSign())
                            , mIVCover, FillLayoutHelper.thumbnailOptions);
        }
        mIVChoose.setImageResource(isCoverHasChosed(headCoverModel)
                ? R.drawable.icon_headcover_chosed
                : R.drawable.icon_headcover_choose_def);

        mTVName.setText(headCoverModel.getName());
        // Ownership wins over price. For example, an owned cover shows the purchased label even if
        // its money is "30"; an unowned cover with money "0" shows the free label; an unowned one
        // with "30" shows "30金币".
        if ("Y".equals(headCoverModel.getOwnerStatus())) {
            mTVPrice.setText("已购买");

        } else if ("0".equals(headCoverModel.getMoney())){
        	mTVPrice.setText("免费");
        }
        else{
            mTVPrice.setText(headCoverModel.getMoney() + "金币");
        }
        return viewHolder.getConvertView();
    }

    private boolean isCoverHasChosed(HeadCoverInfo headCoverModel) {
        // A null model is never marked as chosen; otherwise the current user's cover sign is
        // compared with the model's, so that sign must be non-null.
        return headCoverModel == null
                ? false
                : UserManager.getCoverImageSign().equals(headCoverModel.getImageSign());
    }

    @Override
    public List<? extends BaseData> parseData(ApiResponse data) {
        // The TypeToken subclass keeps the generic List<HeadCoverInfo> type that erasure would
        // otherwise lose, so Gson builds HeadCoverInfo elements.
        return new Gson().fromJson(data.getDatasWithJsonElement(),
                new TypeToken<List<HeadCoverInfo>>() {
                }.getType());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 弹出预览界面
        mCurrentClickPos = position;
        // The position indexes straight into the loaded data, so it assumes the grid has no header
        // cells shifting positions.
        HeadCoverInfo headCoverInfo = (HeadCoverInfo) getDatas().get(position);
        showCoverPreviewDialog(headCoverInfo);
    }

    // 刷新adapter
    public void onEventMainThread(UseThemeEvent event) {
        // Only the last tapped item is updated. The adapter check keeps an event that arrives
        // before the grid has an adapter from triggering a refresh.
        if (mCurrentClickPos != null) {
            ((HeadCoverInfo) getDatas().get(mCurrentClickPos)).setStatus("Y");
            //处理异常情况下error
            if (getAdapter() != null)
                notifyDataSetChange();
        }
    }

    private void showCoverPreviewDialog(HeadCoverInfo headCoverModel) {
        Bundle coverPreBundle = new Bundle();
        // The model travels to the dialog as a Serializable argument, and using the child fragment
        // manager ties the dialog to this fragment.
        coverPreBundle.putSerializable("headCoverModel", headCoverModel);
        CoverPreviewDialog coverPreviewDialog = new CoverPreviewDialog();
        coverPreviewDialog.setArguments(coverPreBundle);
        coverPreviewDialog.show(getChildFragmentManager(), "HeadCoverFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
