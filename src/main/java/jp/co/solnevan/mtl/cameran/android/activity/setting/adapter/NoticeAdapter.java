/*
 * Binds notice items to notice_cell rows and works as an accordion in which at most one row,
 * mSelectedPos, shows its HTML content and an expanded marker. Each row's background frame carries
 * the shared click listener and, as its tag, the row's current position, so a listener can pass
 * that position to setSelectedPos. setSelectedPos toggles the selection and redraws the list.
 * Timestamps are converted from the JSON format into a short display form.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.NoticeItemDto;

/**
 * お知らせリストアイテムを処理するアダプタクラス
 */
public class NoticeAdapter extends ArrayAdapter<NoticeItemDto> {

    public static final String TAG = NoticeAdapter.class.getSimpleName();

    /**
     * The selection value meaning no row is expanded; it is also the initial state.
     */
    public static final int NONE_POS = -1;

    // インフレーター
    private LayoutInflater mInflate = null;

    /**
     * Attached to every row's background frame; the row position is read from that frame's tag.
     */
    private View.OnClickListener mListener = null;

    // 選択中の行位置
    private int mSelectedPos = NONE_POS;

    // 日付フォーマット(JSON)
    private SimpleDateFormat mDateFormatJson = null;

    // 日付フォーマット(表示用)
    private SimpleDateFormat mDateFormatText = null;

    /**
     * コンストラクタ
     * @param context
     * @param data
     * @param listener
     */
    public NoticeAdapter(Context context, ArrayList<NoticeItemDto> data, View.OnClickListener listener) {
        // The layout id given to super isn't used for rendering, because getView inflates
        // notice_cell itself.
        super(context, R.layout.notice_cell, data);
        mInflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        // 日付フォーマット(JSON)
        mDateFormatJson = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // 日付フォーマット(表示用)
        mDateFormatText = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    }

    /**
     * 親からビューを生成するよう指示があった場合に呼ばれる
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        if (view == null) {
            // The click listener and movement method are set only here, once per inflated view;
            // recycled views keep them.
            view = mInflate.inflate(R.layout.notice_cell, null);

            // ViewHolderの設定
            viewHolder = new ViewHolder();

            // 背景ボタン
            viewHolder.backFrameLayout = (FrameLayout) view.findViewById(R.id.notice_cell_back_framelayout);
            viewHolder.backFrameLayout.setOnClickListener(mListener);
            // 新着お知らせマーク
            viewHolder.newImageView = (ImageView) view.findViewById(R.id.notice_cell_new_imageview);
            // タイトル
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.notice_cell_title_textview);
            // 受信日
            viewHolder.timestampTextView = (TextView) view.findViewById(R.id.notice_cell_timestamp_textview);
            // 展開/縮小マーカー
            viewHolder.expanderImageView = (ImageView) view.findViewById(R.id.notice_cell_expander_imageview);
            // コンテンツ
            viewHolder.contentTextView = (TextView) view.findViewById(R.id.notice_cell_content_textview);
            // This makes links in the HTML content respond to taps.
            viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

            view.setTag(viewHolder);
        } else {
            // ViewHolderを取得
            viewHolder = (ViewHolder)view.getTag();
        }

        // タグ情報に位置を格納
        viewHolder.backFrameLayout.setTag(position);

        NoticeItemDto item = getItem(position);

        // 新着お知らせマーク
        viewHolder.newImageView.setVisibility((NoticeItemDto.NEW_NOTICE == item.newNotice) ? View.VISIBLE : View.GONE);

        // タイトル
        viewHolder.titleTextView.setText(item.title);

        // 受信日
        String timestamp = null;
        try {
            Date date = mDateFormatJson.parse(item.timestamp);
            timestamp = mDateFormatText.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Formatting gives a four-digit year; dropping the first two characters leaves a two-digit
        // year followed by the date and time.
        if (timestamp != null) {
            if (timestamp.length() > 2) {
                timestamp = timestamp.substring(2);
            }
        }
        viewHolder.timestampTextView.setText(timestamp);

        // 展開/縮小マーカー
        viewHolder.expanderImageView.setImageResource((position == mSelectedPos) ? R.drawable.btn_cell_expand : R.drawable.btn_cell_contract);

        // コンテンツ
        CharSequence content = null;
        if (item.content != null) {
            content = Html.fromHtml(item.content);
            viewHolder.contentTextView.setText(content);
        }

        // Setting the text again here clears a recycled view's old content when item.content is
        // null.
        viewHolder.contentTextView.setText(content);
        // 表示/非表示
        viewHolder.contentTextView.setVisibility((position == mSelectedPos) ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * 選択中の位置を設定する
     * @param pos
     */
    public void setSelectedPos(int pos) {
        // 同じ行位置を選択したときは、選択解除
        if (mSelectedPos == pos) {
            // Selecting the expanded row again collapses it. For example, tapping row 2 twice goes
            // from 2 to NONE_POS, and tapping row 5 then switches the selection to 5.
            mSelectedPos = NONE_POS;
        } else {
            mSelectedPos = pos;
        }
        // 値が変更された
        notifyDataSetChanged();
    }

    /**
     * ViewHolderオブジェクト
     *
     */
    private class ViewHolder {
        /**
         * Filled once per inflated view and kept in the view's tag, so getView can skip repeated
         * findViewById lookups.
         */
        private FrameLayout backFrameLayout = null;
        private ImageView newImageView = null;
        private TextView titleTextView = null;
        private TextView timestampTextView = null;
        private ImageView expanderImageView = null;
        private TextView contentTextView = null;
    }
}
