/*
 * Forwards chosen incoming messages and call events to the app as package-scoped
 * "Talletia_i.Action.Notify.Message" broadcasts. Notifications from three messaging packages map
 * to event types 1 to 3 when their setting is enabled. On KitKat and later the text comes from the
 * notification extras; earlier releases pass the RemoteViews to the handler, which inflates it and
 * reads the title view. A PhoneStateListener, registered in onCreate and removed in onDestroy,
 * sends event 0 with the caller's name or number while ringing, and sends an end broadcast when
 * the call goes idle or off-hook.
 */
package com.talletia.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talletia.Talletia_i.R;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TalletiaNotificationListenerService extends NotificationListenerService implements Handler.Callback
{

	/**
	 * Passing this as the callback routes every message to handleMessage on the looper of the
	 * thread that builds the service.
	 */
	private final Handler mHandler = new Handler( this );
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		String packageName = sbn.getPackageName();
		// 0 means "do not forward", for unmatched packages and for disabled settings alike.
		int msgType = 0;
		if ("com.tencent.mobileqq".equals(packageName))
		{
			if (SharedPreferencesTools.getQQMessageEnable(this))
			{
				msgType = 1;
			}
		}
		else if ("com.tencent.mm".equals(packageName))
		{
			if (SharedPreferencesTools.getWechatMessageEnable(this))
			{
				msgType = 2;
			}
		}
		else if ("jp.naver.line.android".equals(packageName))
		{
			if (SharedPreferencesTools.getLineMessageEnable(this))
			{
				msgType = 3;
			}
		}
		
		if (msgType != 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				Bundle b = sbn.getNotification().extras;
				// Type 3 forwards the body text and the others forward the title, and nothing is
				// sent when that key is absent.
				if (msgType == 3)
				{
					if (b.containsKey(Notification.EXTRA_TEXT))
					{
						CharSequence content = b.getCharSequence(Notification.EXTRA_TEXT);
						// A key that is present but null still sends a broadcast with a null
						// title.
						sendNotificationBroadcast(msgType, content == null ? null : content.toString());
					}
				}
				else
				{
					if (b.containsKey(Notification.EXTRA_TITLE))
					{
						CharSequence title = b.getCharSequence(Notification.EXTRA_TITLE);
						sendNotificationBroadcast(msgType, title == null ? null : title.toString());
					}
				}
			}
			else
			{
				RemoteViews view = sbn.getNotification().contentView;
				// The notification type travels as what and the view as obj, which handleMessage
				// unpacks in that order.
				mHandler.obtainMessage(msgType, view).sendToTarget();
			}
		}
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		int type = msg.what;
		RemoteViews view = (RemoteViews) msg.obj;
		String value = null;
		// The RemoteViews is inflated with no parent so the title view can be looked up in the
		// result.
		View v = view.apply(this, null);
		v = v.findViewById(android.R.id.title);
		// When the layout has no TextView with the standard title id, the value stays null and
		// nothing is sent.
		if (v != null && v instanceof TextView)
		{
			TextView tv = (TextView) v;
			value = tv.getText().toString();
		}
		if (type != 0 && value != null)
		{
			sendNotificationBroadcast(type, value);
		}
		return true;
	}
	
	private void sendNotificationBroadcast(int type, String message)
	{
		// skip QQ's own "running" notification
		if (type != 1 || !"“QQ”正在运行".equals(message))
		{
			Intent it = new Intent("Talletia_i.Action.Notify.Message");
			// Restricting the package keeps the broadcast within this app's receivers.
			it.setPackage(getPackageName());
			it.putExtra("event", type);
			it.putExtra("title", message);
			sendBroadcast(it);
		}
	}
	
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// The setting is checked on every call-state change, so toggling it takes effect
			// without registering again.
			if (SharedPreferencesTools.getTelMessageEnable(TalletiaNotificationListenerService.this))
			{
				MyLog.d("talletia", "on call state change  " + state);
				if (state == TelephonyManager.CALL_STATE_RINGING)
				{
					Intent it = new Intent("Talletia_i.Action.Notify.Message");
					it.setPackage(getPackageName());
					it.putExtra("tel", incomingNumber);
					// The title falls back from contact name to number, and then to the
					// unknown-number string when the number is empty.
					String name = getContactByTelephone(incomingNumber);
					it.putExtra("event", 0);
					if (name != null)
					{
						it.putExtra("title", name);
					}
					else
					{
						if (incomingNumber != null && incomingNumber.length() > 0)
						{
							it.putExtra("title", incomingNumber);
						}
						else
						{
							it.putExtra("title", getString(R.string.unknown_phone_number));
						}
					}
					sendBroadcast(it);
				}
				else if (state == TelephonyManager.CALL_STATE_IDLE || state == TelephonyManager.CALL_STATE_OFFHOOK)
				{
					Intent it = new Intent("Talletia_i.Action.Notify.Incoming.Call.End");
					it.setPackage(getPackageName());
					sendBroadcast(it);
				}
			}
		}
	};
	
	private String getContactByTelephone(String phone)
	{
		if (phone != null && phone.length() > 0)
		{
			// This is an exact match on the stored NUMBER column, so a number saved with different
			// formatting returns no name.
			Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{ phone }, null);
			if (c != null)
			{
				try
				{
					// The first matching row's display name wins, and the finally block closes the
					// cursor even on that early return.
					if (c.moveToFirst())
					{
						return c.getString(0);
					}
				}
				finally
				{
					c.close();
				}
			}
		}
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override 
	public IBinder onBind(Intent intent)
	{
		return super.onBind(intent);
	}
	
	@Override 
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE detaches the listener registered in onCreate.
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
}
