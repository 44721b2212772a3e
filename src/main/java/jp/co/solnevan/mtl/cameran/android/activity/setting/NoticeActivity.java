/*
 * Shows a paged list of notices fetched from the server, and falls back to a locally cached copy
 * when offline or when no list has arrived. onCreate loads the cached list and the per-notice
 * read-state map from UserInfoManager, then either starts the notice API task or shows the cache
 * directly. onFinishTask replaces or extends the list with the returned page and writes the result
 * back to the cache. visibleListView then applies the stored read flags and binds the adapter.
 * Reaching the bottom while fewer rows than mMaxCount are loaded requests the next page, and
 * tapping a cell marks it read and saves the state map.
 */
package jp.co.solnevan.mtl.cameran.android.activity.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.solnevan.mtl.cameran.android.R;
import jp.co.solnevan.mtl.cameran.android.activity.CommonActivity;
import jp.co.solnevan.mtl.cameran.android.activity.callback.AsyncTaskCallback;
import jp.co.solnevan.mtl.cameran.android.activity.setting.adapter.NoticeAdapter;
import jp.co.solnevan.mtl.cameran.android.constants.ApiConstants;
import jp.co.solnevan.mtl.cameran.android.dto.NoticeItemStateDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.request.ApiRequestNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.ApiResponseNoticeDto;
import jp.co.solnevan.mtl.cameran.android.dto.api.response.NoticeItemDto;
import jp.co.solnevan.mtl.cameran.android.manager.UserInfoManager;
import jp.co.solnevan.mtl.cameran.android.manager.api.ApiManagerCameran;
import jp.co.solnevan.mtl.cameran.android.task.api.ApiRequestNoticeTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvizo.core.util.ApplicationUtil;

/**
 * 設定画面 - お知らせ一覧画面用Activityクラス. <br>
 * <p/>
 * 
 */
public class NoticeActivity extends CommonActivity implements View.OnClickListener, AsyncTaskCallback<ApiResponseNoticeDto> {

	// ////////////////////////////////////////////////////////////////////////////
	// Constants
	// ////////////////////////////////////////////////////////////////////////////
	/** TAG */
	public static final String TAG = NoticeActivity.class.getSimpleName();

	/** START_PAGE */
	final private static int START_PAGE = 0;

	/** NUMBER_OF_PAGE */
	final private static int NUMBER_OF_PAGE = 20;

	// ////////////////////////////////////////////////////////////////////////////
	// Members
	// ////////////////////////////////////////////////////////////////////////////
	private ListView mListView = null;
	/**
	 * Created on the first visibleListView call that has a list; later calls only notify it of
	 * changes.
	 */
	private NoticeAdapter mAdapter = null;
	/**
	 * Latest request task, kept so onDestroy can cancel it while it runs.
	 */
	private ApiRequestNoticeTask mNoticeTask = null;
	
	/**
	 * Rows currently shown; null makes visibleListView show the no-message layout instead of the
	 * list.
	 */
	private ArrayList<NoticeItemDto> mNoticeItemDtoList = null;
	/**
	 * Cached list parsed at creation. It is null if nothing was stored or the stored text is not a
	 * JSON array.
	 */
	private ArrayList<NoticeItemDto> mOldNoticeItemDtoList = null;
	/**
	 * Read state per notice, keyed by keyStr followed by sortKey; never null after onCreate.
	 */
	private HashMap<String, NoticeItemStateDto> mNoticeItemStateDtoMap = null;
	
	//スクロールの保存用変数
	private int mPage = START_PAGE;
	/**
	 * Total notice count from the last response; while it is 0 the scroll listener never requests
	 * more pages.
	 */
	private int mMaxCount = 0;

	// ////////////////////////////////////////////////////////////////////////////
	// Override Methods
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_activity);
		mDefaultAnimFinishActivity = false;
		init();
		// The cache is loaded before the network check so both the offline path and a failed first
		// response can fall back to it.
		mOldNoticeItemDtoList = getOldNoticeItemDtoList();
		String jsonStr = UserInfoManager.getInstance(this).getNoticeStateList();
		mNoticeItemStateDtoMap = ApiManagerCameran.getNoticeItemStateDtoMap(jsonStr);
		// An empty map here lets the click handler and visibleListView use it without null checks.
		if(mNoticeItemStateDtoMap == null) {
			mNoticeItemStateDtoMap = new HashMap<String, NoticeItemStateDto>();
		}
		if (ApplicationUtil.isNetworkConnected(getApplicationContext())) {
			startNoticeApiTask();
		} else {
			// Offline: show the cache without a request; a null cache leads to the no-message
			// layout.
			mNoticeItemDtoList = mOldNoticeItemDtoList;
			visibleListView();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notice_cell_back_framelayout:
			// The cell's tag holds its list position; a cell with no tag skips the read handling.
			Integer position = (Integer) v.getTag();
			if(position != null) {
				NoticeItemDto dto = mAdapter.getItem(position);
				//既読処理
				if(dto.newNotice == NoticeItemDto.NEW_NOTICE) {
					// The item is updated in place and its state is stored under the same
					// keyStr+sortKey key that visibleListView looks up. The map is then saved as
					// JSON and the base class refreshes the unread count; if serialization returns
					// null, nothing is saved.
					dto.newNotice = NoticeItemDto.OLD_NOTICE;
					NoticeItemStateDto stateDto = new NoticeItemStateDto();
					stateDto.keyStr = dto.keyStr;
					stateDto.sortKey = dto.sortKey;
					stateDto.newNotice = dto.newNotice;
					mNoticeItemStateDtoMap.put(stateDto.keyStr + stateDto.sortKey, stateDto);
					String jsonStr = ApiManagerCameran.reverseNoticeItemStateDtoList(mNoticeItemStateDtoMap);
					if(jsonStr != null) {
						UserInfoManager.getInstance(this).setNoticeStateList(jsonStr);
						super.setNoticeReadCount(mNoticeItemStateDtoMap);
					}
				}
				mAdapter.setSelectedPos(position);
			}
			break;
		}
		// Runs for every click, cell clicks included, so the base class decides whether the view
		// is a back or close control.
		super.onBackOrCloseButtonClick(v);
	}

	@Override
	public void onFinishTask(ApiResponseNoticeDto result) {
		dismissProgress();
		//お知らせの最大数セット
		mMaxCount = super.setNoticeCount(result);
		// Only a successful response changes the list: page 0 replaces it and later pages are
		// appended. A null or failed result keeps the previous list.
		if(result != null && ApiConstants.Value.SUCCESS.equals(result.status)) {
			if(mPage == START_PAGE){
				mNoticeItemDtoList = result.itemList;
			} else {
				if((mNoticeItemDtoList != null) && (result.itemList != null)) {
					mNoticeItemDtoList.addAll(result.itemList);
				}
			}
		}
		
		// If the list is still null, the cache is shown. Otherwise the whole list so far is cached
		// for the next offline visit.
		if(mNoticeItemDtoList == null) {
			if(mOldNoticeItemDtoList != null) {
				mNoticeItemDtoList = mOldNoticeItemDtoList;
			}
		} else {
			String jsonStr = ApiManagerCameran.reverseNoticeItemDtoList(mNoticeItemDtoList);
			if(jsonStr != null) {
				UserInfoManager.getInstance(this).setNoticeList(jsonStr);
			}
		}
		visibleListView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		gaUtil.trackPageView("お知らせ画面");
	}

	@Override
	protected void onDestroy() {
		if (mNoticeTask != null) {
			// The task is cancelled only while it is running and not already cancelled.
			if ((mNoticeTask.getStatus() == AsyncTask.Status.RUNNING) && !mNoticeTask.isCancelled()) {
				mNoticeTask.cancel(true);
			}
			mNoticeTask = null;
		}

		super.onDestroy();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Private Methods
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 初期化処理.
	 */
	private void init() {
		super.init(this, HEADER_BACK);
		mListView = (ListView)findViewById(R.id.notice_activity_listview);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Row count that last triggered a request. onScroll fires repeatedly while the list
			// sits at the bottom, and this keeps one row count from starting more than one
			// request.
			private int oldTotalItemCount = 0;
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }

		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	
		    	//次のページ
        		if(totalItemCount < mMaxCount) {
        			
        			//最下層に行ったかどうかを取得
        			if(totalItemCount - visibleItemCount == firstVisibleItem) {

        				// The bottom is reached when the first visible row plus the visible rows
        				// equals the total.
        				if(totalItemCount > oldTotalItemCount) {

        					oldTotalItemCount = totalItemCount;
                            // The page index comes from the rows loaded so far: 20 rows gives page
                            // 1 and 40 gives page 2.
                            mPage = totalItemCount / NUMBER_OF_PAGE;
        				
                            //新しいページを読み込む
                            startNoticeApiTask();

        				}

                    }
        		}
		    }
        });		
	}
	
	/**
	 * Returns null when nothing is stored. If a JSON error happens partway through, the items
	 * parsed before it are still returned.
	 */
	private ArrayList<NoticeItemDto> getOldNoticeItemDtoList() {
		ArrayList<NoticeItemDto> list = null;
	
		String oldNoticeList = UserInfoManager.getInstance(this).getNoticeList();
		if(oldNoticeList != null) {
			
			JSONArray jsonArry = null;
			try {
				
				jsonArry = new JSONArray(oldNoticeList);
				
				int cnt = jsonArry.length();
				list = new ArrayList<NoticeItemDto>(cnt);
				
				for(int i = 0; i < cnt; i++) {
					JSONObject itemJO = jsonArry.getJSONObject(i);
					NoticeItemDto itemDto = ApiManagerCameran.parseItemOfNotices(itemJO);
					list.add(itemDto);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * お知らせ一覧APIの実行を行う.
	 */
	private void startNoticeApiTask() {
		showProgress();
		ApiRequestNoticeDto params = new ApiRequestNoticeDto();
		// The device's default locale string, for example "ja_JP", is sent with the page index.
		params.locale = Locale.getDefault().toString();
		params.page = mPage;
		// Each call makes a new task and overwrites the field, so onDestroy can cancel only the
		// latest one.
		mNoticeTask = new ApiRequestNoticeTask(this);
		mNoticeTask.execute(params);
	}

	/**
	 * ListViewの出し分け
	 */
	private void visibleListView() {
		// A null list hides the list view. An empty but non-null list still reaches the adapter.
		if (mNoticeItemDtoList == null) {
			mListView.setVisibility(View.GONE);
			findViewById(R.id.notice_activity_no_message_linearlayout).setVisibility(View.VISIBLE);
		} else {
			// Stored read flags override the newNotice value carried by server or cached items, so
			// notices read earlier stay marked as read.
			if(mNoticeItemStateDtoMap != null && mNoticeItemDtoList.size() > 0) {
				for(int i = 0; i < mNoticeItemDtoList.size(); i++) {
					NoticeItemDto dto = mNoticeItemDtoList.get(i);
					NoticeItemStateDto stateDto = mNoticeItemStateDtoMap.get(dto.keyStr + dto.sortKey);
					if(stateDto != null) {
						dto.newNotice = stateDto.newNotice;
					}
				}
			}
			
			if (mAdapter == null) {
				mAdapter = new NoticeAdapter(this, mNoticeItemDtoList, this);
				if (mListView != null) {
					mListView.setAdapter(mAdapter);
				}
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
