/*
 * Connects this package to the message control service and handles local delivery and result
 * bookkeeping. The constructor starts the result-reply controller and schedules a bind after 2000
 * ms; a failed bind retries every 2000 ms, and a service death or disconnect schedules a rebind
 * after 3000 ms. postMessage delivers to this package first and hands the other recipients to the
 * service. Messages that cannot be sent yet are queued and resent after the next connection.
 * Incoming messages and results are posted to mHandler before callbacks run.
 */
package com.draderix.ctrlcenter.message.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Slog;

import com.draderix.ctrlcenter.message.aidl.Message;
import com.draderix.ctrlcenter.message.aidl.MessageCtrl;
import com.draderix.ctrlcenter.message.aidl.MessageCtrlService;
import com.draderix.systemsdk.event.BroadcastController;
import com.draderix.systemsdk.pojo.PackageDeathHandler;
import com.draderix.systemsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MessageCtrlManagerProxy implements IMessageCtrlManager,PackageDeathHandler.OnDeathEventCallBack{
	
	private static final String TAG = "MessageCtrlManagerProxy";
	private Context mContext = null;
	/**
	 * Bound to the looper of the thread that builds the proxy; that thread must have a Looper, and
	 * every posted callback runs on it.
	 */
	private Handler mHandler = new Handler();
	private MessageCtrlService mMessageCtrlService = null;
	private MessageResultController mMessageResultController = null;
	/**
	 * Holds messages the service has not accepted yet. removeMessage matches entries by equals,
	 * which Message does not override, so only the same instance is removed.
	 */
	private List<Message> mDelayMessages = new ArrayList<Message>();
	private List<MessageEventCallBack> mMessageEventCallBacks = new ArrayList<MessageEventCallBack>();
	/**
	 * Holds one result callback per message id. Registering the same id again replaces the earlier
	 * callback, and the entry is removed when its result is reported.
	 */
	private Map<String, MessageResultCallBack> mMessageResultCallBacks = new HashMap<String, MessageResultCallBack>();
	private static final String ACTION_BIND_DATA_CENTER_SERVICE = "draderix.intent.action.ctrlcenter.datacenter.service.start";
	public MessageCtrlManagerProxy(Context context) {
		mContext = context;
		mMessageResultController = new MessageResultController(context);
		mMessageResultController.create();
		postBindService(2000);
	}

	@Override
	public void registerMessageCallBack(MessageEventCallBack msgCallBack) {
		mMessageEventCallBacks.add(msgCallBack);
	}

	@Override
	public void unregisterMessageCallBack(MessageEventCallBack msgCallBack) {
		mMessageEventCallBacks.remove(msgCallBack);
	}

	@Override
	public boolean postMessage(Message mesage) {
		return postMessage(mesage,null);
	}
	
	@Override
	public void removeMessage(Message mesage) {
		mDelayMessages.remove(mesage);
	}

	@Override
	public boolean postMessage(Message mesage, MessageResultCallBack callBack) {

		// A message with no recipients is rejected before its callback is registered, so that
		// callback is never called.
		if (!checkMessageValid(mesage)) {
			return false;
		}
		
		setDefaultFrom(mesage);
		
		// With an empty message id or a null callback, nothing is registered and no result is
		// reported.
		registerMessageResultCallBack(mesage.getMessageId(), callBack);
		
		// If this package was the only recipient, delivery is local: a result of 0 with no failure
		// list is reported, and the service is never contacted.
		if (postMessageSelf(mesage)) {
			onMessageResultEvent(mesage.getMessageId(),0,null);
			return true;
		}
		
		
		// If the service is not bound or the call throws, the message is queued for
		// restorePostMessage and false is returned, but its result callback stays registered.
		boolean succ = postMessageImpl(mesage);
		if (!succ) {
			mDelayMessages.add(mesage);
		}
		return succ;
		
	}
	
	/**
	 * Delivers a copy made by a Parcel round trip, so local callbacks receive the same form a
	 * remote receiver would. Then this package is removed from the recipients so the service does
	 * not deliver to it again. Example: to = [own, other] dispatches a copy locally, leaves
	 * [other] and returns false.
	 */
	private boolean postMessageSelf(Message mesage) {
		if (mesage.getTo() != null && mesage.getTo().contains(mContext.getPackageName())) {
			Parcel parcel = Parcel.obtain();
			mesage.writeToParcel(parcel, 0);
			// Rewinds to the start so the data just written can be read back.
			parcel.setDataPosition(0);
			dispatchMessage(Message.CREATOR.createFromParcel(parcel));
			parcel.recycle();
			mesage.deleteTo(mContext.getPackageName());
		}
		
		if (mesage.getTo().isEmpty()) {
			return true;
		}else {
			return false;
		}
		
	}

	private boolean checkMessageValid(Message mesage) {
		if (mesage.getTo() == null || mesage.getTo().isEmpty()) {
			Slog.d(TAG, "checkMessageValid false");
			return false;
		}
		return true;
	}
	
	private void setDefaultFrom(Message  mesage){
		// Sets the sender only when it is null or empty; an explicit sender is kept.
		if (TextUtils.isEmpty(mesage.getFrom())) {
			mesage.setFrom(mContext.getPackageName());
		}

	}
	
	private boolean postMessageImpl(Message mesage){
		if (mMessageCtrlService == null) {
			return false;
		}
		try {
			mMessageCtrlService.postMessage(mesage);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void unregisterMessageResultCallBack(MessageResultCallBack msgCallBack) {
		
		// Ids are collected first and removed afterwards, because removing from the map while
		// iterating it would throw ConcurrentModificationException. Callbacks are matched by
		// identity.
		List<String> messageIds = new ArrayList<String>();
		for(Map.Entry<String, MessageResultCallBack> entry : mMessageResultCallBacks.entrySet()){
			if (entry.getValue() == msgCallBack) {
				messageIds.add(entry.getKey());
			}
		}
		
		for (String messageId : messageIds) {
			unregisterMessageResultCallBack(messageId);
		}
		
	}

	@Override
	public void registerMessageResultCallBack(String messageId,
			MessageResultCallBack msgCallBack) {
		if (TextUtils.isEmpty(messageId) || msgCallBack == null) {
			return ;
		}
		
		mMessageResultCallBacks.put(messageId, msgCallBack);
		
	}

	@Override
	public void unregisterMessageResultCallBack(String messageId) {
		if (TextUtils.isEmpty(messageId)) {
			return;
		}
		mMessageResultCallBacks.remove(messageId);
	}
	
	
	
	private void postBindService(long delayTime){
		// Each retry is a new delayed post rather than a loop, so the handler's thread is never
		// blocked while waiting.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				boolean bindSucc = bindService();
				if (!bindSucc) {
					postBindService(2000);
				}
			}
		}, delayTime);
	}
	
	private boolean bindService(){

		try {
			Intent intent = new Intent();
			intent.setAction(ACTION_BIND_DATA_CENTER_SERVICE);
			// Both a false return and an exception count as failure and lead to another attempt in
			// postBindService.
			return mContext.bindService(Utils.createExplicitService(mContext, intent), mServiceConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	private void unbindService(){
		try {
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    // listen service connection states
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	 Slog.d(TAG, "onServiceConnected ComponentName=" + name) ;
            // Wraps the binder and registers this proxy with PackageDeathHandler as its death
            // callback. It then posts the reply registration and the resend of queued messages,
            // which run on mHandler in that order.
            mMessageCtrlService = MessageCtrlService.Stub.asInterface(service);
            new PackageDeathHandler(name.getPackageName(), service, MessageCtrlManagerProxy.this);
            registereMessageCtrl();
            restorePostMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Slog.d(TAG, "onServiceDisconnected ComponentName=" + name);
            // A disconnect is handled like a death, so a rebind is scheduled after 3000 ms.
            onDeathEvent(name.getPackageName());
        }
    };
	
    private void registereMessageCtrl() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                	// Gives the service this package name, the broadcast action for result
                	// replies, and the binder that receives messages.
                	mMessageCtrlService.registerMessageCtrl(mContext.getPackageName(), getReplayAction(), mMessageCtrl);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void restorePostMessage(){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                	 // Sent messages are collected and removed after the loop, because removing
                	 // them inside the for-each would throw ConcurrentModificationException.
                	 // Failed messages stay queued for the next connection.
                	 List<Message> rms = new ArrayList<Message>();
                	 for (Message msg : mDelayMessages) {
						boolean succ = postMessageImpl(msg);
						if (succ) {
							rms.add(msg);
						}
					}
                	 mDelayMessages.removeAll(rms);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * The service calls this stub on a binder thread, so it only hands the message to
     * dispatchMessage.
     */
    MessageCtrl mMessageCtrl = new MessageCtrl.Stub() {
		
		@Override
		public void onMesageEvent(Message msg) throws RemoteException {
			dispatchMessage(msg);
		}
	};
	
	/**
	 * Calls each registered event callback on mHandler. Their boolean results are ignored, and an
	 * exception from one callback ends delivery to the callbacks after it.
	 */
	private void dispatchMessage(final Message msg) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					for (MessageEventCallBack messageEventCallBack : mMessageEventCallBacks) {
						messageEventCallBack.onMessageEvent(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onDeathEvent(String packageName) {
		postBindService(3000);
	}


	
	/**
	 * Turns result broadcasts sent on this package's reply action into onMessageResultEvent calls.
	 */
	public class MessageResultController extends BroadcastController{

		public MessageResultController(Context context) {
			super(context);
		}

		@Override
		public IntentFilter getIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getReplayAction());
			return intentFilter;
		}

		@Override
		public int onEvent(Intent eventArgs) {
			String messageId = MessageResultReply.getMessageId(eventArgs);
			int resultCode = MessageResultReply.getMessageResult(eventArgs);
			List<String> failureList = MessageResultReply.getFailureList(eventArgs);
			onMessageResultEvent(messageId,resultCode,failureList);
			return 0;
		}
	}
	
	private String getReplayAction(){
		// Example: package com.example.app gives
		// draderix.intent.action.com.example.app.message.result.reply.
		return "draderix.intent.action." + mContext.getPackageName() + ".message.result.reply";
	}
	
	private void onMessageResultEvent(final String messageId,final int resultCode,final List<String> failureList) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The callback is removed as it reports, so each registration gets at most one
					// result.
					MessageResultCallBack callback = mMessageResultCallBacks.remove(messageId);
					callback.onMessageResult(messageId, resultCode, failureList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
