/*
 * Shows the current user's incoming friend applications as a list, and lets the user accept,
 * ignore or delete each one, open the applicant's home page, or play the applicant's audio.
 * payload and parseData feed the base list; getView binds each row and calls setListener, whose
 * click handlers send server requests and then update both the row's FriendApplyModel and its
 * buttons. mUserId is set in onCreateView, and parseList is kept from the latest parse so that
 * removeMessage can drop a row before refreshing. After an accept succeeds, sendSixin runs on a
 * background thread: it sends an instant message through the CCP device and stores the applicant's
 * message in the local chat database.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.hisun.phone.core.voice.Device;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.group.model.CCPUserData;
import com.cyvitro.girlsecret.ccp.group.model.IMChatMessageDetail;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.FriendApplyModel;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.GoodHorizontalScrollView;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.utils.Base64Utils;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.EncodeUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FriendApply extends BaseListFragment
{
	/**
	 * Becomes false after the first non-empty parse, so FriendApplyMaxId is stored only once per
	 * fragment instance and later refreshes do not overwrite it.
	 */
	private boolean IsFirst = true;// 第一次 记录最大ID
	private String mUserId;
	/**
	 * Created on the first play click and reused for every later click; only its arguments change.
	 */
	private PlayAudio mPlayAudio;
    /**
     * The three string codes carried in FriendApplyModel.isFriend: "1" accepted, "-1" ignored, "0"
     * still pending.
     */
    protected static final String IsFriend = "1";
    protected static final String HasIgnoreFriend = "-1";
    private static final String NotIsFriend = "0";
	/**
	 * The list returned by the most recent parseData call, kept so removeMessage can delete an
	 * entry by position.
	 */
	private List<FriendApplyModel> parseList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Set before delegating to the base class; payload and removeMessage both read it as the
		// ownerUserId parameter.
		mUserId = String.valueOf(UserManager.getUserId());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setTitleName("闺蜜申请");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent,
			BaseData data)
	{
        final FriendApplyModel mFriendApplyModel = (FriendApplyModel) data;

		// ViewHost caches the row's child views in the view tag, so findViewById runs only when a
		// row is first inflated.
		final ViewHost mViewHost;

		View view = convertView;
		if (null == view)
		{
			view = View.inflate(getContext(), R.layout.friendapply_item_page,
					null);
			mViewHost = new ViewHost();
			mViewHost.mHsvMain = (GoodHorizontalScrollView) view.findViewById(R.id.ghcv_main);
			mViewHost.llHeadImage = (LinearLayout) view.findViewById(R.id.ll_headimage);
			mViewHost.llDescriable = (LinearLayout) view
					.findViewById(R.id.ll_descriable);
			mViewHost.tvNickName = (TextView) view.findViewById(R.id.tv_nickname);
			mViewHost.tvReply = (TextView) view.findViewById(R.id.tv_reply);
			mViewHost.llApplySelect = (LinearLayout) view
					.findViewById(R.id.ll_apply_select);
			mViewHost.tvApplyAccept = (TextView) view
					.findViewById(R.id.tv_apply_accept);
			mViewHost.tvApplyIgnore = (TextView) view
					.findViewById(R.id.tv_apply_ignore);
			mViewHost.tvDeleter = (TextView) view.findViewById(R.id.ll_deleter);
			// The wing image is built in code and added to the head-image container only at
			// inflation; recycled rows just call init with the new user.
			mViewHost.mWingImag = new ImageViewWithWing(getContext(),null);
			mViewHost.llHeadImage.addView(mViewHost.mWingImag.getView());
			mViewHost.ivPlay = (ImageView) view.findViewById(R.id.iv_play);

			// The description block takes the screen width minus 130dp; for example, if 130dp
			// converts to 390px on a 1080px-wide screen, it gets 690px. The -2 is WRAP_CONTENT for
			// the height.
			int width = DeviceUtil.getScreenWidth(getContext()) - DensityUtil.dip2px(getContext(), 130);
			LinearLayout.LayoutParams mParamsDesc = new LinearLayout.LayoutParams(width, -2);
			mViewHost.llDescriable.setLayoutParams(mParamsDesc);
			view.setTag(mViewHost);
		}
		else
		{
			mViewHost = (ViewHost) view.getTag();
			// Resets the horizontal scroll so a recycled row does not keep the scroll offset of
			// the item it showed before.
			mViewHost.mHsvMain.scrollTo(0, 0);
		}

		mViewHost.mWingImag.init(mFriendApplyModel.mUser);
		mViewHost.tvNickName.setText(mFriendApplyModel.mUser.nickName);
		mViewHost.tvReply.setText(PosterUtil.verboseTime(mFriendApplyModel.time)+" "+mFriendApplyModel.friendMessage);

        // Only "0" and "-1" are matched explicitly; any other value, including null, falls through
        // to the accepted look.
        if (NotIsFriend.equals(mFriendApplyModel.isFriend))
        {// 0：还没处理
            setBtnStateDef(mViewHost);
        }
        else if (HasIgnoreFriend.equals(mFriendApplyModel.isFriend))
        {// -1:忽略
            setBtnStateIgnored(mViewHost);
        }
        else
        {// 1:已添加
            setBtnStateAccepted(mViewHost);
        }

		if (StringUtil.isEmpty(mFriendApplyModel.audioSign)
				|| mFriendApplyModel.audioSign.startsWith("http://"))
		{
			mViewHost.ivPlay.setVisibility(View.INVISIBLE);
		}
		else
		{
			mViewHost.ivPlay.setVisibility(View.VISIBLE);
		}

		// Listeners are set again on every bind so that a recycled row's clicks act on the current
		// position and model, not on the item it showed before.
		setListener(position, mFriendApplyModel, mViewHost);

		return view;
	}

	@Override
	public ParamBuild payload()
	{
		return ParamBuild.create().add("cmd", "Secret.getSubjectMessageListWithCountByOwner").add("ownerUserId", mUserId).add("type", "friend");
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data)
	{
		// A null parse becomes an empty list, so the base list and removeMessage always get a
		// non-null list.
		parseList = FriendApplyModel.parseList(data.jsonString());

		if (parseList == null)
		{
			LogCat.d("闺蜜申请列表数据为空");
			parseList = new ArrayList<>();
		}

		// The id of the first item is stored under FriendApplyMaxId in Pref.getUserFriend(). An
		// empty first load leaves IsFirst true, so the next non-empty load stores it instead.
		if(parseList.size()>0 && IsFirst)
		{
			IsFirst= false;
			LogCat.d("FriendApplyMaxId="+parseList.get(0).id);
 			Pref.getUserFriend().put("FriendApplyMaxId", parseList.get(0).id);
		}

		return parseList;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.talentlist_fragment;
	}

	/**
	 * 同意申请后，发送私信
	 */
	private void sendSixin(final FriendApplyModel mFriendApplyModel)
	{
        // Works off the UI thread. It returns early if either user lacks a CCP account. If CCP is
        // online and the daemon service exists, it registers and then sends the greeting;
        // otherwise it only launches the service, and no message is sent in this call. The local
        // chat record below is written in every case that passes the first check.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            User mUser = mFriendApplyModel.mUser;
            // 对方没有私信账号，不做任何处理
            if (UserManager.getUserInfo() == null
                    || UserManager.getUserInfo().getCcpAccount() == null
                    || mUser == null || mUser.ccpAccount == null
                    || mUser.ccpAccount.voipAccount == null)
            {
                LogCat.d( "对方没有私信账号，不发送申请通过互动私信");
                return;
            }

			// userData describes the current user as the sender, and is attached JSON-encoded to
			// the outgoing message.
			CCPUserData userData = new CCPUserData();
			userData.head = UserManager.getUserInfo().getHeadImageSign();
			userData.name = UserManager.getNickName();
			userData.uid = UserManager.getUserId() + "";
			userData.type = 1;

            if (mUser == null || mUser.ccpAccount == null || mUser.ccpAccount.voipAccount == null)
            {
                return;
            }
            if (CCPHelper.getInstance().isOnLine())
            {
				CcpDaemonService mService = CcpDaemonService.getService();
				if (mService != null)
				{
					mService.registerCCP(new CCPHelper.RegistCallBack()
					{

						@Override
						public void onRegistResult(int reason, String msg)
						{
                            // The reason and msg of the register result are not checked; the
                            // greeting is sent whenever a device is available.
                            Device device = CCPHelper.getInstance().getDevice();
                            if (device != null && mUser != null
                                    && mUser.ccpAccount != null
                                    && mUser.ccpAccount.voipAccount != null && userData != null)
                            {
                                String msgContent = "你好啊，我们已经是闺蜜啦，真心话和石头剪子布你想玩哪个呢？";
                                // The text is Base64-encoded, and the sender data goes through
                                // GsonUtil.toJson and then EncodeUtil.encode before being passed
                                // to sendInstanceMessage.
                                device.sendInstanceMessage(mUser.ccpAccount.voipAccount, Base64Utils.encodeToString(msgContent.getBytes()), null, EncodeUtil.encode(GsonUtil.toJson(userData)));
                            }
                        }
                    });
                }
                else
                {
                    CcpDaemonService.launch(getActivity());
                }
            }
            else
            {
                CcpDaemonService.launch(getActivity());
            }
            // Stores the applicant's friendMessage as a received message from the applicant's
            // voipAccount, with image state 3, so it appears in the local chat history.
            try
            {
                CCPUserData chatUserData = new CCPUserData();
                chatUserData.head = mUser.getHeadImageSign();
                chatUserData.name = mUser.getNickName();
                chatUserData.uid = mUser.getUserId() + "";
                chatUserData.type = 1;

                String message = mFriendApplyModel.friendMessage;
                IMChatMessageDetail chatMessageDetail = IMChatMessageDetail.getGroupItemMessageReceived(System.currentTimeMillis()+"", 1, mUser.ccpAccount.voipAccount, mUser.ccpAccount.voipAccount);
                chatMessageDetail.mUserData = chatUserData;
                chatMessageDetail.setMessageContent(Base64Utils.encodeToString(message.getBytes()));
                chatMessageDetail.setUserData(GsonUtil.toJson(chatUserData));
                chatMessageDetail.setImState(3);
                CCPSqliteManager.getInstance().insertIMMessage(chatMessageDetail);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            }
        }).start();
	}

	/**
	 * 删除消息
	 */
	private void removeMessage(final int position, FriendApplyModel mFriendApplyModel)
	{
		// The position is the one captured when the row was bound. On success that index is
		// removed from parseList only if it is in range, then refresh() runs.
		ParamBuild param = ParamBuild.create().add("cmd", "SubjectMessage.remove").add("ownerUserId", mUserId).add("id", mFriendApplyModel.id);
		BaseApi.requestApi(param, new BaseGirlListener()
		{
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data)
			{
				if (parseList!=null  && parseList.size() > position)
				{
					parseList.remove(position);
				}

				refresh();
				ToastUtil.shortToast(getContext(), R.string.friend_apply_del_succeed);
			}

			@Override
			public void onError(Request<ApiResponse> request,
					DescribableException error)
			{
				super.onError(request, error);
				ToastUtil
						.shortToast(getContext(), "删除失败");
			}

		});
	}

	/**
	 * 设置监听事件
	 */
	private void setListener(final int position, final FriendApplyModel mFriendApplyModel,
			final ViewHost mViewHost)
	{
		mViewHost.llHeadImage.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Bundle bundle = new Bundle();
				bundle.putString("userId", mFriendApplyModel.opUserId);
				startFragment(OtherHome.class, bundle);
			}
		});

		mViewHost.llDescriable.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
            {
				Bundle bundle = new Bundle();
                bundle.putString("userId", mFriendApplyModel.opUserId);
                FriendApply.this.startFragment(OtherHome.class, bundle);
            }
        });

		mViewHost.ivPlay.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Each click replaces the dialog's arguments with the URL for this row's audio,
				// then shows the dialog under the tag "playAudio".
				if (mPlayAudio == null)
				{
					mPlayAudio = new PlayAudio();
				}
				Bundle bd = new Bundle();
				bd.putString("AUDIO_URL", PosterUtil.genAudioUrl(mFriendApplyModel.audioSign));
				mPlayAudio.setArguments(bd);
				mPlayAudio.show(getChildFragmentManager(), "playAudio");
			}

		});

		mViewHost.tvApplyAccept.setOnClickListener(new OnClickListener()
		{

			@Override
            public void onClick(View view)
            {
                // Accept only acts while the apply is pending; like the ignore check, a null
                // isFriend is treated as not pending.
                if (NotIsFriend.equals(mFriendApplyModel.isFriend))
                {
                    // isPass 1 marks the request as accepted. On failure only a toast is shown and
                    // the model stays "0", so the user can tap accept again.
                    ParamBuild param = ParamBuild.create().add("cmd", "Friend.pass").add("ownerUserId", mFriendApplyModel.ownerUserId).add("otherUserId", mFriendApplyModel.opUserId).add("isPass", 1);
                    BaseApi.requestApi(param, new BaseGirlListener()
                    {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data)
                        {
                            ToastUtil.shortToast(getActivity(), R.string.friend_add_succeed);
                            // Updating the model as well as the buttons keeps the accepted state
                            // when this row is rebound, and turns later accept and ignore clicks
                            // into no-ops.
                            mFriendApplyModel.isFriend = IsFriend;
                            setBtnStateAccepted(mViewHost);
                            sendSixin(mFriendApplyModel);
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data)
                        {
                            super.onResponseError(request, data);
                            ToastUtil.shortToast(getContext(), R.string.friend_add_failed);
                        }

                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException error)
                        {
                            super.onError(request, error);
                            ToastUtil.shortToast(getContext(), R.string.friend_add_failed);
                        }

                    });
                }
            }

        });

		mViewHost.tvApplyIgnore.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
                // Ignore follows the same pending-only rule as accept. Success marks the model
                // "-1"; an error response resets it to "0", so it stays pending, and no toast is
                // shown.
                if (NotIsFriend.equals(mFriendApplyModel.isFriend))
                {
                    ParamBuild param = ParamBuild.create().add("cmd", "Friend.ignore").add("ownerUserId", mFriendApplyModel.ownerUserId).add("otherUserId", mFriendApplyModel.opUserId);
                    BaseApi.requestApi(param, new BaseGirlListener()
                    {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data)
                        {
                            mFriendApplyModel.isFriend = HasIgnoreFriend;
                            setBtnStateIgnored(mViewHost);
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data)
                        {
                            super.onResponseError(request, data);
                            mFriendApplyModel.isFriend = NotIsFriend;
                        }

                    });
                }
            }

        });

		mViewHost.tvDeleter.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// The delete request is sent only after the user confirms in the prompt dialog.
				DialogUtils.showPromptDialog(getMActivity(), R.string.confirm_del_friend_apply, new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						removeMessage(position, mFriendApplyModel);
					}
				});
			}

		});
	}

	/**
	 * 设置未回复的按钮状态
	 */
	private void setBtnStateDef(ViewHost viewHost)
	{
		// Text, background, color and visibility must all be set again, because a recycled row may
		// still show the accepted or ignored look, where ignore is hidden.
		viewHost.tvApplyAccept.setText("接受");
		viewHost.tvApplyAccept.setBackgroundResource(R.drawable.friendapply_accept_bg);
		viewHost.tvApplyAccept.setTextColor(ResUtil.getColor(R.color.white));
		viewHost.tvApplyAccept.setVisibility(View.VISIBLE);

		viewHost.tvApplyIgnore.setText("忽略");
		viewHost.tvApplyIgnore.setBackgroundResource(R.drawable.friendapply_ignore_bg);
		viewHost.tvApplyIgnore.setTextColor(ResUtil.getColor(R.color.white));
		viewHost.tvApplyIgnore.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置已添加状态
	 */
	private void setBtnStateAccepted(ViewHost viewHost)
	{
		// The accept view is reused as a grey label on white. Ignore is made INVISIBLE so the row
		// keeps its width. Click listeners stay attached, but the pending check makes them do
		// nothing.
		viewHost.tvApplyAccept.setText("已添加");
		viewHost.tvApplyAccept.setTextColor(ResUtil.getColor(R.color.color_C1C1C1));
		viewHost.tvApplyAccept.setBackgroundResource(R.color.white);
        viewHost.tvApplyIgnore.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置忽略状态
     */
    private void setBtnStateIgnored(ViewHost viewHost)
    {
        // Same look as the accepted state, with only the label text different.
        viewHost.tvApplyAccept.setText("已忽略");
        viewHost.tvApplyAccept.setTextColor(ResUtil.getColor(R.color.color_C1C1C1));
        viewHost.tvApplyAccept.setBackgroundResource(R.color.white);
        viewHost.tvApplyIgnore.setVisibility(View.INVISIBLE);
    }

	/**
	 * Holds one row's child views in its tag; getView creates it once per inflated row and reads
	 * it back for recycled rows.
	 */
	class ViewHost
	{
        GoodHorizontalScrollView mHsvMain;
        /**
		 * 头像
		 */
		LinearLayout llHeadImage;
		/**
		 * 描述,昵称和回复内容
		 */
		LinearLayout llDescriable;
		TextView tvNickName;
		TextView tvReply;
		LinearLayout llApplySelect;
		TextView tvApplyAccept;
		TextView tvApplyIgnore;
		TextView tvDeleter;
		ImageView ivPlay;

        public ImageViewWithWing mWingImag;
	}
}
