/*
 * Provides a text-entry screen whose title argument selects the hint, the counter text and the
 * character limit. A TextWatcher refreshes the counter on each change and cuts the text back when
 * it exceeds the limit. Tapping tv_ext rejects blank input, otherwise it returns the untrimmed
 * text under the "content" extra as RESULT_OK and finishes.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.ToastUtil;

/**
 * 回复/编辑文字的页面
 */
public class Reply extends BaseFragment {
    /**
     * Argument key under which callers pass the page title; the title also selects the input
     * limit.
     */
    public static final String TITLE_NAME = "T";
    public static final int REPLY_SUBJECT = 100;// 回复话题
    public static final int REPLY_COMMENT = 200;//回复评论
    public static final int SUBJECT_SUPPLEMENT=300;//补充帖子
    public static final int DIARY_EDIT=400;//编辑日记
    public static final int CHANGE_NAME = 500;//修改昵称
    private EditText etContent;
    private String title;
    private TextView tvInfo;
    /**
     * Static, so the value is shared by every Reply instance. It is reset to 30 in onViewCreated,
     * and a title matching none of the branches keeps that limit.
     */
    private static int maxLength=30;
   
    @Override
    public boolean isLoadingShow() {
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity();
        final View contentView = inflater.inflate(R.layout.reply, container, false);
        return contentView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This requires the fragment to have been created with arguments, since getArguments() is
        // dereferenced directly.
        title = getArguments().getString(TITLE_NAME);
        if(TextUtils.isEmpty(title)){
            setTitleName("编辑");  
        }else {
            setTitleName(title);  
        }
        
        setTitleRightName("确定");
        etContent = (EditText) view.findViewById(R.id.et_content);
        tvInfo = (TextView) view.findViewById(R.id.tv_info);
        // Because maxLength is static, it must be reset here, or a limit left by an earlier screen
        // would carry over.
        maxLength=30;
        if ("修改昵称".equals(title)) {
            etContent.setHint("见名如见人，美美的你要选一个美美的名字哟！最多输入16个汉字。");
            maxLength=16;
            tvInfo.setText("(0/16)");
        }else if(title != null && title.contains("回复")){
            etContent.setHint("最多144个字，最少1个字");
            maxLength=144;
            tvInfo.setText("(0/144)");
        }else if("补充帖子".equals(title)){
            etContent.setHint("亲爱的，可以补充3次，每次最多输入1000个字。");
            maxLength=1000;
            tvInfo.setText("(0/1000)");
        }else if("日记描述".equals(title)){
            etContent.setHint("给自己日记本一段温暖的文字吧！最多输入80个字。");
            maxLength=80;
            tvInfo.setText("(0/80)");
        }
        
        etContent.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int tmp = s.length();
                // The count shown is the raw character count, so with the nickname limit, five
                // characters read "5/16".
                tvInfo.setText(tmp + "/" + maxLength);
                if (etContent.getText().toString().length() > maxLength){
                   // Setting the truncated text fires this callback again, but the length then
                   // equals maxLength, so it does not recurse further. For example, pasting 20
                   // characters with a limit of 16 keeps the first 16.
                   etContent.setText(etContent.getText().toString().subSequence(0, maxLength));
                   // setText moves the cursor to the start, so it is put back at the end.
                   etContent.setSelection(etContent.getText().length());
                   ToastUtil.shortToast(getContext(), R.string.out_text_length);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            
            @Override
            public void afterTextChanged(Editable s) { }
        });        
        
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.tv_ext:
            String content = etContent.getText().toString();
            // Whitespace-only input counts as empty, but the text that is sent back keeps its
            // original spacing.
            if (content.trim().length() == 0) {
                ToastUtil.shortToast(getActivity(), R.string.reply_less_word);
                break;
            }
            Intent intent = new Intent();
            intent.putExtra("content", content);

            // The caller receives the text in onActivityResult under the "content" extra.
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        }

    }
}
