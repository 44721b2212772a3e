/*
 * Binds WallpaperDto entries to grid cells, each with a name, a new mark, a thumbnail and a lock
 * cover. Thumbnails are read from the wallpaper_image directory under the last path segment of
 * imageUrlSmall, the same names WallpaperListActivity writes. Position 0 always shows unlocked.
 * Any other position shows unlocked only when its thumbnail file exists and the position is below
 * wallpaperReleaseNum. Each cell's cover image carries its position as a string tag and the shared
 * click listener.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.dto.WallpaperDto;
import jp.co.solnevan.mtl.cameran.android.util.StorageUtil;

/**
 * 壁紙一覧画面へのサムネイルアダプター
 *
 */
public class SettingWallpaperListAdapter extends ArrayAdapter<WallpaperDto> {
    /** ホルダー */
    private ViewHolder holder;
    /** インフレーター */
    private LayoutInflater inflater;
    /**
     * The same list handed to super; getView reads from this reference directly.
     */
    private ArrayList<WallpaperDto> wallpaperList;
    /** リスナー */
    private View.OnClickListener listener;
    /** 内部領域のアクセス先ディレクトリ */
    private File subDir;

    /**
     * Count of unlocked wallpapers; positions 0 to wallpaperReleaseNum - 1 qualify.
     */
    private int wallpaperReleaseNum;

    /**
     * コンストラクタ.
     * @param context
     *            コンテキスト
     * @param layoutResourceId
     *            SDK指定のレイアウトリソースID
     * @param wallpaperList
     *            壁紙リスト
     * @param listener
     *            タッチリスナー
     */
    public SettingWallpaperListAdapter(Context context, int layoutResourceId, int textViewResourceId,
            ArrayList<WallpaperDto> wallpaperList, View.OnClickListener listener, int wallpaperReleaseNum) {
        // textViewResourceId is passed to super, but getView inflates and binds its own layout, so
        // ArrayAdapter's default text binding isn't used.
        super(context, layoutResourceId, textViewResourceId, wallpaperList);
        this.wallpaperList = wallpaperList;
        this.listener = listener;
        this.wallpaperReleaseNum = wallpaperReleaseNum;

        // レイアウトインフレータ
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 外部領域に保存しているファイルを読み込むディレクトリの確保
        subDir = StorageUtil.appDirInit(context, "wallpaper_image");

    }

    /*
     * (非 Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1.ビューの取得.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.include_wallpaper_grid_item_layout, null);
            // holder is a field but is reassigned on every call and used only within that call.
            holder = new ViewHolder();
            // サムネイルの画像ボタン
            holder.wallpaperthumbBtn = (ImageView) view.findViewById(R.id.wallpaperthumbBtn);
            // サムネイルの画像未開放時のロックマーク
            holder.wallpaperthumbBtn_cover = (ImageView) view.findViewById(R.id.wallpaperthumbBtn_cover);
            // サムネイルに表示するテキスト
            holder.wallpaperTextView = (TextView) view.findViewById(R.id.wallpaperTextView);
            // サムネイルに表示するnewフラグ
            holder.wallpaperNewImg = (ImageView) view.findViewById(R.id.wallpaperNewImg);
            // サムネイルのオーバーレイ
            holder.cover_imageview = (ImageView) view.findViewById(R.id.cover_imageview);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // バインドするデータの取得.
        WallpaperDto dto = wallpaperList.get(position);

        if (dto.newFlg == WallpaperDto.NEW_WALLPAPER) {
            holder.wallpaperNewImg.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space in the layout, so cells line up whether or not they
            // are new.
            holder.wallpaperNewImg.setVisibility(View.INVISIBLE);
        }
        holder.wallpaperTextView.setText(dto.name);

        // With no separator, lastIndexOf gives -1 and the whole URL becomes the file name.
        int index = dto.imageUrlSmall.lastIndexOf(File.separator);
        String fileName = dto.imageUrlSmall.substring(index + 1);
        String filePath = subDir.getPath() + File.separator + fileName;
        File mFile = new File(filePath);
        // With no cached file, the image is cleared, so a reused row shows no other wallpaper. The
        // lock cover decides what is seen below.
        if (mFile.exists()) {
            try {
                holder.wallpaperthumbBtn.setImageBitmap(StorageUtil.getAppDirImage(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            holder.wallpaperthumbBtn.setImageDrawable(null);
        }
        // Position 0 is shown unlocked even without a downloaded thumbnail.
        if (position == 0) {
            holder.wallpaperthumbBtn_cover.setVisibility(View.INVISIBLE);
            holder.wallpaperthumbBtn.setVisibility(View.VISIBLE);
        } else {
            // With wallpaperReleaseNum 3, position 2 with a cached file shows unlocked; position
            // 3, or position 2 without a file, shows the lock cover instead of the thumbnail.
            if (mFile.exists() && position <= wallpaperReleaseNum - 1) {
                holder.wallpaperthumbBtn_cover.setVisibility(View.INVISIBLE);
                holder.wallpaperthumbBtn.setVisibility(View.VISIBLE);
            } else {
                holder.wallpaperthumbBtn_cover.setVisibility(View.VISIBLE);
                holder.wallpaperthumbBtn.setVisibility(View.INVISIBLE);
            }
        }
        // WallpaperListActivity parses this tag with Integer.parseInt to find the tapped position.
        holder.cover_imageview.setTag(String.valueOf(position));
        holder.cover_imageview.setOnClickListener(listener);
        return view;
    }

    /**
     * ViewHolderオブジェクト
     */
    static class ViewHolder {
        /** サムネイルの画像ボタン */
        ImageView wallpaperthumbBtn;
        /** サムネイルの画像未開放時のロックマーク */
        ImageView wallpaperthumbBtn_cover;
        /** サムネイルに表示するテキスト */
        TextView wallpaperTextView;
        /** サムネイルに表示するnewフラグ */
        ImageView wallpaperNewImg;
        /** サムネイルのオーバーレイ */
        ImageView cover_imageview;
    }

}
