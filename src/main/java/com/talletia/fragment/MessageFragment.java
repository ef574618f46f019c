/*
 * Shows the user's message timeline, made of comment and like notices in a pull-to-refresh list,
 * where tapping an item opens its cycling record. getMessagesByNetwork sends a
 * GetMessageTimeLineRequest tagged as a reload or a load-more. postResult then either replaces
 * mMessageList or appends to it, refreshes the adapter and toggles the empty-state text.
 * MessageAdapter reads mMessageList directly, so that field is the state shared by the network
 * callback, the adapter and the pull-up handler.
 */
package com.talletia.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.CyclingRecordDetailActivity;
import com.talletia.Talletia_i.MainActivity;
import com.talletia.Talletia_i.R;
import com.talletia.model.MessageListModel;
import com.talletia.model.MessageModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetMessageTimeLineRequest;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment implements View.OnClickListener, NetworkClient,
      PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
   /**
    * These request codes tell postResult whether to replace the list or append to it.
    */
   private final static int NETWORK_REQUEST_CODE_UPDATE = 0;
   private final static int NETWORK_REQUEST_CODE_LOAD_MORE = 1;
   private BaseAdapter mMessageAdapter;
   /**
    * Null until the first successful reload; the adapter's count and updateEmptyView treat null as
    * empty.
    */
   private ArrayList<MessageModel> mMessageList;
   private PullToRefreshListView mPullToRefreshListView;
   private TextView mEmptyView;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      initView(savedInstanceState);

      // get message list
      getMessagesByNetwork(0);
   }

   private void initView(Bundle savedInstanceState) {
      ((TextView)findViewById(R.id.content_title))
            .setText(R.string.title_message);

      ImageView backBtn = ((ImageView)findViewById(R.id.content_title_back_btn));
      backBtn.setImageResource(R.drawable.btn_title_menu_gray);
      backBtn.setOnClickListener(this);

      mEmptyView = ((TextView)findViewById(R.id.fragment_message_empty));
      mPullToRefreshListView = ((PullToRefreshListView)findViewById(R.id.fragment_message_pull_to_refresh));
      mPullToRefreshListView.setOnRefreshListener(this);
      ListView listView = mPullToRefreshListView.getRefreshableView();

      mMessageAdapter = new MessageAdapter();
      listView.setAdapter(mMessageAdapter);
      listView.setOnItemClickListener(this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_message,
            container, false);
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.content_title_back_btn:
         MainActivity activity = (MainActivity)getActivity();
         activity.showMenu();
         break;
      default:
         break;
      }
   }

   @Override
   public void postResult(int requestCode, int resultCode,
         Object resultData) {
      // The dialog and the pull spinner are closed before the result is checked, so they also stop
      // when the request fails.
      dismissProgressDialog();
      mPullToRefreshListView.onRefreshComplete();
      if (resultCode == 0) {
         if (requestCode == NETWORK_REQUEST_CODE_UPDATE) {
            MessageListModel messages = (MessageListModel)resultData;
            // A reload replaces the whole list with the server's, even when that list is null or
            // empty.
            mMessageList = messages.messageList;
            mMessageAdapter.notifyDataSetChanged();
            updateEmptyView();
         } else {
            MessageListModel messages = (MessageListModel)resultData;
            // An empty or missing page is dropped and the list stays as it was. A load-more is
            // only sent when the list already has items, so mMessageList is non-null here.
            if (messages != null && messages.messageList != null && messages.messageList.size() != 0) {
               mMessageList.addAll(messages.messageList);
               mMessageAdapter.notifyDataSetChanged();
               updateEmptyView();
            }
         }
      } else {
         showError(resultCode);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      MessageModel msg = (MessageModel)parent.getItemAtPosition(position);
      Intent intent = new Intent(getActivity(), CyclingRecordDetailActivity.class);
      // The track id is sent as a string extra.
      intent.putExtra("trackId", String.valueOf(msg.trackId));
      getActivity().startActivity(intent);
   }

   // --------------------------------------------------------------------------------

   private static class ViewHolder {
      final UrlImageView avatar;
      final TextView username;
      final TextView content;
      final TextView timestamp;

      /**
       * The holder stores itself as the row's tag, so recycled rows skip the findViewById lookups.
       */
      private ViewHolder(View parent) {
         avatar = (UrlImageView)parent.findViewById(R.id.item_message_user_avatar);
         username = (TextView)parent.findViewById(R.id.item_message_username);
         content = (TextView)parent.findViewById(R.id.item_message_content);
         timestamp = (TextView)parent.findViewById(R.id.item_message_timestamp);
         parent.setTag(this);
      }
   }

   private void updateEmptyView() {
      // Null and an empty list both count as empty.
      if (mMessageList == null || mMessageList.size() == 0) {
         mEmptyView.setVisibility(View.VISIBLE);
      } else {
         mEmptyView.setVisibility(View.GONE);
      }
   }

   private class MessageAdapter extends BaseAdapter {
      @Override
      public int getCount() {
         return mMessageList == null ? 0 : mMessageList.size();
      }

      @Override
      public Object getItem(int position) {
         return mMessageList.get(position);
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         MessageModel message = mMessageList.get(position);
         ViewHolder holder;
         // A row is inflated only when there is none to recycle; a recycled row already carries
         // its holder in its tag.
         if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder(convertView);
         } else {
            holder = (ViewHolder)convertView.getTag();
         }

         // set avatar
         int defaultRes = Tools.getDefaultUserAvatar(message.user.gender);
         // The avatar falls back to a default image picked from the sender's gender.
         holder.avatar.setImagePath(message.user.avatar_url, defaultRes,
               10000);

         holder.timestamp.setText(
               Tools.formatTime(message.timestamp));

         // type 0 is a comment, type 1 a like
         if (message.type == 0) {
            holder.username.setText(message.user.name);
            CharSequence content = EmojiTools.getInstance(getActivity())
                  .parse(getActivity(), message.content);
            // If emoji parsing returns null, the raw text is shown.
            holder.content.setText(content == null ? message.content : content);
         } else if (message.type == 1) {
            holder.username.setText("");
            // For a like, the username field is blanked and the name is formatted into the like
            // text instead.
            holder.content.setText(getString(R.string.like_value, message.user.name));
         }
         return convertView;
      }
   }

   private void getMessagesByNetwork(int lastId) {
      // check network and show error message
      ConnectivityManager connectivityManager = (ConnectivityManager)getActivity()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      boolean connect = Tools.getConnectNetState(connectivityManager);
      // With no connection the pull spinner is stopped here, because no postResult will follow.
      if (connect) {
         showProgressDialog(R.string.getting_message_list);
         // lastId 0 reloads the list, otherwise older messages are appended
         GetMessageTimeLineRequest request = new GetMessageTimeLineRequest(this,
               lastId == 0 ?
                     NETWORK_REQUEST_CODE_UPDATE : NETWORK_REQUEST_CODE_LOAD_MORE);
         // The token is read from the stored preferences on each request.
         request.setToken(SharedPreferencesTools.getToken(getActivity()), null);
         request.setData(lastId);
         request.execute();
      } else {
         mPullToRefreshListView.onRefreshComplete();
         Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
      getMessagesByNetwork(0);
   }

   @Override
   public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
      int lastId = 0;
      if (mMessageList != null && mMessageList.size() > 0) {
         // Example: if the last loaded message has id 57, the request is sent with 57 and its
         // result appended; with an empty list lastId stays 0 and the pull acts as a reload.
         lastId = mMessageList.get(mMessageList.size() - 1).id;
      }
      getMessagesByNetwork(lastId);
   }
}
