/*
 * Shows one user's riding achievements: total distance, distance to the next milestone, and max
 * and average speed. When the activity exists, it reads the target uid from the arguments and
 * compares it with the stored own uid to choose the heading text. It then starts a single request
 * with this fragment as client, and the result comes back through postResult. Only result code 0
 * fills the value views; any other code shows an error toast.
 */
package com.talletia.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.R;
import com.talletia.Talletia_i.UserProfileActivity;
import com.talletia.model.AchievementModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetUserAchievementRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class AchievementFragment extends BaseFragment implements NetworkClient {

	private int mUid;
	private int mMyUid;

	private TextView mDistanceHintView;
	private TextView mDistanceView;
	private TextView mMilestoneView;
	private TextView mNextMilestoneView;
	private TextView mMaxSpeedView;
	private TextView mMaxSpeedDescView;
	private TextView mAveSpeedView;
	private TextView mAveSpeedDescView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() must be set here, and a missing "uid" key reads as 0.
		mUid = getArguments().getInt("uid");
		mMyUid = SharedPreferencesTools.getMyUid(getActivity());

		mDistanceHintView = (TextView) findViewById(R.id.fragment_achievement_distance_hint);
		mDistanceView = (TextView) findViewById(R.id.fragment_achievement_distance_value);
		mMilestoneView = (TextView) findViewById(R.id.fragment_achievement_distance_milestone);
		mNextMilestoneView = (TextView) findViewById(R.id.fragment_achievement_distance_milestone_value);
		mMaxSpeedView = (TextView) findViewById(R.id.fragment_achievement_max_speed_value);
		mMaxSpeedDescView = (TextView) findViewById(R.id.fragment_achievement_max_speed_appraise);
		mAveSpeedView = (TextView) findViewById(R.id.fragment_achievement_average_speed_value);
		mAveSpeedDescView = (TextView) findViewById(R.id.fragment_achievement_average_speed_appraise);

		// Viewing your own profile uses the "your" string; otherwise the host activity's user info
		// decides between the two other strings.
		if (mUid == mMyUid) {
			mDistanceHintView.setText(R.string.achievement_your_total_distance);
		} else {
			// gender 1 is male
			if (((UserProfileActivity) getActivity()).mUserinfo.gender == 1) {
				mDistanceHintView.setText(R.string.achievement_his_total_distance);
			} else {
				mDistanceHintView.setText(R.string.achievement_hers_total_distance);
			}
		}

		getAchievementByNetwork();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_achievement, container, false);
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();
		if (resultCode == 0) {
			AchievementModel achievement = (AchievementModel) resultData;
			// A null model with code 0 leaves the views unchanged. Speeds get one decimal in the
			// default locale, e.g. 23.456 becomes "23.5".
			if (achievement != null) {
				mDistanceView.setText(String.valueOf(achievement.rideMile));
				mNextMilestoneView.setText(String.valueOf(achievement.toNextMilestone));
				mMaxSpeedView.setText(String.format("%.1f", achievement.maxSpeed));
				mAveSpeedView.setText(String.format("%.1f", achievement.aveSpeed));
			}
		} else {
			showError(resultCode);
		}
	}

	private void getAchievementByNetwork() {
		// When offline only a toast appears; the views keep their layout values and nothing
		// retries the request.
		ConnectivityManager connectionManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = Tools.getConnectNetState(connectionManager);
		if (connected) {
			// Request code 0 is never checked in postResult; setData sends the uid of the profile
			// being shown.
			GetUserAchievementRequest request = new GetUserAchievementRequest(this, 0);
			request.setData(mUid);
			request.execute();
		} else {
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
}
