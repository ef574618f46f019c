/*
 * Shows the signed-in user's own cycling records by hosting a UserRecordFragment, given the stored
 * own uid, in its content area. The title bar's left button opens the main menu.
 */
package com.talletia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.Talletia_i.MainActivity;
import com.talletia.Talletia_i.R;
import com.talletia.tools.SharedPreferencesTools;

/**
 * 我的骑行记录（使用UserRecord来显示）
 */

public class MyRecordFragment extends BaseFragment implements View.OnClickListener {

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The record fragment is added only on first creation. After a recreation the fragment
      // manager restores it, and replacing it again would discard that restored instance.
      if (savedInstanceState == null) {
         // replace with user record fragment
         Fragment fragment = new UserRecordFragment();
         Bundle args = new Bundle();
         args.putInt("uid", SharedPreferencesTools.getMyUid(getActivity()));
         fragment.setArguments(args);
         getFragmentManager().beginTransaction()
               .replace(R.id.fragment_my_record_content, fragment, "MyRecord")
               .commit();
      }

      ImageView menu = (ImageView)findViewById(R.id.content_title_back_btn);
      menu.setImageResource(R.drawable.btn_title_menu_gray);
      menu.setOnClickListener(this);
      ((TextView)findViewById(R.id.content_title))
            .setText(R.string.title_my_record);
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_my_record, container, false);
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
}
