/*
 * Shows a user's list of track records with pull-to-refresh paging. For the signed-in user's own
 * list, local records not yet uploaded are merged in. onCreate chooses the uid to show and, for
 * the own list, loads local-type tracks from the content provider into mUpdateList, keyed by id.
 * onActivityCreated either shows only the unsynced local records or requests the first server
 * page. Pull gestures reload the list or load the page after mLastId. postResult merges each
 * server page with mUpdateList and completes remote deletes. Row buttons edit, sync or delete a
 * record.
 */
package com.talletia.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.talletia.Talletia_i.TalletiaApplication;
import com.talletia.Talletia_i.CyclingRecordEditActivity;
import com.talletia.Talletia_i.R;
import com.talletia.db.Constants;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.DeleteTrackRequest;
import com.talletia.service.TalletiaSyncService;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

import java.util.ArrayList;

public class UserRecordFragment extends BaseRecordFragment implements NetworkClient, View.OnClickListener{

    /**
     * This code must differ from the update and load-more codes checked in postResult, which come
     * from the supertypes.
     */
    private final static int NETWORK_REQUEST_CODE_DELETE    = 2;
    
    /**
     * mMyUid is the signed-in user and mUid is the user whose list is shown. When they are equal,
     * the merge logic, the row options and the "my record" empty message all apply.
     */
    private int mMyUid;
    private int mUid;
    /**
     * Local records keyed by record id. The map is built only when mUid equals mMyUid and stays
     * null otherwise.
     */
    private LongSparseArray<RecordModel> mUpdateList = null;
    /**
     * Holds a remote record between sending the delete request and its reply. postResult removes
     * it everywhere, then clears it.
     */
    private RecordModel mDeletingRecord = null;
    
    /**
     * The displayOrder of the last item in the latest server page. onPullUpToRefresh sends it as
     * the paging cursor.
     */
    private long mLastId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        mMyUid = SharedPreferencesTools.getMyUid(getActivity());
        if(args != null){
            // Bundle.getInt returns 0 when the "uid" key is missing.
            mUid = args.getInt("uid");
        }else{
            // profile page, show user his/her own list
            mUid = mMyUid;
        }
        
        if(mUid == mMyUid){
            // 生成需要上传的列表
            ContentResolver cr = getActivity().getContentResolver();
            mUpdateList = new LongSparseArray<RecordModel>();
            // Selects local-type tracks whose uid is either this user's or -1.
            Cursor c = cr.query(Constants.Track.URI, null, 
                    "(uid=? or uid=-1) and type=?",
                    new String[]{String.valueOf(mUid), String.valueOf(Constants.TALLETIA_TYPE_LOCAL)}, null);
            // A null cursor leaves mUpdateList empty. Otherwise every row is read and the cursor
            // is closed.
            if(c != null){
                while(c.moveToNext()){
                    RecordModel r = new RecordModel(c);
                    // Keying by id lets postResult find a server record's local counterpart with
                    // indexOfKey.
                    mUpdateList.put(r.id, r);
                }
                c.close();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For uid -1, pulling is disabled and no request is sent. Only local records whose status
        // is not SYNC are listed.
        if(mUid == -1){
            // offline
            getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
            boolean uploading;
            ArrayList<RecordModel> list;
            RecordModel r;
            list = new ArrayList<RecordModel>();
            if(mUpdateList != null && mUpdateList.size() > 0){
                int size = mUpdateList.size();
                for(int i = 0; i < size; i ++){
                    r = mUpdateList.valueAt(i);
                    // A record counts as still uploading whenever its status differs from
                    // TALLETIA_STATUS_SYNC. Synced records are left to come from the server list.
                    uploading = r.status != Constants.TALLETIA_STATUS_SYNC;
                    if(uploading){
                        list.add(r);
                    }
                }
            }
            updateList(list);
        }else {
            // Requests the first page with a cursor of 0. Its answer is handled in postResult.
            getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_REMOTE, 0, 0, "");
            ConnectivityManager cMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isOnline = Tools.getConnectNetState(cMgr);
            // When offline on the own list, the unsynced local records are shown right away,
            // without waiting for the request above.
            if(!isOnline && mUid == mMyUid){
                // offline
                boolean uploading;
                ArrayList<RecordModel> list;
                RecordModel r;
                list = new ArrayList<RecordModel>();
                if(mUpdateList != null && mUpdateList.size() > 0){
                    int size = mUpdateList.size();
                    for(int i = 0; i < size; i ++){
                        r = mUpdateList.valueAt(i);
                        uploading = r.status != Constants.TALLETIA_STATUS_SYNC;
                        if(uploading){
                            list.add(r);
                        }
                    }
                }
                updateList(list);
            }
        }
    }
    
    @Override
    protected View createAndSetupView(int position, View convertView, ViewGroup parent) {
        RecordModel record = mRecordList.get(position);
        ViewHolder holder;
        // A new row gets its listeners once, and optionLayout is tagged with the holder so that
        // onClick can find it through the button's parent. The options are hidden when the list
        // belongs to another user.
        if(convertView == null){
            convertView = getActivity().getLayoutInflater().inflate(R.layout.item_user_record, parent, false);
            holder = new ViewHolder(convertView, position);
            holder.optionLayout.setVisibility(View.VISIBLE);
            holder.edit.setOnClickListener(this);
            holder.sync.setOnClickListener(this);
            holder.delete.setOnClickListener(this);
            holder.optionLayout.setTag(holder);
            if(mUid != mMyUid){
                holder.optionLayout.setVisibility(View.GONE);
            }
        }else{
            holder = (ViewHolder)convertView.getTag();
            // A recycled row only updates the position, so its click handlers act on the record
            // now displayed.
            holder.position = position;
        }
        
        // For other users' records, the cover area is hidden when there is no cover path. Own
        // records always show it, using the default drawable as the fallback.
        if(record.user.uid != mMyUid){
            if(record.cover != null && record.cover.length() > 0){
                holder.coverLayout.setVisibility(View.VISIBLE);
                holder.cover.setImagePath(record.cover, R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
            }else{
                holder.coverLayout.setVisibility(View.GONE);
            }
        }else{
            holder.coverLayout.setVisibility(View.VISIBLE);
            holder.cover.setImagePath(record.cover, R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
        }
        holder.title.setText(record.title);
        if(record.city != null && record.city.length() > 0){
            holder.city.setVisibility(View.VISIBLE);
            holder.city.setText(record.city);
        }else{
            holder.city.setVisibility(View.GONE);
        }
        // The distance is divided by 1000 before formatting, so 12345 becomes 12.345.
        holder.distance.setText(getString(R.string.distance_value, record.distance / 1000.0f));
        // Under 60 seconds, the seconds plural is used. Under 3600, whole minutes by integer
        // division are used, so 150 shows 2. Otherwise fractional hours are shown, so 5400 shows
        // 1.5.
        if(record.duration < 60){
            holder.duration.setText(getResources().getQuantityString(R.plurals.duration_second_value, record.duration, record.duration));
        }else if(record.duration < 3600){
            holder.duration.setText(getResources().getQuantityString(R.plurals.duration_minute_value, record.duration / 60, record.duration / 60));
        }else{
            holder.duration.setText(getString(R.string.duration_hour_value, record.duration / 3600.0f));
        }
        
        holder.visitCount.setText(String.valueOf(record.visitCount));
        holder.likeCount.setText(String.valueOf(record.likeCount));
        holder.commentCount.setText(String.valueOf(record.commentCount));
        return convertView;
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.item_user_record_option_edit:
            {
                // The option buttons sit directly in optionLayout, whose tag is the ViewHolder.
                // Its position indexes mRecordList.
                View container = (View)v.getParent();
                ViewHolder holder = (ViewHolder)container.getTag();
                RecordModel r = mRecordList.get(holder.position);
                Intent it = new Intent(getActivity(), CyclingRecordEditActivity.class);
                it.setAction("Talletia_i.Action.Track.Edit");
                it.putExtra("position", holder.position);
                it.putExtra("data", r);
                // The edit screen is started from the activity with request code 0, so its result
                // reaches the activity's onActivityResult and not this fragment.
                getActivity().startActivityForResult(it, 0);
            }
            break;
        case R.id.item_user_record_option_delete:
            {
                View container = (View)v.getParent();
                ViewHolder holder = (ViewHolder)container.getTag();
                RecordModel r = mRecordList.get(holder.position);
                createDeleteDialog(r);
            }
            break;
        case R.id.item_user_record_option_sync:
            {
                View container = (View)v.getParent();
                ViewHolder holder = (ViewHolder)container.getTag();
                Intent it = new Intent(getActivity(), TalletiaSyncService.class);
                it.setAction("Talletia_i.Action.Record.Sync");
                // Only the record id goes to the sync service.
                it.putExtra("id", mRecordList.get(holder.position).id);
                getActivity().startService(it);
            }
            break;
        }
    }
    
    @Override
    protected int getEmptyMessage() {
        return mUid == mMyUid ? R.string.my_record_empty : R.string.user_record_empty;
    }

    private void createDeleteDialog(final RecordModel r){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_record_confirm);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A local record is removed at once from the Track and Photo tables, from
                // mRecordList and from mUpdateList. A remote record is sent to the server, and the
                // local cleanup waits for postResult.
                if(r.type == Constants.TALLETIA_TYPE_LOCAL){
                    // local record: delete from the database only
                    String[] selectionArgs = new String[] {String.valueOf(r.id)};
                    ContentResolver cr = getActivity().getContentResolver();
                    cr.delete(Constants.Track.URI, "id=?", selectionArgs);
                    cr.delete(Constants.Photo.URI, "track_id=?", selectionArgs);
                    mRecordList.remove(r);
                    int pos = mUpdateList.indexOfValue(r);
                    if(pos >= 0){
                        mUpdateList.removeAt(pos);
                    }
                    updateList(mRecordList);
                    Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                }else{
                    mDeletingRecord = r;
                    showProgressDialog(R.string.do_delete);
                    DeleteTrackRequest request = new DeleteTrackRequest(UserRecordFragment.this, NETWORK_REQUEST_CODE_DELETE);
                    // The stored token is attached, with null as the second argument.
                    request.setToken(SharedPreferencesTools.getToken(getActivity()), null);
                    request.setData(r.id);
                    request.execute();
                }
            }
        });
        
        builder.create().show();
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads from a cursor of 0 and replaces the list. Pull-up passes mLastId so
        // the next page is appended.
        getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_REMOTE, 0, 0, "");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_REMOTE, 0, mLastId, "");
    }
    
    @Override
    public void postResult(int requestCode, int resultCode, Object resultData) {
        dismissProgressDialog();
        // Results for other users' lists are left entirely to the supertype's postResult.
        if(mUid == mMyUid){
            // own record list
            getPullToRefreshListView().onRefreshComplete();
            if(0 == resultCode){
                if(NETWORK_REQUEST_CODE_UPDATE == requestCode){
                    // 去除本地数据
                    ArrayList<RecordModel> list = (ArrayList<RecordModel>)resultData;
                    int size = list.size();
                    if(size > 0){
                        // mLastId is taken from the server page before any items are filtered out,
                        // so the next page continues after the full page.
                        mLastId = list.get(size - 1).displayOrder;
                        RecordModel u;
                        int pos;
                        // The loop walks backwards so that list.remove(i) does not shift items not
                        // yet visited. Example: with server ids [5,7,9] and local 7 still
                        // uploading, the list becomes [5,9], and the local 7 is appended below.
                        for(int i = size - 1; i >= 0; i --){
                            u = list.get(i);
                            pos = mUpdateList.indexOfKey(u.id);
                            if(pos >= 0 && mUpdateList.valueAt(pos).status != Constants.TALLETIA_STATUS_SYNC){
                                list.remove(i);
                            }
                        }
                    }
                    boolean uploading;
                    RecordModel r;
                    // Unsynced local records are appended after the server items, and the combined
                    // list replaces mRecordList.
                    size = mUpdateList.size();
                    if(size > 0){
                        for(int i = 0; i < size; i ++){
                            r = mUpdateList.valueAt(i);
                            uploading = r.status != Constants.TALLETIA_STATUS_SYNC;
                            if(uploading){
                                list.add(r);
                            }
                        }
                    }
                    mRecordList = list;
                }else if(NETWORK_REQUEST_CODE_LOAD_MORE == requestCode){
                    // 获取后续内容
                    ArrayList<RecordModel> list = (ArrayList<RecordModel>)resultData;
                    int size = list.size();
                    if(size > 0){
                        mLastId = list.get(size - 1).displayOrder;
                        RecordModel r;
                        int pos;
                        for(int i = 0; i < size; i ++){
                            r = list.get(i);
                            pos = mUpdateList.indexOfKey(r.id);
                            // Server items that are also local records still uploading are skipped,
                            // so no record appears twice.
                            if(pos < 0 || mUpdateList.valueAt(pos).status == Constants.TALLETIA_STATUS_SYNC){
                                // 非本地数据
                                mRecordList.add(r);
                            }
                        }
                    }
                }else if(NETWORK_REQUEST_CODE_DELETE == requestCode){
                    // 删除数据
                    mRecordList.remove(mDeletingRecord);
                    // The application context is used here, so the database cleanup does not
                    // depend on getActivity(). When that context is null, mDeletingRecord stays
                    // set.
                    int pos = mUpdateList.indexOfValue(mDeletingRecord);
                    if(pos >= 0){
                        mUpdateList.removeAt(pos);
                    }
                    Context context = TalletiaApplication.getApplication();
                    if(context != null){
                        String[] selectionArgs = new String[] {String.valueOf(mDeletingRecord.id)};
                        ContentResolver cr = context.getContentResolver();
                        cr.delete(Constants.Track.URI, "id=?", selectionArgs);
                        cr.delete(Constants.Photo.URI, "track_id=?", selectionArgs);
                        mDeletingRecord = null;
                        Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    }
                }
                // The list is redrawn after every successful result. Non-zero codes only stop the
                // refresh and the dialog.
                updateList(mRecordList);
            }
        }else{
            super.postResult(requestCode, resultCode, resultData);
        }
    }
    
}
