/*
 * Loads emoji tables and renders text containing private-use emoji characters as images. initEmoji
 * reads code arrays from resources and hands them to initEmojiIcons, which fills one of three
 * static lists by type. The honey and clock sets load only when emojiExist finds their cache
 * directory filled, or can fill it from a stored zip. getEmojiCache and getEmojiSize read those
 * lists, and release clears them together with the span cache. emoji2CharSequence uses getEmojiId
 * to place ImageSpans and caches each result that contains emoji. All of this state is static and
 * shared by every instance.
 */
package com.cyvitro.girlsecret.ccp.group.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPEmoji;
import com.cyvitro.girlsecret.utils.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class EmotionUtil {
	
	public static final int EMOJI_TYPE_CLASSICAL = 1;
	public static final int EMOJI_TYPE_HONEY = 2;
	public static final int EMOJI_TYPE_CLOCK = 3;
	
	/**
	 * These parts are joined around an emoji index to form relative file names; for example, honey
	 * index 5 gives "/honey/emoji_5.gif" and "/honey/emoji_5_preview.png".
	 */
	private static final String EMOJI_PREFIX_HONEY = "/honey/emoji_";
	private static final String EMOJI_PREFIX_CLOCK = "/clock/emoji_";
	private static final String EMOJI_SUBFIX = ".gif";
	private static final String EMOJI_PREVIEW_SUBFIX = "_preview.png";

	
	/**
	 * Rendered spans, keyed by text plus "@" plus pixel size.
	 */
	private static HashMap<String, SpannableString> hashMap = new HashMap<String, SpannableString>();
    /**
     * One list per emoji type, filled by initEmojiIcons and emptied by release.
     */
    private static ArrayList<CCPEmoji> emojis = new ArrayList<CCPEmoji>();
    private static ArrayList<CCPEmoji> emojisHoney = new ArrayList<CCPEmoji>();
    private static ArrayList<CCPEmoji> emojisClock = new ArrayList<CCPEmoji>();
	
	/**
	 * Preference keys whose stored values are paths to zip archives for the honey and clock sets.
	 */
	public static final String KEY_EMOJI_PAHT_HONEY = "key_emoji_paht_honey";
	public static final String KEY_EMOJI_PAHT_CLOCK = "key_emoji_paht_clock";

    private static EmotionUtil mEmojiUtils;
    
    /**
     * Lazily creates one instance, which the instance methods getEmojiCache, getEmojiSize and
     * release need; the data itself stays static.
     */
    public static EmotionUtil getInstace() {
    	if(mEmojiUtils == null)
    	    mEmojiUtils = new EmotionUtil();
        return mEmojiUtils;
    }
    
    public static Integer getEmoticonResId(String fileName, Context context) {
		// getIdentifier returns 0 when no drawable named "emoji_" plus fileName exists in the app
		// package.
		return context.getResources().getIdentifier("emoji_" + fileName, "drawable",
				context.getPackageName());
	}
    
    /**
     * The classical set loads unconditionally, while honey and clock each load only when
     * emojiExist returns true.
     */
    public static void initEmoji(){
    	String[] emojis = SecretApplication.getInstance().getApplicationContext()
    			.getResources().getStringArray(R.array.emoji_code_file);
    	if(emojis != null)
    		EmotionUtil.initEmojiIcons(emojis, EMOJI_TYPE_CLASSICAL);
    	
    	if(emojiExist(EMOJI_TYPE_HONEY)){
	    	emojis = SecretApplication.getInstance().getApplicationContext()
	    			.getResources().getStringArray(R.array.emoji_code_honey);
	    	if(emojis != null)
	    		EmotionUtil.initEmojiIcons(emojis, EMOJI_TYPE_HONEY);
    	}
    	
    	if(emojiExist(EMOJI_TYPE_CLOCK)){
	    	emojis = SecretApplication.getInstance().getApplicationContext()
	    			.getResources().getStringArray(R.array.emoji_code_clock);
	    	if(emojis != null)
	    		EmotionUtil.initEmojiIcons(emojis, EMOJI_TYPE_CLOCK);
    	}
    }
    
    /**
     * Loads only the honey or clock set; any other type, classical included, is ignored.
     */
    public static void initEmoji(int emojiType){
    	if(EMOJI_TYPE_CLOCK == emojiType || EMOJI_TYPE_HONEY == emojiType){
    		String[] emojis ;
    		if(EMOJI_TYPE_HONEY == emojiType && emojiExist(EMOJI_TYPE_HONEY)){
		    	emojis = SecretApplication.getInstance().getApplicationContext()
		    			.getResources().getStringArray(R.array.emoji_code_honey);
		    	if(emojis != null)
		    		EmotionUtil.initEmojiIcons(emojis, EMOJI_TYPE_HONEY);
    		} else if(EMOJI_TYPE_CLOCK == emojiType && emojiExist(EMOJI_TYPE_CLOCK)){
		    	emojis = SecretApplication.getInstance().getApplicationContext()
		    			.getResources().getStringArray(R.array.emoji_code_clock);
		    	if(emojis != null)
		    		EmotionUtil.initEmojiIcons(emojis, EMOJI_TYPE_CLOCK);
    		}
    	}
    }
    
    /**
     * Any type other than HONEY is treated as clock, both for the directory and for the preference
     * key. When the cache directory is empty or missing, the zip path stored in preferences is
     * unpacked into it and the directory is checked again. It returns false if no path is stored,
     * the zip is not an existing file, or unzipping throws IOException.
     */
    private static boolean emojiExist(int emojiType){
    	String emojiPath = Constants.Path.EMOJI_CACHE 
    			+ (emojiType == EMOJI_TYPE_HONEY ? "/honey/" : "/clock/");
    	File file = new File(emojiPath);
    	boolean emojiCacheExist = emojiCacheExist(file, emojiType);
    	if(emojiCacheExist){
    		return true;
    	}
    	String key = emojiType == EMOJI_TYPE_HONEY ? KEY_EMOJI_PAHT_HONEY : KEY_EMOJI_PAHT_CLOCK;
    	String path = PreferenceManager.getInstance(SecretApplication.getInstance())
    			.getSharedString(key, "");
    	Log4Util.d("#####. emoji external path = " + path);
    	if(TextUtils.isEmpty(path)){
    		return false;
    	}
    	File zip = new File(path);
    	if(zip != null && zip.exists() && zip.isFile()){
    		try {
    			Log4Util.d("#####. emojiExist. to unzip");
				FileUtils.unZipFiles(zip, emojiPath);
				return emojiCacheExist(file, emojiType);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }
    
    private static boolean emojiCacheExist(File file, int emojiType){
    	// True only for an existing directory that lists at least one entry.
    	if(file != null && file.exists() && file.isDirectory()){
    		String[] filesArray = file.list();
    		Log4Util.d("######. emojiExist. cache dir exist. size = " + filesArray.length
    				+ ", path = " + file.getAbsolutePath());
    		for(String f : filesArray){
    			new File(f).delete();;
    		}
    		return filesArray != null && filesArray.length > 0;
    	}
    	return false;
    }
    

    /**
     * A null array leaves the lists untouched; otherwise the target list is cleared first, so a
     * second call replaces its entries. For each code, convertUnicode gives the character(s), and
     * the first char goes through getEmojiId. For example, "e415" gives U+E415, which maps to 0x15
     * + 340 = 361 and so to drawable emoji_361. An unknown emojiType builds entries but adds them
     * to no list.
     */
    public static void initEmojiIcons(String[] emojiArray, int emojiType) {
    	Log4Util.d("######. initEmojiIcons. emojis = " + emojiArray 
    			+ ", size = " + (emojiArray != null ? emojiArray.length : 0) + ", type = " + emojiType);
        if (emojiArray != null) {
        	if(emojiType == EmotionUtil.EMOJI_TYPE_CLASSICAL)
        		emojis.clear();
        	else if(emojiType == EMOJI_TYPE_HONEY)
        		emojisHoney.clear();
        	else if(emojiType == EMOJI_TYPE_CLOCK)
        		emojisClock.clear();
            for (String icon : emojiArray) {
                String iconString = EmotionUtil.convertUnicode(icon);
                char[] chars = iconString.toCharArray();
                
                if (chars != null && chars.length > 0) {
                    int emojiId = getEmojiId(chars[0]);
                    int id = getEmojiResid(emojiId);
                    if(id != -1){
                    	CCPEmoji entry = new CCPEmoji();
                        entry.setId(id);
                        entry.setEmojiDesc("emoji_" + icon);
                        entry.setEmojiName(iconString);
                        entry.emojiType = emojiType;
                        if(emojiType == EmotionUtil.EMOJI_TYPE_CLASSICAL)
                        	emojis.add(entry);
                        else if(emojiType == EMOJI_TYPE_HONEY){
                        	entry.mEmojiFileName = EMOJI_PREFIX_HONEY + emojiId + EMOJI_SUBFIX;
                        	entry.mEmojiPreviewName = EMOJI_PREFIX_HONEY + emojiId + EMOJI_PREVIEW_SUBFIX;
                        	emojisHoney.add(entry);
                        } else if(emojiType == EMOJI_TYPE_CLOCK){
                        	entry.mEmojiFileName = EMOJI_PREFIX_CLOCK + emojiId + EMOJI_SUBFIX;
                        	entry.mEmojiPreviewName = EMOJI_PREFIX_CLOCK + emojiId + EMOJI_PREVIEW_SUBFIX;
                        	emojisClock.add(entry);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks up drawable "emoji_" plus the index, so index 361 looks up emoji_361.
     */
    public static int getEmojiResid(int emojiId){
    	return getEmoticonResId(emojiId + "", SecretApplication.getInstance().getApplicationContext());
    }

    /**
     * Scans R.drawable by reflection and appends each "emoji_" field that passes emojiFilter and
     * has a nonzero id to the classical list. It does not clear the list first, so calling it
     * after initEmoji adds to the entries already there. An exception on one field is printed, and
     * the scan goes on.
     */
    public void initEmojiIcons() {
        Class<?> demo = R.drawable.class;
        Field[] field = demo.getDeclaredFields();
        if(field != null){
            Log4Util.d("[CCPUtils.initEmojiIcons] get all icons by reflect: " + field.length);

            for (Field f : field) {
                try {
                    String name = f.getName();
                    if (name.startsWith("emoji_") && emojiFilter(name)) {
                        int value = f.getInt(demo);
                        Log4Util.v("[CCPUtils.initEmojiIcons] get a icon by name: " + name);
                        if (value != 0) {
                            CCPEmoji entry = new CCPEmoji();
                            entry.setId(value);
                            entry.setEmojiDesc(name);
                            entry.setEmojiName(name);
                            emojis.add(entry);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Drops drawables that share the "emoji_" prefix but are panel graphics such as backgrounds
     * and selectors.
     */
    public boolean emojiFilter(String name) {
        return !TextUtils.isEmpty(name) 
        		&& !"emoji_custom_bg".equals(name)
                && !"emoji_del_selector".equals(name)
                && !"emoji_icon_selector".equals(name)
                && !"emoji_item_selector".equals(name)
                && !"emoji_press".equals(name);
    }

    /**
     * 获得表情
     *
     * @return
     */
    public ArrayList<CCPEmoji> getEmojiCache(int panelType) {
    	// HONEY and CLOCK choose their own lists, and every other value, classical included, falls
    	// back to the classical list. The caller gets the shared static list itself.
    	ArrayList<CCPEmoji> emojiResult = null;
    	if(panelType == EmotionUtil.EMOJI_TYPE_HONEY)
    		emojiResult = emojisHoney;
    	else if(panelType == EmotionUtil.EMOJI_TYPE_CLOCK)
    		emojiResult = emojisClock;
    	else
    		emojiResult = emojis;
    	return emojiResult;
    }
    
    public int getEmojiSize(int emojiType){
    	Log4Util.d("######. getEmojiSize. type = " + emojiType);
    	// Uses the same fallback to the classical list as getEmojiCache.
    	if(emojiType == EmotionUtil.EMOJI_TYPE_HONEY)
    		return emojisHoney.size();
    	else if(emojiType == EmotionUtil.EMOJI_TYPE_CLOCK)
    		return emojisClock.size();
    	
    	Log4Util.d("######. getEmojiSize. size = " + emojis.size());
    	return emojis.size();
    }

    /**
     * Empties the lists and the span cache but keeps the objects, so initEmoji can fill them
     * again.
     */
    public void release() {
        if (emojis != null && !emojis.isEmpty()) {
            emojis.clear();
        }
        if (emojisClock != null && !emojisClock.isEmpty()) {
        	emojisClock.clear();
        }
        if (emojisHoney != null && !emojisHoney.isEmpty()) {
        	emojisHoney.clear();
        }
        if (hashMap != null && !hashMap.isEmpty()) {
            hashMap.clear();
        }
    }

    public static String convertUnicode(String unicodeStr){
        // Takes the text after the first underscore, or the whole string when there is none, as
        // hex. Six or more characters are split on "_" into two code points and joined; for
        // example, "e001_e002" gives U+E001 followed by U+E002. Shorter text such as "e415" gives
        // a single char. Non-hex text throws NumberFormatException.
        String ustr = unicodeStr.substring(unicodeStr.indexOf("_") + 1);
        String str;
        if(ustr.length() >= 6){
            String[] ustrs = ustr.split("_");
            char[] unicodeChar1 = Character.toChars(Integer.parseInt(ustrs[0], 16));
            char[] unicodeChar2 = Character.toChars(Integer.parseInt(ustrs[1], 16));
            char[] unicodeChar = new char[unicodeChar1.length + unicodeChar2.length];
            for(int j = 0; j < unicodeChar1.length; j++){
                unicodeChar[j] = unicodeChar1[j];
            }
            for(int j = unicodeChar1.length; j < unicodeChar.length; j++){
                unicodeChar[j] = unicodeChar2[j - unicodeChar1.length];
            }
            str = new String(unicodeChar);
            return str;
        } else{
            int unicodeInt = Integer.parseInt(ustr, 16);
            str = new String(Character.toChars(unicodeInt));
        }
        return str;
    }

    /**
     * 将已经包含表情Unicode编码表示的字符串或其他字符串转换成SpannableString
     *
     * @param text
     * @param textSize 表情图片的大小
     * @return
     */
    public static SpannableString emoji2CharSequence(Context context, String text, int textSize, boolean replaceLine) {
        // Empty or null text gives an empty SpannableString. A textSize of -1 or -2 selects a
        // dimension resource, and any other value is used as pixels.
        if (TextUtils.isEmpty(text)) {
            return new SpannableString("");
        }
        if (textSize == -1) {
            textSize = context.getResources().getDimensionPixelSize(R.dimen.ccp_button_text_size);
        } else if (textSize == -2) {
            textSize = context.getResources().getDimensionPixelSize(R.dimen.primary_text_size);
        }

        // The key is built from the text before any line-break replacement and does not include
        // replaceLine.
        String cacheKey = text + "@" + textSize;
        SpannableString spannableString = hashMap.get(cacheKey);
        // Results with no emoji are not cached, so such text is rebuilt on every call.
        if (spannableString == null) {
            String updstr = text;
            if(replaceLine){
            	updstr = replaceLinebreak(text).toString();
            }
            spannableString = new SpannableString(updstr);
            boolean hasEmoji = containsKeyEmoji(context, spannableString, textSize);
            if (hasEmoji) {
                hashMap.put(cacheKey, spannableString);
            }
        }

        return spannableString;
    }
    
    private static CharSequence replaceLinebreak(CharSequence source){
		// Every newline becomes a space; text without a newline is returned unchanged.
		return !TextUtils.isEmpty(source) && source.toString().contains("\n") 
				? source.toString().replace("\n", " ") : source;
    }

    public static boolean containsKeyEmoji(Context context, SpannableString spannableString, int textSize) {
        boolean hasEmoji = false;
        if (TextUtils.isEmpty(spannableString)) {
            return false;
        } else {
            char[] charStr = spannableString.toString().toCharArray();
            // Each char that getEmojiId maps and that has a drawable gets its own ImageSpan, sized
            // 1.3 times textSize. For example, textSize 20 gives 26x26 bounds. Chars outside
            // 0xE001 to 0xE663, surrogate halves included, stay as plain text.
            for (int i = 0; i < charStr.length; i++) {
                char c = charStr[i];
                int drawableId = getEmojiId(c);
                if (drawableId != -1) {
                    Drawable d = getEmoticonDrawable(context, drawableId);
                    if (null != d) {
                        d.setBounds(0, 0, (int) (textSize * 1.3), (int) (textSize * 1.3));
                        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                        spannableString.setSpan(imageSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hasEmoji = true;
                    }
                }
            }
        }

        return hasEmoji;
    }

    private static Drawable getEmoticonDrawable(Context context, int emojiIndexId) {
        // A null context or index -1 gives null, and so does a missing drawable, since
        // getIdentifier then returns 0.
        if (context == null || emojiIndexId == -1) {
            return null;
        }

        int id = context.getResources().getIdentifier("emoji_" + emojiIndexId, "drawable", context.getPackageName());

        return (id == 0 ? null : context.getResources().getDrawable(id));
    }
    
    /**
     * Maps a private-use emoji character onto its drawable index, or -1 if it is not an emoji.
     */
    public static int getEmojiId(char mapKey){
        // Each block maps onto its own offset. For example, 0xE001 gives 0, 0xE05A gives 89,
        // 0xE101 gives 90, and 0xE305 gives 263 + 4 = 267. Codes in the gaps between blocks, such
        // as 0xE05B, return -1.
        if(mapKey < 0xe001 || mapKey > 0xe663){
            return -1;
        }
        if(mapKey >= 0xe001 && mapKey <= 0xe05a){
            return mapKey - 0xe001;
        } else if(mapKey >= 0xe101 && mapKey <= 0xe15a){
            return mapKey - 0xe101 + 90;
        } else if(mapKey >= 0xe201 && mapKey <= 0xe253){
            return mapKey - 0xe201 + 180;
        } else if(mapKey >= 0xe301 && mapKey <= 0xe34d){
            return mapKey - 0xe301 + 263;
        } else if(mapKey >= 0xe401 && mapKey <= 0xe44c){
            return mapKey - 0xe401 + 340;
        } else if(mapKey >= 0xe501 && mapKey <= 0xe537){
            return mapKey - 0xe501 + 416;
        } else if(mapKey >= 0xe600 && mapKey <= 0xe613){
            return mapKey - 0xe600 + 600;
        } else if(mapKey >= 0xe650 && mapKey <= 0xe663){
            return mapKey - 0xe650 + 650;
        }
        return -1;
    }

}
