package com.cyvitro.girlsecret.ui.widget.emojicon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;

/**
 * The emoji picker: a grid of every emoji the app has a picture for, ending with a delete key.
 * A tap types the emoji into the host's emoji field (see {@link #target()}) at the cursor,
 * replacing any selection; the delete key deletes there as the keyboard's would.
 */
public class EmojiconsFragment extends Fragment {

    private static final String USE_SYSTEM_DEFAULT = "useSystemDefault";
    private static final String DELETE = "⌫";

    private static List<String> emojis;

    /**
     * @param useSystemDefault true shows the emoji in the system font instead of the app's
     *                         pictures
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        EmojiconsFragment fragment = new EmojiconsFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_SYSTEM_DEFAULT, useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        final boolean useSystemDefault = getArguments() != null
                && getArguments().getBoolean(USE_SYSTEM_DEFAULT, false);
        final List<String> items = new ArrayList<String>(emojiList());
        items.add(DELETE);
        final int cellSize = (int) (40 * context.getResources().getDisplayMetrics().density);
        final int iconSize = cellSize * 2 / 3;

        GridView grid = new GridView(context);
        // The grid must not take the focus, or the text field the emoji go to would lose it.
        grid.setFocusable(false);
        grid.setFocusableInTouchMode(false);
        grid.setColumnWidth(cellSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public String getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) convertView;
                if (cell == null) {
                    cell = new TextView(context);
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(22);
                    cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                }
                SpannableString text = new SpannableString(items.get(position));
                if (!useSystemDefault) {
                    EmojiconEditText.addEmojiSpans(context, text, 0, text.length(), iconSize);
                }
                cell.setText(text);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditText editText = target();
                if (editText == null) {
                    return;
                }
                String item = items.get(position);
                if (DELETE.equals(item)) {
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                } else {
                    int start = Math.max(editText.getSelectionStart(), 0);
                    int end = Math.max(editText.getSelectionEnd(), 0);
                    editText.getText().replace(Math.min(start, end), Math.max(start, end), item);
                }
            }
        });
        return grid;
    }

    /**
     * The field the emoji go to: the one the host activity was told of (ReusingActivity's
     * setEditEmoji), otherwise the EditText that has the focus.
     */
    private EditText target() {
        if (getActivity() instanceof ReusingActivity) {
            EditText editEmoji = ((ReusingActivity) getActivity()).getEditEmoji();
            if (editEmoji != null) {
                return editEmoji;
            }
        }
        View focus = getActivity() != null ? getActivity().getCurrentFocus() : null;
        return focus instanceof EditText ? (EditText) focus : null;
    }

    /** The emoji with a picture among the drawables, in code point order. */
    private static synchronized List<String> emojiList() {
        if (emojis == null) {
            List<Integer> codePoints = new ArrayList<Integer>();
            for (Field field : R.drawable.class.getFields()) {
                String name = field.getName();
                if (!name.startsWith("emoji_")) {
                    continue;
                }
                try {
                    int codePoint = Integer.parseInt(name.substring("emoji_".length()), 16);
                    if (codePoint >= EmojiconEditText.FIRST_EMOJI && Character.isValidCodePoint(codePoint)) {
                        codePoints.add(codePoint);
                    }
                } catch (NumberFormatException notAnEmoji) {
                    // e.g. emoji_del_selector
                }
            }
            Collections.sort(codePoints);
            emojis = new ArrayList<String>();
            for (int codePoint : codePoints) {
                emojis.add(new String(Character.toChars(codePoint)));
            }
        }
        return emojis;
    }
}
